/*
 * Tests RuntimeLogManager through its public calls under Robolectric, checking results by reading
 * files under the cache's runtime folder, by watching thread names, and through a local HTTP
 * server that records each upload. The manager is one shared instance, so setUp initialises it
 * again and tearDown removes any patch, stops the server and re-enables logging. Writers and
 * uploads run on other threads, so checks poll with eventually() or awaitSweep() instead of
 * asserting at once.
 */
package com.xiaomi.gamecenter.sdk.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RuntimeLogManagerTest {
    private final RuntimeLogManager manager = RuntimeLogManager.getInstance();
    /**
     * Upload bodies keyed by their File-Name header; concurrent because the server's handler
     * thread fills it.
     */
    private final Map<String, byte[]> received = new ConcurrentHashMap<>();
    private Context context;
    private HttpServer server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        manager.init(context);
    }

    @After
    public void tearDown() throws InterruptedException {
        RuntimeLogManager.changeQuickRedirect = null;
        if (server != null) {
            server.stop(0);
        }
        // A test that disabled logging is re-enabled here, and the sweep that follows is awaited
        // so it does not overlap the next test.
        if (!manager.isEnabled()) {
            manager.setEnabled(true);
            awaitSweep();
        }
    }

    @Test
    public void installedPatchTakesOverANumberedMethod() {
        List<Object[]> calls = new ArrayList<>();
        // The patch claims only method number 894; the test expects setEnabled(false) to be that
        // call, reaching the patch with the manager as current and the false argument passed as
        // the byte 0.
        RuntimeLogManager.changeQuickRedirect = new ChangeQuickRedirect() {
            public boolean isSupported(int methodNumber, Object[] args) {
                return methodNumber == 894;
            }

            public Object accessDispatch(int methodNumber, Object[] args, Object current) {
                assertSame(manager, current);
                calls.add(args);
                return null;
            }
        };
        manager.setEnabled(false);
        assertTrue(manager.isEnabled());
        assertEquals(1, calls.size());
        assertEquals((byte) 0, calls.get(0)[0]);

        RuntimeLogManager.changeQuickRedirect = null;
        manager.setEnabled(false);
        assertFalse(manager.isEnabled());
    }

    @Test
    public void eachOpenWriterMakesANewFileWithDataFirst() throws Exception {
        // Each open makes its own file even for the same pair, and each file starts with its data
        // line, so two files exist.
        manager.openWriter("net", "login", "first");
        manager.openWriter("net", "login", "second");
        assertTrue(eventually(() -> contents("net", "login").equals(Set.of("first\n", "second\n"))));
        // The second open closes the first writer
        assertTrue(eventually(() -> Collections.frequency(threadNames(), "login") == 1));
        for (File file : files("net", "login")) {
            assertTrue(file.getName().matches("[0-9a-f]{32}\\.log"));
        }
    }

    @Test
    public void writeLogGoesToOnePairOrWithoutCategoryOrNameToAll() throws Exception {
        manager.openWriter("to", "a", "");
        manager.openWriter("to", "b", "");
        // The first call targets to/a alone; an empty category or a null name broadcasts to every
        // open writer.
        manager.writeLog("to", "a", "one");
        manager.writeLog("", "b", "all");
        manager.writeLog("to", null, "every");
        assertTrue(eventually(() -> contents("to", "a").equals(Set.of("one\nall\nevery\n"))
                && contents("to", "b").equals(Set.of("all\nevery\n"))));
    }

    @Test
    public void closeWriterKeepsEveryLineWrittenBeforeIt() throws Exception {
        manager.openWriter("close", "w", "data");
        manager.writeLog("close", "w", "one");
        manager.writeLog("close", "w", "two");
        manager.closeWriter("close", "w");
        manager.writeLog("close", "w", "late");
        assertTrue(eventually(() -> contents("close", "w").equals(Set.of("data\none\ntwo\n"))));
        // Waits again and rechecks, so a late line that was merely slow would still be caught.
        Thread.sleep(200);
        assertEquals(Set.of("data\none\ntwo\n"), contents("close", "w"));
    }

    @Test
    public void eleventhWriterClosesAndEvictsTheFirst() throws Exception {
        // Opens MAX_WRITERS + 1 writers, writer0 through writer10 when MAX_WRITERS is 10.
        for (int i = 0; i <= RuntimeLogManager.MAX_WRITERS; i++) {
            manager.openWriter("evict", "writer" + i, "");
        }
        manager.writeLog("", "", "all");
        assertTrue(eventually(() -> contents("evict", "writer1").equals(Set.of("all\n"))
                && contents("evict", "writer10").equals(Set.of("all\n"))));
        // The oldest writer is closed, so no thread carries its name, and its file stays empty
        // because it was gone before the broadcast.
        assertTrue(eventually(() -> !threadNames().contains("writer0")));
        assertEquals(Set.of(""), contents("evict", "writer0"));
        assertTrue(threadNames().contains("writer1"));
    }

    @Test
    public void sweepUploadsAndDeletesEachLogThatNoWriterHolds() throws Exception {
        startServer(200);
        manager.openWriter("up", "held", "open");
        manager.openWriter("up", "done", "closed");
        manager.closeWriter("up", "done");
        assertTrue(eventually(() -> contents("up", "done").equals(Set.of("closed\n"))
                && contents("up", "held").equals(Set.of("open\n"))));
        File done = files("up", "done")[0];
        File held = files("up", "held")[0];
        byte[] bytes = Files.readAllBytes(done.toPath());

        // Enabling starts a sweep; the test expects the closed writer's file to arrive byte for
        // byte and be deleted, while the file an open writer still holds is neither sent nor
        // removed.
        manager.setEnabled(true);
        awaitSweep();
        assertArrayEquals(bytes, received.get(done.getName()));
        assertFalse(done.exists());
        assertNull(received.get(held.getName()));
        assertTrue(held.exists());
    }

    @Test
    public void failedUploadKeepsTheFile() throws Exception {
        startServer(500);
        manager.openWriter("fail", "w", "kept");
        manager.closeWriter("fail", "w");
        assertTrue(eventually(() -> contents("fail", "w").equals(Set.of("kept\n"))));
        File file = files("fail", "w")[0];

        manager.setEnabled(true);
        awaitSweep();
        // The server did receive the body, yet a non-200 answer keeps the file.
        assertTrue(received.containsKey(file.getName()));
        assertTrue(file.exists());

        // With the server gone the connection itself fails, and the file must still stay.
        server.stop(0);
        manager.setEnabled(true);
        awaitSweep();
        assertTrue(file.exists());
    }

    @Test
    public void disablingDeletesEveryLogAndStopsOpenAndWrite() throws Exception {
        manager.openWriter("off", "w", "data");
        assertTrue(eventually(() -> contents("off", "w").equals(Set.of("data\n"))));
        // A second link keeps the held file readable after the sweep deletes it
        Path link = Files.createLink(new File(context.getCacheDir(), "link").toPath(), files("off", "w")[0].toPath());

        // Disabling sweeps too, this time deleting every log, the held one included.
        manager.setEnabled(false);
        awaitSweep();
        assertFalse(manager.isEnabled());
        assertTrue(Files.walk(new File(context.getCacheDir(), "runtime").toPath()).noneMatch(Files::isRegularFile));
        manager.writeLog("off", "w", "pair");
        manager.writeLog("", "", "all");
        manager.openWriter("off", "new", "");

        manager.setEnabled(true);
        awaitSweep();
        manager.writeLog("off", "w", "on");
        // After re-enabling, the writer opened before is still running and appends to the deleted
        // file, seen through the link: only the data line and the line logged after re-enabling.
        assertTrue(eventually(() -> "data\non\n".equals(read(link))));
        assertEquals(0, files("off", "new").length);
    }

    private void startServer(int status) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.put(exchange.getRequestHeaders().getFirst("File-Name"), exchange.getRequestBody().readAllBytes());
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        RuntimeLoggerUploader.uploadUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    // Waits until the sweep and the uploads it queued have run
    private void awaitSweep() throws InterruptedException {
        ThreadPoolExecutor uploads = (ThreadPoolExecutor) manager.getUploadExecutor();
        // Needs two idle checks in a row, 100 ms apart, so an upload queued right after a first
        // idle look is not missed.
        for (int idle = 0; idle < 2; ) {
            Thread.sleep(100);
            idle = uploads.getActiveCount() == 0 && uploads.getQueue().isEmpty() ? idle + 1 : 0;
        }
    }

    private static boolean eventually(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, about five seconds, then returns one last check, so
        // a condition still false fails the assertion.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    private File[] files(String category, String name) {
        // listFiles gives null for a folder that does not exist; an empty array lets contents()
        // return an empty set instead.
        File[] files = new File(context.getCacheDir(), "runtime/" + category + "/" + name).listFiles();
        return files == null ? new File[0] : files;
    }

    private Set<String> contents(String category, String name) {
        Set<String> contents = new HashSet<>();
        for (File file : files(category, name)) {
            contents.add(read(file.toPath()));
        }
        return contents;
    }

    private static String read(Path path) {
        try {
            return Files.readString(path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writer threads carry their writer's name while running, so this list shows which writers are
     * still open.
     */
    private static List<String> threadNames() {
        List<String> names = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            names.add(thread.getName());
        }
        return names;
    }
}
