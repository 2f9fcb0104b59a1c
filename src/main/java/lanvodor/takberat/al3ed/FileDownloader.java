/*
 * Downloads one file per queued request on the service's worker thread and reports each stage as a
 * local broadcast that carries the request's extras. onHandleIntent reads the request, and
 * downloadToFile resolves the target file, holds a WiFi lock and hands the transfer to FileFetcher
 * with a progress listener. onHandleIntent then sends DOWNLOADED or CANCELLED. Cancel requests are
 * matched in onStartCommand on the main thread before they are queued, so they reach a running
 * download through the volatile cancelled flags on the service and on the current listener.
 */
package lanvodor.takberat.al3ed;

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
 * An {@link IntentService} that downloads a file on a separate handler thread and
 * reports its state and progress through local broadcasts.
 */
public class FileDownloader extends IntentService {

    /**
     * Describes the download now running. It is written on the worker thread and read by
     * onStartCommand on the main thread to match cancel requests, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and checked after the transfer to choose CANCELLED
     * over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each download; a cancel also flags it, so during the transfer onProgress stops
     * broadcasting and starts returning true.
     */
    volatile DownloadProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download when the service is torn down, so it stops reporting progress
        // and ends as cancelled.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // CANCEL is handled in onStartCommand; queued here it does nothing.
        if ("lanvodor.takberat.al3ed.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A cancel ends only the download it was meant for, not those queued after it.
        cancelled = false;
        fromUri = intent.getStringExtra("lanvodor.takberat.al3ed.extra.FROM_URI");
        timestamp = intent.getLongExtra("lanvodor.takberat.al3ed.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("lanvodor.takberat.al3ed.extra.TO_PATH");
        String accept = intent.getStringExtra("lanvodor.takberat.al3ed.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("lanvodor.takberat.al3ed.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("lanvodor.takberat.al3ed.extra.OVERWRITE", true);

        // A request without a source or a target ends with ERROR, and fromUri may be null in that
        // broadcast.
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters),
                    intent);
        } else {
            File file = downloadToFile(fromUri, toPath, accept, unacceptable, overwrite, intent);
            // Checked before the file, so a cancelled run never sends DOWNLOADED, even when a file
            // came back. This is the one CANCELLED of a cancelled download.
            if (cancelled) {
                sendCancelled(fromUri, intent);
            } else if (file != null) {
                String targetPath = file.getAbsolutePath();
                Intent broadcast = new Intent();
                broadcast.setAction("lanvodor.takberat.al3ed.FileDownloader.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Request extras go in first, so the FROM_URI and TO_PATH put below replace any
                // extras of the same name with the resolved values.
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra("lanvodor.takberat.al3ed.extra.FROM_URI", fromUri);
                broadcast.putExtra("lanvodor.takberat.al3ed.extra.TO_PATH", targetPath);
                broadcastManager.sendBroadcast(broadcast);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while the worker thread is still
        // inside a download. The cancel intent is still passed to super and queued, which is why
        // onHandleIntent skips it.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("lanvodor.takberat.al3ed.FileDownloader.action.CANCEL")) {
                String inFromUri = intent.getStringExtra("lanvodor.takberat.al3ed.extra.FROM_URI");
                // A request for a given URI only cancels the current task if timestamps match (in case
                // it was restarted) or the incoming timestamp is greater than the current one. If
                // timestamps are not known we consider them to match.
                long inTimestamp = intent.getLongExtra("lanvodor.takberat.al3ed.extra.TIMESTAMP", 0);
                // Example: if the running download is stamped 500, a cancel stamped 400 is
                // ignored, and one stamped 500, 600 or 0 matches.
                boolean timestampsMatch = (inTimestamp == 0 || timestamp == 0 || inTimestamp >= timestamp);
                // For this to match fully both fromUris need to be non empty and match:
                boolean fullMatch = inFromUri != null && inFromUri.length() > 0 && inFromUri.equals(fromUri);
                // A request without a URI always cancels.
                if (inFromUri == null || fullMatch && timestampsMatch) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadToFile(String fromUri, String toPath, String accept,
            Collection<String> unacceptable,
            boolean overwrite, Intent intent) {

        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = null;
        File path = new File(toPath);
        // A directory target gets a file name guessed from the URL. The IllegalArgumentException
        // thrown here is not an IOException, so it passes out of this method uncaught.
        if (path.isDirectory()) {
            // Target path is a directory, guess the file name from the URL.
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(path, fileName);
        } else {
            file = path;
        }

        // With overwrite off, an existing file counts as done: it is returned without a transfer,
        // and onHandleIntent reports it as DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }

        // Keep WiFi awake while downloading. It's a best effort thing
        // anyway so just continue without it if we can't obtain it.
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Sample-FileDownloader");
        try {
            if (lock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // many times it was acquired.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String targetPath = file.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction("lanvodor.takberat.al3ed.FileDownloader.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra("lanvodor.takberat.al3ed.extra.FROM_URI", fromUri);
            broadcast.putExtra("lanvodor.takberat.al3ed.extra.TO_PATH", targetPath);
            // DOWNLOADING goes out before the transfer starts and carries the resolved target
            // path.
            broadcastManager.sendBroadcast(broadcast);
            progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
            // A cancel that came just before flagged the previous listener.
            progressListener.cancelled = cancelled;
            FileFetcher.download(fromUri, file, accept, unacceptable, progressListener);
        } catch (IOException e) {
            file = null;
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), intent);
        } finally {
            // The isHeld check skips release when acquire failed above.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
        return file;
    }

    private void sendCancelled(String fromUri, Intent intent) {

        Intent broadcast = new Intent();
        broadcast.setAction("lanvodor.takberat.al3ed.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("lanvodor.takberat.al3ed.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendError(String fromUri, String message, Intent intent) {

        Intent broadcast = new Intent();
        broadcast.setAction("lanvodor.takberat.al3ed.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("lanvodor.takberat.al3ed.extra.FROM_URI", fromUri);
        broadcast.putExtra("lanvodor.takberat.al3ed.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Takes FileFetcher's callbacks for one transfer and turns each progress report into a
     * PROGRESS broadcast until it is cancelled.
     */
    private final class DownloadProgressListener implements FileFetcher.ProgressCallback {

        private String fromUri;
        volatile boolean cancelled;
        private Intent intent;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long total) {
            totalBytes = total;
        }

        @Override
        public final int getBufferSize() {
            // At least 2097152 bytes, or 5% of the total once that is larger. A 100,000,000-byte
            // file gives 5,000,000, and a 10,000,000-byte file gives 2097152. Before setTotalBytes
            // is called, totalBytes is 0 and the floor applies.
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progress) {
            // Once cancelled, broadcasts stop and true is returned to the caller on each call.
            if (!cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction("lanvodor.takberat.al3ed.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra("lanvodor.takberat.al3ed.extra.FROM_URI", fromUri);
                broadcast.putExtra("lanvodor.takberat.al3ed.extra.PROGRESS_BYTES", progress);
                broadcast.putExtra("lanvodor.takberat.al3ed.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(broadcast);
            }
            return cancelled;
        }

    }

}
