/*
 * Runs as an AsyncTask. doInBackground fetches and parses the status page and returns either a
 * StreamInfo or an Integer error code, typed as Object. onPostExecute, on the main thread,
 * dispatches on that type to the callback. The stream URL is kept in a field between the two calls
 * so the error callback can name it.
 */
package com.dralalia.terbaikoffline;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, /7.html on the stream's server, whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song".
 */
final class StreamInfoTask extends TrackInfoTask<String, Object> {
    interface LoadCallback {
        void onStreamInfo(StreamInfo streamInfo);

        void onLoadError(String baseUri, int errCode);
    }

    /** The server could not be reached or read. */
    static final int ERROR_CONNECTION = -1;
    /** The server answered with an HTTP error. */
    static final int ERROR_HTTP = -2;
    /** The page is not a status page. */
    static final int ERROR_NOT_A_STATUS_PAGE = -3;

    private final LoadCallback callback;
    private String streamUrl;

    StreamInfoTask(LoadCallback callback) {
        this.callback = callback;
    }

    /** Returns a StreamInfo, or an Integer error code. */
    @Override
    protected Object doInBackground(String... urls) {
        streamUrl = urls[0];
        Uri uri = Uri.parse(streamUrl);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.getScheme() + "://" + uri.getEncodedAuthority() + "/7.html")
                    .openConnection();
            // SHOUTcast servers answer the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 gives ERROR_HTTP before the body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ERROR_HTTP;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // Tags are stripped first. The split is then limited to seven parts, so commas inside
            // the song stay in the last field. For example, "12,1,40,100,30,128,A, B" gives
            // current 12, status 1 and song "A, B".
            String[] fields = bytes.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            // Fewer than six commas after stripping, as in an ordinary HTML page, means this is
            // not a status page.
            if (fields.length < 7) {
                return ERROR_NOT_A_STATUS_PAGE;
            }
            return new StreamInfo(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            // A non-numeric field also means this is not a status page. This catch must stay
            // before IllegalArgumentException, its superclass.
            return ERROR_NOT_A_STATUS_PAGE;
        } catch (IOException | IllegalArgumentException e) {
            // Unreachable servers, failed reads and URLs that cannot be built all report
            // ERROR_CONNECTION.
            return ERROR_CONNECTION;
        } finally {
            // Runs on every return path, including the early error returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** An error is reported, then the track is shown with no stream data. */
    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof StreamInfo) {
            callback.onStreamInfo((StreamInfo) result);
        } else {
            // The cast holds because doInBackground returns only a StreamInfo or an Integer code.
            callback.onLoadError(streamUrl, (Integer) result);
            callback.onStreamInfo(StreamInfo.empty());
        }
    }
}
