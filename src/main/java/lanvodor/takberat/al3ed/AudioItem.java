/*
 * Describes one playable track: its uri, display text, tag fields and source type. Equality and
 * hashing use only uri, title and type, so items that differ only in tags or description count as
 * the same track. The Parcel form writes the six strings and then the type name, and the Parcel
 * constructor reads them back in that same order. Static helpers give a shared empty item and tidy
 * uris.
 */
package lanvodor.takberat.al3ed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a file at a URL or a live stream. Parcelable so it can
 * travel in intents and saved-state bundles.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The resources name the types "asset", "url" and "stream".
     */
    public enum Type {
        ASSET, URL, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * "asset" and "stream" (any case) give ASSET and LIVE_STREAM; anything else is a URL.
         */
        static Type parse(String s) {
            // Null matches neither name and gives URL.
            if ("asset".equalsIgnoreCase(s)) {
                return ASSET;
            }
            return "stream".equalsIgnoreCase(s) ? LIVE_STREAM : URL;
        }
    }

    private static final AudioItem NONE = new AudioItem("", "", null, Type.URL);

    public String title, artist, album, year, uri, description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        description = in.readString();
        // Reads the name that writeToParcel wrote with type.name().
        type = Type.valueOf(in.readString());
    }

    public boolean hasUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * The asset path of this track: the uri under folder, or the uri alone when folder is null or
     * empty.
     */
    public String assetPath(String folder) {
        // For example, folder "music" and uri "a.mp3" give "music/a.mp3".
        return folder == null || folder.isEmpty() ? uri : folder + "/" + uri;
    }

    public boolean isCacheable() {
        // A live stream is never cacheable, even with an http url.
        return hasUrl() && !type.isLiveStream();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, combined with the usual 31 multiplier, so
        // equal items hash alike.
        int hash = uri == null ? 0 : uri.hashCode();
        hash = 31 * hash + (title == null ? 0 : title.hashCode());
        return 31 * hash + (type == null ? 0 : type.hashCode());
    }

    /**
     * Null-safe equals.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        return ObjectUtils.areEqual(a, b);
    }

    /**
     * One shared empty item (uri "", title "", type URL).
     */
    public static AudioItem none() {
        return NONE;
    }

    /**
     * Trims the uri and drops a trailing '/'; null gives "".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String trimmed = uri.trim();
        return trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the reads in the Parcel constructor.
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
