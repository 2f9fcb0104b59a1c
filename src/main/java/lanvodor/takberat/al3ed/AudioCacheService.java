/*
 * Runs the audio cache as a started and bound Android service. It keeps one current AudioCacheMap,
 * serves the CacheController queries from it, and hands loading, saving, downloading and download
 * updates to separate services whose local broadcasts its inner receivers turn into status changes
 * and its own AudioCache broadcasts. A static name-to-map registry lets the saver and loader reach
 * maps by file name. Name fields track the single load and save in flight. lastChangeTime against
 * lastSaveTime decides whether a save is due, and a count of started downloads keeps the service
 * in the foreground until the last one reports back.
 */
package lanvodor.takberat.al3ed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every CacheController method below works on the current cacheMap. After onDestroy nulls the map,
 * each returns a default or does nothing instead of throwing.
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * Name given to the load in flight, or "" when there is none. loadFile will not start a second
     * load of this name, and only loader results for this name clear it.
     */
    private String loadingFile;
    /**
     * Name given to the save in flight, or "" when there is none. startSave will not restart a
     * save of this name, and a saver result counts only if its FILENAME matches this value.
     */
    private String savingFile;
    /**
     * Name closeCache left registered until its save in flight reports back, or "" when none.
     */
    private String closingFile = "";

    /**
     * onCreate creates and registers each of these receivers only while the field is null.
     * onDestroy unregisters them and sets them back to null, so a later onCreate registers a fresh
     * set.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Wall-clock milliseconds. Status changes and loads stamp lastChangeTime, and a SAVED result
     * stamps lastSaveTime. A change at 1000 after a save at 900 makes a save due.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Name under which cacheMap is registered and saved. Each download is tagged with it, so the
     * downloader receiver can tell which downloads belong to the current cache.
     */
    String currentFile = "";
    /**
     * Load to run once the save in flight reports back. Every saver result starts it when it is
     * non-empty and then resets it.
     */
    private String pendingLoad = "";

    // Reports the result of deletes made by the cache map
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDelete(String url, String filePath, boolean success)
        {
            // A successful delete is announced as DELETED. A failed one becomes an ERROR broadcast
            // whose message contains the file path.
            if (success)
            {
                broadcastDeleted(url, filePath);
            }
            else
            {
                broadcastFileError(url, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * The initial map gets its delete listener here. statusListener is declared further down and
     * is still null at this point, so onCreate attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Optional in-process listener. statusListener calls it after each STATUS_CHANGE broadcast
     * when it is non-null.
     */
    private StatusListener listener;
    /**
     * Set in onCreate. Every broadcast and every receiver registration depends on onCreate having
     * run first.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Static, so one registry serves every instance of the service and any code that calls
     * getCache. It stays null until the first registerCache call with a non-empty name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationManager notificationManager;

    /**
     * Number of downloads started by startDownload that have not yet reported DOWNLOADED,
     * CANCELLED or ERROR. When a report brings it to zero or below, it is clamped to 0, the cache
     * is saved if it changed, and the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * URLs with a download under way. The set is null rather than empty: every removal that
     * empties it sets it back to null.
     */
    private Set<String> pendingUrls;
    /**
     * Built once and then reused, so each progress update only changes the content text and
     * progress bar of the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    // Called to save the cache if needed
    private void saveIfChanged()
    {
        // Saves the current map under currentFile only when a change is newer than the last save.
        // An empty currentFile or a null map makes startSave do nothing.
        if (isChangedSinceSave())
        {
            startSave(this.currentFile, this.cacheMap);
        }
    }

    // Register or remove the cache map for a file name
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        // A null or empty name is ignored, so the registry never holds an empty key.
        if (filename == null || filename.length() <= 0)
        {
            return;
        }
        // The map is created lazily on the first valid name. Because it is a ConcurrentHashMap,
        // the saver and loader can read it while this service writes to it.
        if (cacheMaps == null)
        {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps != null)
        {
            // A null cache removes the name. Putting a name again replaces the earlier map.
            if (cache != null)
            {
                cacheMaps.put(filename, cache);
            }
            else
            {
                cacheMaps.remove(filename);
            }
        }
    }

    // Save the cache map asynchronously
    private void startSave(String file, AudioCacheMap cache)
    {
        // Nothing happens for an empty name, a null map, or a name that is already saving. A save
        // of a different name replaces savingFile, so from then on only results for the newer name
        // are matched.
        if (file != null && file.length() > 0)
        {
            if (cache != null && !file.equals(this.savingFile))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                // Register the cache under the file name
                registerCache(file, cache);

                intent.putExtra("lanvodor.takberat.al3ed.extra.FILENAME", file);
                this.savingFile = file;
                // On Android 8 and later, a service started this way must call startForeground
                // soon after it starts.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    private boolean isChangedSinceSave()
    {
        // Strictly greater, so equal timestamps count as saved. With a change at 500 and a save at
        // 500, no save is due.
        return this.lastChangeTime > this.lastSaveTime;
    }

    private void addPendingUrl(String url)
    {
        // The set is created lazily, because the receivers drop it back to null once it is empty.
        if (this.pendingUrls == null)
        {
            this.pendingUrls = new ArraySet<String>();
        }
        this.pendingUrls.add(url);
    }

    final boolean isPending(String url)
    {
        // Returns false for a null url or when nothing is pending.
        return this.pendingUrls != null && url != null && this.pendingUrls.contains(url);
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (this.notificationBuilder == null)
        {
            // The "audio_cache" channel is the one onCreate creates on Android 8 and later. The
            // notification is ongoing and alerts only once, so repeated progress updates stay
            // silent.
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
            ;
        }
        return this.notificationBuilder;
    }

    /**
     * Generic error broadcast. FILE is "" and no ERROR_MESSAGE is attached.
     */
    final void broadcastError()
    {
        Intent mIntent = new Intent();
        mIntent.setAction("lanvodor.takberat.al3ed.AudioCache.broadcast.ERROR");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("lanvodor.takberat.al3ed.extra.FILE", "");
        this.broadcaster.sendBroadcast(mIntent);
    }

    /**
     * Makes file the current cache. A name with no registered map gets a new empty map, which is
     * registered and loaded. The loader's LOADED result for the current name then calls back here
     * with merge true and adopts whatever map is registered by then. With an empty file, nothing
     * is registered or loaded, and the service keeps an unregistered map with currentFile "".
     */
    final void setCurrentFile(String file, boolean merge)
    {
        // Look up the registered cache map
        AudioCacheMap map = AudioCacheService.getCache(file);
        if (map == null)
        {
            map = new AudioCacheMap(mapListener);

            // Register with statusListener to report all status changes
            map.statusListener = this.statusListener;

            // Register under the file name
            registerCache(file, map);

            // Load the new map
            loadFile(file);
        }
        else
        {
            // Register with mapListener to report deletes
            map.deleteListener = mapListener;

            // Register with statusListener to report all status changes
            map.statusListener = this.statusListener;

            // Add any pending changes from the current cache (if any)
            if (merge && this.cacheMap != null && map != this.cacheMap)
            {
                map.merge(this.cacheMap);
            }
        }

        // The map and its name change together. Saves and the downloader receiver's "ours" test
        // always pair currentFile with this map.
        this.cacheMap = map;
        this.currentFile = file;
    }

    // Broadcasts every status change of the cache map
    private StatusListener statusListener = new StatusListener()
    {
        @Override
        public final void onStatusChanged(String url, CacheItem.ItemStatus status)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent mIntent = new Intent();
            mIntent.setAction("lanvodor.takberat.al3ed.AudioCache.broadcast.STATUS_CHANGE");
            mIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status goes out as the enum name. The FILE extra carries the item's url, not a
            // cache file name.
            mIntent.putExtra("lanvodor.takberat.al3ed.extra.STATUS", status.name());
            mIntent.putExtra("lanvodor.takberat.al3ed.extra.FILE", url);
            broadcaster.sendBroadcast(mIntent);

            if (listener != null)
            {
                listener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * An empty name or a name already loading is ignored. Unlike the saver, the loader is started
     * with plain startService.
     */
    final void loadFile(String file)
    {
        if (file != null && file.length() > 0)
        {
            if (!file.equals(this.loadingFile))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("lanvodor.takberat.al3ed.extra.FILENAME", file);
                this.loadingFile = file;
                startService(intent);

                // Queued pending load slated to run?
                if (file.equals(this.pendingLoad))
                {
                    this.pendingLoad = "";
                }
            }
        }
    }

    // Broadcast a delete event
    final void broadcastDeleted(String url, String filePath)
    {
        Intent mIntent = new Intent();
        mIntent.setAction("lanvodor.takberat.al3ed.AudioCache.broadcast.DELETED");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("lanvodor.takberat.al3ed.extra.FROM_URI", url);
        mIntent.putExtra("lanvodor.takberat.al3ed.extra.TO_PATH", filePath);
        this.broadcaster.sendBroadcast(mIntent);
    }

    /**
     * Shared by the downloader receiver and the updater receiver, so a finished download is
     * announced the same way on both paths.
     */
    final void broadcastDownloaded(String url, String filePath)
    {
        Intent mIntent = new Intent();
        mIntent.setAction("lanvodor.takberat.al3ed.AudioCache.broadcast.DOWNLOADED");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("lanvodor.takberat.al3ed.extra.FROM_URI", url);
        mIntent.putExtra("lanvodor.takberat.al3ed.extra.TO_PATH", filePath);
        this.broadcaster.sendBroadcast(mIntent);
    }

    /**
     * Always saves the current map. When file differs from currentFile, startSave also registers
     * the current map under file.
     */
    final void requestSave(String file)
    {
        startSave(file, this.cacheMap);
    }

    /**
     * Unregisters the map of name. While that name's save is in flight the saver still reads the
     * map, so the unregistering waits for the saver's result for that name.
     */
    final void closeCache(String name)
    {
        // A null name reaches registerCache, which ignores it.
        if (name != null && name.equals(this.savingFile))
        {
            this.closingFile = name;
        }
        else
        {
            registerCache(name, null);
        }
    }

    /**
     * Full path of a file name (CacheItem.fileName) inside the cache directory.
     */
    final String getCachedFilePath(String fileName)
    {
        // Joins the cache directory and the name. For example, a name "a.mp3" in directory D gives
        // "D/a.mp3".
        return new File(AudioCacheMap.getDirectory(), fileName).getPath();
    }

    /**
     * Sent when a loaded map becomes current or is merged in. FILENAME is the name that was
     * loaded.
     */
    final void broadcastLoaded(String file)
    {
        Intent mIntent = new Intent();
        mIntent.setAction("lanvodor.takberat.al3ed.AudioCache.broadcast.LOADED");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("lanvodor.takberat.al3ed.extra.FILENAME", file);
        this.broadcaster.sendBroadcast(mIntent);
    }

    /**
     * Sent for a cancelled load or a cancelled save of the name in flight.
     */
    final void broadcastCancelled(String file)
    {
        Intent mIntent = new Intent();
        mIntent.setAction("lanvodor.takberat.al3ed.AudioCache.broadcast.CANCELLED");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("lanvodor.takberat.al3ed.extra.FILENAME", file);
        this.broadcaster.sendBroadcast(mIntent);
    }

    /**
     * FILE carries the url of the item and ERROR_MESSAGE the readable text.
     */
    final void broadcastFileError(String url, String message)
    {
        Intent mIntent = new Intent();
        mIntent.setAction("lanvodor.takberat.al3ed.AudioCache.broadcast.ERROR");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("lanvodor.takberat.al3ed.extra.ERROR_MESSAGE", message);
        mIntent.putExtra("lanvodor.takberat.al3ed.extra.FILE", url);
        this.broadcaster.sendBroadcast(mIntent);
    }

    @Override
    public final CacheItem getItem(String url)
    {
        // With no map, returns CacheItem.empty() instead of null.
        return (this.cacheMap != null) ? this.cacheMap.getItem(url) : CacheItem.empty();
    }

    @Override
    public final void setItemStatus(String url, CacheItem.ItemStatus status)
    {
        if (this.cacheMap != null)
        {
            // Status changes go through the map, which reports them to statusListener. That
            // listener broadcasts them and marks the cache as changed.
            this.cacheMap.setStatus(url, status);
        }
    }

    @Override
    public final boolean hasItem(String url)
    {
        // Returns false while no map is held.
        return (this.cacheMap != null) ? this.cacheMap.hasItem(url) : false;
    }

    @Override
    public final void setItemFlag(String url, boolean flag)
    {
        if (this.cacheMap != null)
        {
            // Sets the item's cached flag in the map.
            this.cacheMap.setCached(url, flag);
        }
    }

    @Override
    public final void setItemProgress(String url, int progress)
    {
        if (this.cacheMap != null)
        {
            // Records the item's download progress in the map.
            this.cacheMap.setProgress(url, progress);
        }
    }

    @Override
    public final boolean isCached(String url)
    {
        // Returns false while no map is held.
        return (this.cacheMap != null) ? this.cacheMap.isCached(url) : false;
    }

    @Override
    public final String getFilePath(String url)
    {
        // Returns "" rather than null while no map is held.
        return (this.cacheMap != null) ? this.cacheMap.getFilePath(url) : "";
    }

    @Override
    public final boolean queueDownload(String url)
    {
        // Plain download: no overwrite, no autoplay and no play intent.
        return startDownload(url, false, false, null);
    }

    @Override
    public final boolean deleteFile(final String url)
    {
        // Returns true in three cases: when an async delete starts, when a cached item's file is
        // already gone and its flags are reset, or when a cached item has an empty path. Returns
        // false for a null map, an empty url, unavailable storage, or an item that is not cached.
        if (this.cacheMap != null && url != null && url.length() > 0)
        {
            if (StorageUtil.isAvailable())
            {
                // Only attempt to delete if in the cache
                if (this.cacheMap.isCached(url))
                {
                    final String filePath = this.cacheMap.getFilePath(url);
                    if (filePath != null && filePath.length() > 0)
                    {
                        File file = new File(filePath);
                        if (file.exists())
                        {
                            // Attempt to delete the file
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                            {
                                @Override
                                public final void onResult(boolean success)
                                {
                                    // setItemFlag and setItemStatus are used here instead of
                                    // cacheMap, because the callback may run after onDestroy.
                                    if (success)
                                    {
                                        // The accessors also take a map nulled by onDestroy.
                                        setItemFlag(url, false);
                                        setItemStatus(url, CacheItem.ItemStatus.READY);
                                        broadcastDeleted(url, filePath);
                                    }
                                    else
                                    {
                                        broadcastFileError(
                                            url,
                                            getString(R.string.unable_to_delete_file, filePath)
                                        );
                                    }
                                }
                            }).execute(filePath);
                            return true;
                        }
                        else
                        {
                            // A file that is already missing is handled at once and silently: the
                            // item is marked not cached and READY, with no DELETED broadcast.
                            this.cacheMap.setCached(url, false);
                            this.cacheMap.setStatus(url, CacheItem.ItemStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final boolean startDownload(String url, boolean overwrite, boolean play, PendingIntent playIntent)
    {
        // A url that is already pending reports success without starting a second download or
        // counting again.
        if (isPending(url))
        {
            return true;
        }

        if (this.cacheMap != null && url != null && url.length() > 0)
        {
            // First check if the URL is already cached
            if (!overwrite && this.cacheMap.isCached(url))
            {
                String filePath = this.cacheMap.getFilePath(url);
                File file = new File(filePath);
                if (file.exists())
                {
                    // Update status
                    this.cacheMap.setStatus(url, CacheItem.ItemStatus.READY);

                    Intent mIntent = new Intent();
                    mIntent.setAction("lanvodor.takberat.al3ed.AudioCache.broadcast.ALREADY_IN_CACHE");
                    mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    mIntent.putExtra("lanvodor.takberat.al3ed.extra.FROM_URI", url);
                    mIntent.putExtra("lanvodor.takberat.al3ed.extra.TO_PATH", filePath);
                    this.broadcaster.sendBroadcast(mIntent);
                    return true;
                }
            }

            // Without storage, the method returns false and changes nothing.
            if (StorageUtil.isAvailable())
            {
                // Set status to queued
                this.cacheMap.setStatus(url, CacheItem.ItemStatus.QUEUED);

                // Make sure our storage directory exists
                File dir = new File(this.cacheMap.getDirectory());
                dir.mkdirs();

                // The path is registered before the download starts, so getFilePath already
                // returns it while the item is QUEUED or DOWNLOADING.
                String localPath = this.cacheMap.createFilePath(url);

                // Register the local path right away
                this.cacheMap.setFilePath(url, localPath);

                Intent dIntent = new Intent(this, FileDownloader.class);
                dIntent.putExtra("lanvodor.takberat.al3ed.extra.FROM_URI", url);
                dIntent.putExtra("lanvodor.takberat.al3ed.extra.TO_PATH", this.cacheMap.getFilePath(url));

                // The downloader is asked to send an audio Accept header, and text/html is passed
                // in the list of unacceptable MIME types.
                dIntent.putExtra("lanvodor.takberat.al3ed.extra.ACCEPT_HEADER", "audio/*");
                dIntent.putExtra("lanvodor.takberat.al3ed.extra.AUTOPLAY", play);
                // Tags the download with the current cache name. Receivers compare this tag to
                // currentFile to decide whether the result is theirs.
                dIntent.putExtra("lanvodor.takberat.al3ed.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                dIntent.putExtra("lanvodor.takberat.al3ed.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null)
                {
                    // Only attached when present. The receivers read it back only when AUTOPLAY is
                    // true.
                    dIntent.putExtra("lanvodor.takberat.al3ed.extra.AUTOPLAY_INTENT", playIntent);
                }
                dIntent.putExtra("lanvodor.takberat.al3ed.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                dIntent.putStringArrayListExtra("lanvodor.takberat.al3ed.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                this.startService(dIntent);

                // Counted and in the foreground only on this path, where the url becomes pending
                // and its DOWNLOADED, CANCELLED or ERROR lowers the count again.
                Notification notification = getNotificationBuilder().setContentText("").build();
                ++this.activeDownloads;
                // The same notification id as the progress updates, so those updates replace this
                // notification.
                startForeground(R.id.audio_download_notification, notification);

                // Added last, after the downloader has been started and the count raised.
                addPendingUrl(url);

                return true;
            }
        }
        return false;
    }

    /**
     * Shows download progress in the foreground notification. For example, "/x/y/song.mp3" shows
     * "song.mp3", "C:\x\y.mp3" shows "y.mp3", and a path with no separator is shown whole.
     */
    private void broadcastDownloadProgressNotification(String path, long downloaded, long total)
    {
        // File name after the last '/' or, failing that, the last '\'
        String name = "";
        if (path != null)
        {
            int index = path.lastIndexOf('/');
            if (index < 0)
            {
                index = path.lastIndexOf('\\');
            }
            name = (index >= 0) ? path.substring(index + 1) : path;
        }
        Notification notification = getNotificationBuilder()
            .setContentText(name)
            .setProgress((int) total, (int) downloaded, false)
            .build();
        // Reusing the foreground id updates the notification that startForeground put up.
        notificationManager.notify(R.id.audio_download_notification, notification);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind hands out a new binder that wraps this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Turns FileDownloader broadcasts into status changes, AudioCache broadcasts and updates to
     * the download count. A broadcast is handled when it is tagged with currentFile, or when the
     * current map already holds its url.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // See if this file is "ours"
            String savedFilename = intent.getStringExtra("lanvodor.takberat.al3ed.extra.AUDIO_CACHE_FILENAME");
            // Compares the download's tag with the name of the cache that is current when the
            // broadcast arrives.
            boolean ours = (savedFilename != null && savedFilename.equals(currentFile));

            if ("lanvodor.takberat.al3ed.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("lanvodor.takberat.al3ed.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (ours || cacheMap.hasItem(url)) {
                        String localPath = intent.getStringExtra("lanvodor.takberat.al3ed.extra.TO_PATH");
                        // Add to pending downloads
                        cacheMap.setStatus(url, CacheItem.ItemStatus.DOWNLOADING);
                        // Since pendingUrls is a set, adding a url that is already pending changes
                        // nothing.
                        addPendingUrl(url);
                        Intent mIntent = new Intent();
                        mIntent.setAction("lanvodor.takberat.al3ed.AudioCache.broadcast.DOWNLOADING");
                        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        mIntent.putExtra("lanvodor.takberat.al3ed.extra.FROM_URI", url);
                        mIntent.putExtra("lanvodor.takberat.al3ed.extra.TO_PATH", localPath);
                        broadcaster.sendBroadcast(mIntent);
                    }
                }
            }

            if ("lanvodor.takberat.al3ed.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("lanvodor.takberat.al3ed.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // A download of another cache whose url is also in the current map is applied
                    // here and also passed to the updater below.
                    boolean cacheItem = (ours || cacheMap.hasItem(url));

                    // Handle the download if it belongs to the current cache
                    if (cacheItem) {
                        String localPath = intent.getStringExtra("lanvodor.takberat.al3ed.extra.TO_PATH");

                        // Mark as cached and update status
                        cacheMap.setCached(url, true);
                        cacheMap.setStatus(url, CacheItem.ItemStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("lanvodor.takberat.al3ed.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("lanvodor.takberat.al3ed.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    // A PendingIntent that has already been cancelled throws, and
                                    // in that case playback is skipped silently.
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the url is removed from pendingUrls, because after the
                        // removal isPending would always be false.
                        boolean adjustActiveCount = (ours || isPending(url));

                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(url, localPath);

                        // When the last counted download finishes, the count is clamped to 0, the
                        // cache is saved if it changed, and the notification is removed.
                        if (adjustActiveCount) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Let the updater record the download in the cache it belongs to
                    if (!ours) {
                        String cacheFileName = intent.getStringExtra("lanvodor.takberat.al3ed.extra.AUDIO_CACHE_FILENAME");
                        String fromUri = intent.getStringExtra("lanvodor.takberat.al3ed.extra.FROM_URI");
                        String toPath = intent.getStringExtra("lanvodor.takberat.al3ed.extra.TO_PATH");

                        // All three extras must be non-empty; fromUri is the same FROM_URI extra as
                        // url above.
                        if (cacheFileName != null && !cacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            // A download tagged with another cache name goes to AudioCacheUpdater,
                            // which records it in the cache that owns it.
                            Intent dIntent = new Intent("lanvodor.takberat.al3ed.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // Copies every extra from the downloader, so AUTOPLAY and its
                                // PendingIntent go along with the request.
                                dIntent.putExtras(intent.getExtras());
                            }

                            // Set after the copy, so the updater's own KEY and PATH extras, and
                            // the cache name, take these exact values.
                            dIntent.putExtra("lanvodor.takberat.al3ed.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            dIntent.putExtra("lanvodor.takberat.al3ed.extra.KEY", fromUri);
                            dIntent.putExtra("lanvodor.takberat.al3ed.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, dIntent);
                        }
                    }
                }
            }

            if ("lanvodor.takberat.al3ed.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("lanvodor.takberat.al3ed.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Progress only updates the notification. The item's status and the count stay
                    // the same.
                    if (ours || cacheMap.hasItem(url)) {
                        long downloaded = intent.getLongExtra("lanvodor.takberat.al3ed.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("lanvodor.takberat.al3ed.extra.TOTAL_BYTES", 0L);
                        broadcastDownloadProgressNotification(intent.getStringExtra("lanvodor.takberat.al3ed.extra.TO_PATH"), downloaded, total);
                    }
                }
            }

            if ("lanvodor.takberat.al3ed.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("lanvodor.takberat.al3ed.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (ours || cacheMap.hasItem(url)) {
                        // Update status
                        cacheMap.setStatus(url, CacheItem.ItemStatus.CANCELLED);

                        // Only downloads that this service counted lower the count. A url whose
                        // current-map item was created elsewhere just gets the CANCELLED status.
                        if (ours || isPending(url)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("lanvodor.takberat.al3ed.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("lanvodor.takberat.al3ed.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (ours || cacheMap.hasItem(url)) {
                        // Update status
                        cacheMap.setStatus(url, CacheItem.ItemStatus.ERROR);
                        // Display the error if available
                        String errorMessage = intent.getStringExtra("lanvodor.takberat.al3ed.extra.ERROR_MESSAGE");
                        // A non-empty downloader message goes out in the FILE extra. Otherwise the
                        // generic error with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent mIntent = new Intent();
                            mIntent.setAction("lanvodor.takberat.al3ed.AudioCache.broadcast.ERROR");
                            mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            mIntent.putExtra("lanvodor.takberat.al3ed.extra.FILE", errorMessage);
                            broadcaster.sendBroadcast(mIntent);
                        } else {
                            broadcastError();
                        }
                        // The count is handled the same way as for CANCELLED above.
                        if (ours || isPending(url)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Depending on MERGE_AND_DELETE, a loaded map either becomes
     * the current cache or is folded together with it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED has three outcomes. With merge, another name's map is taken over. Otherwise,
            // the current name is adopted, or a stale load of a name that is no longer current
            // simply ends.
            if ("lanvodor.takberat.al3ed.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("lanvodor.takberat.al3ed.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    // Merge is set when the loaded map is only merged into
                    // the current cache.
                    boolean merge = intent.getBooleanExtra("lanvodor.takberat.al3ed.extra.MERGE_AND_DELETE", false);
                    boolean merged = false;

                    if (merge) {
                        // Take over the loaded map, merge the current cache into it
                        // and delete the loaded file
                        if (!file.equals(currentFile)) {
                            // Look up the registered cache map
                            AudioCacheMap map = AudioCacheService.getCache(file);
                            if (map != null) {
                                // Register with mapListener to report deletes
                                map.deleteListener = mapListener;

                                // Register with statusListener to report all status changes
                                map.statusListener = statusListener;

                                // Add any pending changes from the current cache (if any)
                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }

                                cacheMap = map;

                                // The map taken over is registered under the current name, so
                                // later saves write it as currentFile. currentFile stays the same.
                                AudioCacheService.registerCache(currentFile, cacheMap);

                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The stored file is deleted in the background, and the
                                // result is ignored.
                                File fileObj = getFileStreamPath(file);
                                String filePath = fileObj.getAbsolutePath();

                                if (fileObj.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean success) {

                                        }
                                    });
                                    task.execute(filePath);
                                }

                                // Records that the name is gone, so isNotFound reports true for it
                                // from then on.
                                AudioCacheService.markNotFound(AudioCacheService.this, file);

                                if (cacheMaps != null) {
                                    cacheMaps.remove(file);
                                }

                                merged = true;
                            }
                        }

                        // If the name had no registered map, merged stays false and nothing is
                        // broadcast or marked.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else if (file.equals(currentFile)) {
                        // Adopts the registered map for the current name and merges the changes
                        // made while loading into it.
                        setCurrentFile(file, true);

                        // Queued pending load slated to run?
                        if (file.equals(pendingLoad)) {
                            pendingLoad = "";
                        }

                        // A load counts as a change, so the next saveIfChanged writes the cache.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFile = "";
                    } else if (file.equals(loadingFile)) {
                        // A load of a name that is no longer current ends too.
                        loadingFile = "";
                    }
                }
            }
            // Only a cancel for the load in flight is reported and clears loadingFile.
            if ("lanvodor.takberat.al3ed.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("lanvodor.takberat.al3ed.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }
            if ("lanvodor.takberat.al3ed.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("lanvodor.takberat.al3ed.extra.FILENAME");

                // Merge is set when the loaded map is only merged into
                // the current cache.
                boolean merge = intent.getBooleanExtra("lanvodor.takberat.al3ed.extra.MERGE_AND_DELETE", false);

                // A missing merge source is only remembered. No error is sent and loadingFile
                // stays as it is.
                if (merge) {
                    // Remember that the file is missing
                    markNotFound(AudioCacheService.this, file);
                } else {
                    // A normal load that finds nothing ends the load in flight with the generic
                    // error.
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            if ("lanvodor.takberat.al3ed.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("lanvodor.takberat.al3ed.extra.FILENAME");

                // Merge is set when the loaded map is only merged into
                // the current cache.
                boolean merge = intent.getBooleanExtra("lanvodor.takberat.al3ed.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are not reported. A normal load's error ends the load in
                // flight.
                if (!merge && file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save in flight. Each one clears savingFile and then
     * starts any queued load. Any result for the name closeCache deferred also unregisters it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any result of the save a closeCache waited for ends that close, unless the name is
            // current again meanwhile.
            String saved = intent.getStringExtra("lanvodor.takberat.al3ed.extra.FILENAME");
            // This check runs before the action is looked at. It applies to every saver result for
            // the closing name, including results that do not match savingFile.
            if (saved != null && saved.equals(closingFile)) {
                closingFile = "";
                // If the name became current again while its save ran, the map stays registered.
                if (!saved.equals(currentFile)) {
                    registerCache(saved, null);
                }
            }

            if ("lanvodor.takberat.al3ed.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("lanvodor.takberat.al3ed.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Makes isChangedSinceSave false until the next status change or load stamps
                    // lastChangeTime.
                    lastSaveTime = System.currentTimeMillis();
                    Intent mIntent = new Intent();
                    mIntent.setAction("lanvodor.takberat.al3ed.AudioCache.broadcast.SAVED");
                    mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    mIntent.putExtra("lanvodor.takberat.al3ed.extra.FILENAME", file);
                    broadcaster.sendBroadcast(mIntent);
                    // Cleared so the same name can be saved again.
                    savingFile = "";

                    // Queued pending load slated to run?
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        // pendingLoad is cleared again after the call, because loadFile leaves it
                        // set when it skips a name that is already loading.
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
            // A cancelled save ends the save in flight without touching lastSaveTime, so the same
            // changes are still due for saving.
            if ("lanvodor.takberat.al3ed.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("lanvodor.takberat.al3ed.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";

                    // Queued pending load slated to run?
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
            // A failed save ends the save in flight with the generic error. lastSaveTime stays the
            // same, so a later saveIfChanged tries again.
            if ("lanvodor.takberat.al3ed.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("lanvodor.takberat.al3ed.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    // Queued pending load slated to run?
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to another cache. Each result
     * for a pending url ends that url and lowers the count, the same way as in the downloader
     * receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("lanvodor.takberat.al3ed.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("lanvodor.takberat.al3ed.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("lanvodor.takberat.al3ed.extra.PATH");

                    // Autoplay is read from the updater's result. The request copied the
                    // downloader's extras for this purpose.
                    if (intent.getBooleanExtra("lanvodor.takberat.al3ed.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("lanvodor.takberat.al3ed.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A pending url is removed and lowers the count. Otherwise, the download is
                    // only announced.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // A cancelled update only ends the pending url. No status change and no broadcast are
            // made.
            if ("lanvodor.takberat.al3ed.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("lanvodor.takberat.al3ed.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // A failed update ends the pending url the same way, with no broadcast of its own.
            if ("lanvodor.takberat.al3ed.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("lanvodor.takberat.al3ed.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * The order matters: broadcaster must be set before the receivers are registered, and the
     * channel must exist before any notification is posted on Android 8 and later.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        this.broadcaster = LocalBroadcastManager.getInstance(this);

        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Low importance keeps download notifications silent. Together with VISIBILITY_SECRET,
            // they stay off the lock screen.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Register the channel with the system.
            this.notificationManager.createNotificationChannel(channel);
        }

        // Create a fresh map if none is set or it is the default empty one
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            // The field initializer has already made a map, so this only replaces a map that was
            // nulled or left as the shared EMPTY one.
            this.cacheMap = new AudioCacheMap(mapListener);
        }
        // Register with statusListener to report all status changes
        this.cacheMap.statusListener = statusListener;

        // The null guards keep onCreate from registering any receiver twice.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("lanvodor.takberat.al3ed.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("lanvodor.takberat.al3ed.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("lanvodor.takberat.al3ed.FileDownloader.broadcast.PROGRESS");
            filter.addAction("lanvodor.takberat.al3ed.FileDownloader.broadcast.CANCELLED");
            filter.addAction("lanvodor.takberat.al3ed.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcaster.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("lanvodor.takberat.al3ed.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("lanvodor.takberat.al3ed.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("lanvodor.takberat.al3ed.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcaster.registerReceiver(this.saverReceiver, filter);
                // Registering afresh resets the in-flight save name, so a result from an earlier
                // instance does not match.
                this.savingFile = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("lanvodor.takberat.al3ed.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("lanvodor.takberat.al3ed.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("lanvodor.takberat.al3ed.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("lanvodor.takberat.al3ed.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcaster.registerReceiver(this.loaderReceiver, filter);
                // Likewise, the in-flight load name is reset, so an earlier load's result is not
                // taken as this instance's.
                this.loadingFile = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("lanvodor.takberat.al3ed.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("lanvodor.takberat.al3ed.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("lanvodor.takberat.al3ed.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcaster.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    /**
     * The receivers are unregistered first, so no broadcast can touch the map after it is nulled.
     * savingFile is cleared before saveIfChanged, so the final save is not skipped because that
     * name was still saving.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay in the static registry, so its listeners are detached to stop it
            // calling into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // From here on, the CacheController methods return their defaults.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only the default behaviour of Service runs here.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        // Only the default behaviour of Service runs here.
        super.onLowMemory();
    }

    /**
     * Dispatches on the start action. START and SET_ITEM do nothing beyond keeping the service
     * started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals("lanvodor.takberat.al3ed.AudioCache.action.START")) {
        } else if (action.equals("lanvodor.takberat.al3ed.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("lanvodor.takberat.al3ed.extra.FILENAME");

            // An empty name falls back to currentFile. If both are empty, startSave ignores the
            // request.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }

            // Without ONLY_IF_CHANGED, the save always runs. With it, the save runs only when
            // lastChangeTime is newer than lastSaveTime.
            if (!intent.getBooleanExtra("lanvodor.takberat.al3ed.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave()) {
                requestSave(file);
            }
        } else if (action.equals("lanvodor.takberat.al3ed.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("lanvodor.takberat.al3ed.extra.FILENAME");

            // An empty name reloads the current cache. If both are empty, loadFile does nothing.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }

            loadFile(file);
        } else if (action.equals("lanvodor.takberat.al3ed.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("lanvodor.takberat.al3ed.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("lanvodor.takberat.al3ed.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("lanvodor.takberat.al3ed.extra.OVERWRITE", false);

            // The same checks as in startDownload apply: a pending or already cached url starts no
            // new download.
            this.startDownload(url, overwrite, intent.getBooleanExtra("lanvodor.takberat.al3ed.extra.AUTOPLAY", false), intent.getParcelableExtra("lanvodor.takberat.al3ed.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("lanvodor.takberat.al3ed.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("lanvodor.takberat.al3ed.extra.FROM_URI");

            // The result is ignored, and the outcome is announced by broadcast.
            this.deleteFile(url);
        }
        // Not sticky: if the system kills the service, it is not recreated unless new start
        // requests are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes Android call onRebind when clients bind again later.
        return true;
    }


    public static AudioCacheMap getCache(String filename)
    {
        // Returns null for a null or empty name, or before anything has been registered.
        return (filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
    }

    // Prefix of the keys that mark cache files as not found
    private static final String NOTFOUND_PREFIX = "notfound_";

    /**
     * filename must be non-null. An empty name returns false without reading the preferences.
     */
    static boolean isNotFound(Context context, String filename)
    {
        boolean result = false;
        if (filename.length() <= 0) return result;
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings != null)
        {
            result = settings.getBoolean(NOTFOUND_PREFIX + filename, false);
        }
        return result;
    }

    /**
     * Sets the not-found flag for the name in the private "AudioCacheService" preferences. A null
     * or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putBoolean(NOTFOUND_PREFIX + filename, true);
                // apply updates the preferences in memory at once and writes them to disk in the
                // background.
                editor.apply();
            }
        }
    }

}
