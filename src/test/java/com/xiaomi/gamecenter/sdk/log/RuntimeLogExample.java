/*
 * Walks through the logger end to end: opens two writers, logs to each and to all, closes them,
 * prints the files left in the cache's runtime folder, then enables logging and waits for the
 * uploads to finish.
 */
package com.xiaomi.gamecenter.sdk.log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ThreadPoolExecutor;

// The library's start, with Robolectric as the Android host; run it as the README says.
@RunWith(RobolectricTestRunner.class)
public class RuntimeLogExample {
    @Test
    public void run() throws Exception {
        RuntimeLogManager manager = RuntimeLogManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
        // A run can point uploads elsewhere with -Dupload.url; the default matches a LogServer
        // started on port 8090.
        RuntimeLoggerUploader.uploadUrl = System.getProperty("upload.url", "http://127.0.0.1:8090/upload");

        manager.openWriter("net", "login", "login log");
        manager.openWriter("game", "play", "play log");
        manager.writeLog("net", "login", "signed in");
        manager.writeLog("game", "play", "level 1 started");
        manager.writeLog("", "", "to every writer");
        manager.closeWriter("net", "login");
        manager.closeWriter("game", "play");
        // closeWriter returns before the writer thread finishes the file, so this pause gives the
        // threads time to flush.
        Thread.sleep(500);
        File runtime = new File(RuntimeEnvironment.getApplication().getCacheDir(), "runtime");
        for (Path file : Files.walk(runtime.toPath()).filter(Files::isRegularFile).toArray(Path[]::new)) {
            System.out.println(file + ":\n" + Files.readString(file));
        }

        manager.setEnabled(true);
        ThreadPoolExecutor uploads = (ThreadPoolExecutor) manager.getUploadExecutor();
        // Polls until the upload executor has no running or queued task.
        do {
            Thread.sleep(200);
        } while (uploads.getActiveCount() > 0 || !uploads.getQueue().isEmpty());
        System.out.println("uploads done, " + Files.walk(runtime.toPath()).filter(Files::isRegularFile).count() + " files left");
    }
}
