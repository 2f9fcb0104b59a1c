/*
 * Keeps the audio cache state per URL as CacheItem records in a concurrent map: downloaded flag,
 * status, path, file name and saved play position. The setters create items through obtain, so
 * racing threads share one item per URL, and getItem never returns null. toJson and fromJson store
 * the map as one JSON object keyed by URL in the app's private files, both locking on the class so
 * a file is never read while it is half written. merge combines two loaded maps, and
 * createFilePath picks a download path no other URL uses.
 */
package lanvodor.takberat.al3ed;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: one CacheItem per url, kept as a JSON file in the app's files directory. The
 * downloaded files themselves lie in the AudioCache folder on shared storage.
 */
public class AudioCacheMap {

    /** Told the result of deleting a cached file. */
    public interface DeleteListener {
        void onDelete(String url, String filePath, boolean success);
    }

    /**
     * A shared map with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * ConcurrentHashMap, so worker-thread services and the main thread can read and change it
     * together.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    /** Held for the map's owner; the map deletes nothing itself. */
    public DeleteListener deleteListener;
    /** Told by setStatus when an item's status changes. */
    public StatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The url's item, or CacheItem.empty() when there is none. */
    public CacheItem getItem(String url) {
        // ConcurrentHashMap rejects null keys, hence the guard.
        CacheItem item = (url != null) ? items.get(url) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public boolean hasItem(String url) {
        return url != null && items.containsKey(url);
    }

    /** Creates the item if needed; the status listener hears of a new item or a changed status. */
    public void setStatus(String url, CacheItem.ItemStatus status) {
        // The old item is read before obtain, so a newly created item always counts as a change.
        CacheItem old = items.get(url);
        boolean changed = old == null || old.status != status;
        obtain(url).status = status;
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(url, status);
        }
    }

    public void setCached(String url, boolean cached) {
        obtain(url).downloaded = cached;
    }

    public boolean isCached(String url) {
        return getItem(url).downloaded;
    }

    /** Sets the saved play position of an existing item; an unknown url is left out. */
    public void setProgress(String url, int progress) {
        // Unlike the other setters, this one does not create an item, so a position for an
        // untracked url is dropped.
        CacheItem item = (url != null) ? items.get(url) : null;
        if (item != null) {
            item.progress = progress;
        }
    }

    public String getFilePath(String url) {
        return getItem(url).filePath;
    }

    /** Sets the item's full path and, from it, its file name. */
    public void setFilePath(String url, String path) {
        CacheItem item = obtain(url);
        item.filePath = path;
        // For example, path /sdcard/AudioCache/song.mp3 gives the name song.mp3.
        item.fileName = new File(path).getName();
    }

    /** The folder that holds the downloaded files. */
    public static String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * A path in the cache directory named after the url; a path another url already uses gets a
     * "-1", "-2", ... suffix before its extension.
     */
    public String createFilePath(String url) {
        // guessFileName derives a file name from the url.
        String name = URLUtil.guessFileName(url, null, null);
        // dot > 0 keeps a name that only starts with a dot, such as ".mp3", whole as the base with
        // no extension.
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        String path = new File(getDirectory(), name).getPath();
        // Worked example: if track.mp3 and track-1.mp3 belong to other urls, the loop ends at
        // track-2.mp3. The url's own recorded path is no clash, so asking again for the same url
        // returns that path.
        for (int i = 1; isUsedByOther(path, url); i++) {
            path = new File(getDirectory(), base + "-" + i + extension).getPath();
        }
        return path;
    }

    /**
     * Copies the items of other that this map lacks; for items in both, takes other's cached flag
     * and file where this one is not cached, or other's file where this one has none.
     */
    public void merge(AudioCacheMap other) {
        // Fields are copied into new items, so the two maps never share a CacheItem.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(entry.getKey());
            if (mine == null) {
                mine = new CacheItem();
                mine.downloaded = theirs.downloaded;
                mine.status = theirs.status;
                mine.fileName = theirs.fileName;
                mine.filePath = theirs.filePath;
                mine.progress = theirs.progress;
                items.put(entry.getKey(), mine);
            } else if ((!mine.downloaded && theirs.downloaded) || mine.filePath.length() == 0) {
                mine.downloaded = mine.downloaded || theirs.downloaded;
                mine.fileName = theirs.fileName;
                mine.filePath = theirs.filePath;
            }
        }
    }

    /** Writes the map as JSON to fileName in the app's files directory. */
    public void toJson(Context context, String fileName) throws IOException {
        JSONObject root = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                root.put(entry.getKey(), new JSONObject()
                        .put("downloaded", item.downloaded)
                        .put("status", item.status.name())
                        .put("fileName", item.fileName)
                        .put("filePath", item.filePath)
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The lock is shared with fromJson, so a read and a write of any map's file never
        // interleave; the JSON is built outside the lock.
        synchronized (AudioCacheMap.class) {
            // MODE_PRIVATE replaces any earlier content of the file.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(root.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
    }

    /**
     * Reads a map written by toJson; a missing file throws FileNotFoundException, a malformed one
     * JSONException. The map has no listeners.
     */
    public static AudioCacheMap fromJson(Context context, String fileName) throws IOException, JSONException {
        String text;
        synchronized (AudioCacheMap.class) {
            text = StorageUtil.readFile(context, fileName);
        }
        JSONObject root = new JSONObject(text);
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> urls = root.keys();
        while (urls.hasNext()) {
            String url = urls.next();
            JSONObject json = root.getJSONObject(url);
            CacheItem item = new CacheItem();
            item.downloaded = json.getBoolean("downloaded");
            try {
                item.status = CacheItem.ItemStatus.valueOf(json.getString("status"));
            } catch (IllegalArgumentException e) {
                // An unknown status name becomes a JSONException, so callers treat it like any
                // other malformed file.
                throw new JSONException("Unknown status for " + url);
            }
            item.fileName = json.getString("fileName");
            item.filePath = json.getString("filePath");
            item.progress = json.getInt("progress");
            map.items.put(url, item);
        }
        return map;
    }

    /**
     * putIfAbsent settles a race between two threads creating the same url: both end up with
     * whichever item was stored first.
     */
    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            CacheItem created = new CacheItem();
            item = items.putIfAbsent(url, created);
            if (item == null) {
                item = created;
            }
        }
        return item;
    }

    /**
     * A linear scan over all items, run once for each candidate path in createFilePath.
     */
    private boolean isUsedByOther(String path, String url) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(url) && path.equals(entry.getValue().filePath)) {
                return true;
            }
        }
        return false;
    }
}
