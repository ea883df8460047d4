/*
 * Manages runtime log files grouped by category and name under the app cache directory, and sweeps
 * finished files to an uploader. init sets the root directory. openWriter creates a fresh file
 * path, registers a writer in a bounded map and runs it on a cached thread pool. writeLog sends
 * messages to one writer or to all of them. setEnabled stores the flag and queues a sweep that
 * walks the files newest first, skips those an open writer still owns, hands up to 100 to uploader
 * tasks and deletes the rest. Most methods first pass their arguments to PatchProxy and return its
 * result instead when it reports isSupported.
 */
package com.xiaomi.gamecenter.sdk.log;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;
import com.xiaomi.gamecenter.sdk.utils.MD5;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RuntimeLogManager {
    public static ChangeQuickRedirect changeQuickRedirect;
    public static final String TAG = "RuntimeLogger";
    public static final int MAX_WRITERS = 10;
    public static final int MAX_UPLOADS_PER_RUN = 100;
    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to reach it.
     */
    private static final RuntimeLogManager INSTANCE = new RuntimeLogManager();

    /**
     * Runs each RuntimeLogWriter as a task; a cached pool starts a new thread whenever no idle one
     * is free.
     */
    private final ExecutorService cachedExecutor;
    /**
     * Fixed at MAX_WRITERS threads, it runs both the sweep queued by setEnabled and the
     * RuntimeLoggerUploader tasks that sweep submits, so uploads beyond the free threads wait in
     * its queue.
     */
    private final ExecutorService uploadExecutor;
    /**
     * Set by init; getDirectory builds every file path from it, so init must run before openWriter
     * for files to land under the cache directory.
     */
    private String logDir;
    private Map<String, RuntimeLogWriter> writerMap;
    private boolean enabled;

    private RuntimeLogManager() {
        cachedExecutor = Executors.newCachedThreadPool();
        uploadExecutor = Executors.newFixedThreadPool(MAX_WRITERS);
        // Keeps at most 10 writers; the oldest one is closed and evicted
        writerMap = Collections.synchronizedMap(new LinkedHashMap<String, RuntimeLogWriter>() {
            public static ChangeQuickRedirect changeQuickRedirect;

            @Override
            public boolean removeEldestEntry(Map.Entry<String, RuntimeLogWriter> entry) {
                PatchProxyResult proxy = PatchProxy.proxy(new Object[]{entry}, this, changeQuickRedirect, false, 905, new Class[]{Map.Entry.class}, Boolean.TYPE);
                if (proxy.isSupported) {
                    return ((Boolean) proxy.result).booleanValue();
                }
                // Called after each put: when an 11th distinct key makes size() 11, the first
                // writer is closed and true tells the map to drop it, leaving 10.
                if (size() > MAX_WRITERS) {
                    entry.getValue().close();
                    return true;
                }
                return false;
            }
        });
        enabled = true;
    }

    public static RuntimeLogManager getInstance() {
        return INSTANCE;
    }

    // Collects all files below the directory recursively, newest first
    private List<File> listLogFiles(String dirPath) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{dirPath}, this, changeQuickRedirect, false, 902, new Class[]{String.class}, List.class);
        if (proxy.isSupported) {
            return (List) proxy.result;
        }
        // Returns null for an empty path or a non-directory and an empty list for an empty
        // directory; the sweep treats null as nothing to do.
        if (TextUtils.isEmpty(dirPath)) {
            return null;
        }
        File file = new File(dirPath);
        if (!file.isDirectory()) {
            return null;
        }
        File[] children = file.listFiles();
        ArrayList files = new ArrayList();
        if (children != null && children.length > 0) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // Subdirectory results are merged into one flat list before the single sort,
                    // so ordering is by time across all levels rather than per folder.
                    List<File> childFiles = listLogFiles(child.getAbsolutePath());
                    if (childFiles != null && childFiles.size() > 0) {
                        files.addAll(childFiles);
                    }
                } else {
                    files.add(child);
                }
            }
            Collections.sort(files, new Comparator() {
                public static ChangeQuickRedirect changeQuickRedirect;

                public int compareByModified(File first, File second) {
                    PatchProxyResult innerProxy = PatchProxy.proxy(new Object[]{first, second}, this, changeQuickRedirect, false, 907, new Class[]{File.class, File.class}, Integer.TYPE);
                    if (innerProxy.isSupported) {
                        return ((Integer) innerProxy.result).intValue();
                    }
                    // Example: first modified at 2000 ms and second at 1000 ms give difference
                    // 1000, so -1 puts the newer file first; equal times give 0.
                    long difference = first.lastModified() - second.lastModified();
                    if (difference > 0) {
                        return -1;
                    }
                    return difference == 0 ? 0 : 1;
                }

                @Override
                public int compare(Object first, Object second) {
                    PatchProxyResult innerProxy = PatchProxy.proxy(new Object[]{first, second}, this, changeQuickRedirect, false, 908, new Class[]{Object.class, Object.class}, Integer.TYPE);
                    return innerProxy.isSupported ? ((Integer) innerProxy.result).intValue() : compareByModified((File) first, (File) second);
                }
            });
        }
        return files;
    }

    private RuntimeLogWriter getWriter(String category, String name) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{category, name}, this, changeQuickRedirect, false, 898, new Class[]{String.class, String.class}, RuntimeLogWriter.class);
        // Returns null when no writer is registered under the joined key.
        return proxy.isSupported ? (RuntimeLogWriter) proxy.result : this.writerMap.get(writerKey(category, name));
    }

    private String writerKey(String category, String name) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{category, name}, this, changeQuickRedirect, false, 899, new Class[]{String.class, String.class}, String.class);
        return proxy.isSupported ? (String) proxy.result : category + File.separator + name;
    }

    private static String randomName() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true, 903, new Class[0], String.class);
        // Hashing a fresh random UUID gives each opened log a new file name, so reopening the same
        // category and name never reuses an earlier file.
        return proxy.isSupported ? (String) proxy.result : MD5.getMD5(UUID.randomUUID().toString().getBytes());
    }

    private String getDirectory(String category, String name) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{category, name}, this, changeQuickRedirect, false, 900, new Class[]{String.class, String.class}, String.class);
        if (proxy.isSupported) {
            return (String) proxy.result;
        }
        // Builds logDir/category/name and creates any missing directories; the result of mkdirs is
        // not checked.
        String dirPath = this.logDir + File.separator + category + File.separator + name;
        File file = new File(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return dirPath;
    }

    private String newLogPath(String category, String name) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{category, name}, this, changeQuickRedirect, false, 901, new Class[]{String.class, String.class}, String.class);
        // Example: category net and name login give <cache>/runtime/net/login/<hash>.log.
        return proxy.isSupported ? (String) proxy.result : getDirectory(category, name) + File.separator + randomName() + ".log";
    }

    public void init(Context context) {
        if (PatchProxy.proxy(new Object[]{context}, this, changeQuickRedirect, false, 893, new Class[]{Context.class}, Void.TYPE).isSupported) {
            return;
        }
        this.logDir = context.getCacheDir() + File.separator + "runtime";
    }

    public void closeWriter(String category, String name) {
        if (PatchProxy.proxy(new Object[]{category, name}, this, changeQuickRedirect, false, 897, new Class[]{String.class, String.class}, Void.TYPE).isSupported) {
            return;
        }
        // Does nothing when no writer is registered; otherwise the writer is closed and its key
        // freed, so a later openWriter starts a new file.
        RuntimeLogWriter writer = getWriter(category, name);
        if (writer != null) {
            writer.close();
            this.writerMap.remove(writerKey(category, name));
        }
    }

    public void openWriter(String category, String name, String data) {
        if (PatchProxy.proxy(new Object[]{category, name, data}, this, changeQuickRedirect, false, 895, new Class[]{String.class, String.class, String.class}, Void.TYPE).isSupported) {
            return;
        }
        // While disabled, no file path or writer is created.
        if (!this.enabled) {
            return;
        }
        RuntimeLogWriter runtimeLogWriter = new RuntimeLogWriter(newLogPath(category, name), data, name);
        // Keys are category and name joined by the file separator, so "net" and "login" give
        // "net/login". The same pair always maps to one slot, and a new open closes and replaces
        // the writer held there.
        RuntimeLogWriter previous = this.writerMap.put(writerKey(category, name), runtimeLogWriter);
        // previous is non-null only when the same key was already open; a new key may instead
        // cause an eviction in removeEldestEntry.
        if (previous != null) {
            previous.close();
        }
        // The writer is registered before it is submitted, so writeLog can reach it as soon as it
        // runs.
        this.cachedExecutor.execute(runtimeLogWriter);
    }

    public void setEnabled(boolean enabled) {
        if (PatchProxy.proxy(new Object[]{new Byte(enabled ? (byte) 1 : (byte) 0)}, this, changeQuickRedirect, false, 894, new Class[]{Boolean.TYPE}, Void.TYPE).isSupported) {
            return;
        }
        // The flag is stored before the sweep is queued and is re-read for each file, so turning
        // logging off mid-sweep sends the remaining files to deletion.
        this.enabled = enabled;
        this.uploadExecutor.execute(new Runnable() {
            public static ChangeQuickRedirect changeQuickRedirect;

            @Override
            public void run() {
                boolean notInUse;
                if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 906, new Class[0], Void.TYPE).isSupported) {
                    return;
                }
                // Files arrive newest first, so the upload slots go to the most recent logs and
                // older ones are deleted.
                List<File> listLogFiles = RuntimeLogManager.this.listLogFiles(RuntimeLogManager.this.logDir);
                if (listLogFiles != null) {
                    int uploadCount = 0;
                    for (File file : listLogFiles) {
                        if (RuntimeLogManager.this.enabled) {
                            // A fresh copy of the open writers is taken per file; copying a
                            // synchronized map's values holds its lock, and writers opened or
                            // evicted during the sweep count for later files.
                            Iterator<RuntimeLogWriter> iterator = new ArrayList<RuntimeLogWriter>(RuntimeLogManager.this.writerMap.values()).iterator();
                            while (true) {
                                if (!iterator.hasNext()) {
                                    notInUse = true;
                                    break;
                                } else if (TextUtils.equals(iterator.next().getFilePath(), file.getAbsolutePath())) {
                                    notInUse = false;
                                    break;
                                }
                            }
                            // Files held by an open writer are kept, and files handed to the uploader
                            // are not deleted here
                            if (!notInUse) {
                                continue;
                            }
                            // Only submitted files count, so skipped in-use files do not use up
                            // the limit.
                            if (uploadCount < MAX_UPLOADS_PER_RUN) {
                                uploadCount++;
                                // The uploader shares this pool with the running sweep, so it
                                // queues until a thread is free.
                                RuntimeLogManager.this.uploadExecutor.execute(new RuntimeLoggerUploader(file.getAbsolutePath(), true));
                                continue;
                            }
                        }
                        // Every file when logging is disabled, and every file past the first 100 that
                        // no writer holds, reaches this line.
                        file.delete();
                    }
                }
            }
        });
    }

    public ExecutorService getUploadExecutor() {
        // Exposes the shared upload pool so other code can queue work beside the sweep's
        // uploaders.
        return this.uploadExecutor;
    }

    public void writeLog(String category, String name, String message) {
        if (PatchProxy.proxy(new Object[]{category, name, message}, this, changeQuickRedirect, false, 896, new Class[]{String.class, String.class, String.class}, Void.TYPE).isSupported) {
            return;
        }
        if (!this.enabled) {
            return;
        }
        // Without a category and name the message goes to every open writer
        if (TextUtils.isEmpty(category) || TextUtils.isEmpty(name)) {
            try {
                // The values are copied first so writers can be added or evicted while looping; an
                // exception from any write ends the loop and is dropped, so writers later in the
                // copy miss that message.
                for (RuntimeLogWriter runtimeLogWriter : new ArrayList<RuntimeLogWriter>(this.writerMap.values())) {
                    runtimeLogWriter.write(message);
                }
            } catch (Exception e) {
            }
        } else {
            // With both parts given, only the writer under that exact key gets the message; if
            // none is open, the message is discarded.
            RuntimeLogWriter writer = getWriter(category, name);
            if (writer != null) {
                writer.write(message);
            }
        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
