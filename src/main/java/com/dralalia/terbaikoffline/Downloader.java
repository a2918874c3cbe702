/*
 * Fetches a URL in a single blocking call. The response code and the MIME type are checked before
 * any byte is stored. The body is then streamed into the .part file while the callback gets
 * progress reports and may cancel. The connection is disconnected on every path, including errors.
 */
package com.dralalia.terbaikoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL over HTTP into a file. The body goes to a ".part" file beside the target, which
 * replaces the target only when the download is complete.
 */
final class Downloader {
    interface ProgressCallback {
        /** Bytes between two progress reports. */
        int getUpdateThreshold();

        /** Returns true to cancel the download. */
        boolean onProgress(long progressBytes);

        /** The size the server announced, or -1. */
        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * Throws IOException for an HTTP error, a refused MIME type or a failed transfer. A cancel
     * returns quietly and leaves no file.
     */
    static void download(String sourceUri, File file, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(sourceUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + sourceUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Only the media type before any parameters counts, trimmed and lower-cased, so
                // "Audio/MPEG; charset=x" is matched as "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Refused content type " + mimeType + " for " + sourceUri);
                }
            }
            // getContentLengthLong returns -1 when the server sends no usable length.
            callback.setTotalBytes(connection.getContentLengthLong());
            File part = new File(file.getPath() + ".part");
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                long done = 0;
                // A report is due once done reaches nextReport, and each report moves the next one
                // a threshold further on. For example, with a threshold of 65536 and full
                // 16384-byte reads, the fourth read reports at 65536 and the next report is due at
                // 131072. The cancel flag is checked before each read, so a cancel stops reading
                // at once.
                long nextReport = callback.getUpdateThreshold();
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (done >= nextReport) {
                        cancelled = callback.onProgress(done);
                        nextReport = done + callback.getUpdateThreshold();
                    }
                }
                // A final report with the full count follows every uncancelled read, so the
                // callback sees the end even when the last chunk fell short of the threshold; it
                // can still cancel here.
                if (!cancelled) {
                    cancelled = callback.onProgress(done);
                }
            } catch (IOException e) {
                part.delete();
                throw e;
            }
            if (cancelled) {
                part.delete();
            } else if (!part.renameTo(file)) {
                part.delete();
                throw new IOException("Unable to write " + file);
            }
        } finally {
            connection.disconnect();
        }
    }
}
