/*
 * Lets callers log without waiting on disk: write() and close() only enqueue, and run(), on
 * whatever thread runs it, drains the queue into the file in order. close() queues the END marker
 * behind every message already queued, so nothing written before it is lost. Each public method
 * first asks PatchProxy whether an installed patch takes it over, and if so returns without doing
 * its own work.
 */
package com.xiaomi.gamecenter.sdk.log;

import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.LinkedBlockingQueue;

// Writes one log file on its own thread: data first, then each message as a line, until closed.
public class RuntimeLogWriter implements Runnable {
    public static ChangeQuickRedirect changeQuickRedirect;
    // Queued by close() after the last message; compared by identity
    private static final String END = new String("");

    private final String filePath;
    private final String data;
    private final String name;
    private final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
    private volatile boolean closed;

    public RuntimeLogWriter(String filePath, String data, String name) {
        this.filePath = filePath;
        this.data = data;
        this.name = name;
    }

    @Override
    public void run() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 909, new Class[0], Void.TYPE).isSupported) {
            return;
        }
        Thread thread = Thread.currentThread();
        String threadName = thread.getName();
        // The thread carries the writer's name while it runs, so a thread list shows which writers
        // are still open; finally restores the old name for a reused thread.
        thread.setName(this.name);
        // newBufferedWriter creates the file or truncates an existing one and writes UTF-8; an I/O
        // error or interrupt ends the loop silently, and lines still queued are not written.
        try (BufferedWriter out = Files.newBufferedWriter(Paths.get(this.filePath))) {
            // Null or empty data writes no header line, so the file starts empty.
            if (!TextUtils.isEmpty(this.data)) {
                out.write(this.data);
                out.newLine();
            }
            while (true) {
                String message = this.queue.poll();
                if (message == null) {
                    // Lines reach the file whenever the queue runs empty, not only on close
                    out.flush();
                    message = this.queue.take();
                }
                // Identity, not equals, so a caller's own empty message is written as a blank line
                // rather than ending the writer.
                if (message == END) {
                    return;
                }
                out.write(message);
                out.newLine();
            }
        } catch (IOException | InterruptedException e) {
        } finally {
            thread.setName(threadName);
        }
    }

    public void write(String message) {
        if (PatchProxy.proxy(new Object[]{message}, this, changeQuickRedirect, false, 910, new Class[]{String.class}, Void.TYPE).isSupported) {
            return;
        }
        // Messages written after close() are dropped.
        if (!this.closed) {
            this.queue.add(message);
        }
    }

    // Returns at once; the writer's thread writes what is still queued, then closes the file
    public void close() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 911, new Class[0], Void.TYPE).isSupported) {
            return;
        }
        if (!this.closed) {
            this.closed = true;
            this.queue.add(END);
        }
    }

    public String getFilePath() {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 912, new Class[0], String.class);
        return proxy.isSupported ? (String) proxy.result : this.filePath;
    }
}
