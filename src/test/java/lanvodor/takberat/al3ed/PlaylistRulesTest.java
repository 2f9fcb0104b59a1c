/*
 * Checks the Playlist rules directly, without the screen: how next and previous pick indexes under
 * each play and repeat mode, list identity, AudioItem parcelling, writing and reading a saved list
 * together with the manager's age check, and the expander's reading of .pls and .m3u addresses.
 * Lists come from list(), and walk() and describe() turn results into strings, so one assert
 * compares a whole run or a whole object.
 */
package lanvodor.takberat.al3ed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the playlist jobs rest on. */
public class PlaylistRulesTest extends AppTestBase {

    private static final String B = "http://127.0.0.1:8089";

    @Test
    public void nextAndPreviousFollowTheShuffleOrderAndTheRepeatModeAtTheEnds() {
        Playlist p = list("id", 3);
        // From -1, three nexts give 0, 1, 2; with repeat off the fourth returns -1, previous then
        // goes back to 1 and 0, and stays at 0 at the start.
        assertEquals("0 1 2 -1 1 0 0", walk(p, "nnnnppp"));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeat all wraps both ways: previous from 0 gives 2, and next from 2 gives 0.
        assertEquals("2 0 1", walk(p, "pnn"));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With repeat one track, a track end repeats the current index 1, while a manual next
        // moves on and past the last track gives -1 as with repeat off.
        assertEquals("1 2 2 -1", walk(p, "enen"));
        p.playMode = Playlist.PlayMode.SHUFFLE;
        // The order is set by hand so the walk is known: 2, 0, 1, then -1 past its end, and
        // previous goes back through 0 to 2, where it stays at the start of the order.
        p.shuffleOrder = Arrays.asList(2, 0, 1);
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(-1);
        assertEquals("2 0 1 -1 0 2 2", walk(p, "nnnnppp"));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeat all wraps within the shuffle order: previous from 2, its first entry, gives 1,
        // its last.
        assertEquals("1 2", walk(p, "pn"));
        p = list("id", 10);
        // However it is shuffled, the order must hold each index exactly once.
        p.shuffle();
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), order);
    }

    @Test
    public void isSameAsTellsTheSameListByItsId() {
        assertTrue(list("a", 2).isSameAs(list("a", 3)));
        assertFalse(list("a", 2).isSameAs(list("b", 2)));
        assertFalse(list("a", 2).isSameAs(null));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem(B + "/stream", "Stub Radio", "Live", AudioItem.Type.LIVE_STREAM);
        item.artist = "Stub Artist";
        item.album = "Stub Album";
        item.year = "2024";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The read must start at the beginning of the parcel just written.
        parcel.setDataPosition(0);
        assertEquals(describe(item), describe(parcel.readParcelable(AudioItem.class.getClassLoader())));
    }

    @Test
    public void aSavedListReadsBackWhileTheManagerChecksItsAge() throws Exception {
        Playlist p = list("Audio516569/list", 3);
        p.playMode = Playlist.PlayMode.SHUFFLE;
        p.shuffle();
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        p.items.get(2).artist = "Stub Artist";
        long before = System.currentTimeMillis();
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(PlaylistJobsTest.FILE, 0))) {
            new Playlist.PlaylistLoader(p).write(out);
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, PlaylistJobsTest.FILE);
        // The loader reads back the time of writing as its timestamp.
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist copy = new Playlist(loader, app);
        assertEquals(describe(p), describe(copy));

        assertEquals(PlaylistStatus.FRESH, load(86400000L));
        // An hour in the future counts as STALE under a one-day limit, while a max age of 0 lets
        // even a timestamp of 0 load as FRESH.
        PlaylistJobsTest.edit(app, "timestamp", System.currentTimeMillis() + 3600000L);
        assertEquals(PlaylistStatus.STALE, load(86400000L));
        PlaylistJobsTest.edit(app, "timestamp", 0L);
        assertEquals(PlaylistStatus.FRESH, load(0L));
    }

    @Test
    public void theExpanderReadsPlsAndM3uAddressesAndKeepsOnesItCannotRead() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "RESOURCES");
        String[] files = {B + "/radio.pls", B + "/radio.m3u", B + "/missing.pls", "http://127.0.0.1:1/radio.m3u",
            "track1.wav"};
        String[] titles = {"a", "b", "c", "d", "e"};
        String[] types = {"stream", "stream", "stream", "stream", "asset"};
        // The locally served .pls and .m3u both resolve to /stream; the missing file and the
        // unreachable port 1 stay as given; every stream type becomes LIVE_STREAM and the asset
        // stays ASSET.
        Playlist p = expander.expand(files, titles, titles, types).build();
        List<String> uris = new ArrayList<>();
        for (AudioItem item : p.items) {
            uris.add(item.uri + " " + item.title + " " + item.type);
        }
        assertEquals(Arrays.asList(B + "/stream a LIVE_STREAM", B + "/stream b LIVE_STREAM",
                B + "/missing.pls c LIVE_STREAM", "http://127.0.0.1:1/radio.m3u d LIVE_STREAM", "track1.wav e ASSET"),
                uris);
    }

    /** Sends the manager a LOAD with that age limit and waits for its outcome. */
    private PlaylistStatus load(long maxAgeMillis) {
        // Clears the manager's preferences first, so the wait below sees the outcome of this LOAD
        // and not one left from before.
        app.getSharedPreferences("lanvodor.takberat.al3ed.Audio516569.PlaylistManager", 0).edit().clear().commit();
        app.startService(new Intent(PlaylistJobsTest.M + "action.LOAD", null, app, Audio516569_PlaylistManager.class)
                .putExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.FILENAME", PlaylistJobsTest.FILE)
                .putExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis));
        await(() -> Audio516569_PlaylistManager.getStatus(app) != PlaylistStatus.UNKNOWN
                && !Audio516569_PlaylistManager.isLoading(app));
        return Audio516569_PlaylistManager.getStatus(app);
    }

    private Playlist list(String path, int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".wav";
            // Only track 0 is an asset; the file names serve as titles and descriptions too.
            types[i] = i == 0 ? "asset" : "url";
        }
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = path;
        builder.setTracks(files, files, files, types);
        return builder.build();
    }

    /** n: next(MANUAL), e: next(TRACK_ENDED), p: previous(); the indexes returned. */
    private static String walk(Playlist p, String steps) {
        StringBuilder s = new StringBuilder();
        for (char step : steps.toCharArray()) {
            // Appends each returned index, separated by single spaces.
            s.append(s.length() == 0 ? "" : " ").append(step == 'p' ? p.previous()
                    : p.next(step == 'e' ? Playlist.AdvanceReason.TRACK_ENDED : Playlist.AdvanceReason.MANUAL));
        }
        return s.toString();
    }

    private static String describe(Object o) {
        if (o instanceof AudioItem) {
            AudioItem i = (AudioItem) o;
            return i.uri + "|" + i.title + "|" + i.description + "|" + i.type + "|" + i.artist + "|" + i.album
                    + "|" + i.year;
        }
        Playlist p = (Playlist) o;
        // Covers the fields a save must keep, followed by each item, so two lists compare as equal
        // strings.
        StringBuilder s = new StringBuilder(p.id + "|" + p.folder + "|" + p.playMode + "|" + p.repeatMode + "|"
                + p.getCurrentIndex() + "|" + p.shuffleOrder);
        for (AudioItem item : p.items) {
            s.append("\n").append(describe(item));
        }
        return s.toString();
    }
}
