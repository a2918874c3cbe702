/*
 * Runs download requests one at a time on the IntentService worker thread and reports each stage
 * through LocalBroadcastManager. onHandleIntent reads the request extras, and downloadToFile holds
 * a Wi-Fi lock while Downloader writes the file. A ProgressListener turns each progress callback
 * into a PROGRESS broadcast. CANCEL intents are matched in onStartCommand on the main thread,
 * which sets volatile cancel flags that the worker and the listener read. onDestroy sets the same
 * flags. Every broadcast carries the request's extras plus its own fields.
 */
package com.dralalia.terbaikoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    /**
     * Written on the main thread by onStartCommand or onDestroy. The worker reads it after
     * downloadToFile returns.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each request. The main thread reaches it to flag cancellation on the running
     * download.
     */
    volatile ProgressListener downloadListener;
    LocalBroadcastManager broadcastManager;
    /**
     * Together with timestamp, this identifies the request the worker is handling. onStartCommand
     * reads both to decide whether a CANCEL applies.
     */
    private volatile String sourceUri;
    private volatile long timestamp;

    /**
     * Returns the destination file. Returns null when sourceUri or destFile is null, or when
     * Downloader throws IOException, in which case an ERROR broadcast is sent.
     */
    private File downloadToFile(String sourceUri, String destFile, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent broadcastIntent) {
        File result = null;
        if (sourceUri != null && destFile != null) {
            File f = new File(destFile);
            WifiManager.WifiLock wifiLock = null;

            // A directory destination gets a file name guessed from the URI. For example, a URI
            // ending in a file name saves that name inside the directory.
            if (f.isDirectory()) {
                String filename = URLUtil.guessFileName(sourceUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                f = new File(f, filename);
            }

            // With overwrite false, an existing file is returned without a download or a
            // DOWNLOADING broadcast. onHandleIntent then reports it as DOWNLOADED.
            if (!overwrite && f.exists()) {
                return f;
            }

            // The lock is meant to keep Wi-Fi at full power during the transfer and is released in
            // the finally block below.
            wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Without reference counting, one release frees the lock however many times it
                    // was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                // Sent before the transfer starts, with the resolved absolute path rather than the
                // requested one.
                broadcastDownloading(sourceUri, f.getAbsolutePath(), broadcastIntent);

                // Only one download at a time, so keep the current listener in an instance variable
                downloadListener = new ProgressListener(sourceUri, new Intent(broadcastIntent));
                // result is set only when this call returns without throwing. Any IOException
                // leaves it null.
                Downloader.download(sourceUri, f, acceptHeader, unacceptableMimeTypes, downloadListener);
                result = f;
            } catch (IOException e) {
                e.printStackTrace();
                // Receivers get the exception message. Nothing else is broadcast for this request,
                // because the result stays null.
                broadcastError(sourceUri, e.getMessage(), broadcastIntent);
            } finally {
                // The lock is released only if it is still held, which covers the case where
                // acquire failed.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return result;
    }

    /**
     * Request extras are copied first, so the FROM_URI and TO_PATH set below replace any values of
     * the same name. Receivers can still match the broadcast to the request by its other extras.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent fromIntent) {
        Intent intent = new Intent();
        intent.setAction(FileDownloader.BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (fromIntent != null) {
            intent.putExtras(fromIntent.getExtras());
        }
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent fromIntent) {
        Intent intent = new Intent();
        intent.setAction(FileDownloader.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Cancels can come straight from onStartCommand with an intent that has no extras, hence
        // the null check.
        if (fromIntent != null && fromIntent.getExtras() != null) {
            intent.putExtras(fromIntent.getExtras());
        }
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * fromUri is null when onHandleIntent reports missing parameters and the request had no source
     * URI.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent fromIntent) {
        Intent intent = new Intent();
        intent.setAction(FileDownloader.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (fromIntent != null && fromIntent.getExtras() != null) {
            intent.putExtras(fromIntent.getExtras());
        }
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        intent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, so it is set up before any intent is
        // delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags any running download so its listener reports cancellation at the next onProgress
        // call.
        cancelled = true;
        if (downloadListener != null) {
            downloadListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand and leaves nothing for the worker.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // These are stored before the download starts, so a CANCEL arriving meanwhile can be
        // matched against them.
        this.sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which makes canCancel true for any cancel aimed at this
        // URI.
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String destFile = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Defaults to true, so without the extra an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (this.sourceUri == null || destFile == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadToFile(this.sourceUri, destFile, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancelled request sends CANCELLED even when a file was
        // returned.
        if (cancelled) {
            broadcastCancelled(this.sourceUri, intent);
            return;
        }
        if (downloadedFile != null) {
            broadcastDownloaded(this.sourceUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Built like broadcastDownloading, but sent only after downloadToFile returned a file.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent fromIntent) {
        Intent intent = new Intent();
        intent.setAction(FileDownloader.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (fromIntent != null) {
            intent.putExtras(fromIntent.getExtras());
        }
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread, so it can flag a download that is blocking the worker
            // thread.
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel issued before the running request is ignored. For example, with a
                // running timestamp of 200, a cancel stamped 150 is skipped and one stamped 250
                // applies. A 0 on either side skips the check.
                boolean canCancel = cancelTimestamp == 0 || this.timestamp == 0 || cancelTimestamp >= this.timestamp;
                // A null fromUri cancels whatever is running. An empty string never matches.
                // Otherwise the URI must equal the running one and canCancel must hold.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.sourceUri) && canCancel)) {
                    cancelled = true;
                    if (downloadListener != null) {
                        downloadListener.cancelled = true;
                    }
                    broadcastCancelled(this.sourceUri, intent);
                    // Stops the service, which also triggers onDestroy.
                    stopSelf();
                }
            }
        }

        // The base class queues every intent, CANCEL included, for onHandleIntent, which discards
        // CANCEL intents.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives progress from Downloader for one request. It keeps its own copy of the request
     * intent to attach to each PROGRESS broadcast.
     */
    private final class ProgressListener implements Downloader.ProgressCallback {
        private String fromUri;
        private Intent requestIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        /**
         * For example, a total of 100 MiB gives 5 MiB and a total of 10 MiB gives 2 MiB. Before
         * setTotalBytes is called the total is 0, which gives 2 MiB.
         */
        @Override
        public final int getUpdateThreshold() {
            // report every 5% of the total size, but never more often than every 2 MB
            return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
        }

        /**
         * Broadcasts only while not cancelled, and returns the flag so Downloader learns of a
         * cancel.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }

        /**
         * Until this is called, PROGRESS broadcasts carry a total of 0.
         */
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Cancel request. It can name a source URI and a timestamp to limit which download it stops.
     */
    public static final String ACTION_CANCEL = "com.dralalia.terbaikoffline.FileDownloader.action.CANCEL";

    /**
     * Actions are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    public static final String BROADCAST_DOWNLOADING = "com.dralalia.terbaikoffline.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.dralalia.terbaikoffline.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.dralalia.terbaikoffline.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.dralalia.terbaikoffline.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.dralalia.terbaikoffline.FileDownloader.broadcast.ERROR";

    /**
     * Timestamp from work order
     */
    public static final String EXTRA_TIMESTAMP = "com.dralalia.terbaikoffline.extra.TIMESTAMP";

    /**
     * Source URI in requests and cancels. Every broadcast sets it to the URI being handled.
     */
    public static final String EXTRA_FROM_URI = "com.dralalia.terbaikoffline.extra.FROM_URI";

    /**
     * Passed unchanged to Downloader.download.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.dralalia.terbaikoffline.extra.ACCEPT_HEADER";

    /**
     * Mime types that should not be accepted
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dralalia.terbaikoffline.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Path to save downloaded file, if a directory, the filename will be guessed
     */
    public static final String EXTRA_TO_PATH = "com.dralalia.terbaikoffline.extra.TO_PATH";

    /**
     * Set to false to keep an existing file instead of downloading it again
     */
    public static final String EXTRA_OVERWRITE = "com.dralalia.terbaikoffline.extra.OVERWRITE";

    /**
     * Total size in bytes, sent with progress updates
     */
    public static final String EXTRA_TOTAL_BYTES = "com.dralalia.terbaikoffline.extra.TOTAL_BYTES";

    /**
     * Bytes downloaded so far, sent with progress updates
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.dralalia.terbaikoffline.extra.PROGRESS_BYTES";

    /**
     * Error message sent with error broadcasts
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.dralalia.terbaikoffline.extra.ERROR_MESSAGE";

    /**
     * Sent from the worker thread on each threshold reached. It includes both the byte count so
     * far and the total.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent fromIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (fromIntent != null) {
            intent.putExtras(fromIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
