/*
 * Downloads one URL at a time to a file path on the IntentService worker thread, holding a Wi‑Fi
 * lock while it runs. Results go out as local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR. Each broadcast carries the extras of the request that caused it. Cancel
 * requests are handled in onStartCommand on the main thread, so they take effect during a running
 * download rather than waiting in the queue. They reach the worker through the volatile fromUri,
 * timestamp and cancelled fields and the progress listener's flag. HttpDownloader does the
 * transfer and calls back into ProgressListener.
 */
package com.mivorio.dev378700.app435370;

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

@SuppressWarnings("WeakerAccess")
public class FileDownloader extends IntentService{
    public static final String EXTRA_FROM_URI = "com.mivorio.dev378700.app435370.extra.FROM_URI";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev378700.app435370.extra.TIMESTAMP";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev378700.app435370.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev378700.app435370.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev378700.app435370.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev378700.app435370.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev378700.app435370.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev378700.app435370.extra.TOTAL_BYTES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev378700.app435370.extra.OVERWRITE";
    public static final String ACTION_CANCEL = "com.mivorio.dev378700.app435370.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev378700.app435370.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev378700.app435370.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev378700.app435370.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev378700.app435370.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev378700.app435370.FileDownloader.broadcast.ERROR";

    /**
     * Set in onCreate, so none of the broadcast helpers can run before the service is created.
     */
    LocalBroadcastManager localBroadcastManager;
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Replaced for each download, so a cancel reaches only the transfer currently in progress.
     */
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or when an existing file is kept. Returns null for
     * missing arguments or after an IOException, which has already been broadcast as ERROR. An
     * IllegalArgumentException from filename guessing is not caught here and goes up to
     * onHandleIntent.
     */
    private File downloadFile(String fromUrl, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        //noinspection ConstantConditions
        if (fromUrl == null || toPath == null) {
            return null;
        }
        File toFile = new File(toPath);
        // A directory target gets a filename guessed from the URL. For example, the URL path
        // segment "report.pdf" becomes toPath/report.pdf.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUrl, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }
        // Skips the network entirely. onHandleIntent then reports the existing file as DOWNLOADED,
        // unless the request was cancelled.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // With reference counting off, the single release in the finally block frees the
                // lock however acquire behaved.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String toFilePath = toFile.getAbsolutePath();
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null) {
                intent.putExtras(sourceIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, fromUrl);
            intent.putExtra(EXTRA_TO_PATH, toFilePath);
            localBroadcastManager.sendBroadcast(intent);
            // Gets its own copy of the request intent, so the extras in PROGRESS broadcasts are
            // fixed when the download starts.
            progressListener = new ProgressListener(fromUrl, new Intent(sourceIntent));
            HttpDownloader.download(fromUrl, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUrl, e.getMessage(), sourceIntent);
        } finally {
            //noinspection ConstantConditions
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Also sets the listener's flag so an in-progress transfer sees the cancellation at its
        // next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Resets state from any earlier request. A cancel that arrived for a previous download
        // must not stop this one.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default. A missing timestamp reads as 0, which turns off the ordering
        // check in onStartCommand.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before success, so a download that finished but was flagged still reports
            // CANCELLED. The flag is cleared when the next intent is handled.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (toFile != null) {
                broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
            }
        } else if (!ACTION_CANCEL.equals(intent.getAction())) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel counts only if it is not older than the running download's request. For
                // example, with the download stamped 1000, a cancel stamped 900 is ignored, while
                // 1000 or 1200 cancels. A zero on either side skips the check.
                boolean isNewer = ts == 0 || timestamp == 0 || ts >= timestamp;
                //noinspection ConstantConditions
                if (url == null || (url.length() > 0 && url.equals(fromUri) && isNewer)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                }
            }
        }
        // Always passed on, so the intent, including a cancel, is still queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            // Source extras are copied first so the fixed keys written after them take precedence.
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent sourceIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Bridges HttpDownloader callbacks to PROGRESS broadcasts. The returned cancellation flag is
     * set by cancel requests or onDestroy.
     */
    final class ProgressListener implements HttpDownloader.Listener {
        private String fromUri;
        private long totalBytes;
        boolean cancelled;
        private Intent sourceIntent;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);
            }
            // Returns true once a cancel has been flagged. After that point, no further progress
            // is broadcast.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // For example, a 100 MB total gives a 5 MB buffer, and a 10 MB total gives 2 MB
            // because 5% is only 0.5 MB. An unknown total of 0 also gives 2 MB.
            return Math.max((int) (.05 * totalBytes), 2 * 1024 * 1024); // 5% of the file, but at least 2MB
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        // Written after the copied extras, so these values replace any same-named keys from the
        // request.
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
}
