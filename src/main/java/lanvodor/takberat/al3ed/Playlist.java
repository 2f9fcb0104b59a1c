package lanvodor.takberat.al3ed;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with the current position and the play and repeat modes. Built from
 * the resource arrays (Builder), expanded over HTTP (PlaylistExpander) and saved to or loaded from
 * a JSON file (PlaylistLoader).
 */
public class Playlist {

    public enum PlayMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum LoadMode {AUTOMATIC}

    public enum AdvanceReason {MANUAL, TRACK_ENDED}

    public String name, id, description, type, extra, source, ownerClassName, folder, path;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items;
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    /** -1 while no track has been chosen. */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * A copy of the list the loader has read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        Playlist src = loader.playlist;
        name = src.name;
        id = src.id;
        description = src.description;
        type = src.type;
        extra = src.extra;
        source = src.source;
        ownerClassName = src.ownerClassName;
        folder = src.folder;
        path = src.path;
        playMode = src.playMode;
        loadMode = src.loadMode;
        repeatMode = src.repeatMode;
        items = src.items == null ? null : new ArrayList<>(src.items);
        shuffleOrder = src.shuffleOrder == null ? null : new ArrayList<>(src.shuffleOrder);
        playerState = src.playerState;
        currentIndex = src.currentIndex;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    /**
     * The same playlist (same id), whatever its contents.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.areEqual(id, other.id);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * Makes a new random permutation of the item indexes.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track and returns its index, or returns -1 (leaving the index) at the end
     * without ALL_TRACKS. A track that ended under ONE_TRACK is played again.
     */
    public int next(AdvanceReason reason) {
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        return move(1);
    }

    /**
     * Moves to the previous track and returns its index. Before the first it wraps to the last
     * under ALL_TRACKS and otherwise stays at the first.
     */
    public int previous() {
        return move(-1);
    }

