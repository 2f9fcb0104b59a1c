package lanvodor.takberat.al3ed;

/**
 * The cache entry of one url: its cached flag, status, local file and saved play position.
 */
public class CacheItem {

    public enum ItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** True when the file at filePath holds the downloaded url. */
    public volatile boolean downloaded;
    public volatile ItemStatus status = ItemStatus.READY;
    /** Name of the file inside the cache directory. */
    public volatile String fileName = "";
    /** Full path of the file. */
    public volatile String filePath = "";
    /** Saved play position. */
    public volatile int progress;

    /** One shared READY item standing for "no entry"; not to be changed. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
