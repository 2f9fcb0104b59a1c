/*
 * Parses the comma-separated status line that StreamInfoTask fetches into six counters and a
 * title. Instances are immutable, and a failed parse returns null instead of a partial object.
 */
package lanvodor.takberat.al3ed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SHOUTcast server's /7.html status line: current,status,peak,max,unique,bitrate,song title.
 */
class StreamMetadata {
    /**
     * Zero counters and an empty title, shared by every caller of empty().
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(new int[6], "");
    /**
     * Non-greedy and DOTALL, so the first body wins even when it spans lines, and the tag's case
     * does not matter.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private StreamMetadata(int[] values, String songTitle) {
        currentListeners = values[0];
        status = values[1];
        peakListeners = values[2];
        maxListeners = values[3];
        uniqueListeners = values[4];
        bitrate = values[5];
        this.songTitle = songTitle;
    }

    /** The one shared instance for "no metadata". */
    static StreamMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the line inside the page's body; null when there is none, it has fewer than 7 fields
     * or a number field is not a number. The song title is everything after the 6th comma.
     */
    static StreamMetadata parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return null;
        }
        // The limit of 7 keeps commas inside the title: 12,1,40,100,30,128,Song, Live gives the
        // title "Song, Live". The numbers are trimmed but the title is not.
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamMetadata(values, fields[6]);
    }
}