    /** One step through the play order (item order, or shuffleOrder in SHUFFLE). */
    private int move(int step) {
        int n = size();
        if (n == 0) {
            return -1;
        }
        boolean shuffled = playMode == PlayMode.SHUFFLE;
        if (shuffled && (shuffleOrder == null || shuffleOrder.size() != n)) {
            shuffle();
        }
        int pos = !isValidIndex(currentIndex) ? -1 : shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex;
        pos += step;
        if (pos >= n) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            pos = 0;
        } else if (pos < 0) {
            pos = repeatMode == RepeatMode.ALL_TRACKS ? n - 1 : 0;
        }
        currentIndex = shuffled ? shuffleOrder.get(pos) : pos;
        return currentIndex;
    }

    /**
     * Called before the service's list is compared with ours and replaced. A Playlist keeps no
     * shared state, so there is nothing to prepare.
     */
    public static void prepareUpdate() {
    }

    /**
     * True when the app's track list names a .pls or .m3u address, which the expander must read.
     */
    public static boolean isExpandable(Context context) {
        for (String file : context.getResources().getStringArray(R.array.Audio516569_track_files)) {
            if (playlistExtension(file) != null) {
                return true;
            }
        }
        return false;
    }

    /** "pls" or "m3u" when the address (without its query) ends so, ignoring case; else null. */
    private static String playlistExtension(String uri) {
        int query = uri.indexOf('?');
        String path = (query < 0 ? uri : uri.substring(0, query)).toLowerCase(Locale.US);
        return path.endsWith(".pls") ? "pls" : path.endsWith(".m3u") ? "m3u" : null;
    }

    /**
     * Makes a Playlist whose id and folder are its path.
     */
    public static class Builder {

        public enum TrackSource {RESOURCES}

        public String path;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public TrackSource trackSource;
        /** Set by the expander from its template. */
        String name, description, type, extra;
        private List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * One track per entry of the four parallel arrays.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(types[i])));
            }
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.folder = path;
            playlist.path = path;
            playlist.source = trackSource == null ? null : trackSource.name();
            playlist.name = name;
            playlist.description = description;
            playlist.type = type;
            playlist.extra = extra;
            playlist.ownerClassName = ownerClassName;
            playlist.loadMode = loadMode;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<>(items);
            return playlist;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files.
     */
    public static class PlaylistLoader {

        public enum LoadState {LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED}

        public volatile LoadState state;
        /** When the file was written (milliseconds since the epoch). */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads fileName from the context's files. A cancel during the read leaves state CANCELLED.
         */
        public void load(Context context, String fileName) throws FileNotFoundException, IOException {
            state = LoadState.LOADING;
            try {
                JSONObject json = new JSONObject(StorageUtil.readFile(context, fileName));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            if (state != LoadState.CANCELLED) {
                state = LoadState.LOADED;
            }
        }

        /**
         * Writes the playlist as UTF-8 JSON stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            long now = System.currentTimeMillis();
            try {
                out.write(toJson(playlist, now).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            timestamp = now;
        }

        public boolean isRunning() {
            return state == LoadState.LOADING || state == LoadState.SAVING;
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("name", p.name);
            json.put("id", p.id);
            json.put("description", p.description);
            json.put("type", p.type);
            json.put("extra", p.extra);
            json.put("source", p.source);
            json.put("ownerClassName", p.ownerClassName);
            json.put("folder", p.folder);
            json.put("path", p.path);
            json.put("playMode", p.playMode.name());
            json.put("loadMode", p.loadMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (int i = 0; i < p.size(); i++) {
                AudioItem item = p.items.get(i);
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("title", item.title);
                jsonItem.put("artist", item.artist);
                jsonItem.put("album", item.album);
                jsonItem.put("year", item.year);
                jsonItem.put("uri", item.uri);
                jsonItem.put("description", item.description);
                jsonItem.put("type", item.type.name());
                items.put(jsonItem);
            }
            json.put("items", items);
            if (p.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            }
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.name = string(json, "name");
            p.id = string(json, "id");
            p.description = string(json, "description");
            p.type = string(json, "type");
            p.extra = string(json, "extra");
            p.source = string(json, "source");
            p.ownerClassName = string(json, "ownerClassName");
            p.folder = string(json, "folder");
            p.path = string(json, "path");
            p.playMode = PlayMode.valueOf(json.getString("playMode"));
            p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.currentIndex = json.getInt("currentIndex");
            JSONArray items = json.getJSONArray("items");
            p.items = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject jsonItem = items.getJSONObject(i);
                AudioItem item = new AudioItem(string(jsonItem, "uri"), string(jsonItem, "title"),
                        string(jsonItem, "description"), AudioItem.Type.valueOf(jsonItem.getString("type")));
                item.artist = string(jsonItem, "artist");
                item.album = string(jsonItem, "album");
                item.year = string(jsonItem, "year");
                p.items.add(item);
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            return p;
        }

        /** Null values are left out when writing, so a missing key reads back as null. */
        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Builds a playlist from the resource arrays, reading each .pls or .m3u address over HTTP
     * into the stream address(es) it names. Runs on the manager's worker thread; cancel() stops
     * it between entries.
     */
    public static class PlaylistExpander {

        public enum ExpandState {PREPARING, EXPANDING, EXPANDED, CANCELLED}

        private static final Pattern PLS_FILE = Pattern.compile("(?i)^File\\d+\\s*=\\s*(.+)$");

        public String name, description, type, extra;
        public volatile ExpandState state;
        private volatile boolean cancelled;
        private final String id, source;

        public PlaylistExpander(String id, String source) {
            this.id = id;
            this.source = source;
        }

        public void cancel() {
            cancelled = true;
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Sets the state unless cancelled, so a cancel is never overwritten. */
        private void enter(ExpandState newState) {
            if (!cancelled) {
                state = newState;
            }
        }

        /**
         * A Builder with path = id whose tracks are the entries, playlist addresses replaced by
         * their streams. An address that cannot be read, or names nothing, stays as it is.
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            enter(ExpandState.PREPARING);
            Builder builder = new Builder(null);
            builder.path = id;
            for (Builder.TrackSource trackSource : Builder.TrackSource.values()) {
                if (trackSource.name().equals(source)) {
                    builder.trackSource = trackSource;
                }
            }
            builder.name = name;
            builder.description = description;
            builder.type = type;
            builder.extra = extra;
            enter(ExpandState.EXPANDING);
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem entry = new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(types[i]));
                String extension = playlistExtension(files[i]);
                List<String> streams = entry.hasUrl() && extension != null
                        ? readStreams(files[i], "pls".equals(extension)) : Collections.<String>emptyList();
                if (streams.isEmpty()) {
                    builder.items.add(entry);
                }
                for (int n = 0; n < streams.size(); n++) {
                    String title = n == 0 ? entry.title : entry.title + " (" + (n + 1) + ")";
                    builder.items.add(new AudioItem(streams.get(n), title, entry.description, entry.type));
                }
            }
            enter(ExpandState.EXPANDED);
            return builder;
        }

        /**
         * The stream addresses a .pls (FileN= lines) or .m3u (non-comment lines) file names; empty
         * when the fetch fails.
         */
        private static List<String> readStreams(String address, boolean pls) {
            List<String> streams = new ArrayList<>();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(address).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                    for (String line; (line = reader.readLine()) != null; ) {
                        line = line.trim();
                        if (pls) {
                            Matcher matcher = PLS_FILE.matcher(line);
                            if (matcher.matches()) {
                                streams.add(matcher.group(1));
                            }
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            streams.add(line);
                        }
                    }
                }
            } catch (IOException e) {
                streams.clear();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return streams;
        }
    }
}
