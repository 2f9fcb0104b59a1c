package lanvodor.takberat.al3ed;

import android.app.PendingIntent;

/**
 * The item and download operations of the audio cache, as AudioCacheService offers them.
 */
public interface CacheController {

    CacheItem getItem(String url);

    void setItemStatus(String url, CacheItem.ItemStatus status);

    boolean hasItem(String url);

    /** Sets the item's cached (downloaded) flag. */
    void setItemFlag(String url, boolean flag);

    /** Sets the item's saved play position. */
    void setItemProgress(String url, int progress);

    boolean isCached(String url);

    /** Full path of the item's local file, or "" when it has none. */
    String getFilePath(String url);

    /** Starts a download without overwrite or autoplay. */
    boolean queueDownload(String url);

    /** Deletes the item's cached file. */
    boolean deleteFile(String url);

    boolean startDownload(String url, boolean overwrite, boolean play, PendingIntent playIntent);
}
