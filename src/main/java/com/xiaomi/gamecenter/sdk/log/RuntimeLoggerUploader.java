/*
 * Reads the whole file into memory, posts it as the body with a fixed length, and deletes it only
 * when the server answers 200 and the caller asked for deletion. Any other status, or any I/O
 * failure reading, connecting or sending, leaves the file in place.
 */
package com.xiaomi.gamecenter.sdk.log;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

// Sends one log file to the log server in an HTTP POST, its name in the File-Name header.
public class RuntimeLoggerUploader implements Runnable {
    public static ChangeQuickRedirect changeQuickRedirect;
    // The log server's address, set by the caller
    public static String uploadUrl;

    private final String filePath;
    private final boolean deleteAfterUpload;

    public RuntimeLoggerUploader(String filePath, boolean deleteAfterUpload) {
        this.filePath = filePath;
        this.deleteAfterUpload = deleteAfterUpload;
    }

    @Override
    public void run() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 913, new Class[0], Void.TYPE).isSupported) {
            return;
        }
        File file = new File(this.filePath);
        HttpURLConnection connection = null;
        try {
            byte[] body = Files.readAllBytes(file.toPath());
            connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The length is known up front, so the connection streams the body instead of
            // buffering it again.
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("File-Name", file.getName());
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Reading the status completes the request; a 500, for example, keeps the file just as
            // a failed connection does.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK && this.deleteAfterUpload) {
                file.delete();
            }
        } catch (IOException e) {
            // The file stays for the next sweep
        } finally {
            if (connection != null) {
                // Runs on success and failure alike, releasing the connection.
                connection.disconnect();
            }
        }
    }
}
