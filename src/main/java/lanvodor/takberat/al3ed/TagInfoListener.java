/*
 * Single callback that takes the four tags in title, album, artist, year order.
 */
package lanvodor.takberat.al3ed;

/**
 * Receives the tags read by AssetTagTask or UrlTagTask, on the UI thread; all null when reading
 * failed.
 */
interface TagInfoListener {
    void onTagInfo(String title, String album, String artist, String year);
}
