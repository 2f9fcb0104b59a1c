/*
 * Callback keyed by the cache entry's url, carrying its new status.
 */
package lanvodor.takberat.al3ed;

/**
 * Told when the status of a cache entry changes.
 */
public interface StatusListener {

    void onStatusChanged(String url, CacheItem.ItemStatus status);
}
