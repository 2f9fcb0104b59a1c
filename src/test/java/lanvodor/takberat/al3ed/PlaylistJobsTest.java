/*
 * Checks how the playlist screen and Audio516569_PlaylistManager work together: loading a saved
 * list, expanding the built-in arrays when there is none or it is too old, saving, refreshing,
 * cancelling and the error outcomes. A local broadcast receiver records each manager broadcast as
 * "NAME STATUS" in heard, in arrival order, and the tests compare that record with the expected
 * run of events. start() and close() open and tear down the screen. The @After step closes any
 * screen left open and puts the server's delay back to zero, so the next test starts clean.
 */
package lanvodor.takberat.al3ed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist jobs, through the screen and the playlist manager as the app joins them. */
public class PlaylistJobsTest extends AppTestBase {

    /**
     * Prefix of the manager's action and broadcast names; the receiver strips it to get the short
     * event name.
     */
    static final String M = "lanvodor.takberat.al3ed.Audio516569.PlaylistManager.";
    static final String FILE = "Audio516569_playlist.json";

    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.STATUS");
            // The action is M + "broadcast." + name, and "broadcast." has 10 characters, so this
            // leaves just the name, for example PLAYLIST_SAVED.
            String name = intent.getAction().substring(M.length() + 10);
            if (name.equals("PLAYLIST_LOADED")) {
                // PLAYLIST_LOADED is recorded with the status the manager holds after loading,
                // such as FRESH, instead of the extra.
                status = Audio516569_PlaylistManager.getStatus(app).name();
            }
            // Events without a status are recorded by name alone.
            heard.add(status == null ? name : name + " " + status);
        }
    };
    private ActivityController<Audio516569> screen;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
            "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(M + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.setDelayMillis(0);
        close();
    }

    @Test
    public void firstStartExpandsTheArraysReadingThePlsAndSavesTheList() throws Exception {
        Audio516569 activity = start();
        // With no saved file the load ends as NOT_FOUND, so the arrays are expanded and the result
        // saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        RecyclerView rows = activity.findViewById(R.id.recycler);
        rows.layout(0, 0, 480, 800);
        assertEquals("Stub Radio", ((android.widget.TextView) rows.getChildAt(3)).getText().toString());
        // Row 3 came from a .pls address; the expanded list holds the stream address read from it,
        // and reloading the saved file keeps that address.
        assertEquals("http://127.0.0.1:8089/stream", list(activity).getTrackUri(3));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        assertEquals("http://127.0.0.1:8089/stream", new Playlist(loader, app).getTrackUri(3));
    }

    @Test
    public void aSavedListLoadsWithinADayAndAnOlderOneIsExpandedAgain() throws Exception {
        start();
        close();
        heard.clear();
        start();
        // A second start finds the file saved a moment ago and loads it as FRESH, then saves
        // again.
        assertEquals(Arrays.asList("PLAYLIST_LOADED FRESH", "PLAYLIST_SAVED"), heard);
        close();
        heard.clear();
        // Moving the timestamp back 25 hours, 90000000 ms, takes it past a day of 86400000 ms, so
        // the next start rejects the file as STALE and expands again.
        edit(app, "timestamp", System.currentTimeMillis() - 25 * 3600000L);
        start();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
    }

    @Test
    public void refreshShowsItsProgressUntilTheListIsExpandedThenRebuildsIt() {
        Audio516569 activity = start();
        Playlist before = list(activity);
        heard.clear();
        // The server's 500 ms delay keeps the expansion running long enough to see the refresh
        // item's progress view expanded.
        server.setDelayMillis(500);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.pump();
        MenuItem refresh = ReflectionHelpers.getField(activity, "refreshMenuItem");
        assertTrue(refresh.isActionViewExpanded());
        await(() -> heard.contains("PLAYLIST_SAVED"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertFalse(refresh.isActionViewExpanded());
        // A refresh builds a new playlist object holding the same four tracks.
        assertNotSame(before, list(activity));
        assertEquals(4, list(activity).size());
    }

    @Test
    public void savedShuffleAndRepeatModesOverrideAnExpandedAndALoadedList() throws Exception {
        // Modes stored in the screen's preferences win over the defaults of a freshly expanded
        // list.
        modes("SHUFFLE", "ALL_TRACKS");
        Playlist expanded = list(start());
        assertEquals(Playlist.PlayMode.SHUFFLE, expanded.playMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        close();
        // The saved file is given the opposite modes, and the preferences still decide.
        edit(app, "playMode", "SHUFFLE");
        edit(app, "repeatMode", "ALL_TRACKS");
        modes("SEQUENTIAL", "ONE_TRACK");
        Playlist loaded = list(start());
        assertTrue(heard.contains("PLAYLIST_LOADED FRESH"));
        assertEquals(Playlist.PlayMode.SEQUENTIAL, loaded.playMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
    }

    @Test
    public void cancelDuringALoadOrAnExpansionEndsCancelled() throws Exception {
        // A pipe in place of the saved file keeps the load reading until the test writes to it.
        File pipe = app.getFileStreamPath(FILE);
        pipe.getParentFile().mkdirs();
        // The assert needs mkfifo to succeed, so the test only runs where that command exists.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        screen = Robolectric.buildActivity(Audio516569.class).setup();
        await(() -> Audio516569_PlaylistManager.getStatus(app) == PlaylistStatus.LOADING);
        cancel();
        // Opening the pipe for writing and closing it at once gives the blocked load an empty
        // read, letting it finish after the cancel.
        new FileOutputStream(pipe).close();
        await(() -> heard.contains("ERROR CANCELLED_LOADING"));

        // The 1000 ms delay holds the expansion open; waiting for the manager's expander field
        // makes sure the cancel lands during it.
        server.setDelayMillis(1000);
        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        await(() -> ReflectionHelpers.getField(host.service(Audio516569_PlaylistManager.class), "expander") != null);
        cancel();
        await(() -> heard.contains("ERROR CANCELLED_EXPANDING"));
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), heard);
    }

    @Test
    public void failuresEndInTheirStatusAndErrorExpandingStopsTheRefreshProgress() throws Exception {
        File file = app.getFileStreamPath(FILE);
        file.getParentFile().mkdirs();
        // A file that is not a playlist makes the first start end in ERROR_LOADING and fall back
        // to expanding.
        Files.write(file.toPath(), "not a playlist".getBytes("UTF-8"));
        Audio516569 activity = start();
        MenuItem refresh = ReflectionHelpers.getField(activity, "refreshMenuItem");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        // The expansion's template is gone, as after a SAVE from a screen that has no list yet.
        Audio516569_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist both the refresh's expansion and this SAVE fail, giving the
        // fourth and fifth events, and the failed expansion collapses the refresh progress.
        app.startService(save(FILE));
        await(() -> heard.size() == 5);
        assertFalse(refresh.isActionViewExpanded());
        Audio516569_PlaylistManager.setCurrentPlaylist(list(activity));
        // A SAVE with a list but no file name also fails, as the sixth event.
        app.startService(save(null));
        await(() -> heard.size() == 6);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING", "ERROR ERROR_SAVING"), heard);
    }

    @Test
    public void tappingARowPlaysItAndLongPressingOpensItsMenu() {
        RecyclerView rows = start().findViewById(R.id.recycler);
        rows.layout(0, 0, 480, 800);
        rows.getChildAt(1).performClick();
        // peek leaves the intent queued, so the service still receives it on the next pump.
        Intent play = shadowOf(app).peekNextStartedService();
        assertEquals("lanvodor.takberat.al3ed.audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra("lanvodor.takberat.al3ed.extra.TRACK_INDEX", -1));
        host.pump();
        assertEquals("Evening Tone", host.service(AudioService.class).getCurrentItem().title);
        // A long press opens the track's menu dialog, titled with that row's title.
        assertTrue(rows.getChildAt(2).performLongClick());
        assertEquals("Web Tone", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** Starts the screen and waits until the list is shown and saved. */
    private Audio516569 start() {
        screen = launch();
        await(() -> heard.contains("PLAYLIST_SAVED"));
        return screen.get();
    }

    private void close() {
        // Set to null after closing, so a second call, as from the @After step, does nothing.
        if (screen != null) {
            screen.pause().stop().destroy();
            screen = null;
        }
    }

    private void cancel() {
        // CANCEL reaches the manager as a service start; pump lets it run before the test goes on.
        app.startService(new Intent(M + "action.CANCEL", null, app, Audio516569_PlaylistManager.class));
        host.pump();
    }

    private Intent save(String fileName) {
        return new Intent(M + "action.SAVE", null, app, Audio516569_PlaylistManager.class)
                .putExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.FILENAME", fileName);
    }

    private void modes(String playMode, String repeatMode) {
        // The screen's preference file, from which both modes are read at start.
        app.getSharedPreferences("lanvodor.takberat.al3ed.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", playMode).putString("REPEAT_MODE", repeatMode).commit();
    }

    static Playlist list(Audio516569 activity) {
        // Reads the list the adapter is showing, which is the one the screen uses.
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    /** Changes one value in the saved list's file. */
    static void edit(Context context, String key, Object value) throws Exception {
        File file = context.getFileStreamPath(FILE);
        // Parses the whole file as JSON, replaces the one key and writes it all back; the file
        // must already exist.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        Files.write(file.toPath(), json.put(key, value).toString().getBytes("UTF-8"));
    }
}
