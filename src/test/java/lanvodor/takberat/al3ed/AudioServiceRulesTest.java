/*
 * Checks AudioService's rules by sending it the intents the screen sends through the ServiceHost
 * and reading its state. list builds a Playlist from the app's track arrays, optionally in a given
 * shuffle order, and hands it to the service; send starts one intent and has the host deliver it.
 * after plays a track and takes a step to show where playback goes under each repeat and play
 * mode. Other checks cover reloading the same list or a different one, loading a list by id before
 * PLAY, player errors, and TimeFormatter.
 */
package lanvodor.takberat.al3ed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import lanvodor.takberat.al3ed.AudioService.State;
import lanvodor.takberat.al3ed.Playlist.RepeatMode;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.DataOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService's rules, driven by the intents the screen sends; the time format the controls show. */
public class AudioServiceRulesTest extends AppTestBase {

    /**
     * Prefix of the extras the service reads.
     */
    private static final String EXTRA = "lanvodor.takberat.al3ed.extra.";

    private AudioService service;

    /** The app's four tracks (the radio entry unexpanded), given to the service. */
    private Playlist list(RepeatMode repeat, Integer... shuffleOrder) {
        Resources res = app.getResources();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Audio516569/playlist_955667_828796_516569";
        builder.setTracks(res.getStringArray(R.array.Audio516569_track_files),
                res.getStringArray(R.array.Audio516569_track_titles),
                res.getStringArray(R.array.Audio516569_track_descriptions),
                res.getStringArray(R.array.Audio516569_track_types));
        builder.repeatMode = repeat;
        Playlist playlist = builder.build();
        if (shuffleOrder.length > 0) {
            playlist.playMode = Playlist.PlayMode.SHUFFLE;
            playlist.shuffleOrder = Arrays.asList(shuffleOrder);
        }
        service = host.service(AudioService.class);
        service.setPlaylist(playlist);
        return playlist;
    }

    private void send(String action, int track) {
        app.startService(new Intent("lanvodor.takberat.al3ed.audio.action." + action, null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", track));
        // Delivery alone does not prepare the player; the tests call pump for that.
        host.deliver();
    }

    /**
     * Before a player is prepared, position and duration both read -1.
     */
    private void assertUnprepared(State state) {
        assertEquals(state, service.getState());
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void statesFollowTheIntentsAndPositionIsUnknownUntilPrepared() {
        list(RepeatMode.OFF);
        assertUnprepared(State.Stopped);
        send("PLAY", 1);
        // PLAY only starts preparing; the host's pump completes it.
        assertUnprepared(State.Preparing);
        host.pump();
        assertEquals(State.Playing, service.getState());
        assertEquals(1000, service.getDuration());
        assertEquals(0, service.getPosition());
        send("PAUSE", -1);
        assertEquals(State.Paused, service.getState());
        assertEquals(1000, service.getDuration());
        send("PLAY", -1);
        assertEquals(State.Playing, service.getState());
        assertEquals("Evening Tone", service.getNowPlayingText());
        send("STOP", -1);
        assertUnprepared(State.Stopped);

        // A PAUSE sent while track 0 is still preparing ends in Stopped, not Paused.
        send("PLAY", 0);
        send("PAUSE", -1);
        assertUnprepared(State.Stopped);
        send("PLAY", 3);
        host.pump();
        // Track 3 is the radio stream: it plays but has no known duration.
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(-1, service.getDuration());
    }

    /** Plays track from, then takes the step (an action, or END for the track's end): what plays then, -1 if stopped. */
    private int after(RepeatMode repeat, int from, String step, Integer... shuffleOrder) {
        Playlist playlist = list(repeat, shuffleOrder);
        send("PLAY", from);
        host.pump();
        if (step.equals("END")) {
            // Advancing the main looper clock 1000 ms lets the playing track reach its end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        } else {
            send(step, -1);
        }
        host.pump();
        // -2 marks a state that is neither stopped nor playing.
        return service.isStopped() ? -1 : service.isPlaying() ? playlist.items.indexOf(service.getCurrentItem()) : -2;
    }

    @Test
    public void advanceAtTheEndsFollowsRepeatAndPlayMode() {
        // With repeat off, NEXT on the last track and PREVIOUS on the first stay put, and the end
        // of the last track stops. With all tracks, both steps and the end wrap around.
        assertEquals(3, after(RepeatMode.OFF, 3, "NEXT"));
        assertEquals(0, after(RepeatMode.OFF, 0, "PREVIOUS"));
        assertEquals(-1, after(RepeatMode.OFF, 3, "END"));
        assertEquals(0, after(RepeatMode.ALL_TRACKS, 3, "NEXT"));
        assertEquals(3, after(RepeatMode.ALL_TRACKS, 0, "PREVIOUS"));
        assertEquals(0, after(RepeatMode.ALL_TRACKS, 3, "END"));
        // Repeating one track replays it at its end, but NEXT still moves on, from 1 to 2.
        assertEquals(1, after(RepeatMode.ONE_TRACK, 1, "END"));
        assertEquals(2, after(RepeatMode.ONE_TRACK, 1, "NEXT"));
        // In shuffle order 2, 0, 3, 1, NEXT from 2 gives 0 and PREVIOUS from 1 gives 3. Track 1 is
        // last in that order, so its end stops under repeat off and wraps to 2 under repeat all.
        assertEquals(0, after(RepeatMode.OFF, 2, "NEXT", 2, 0, 3, 1));
        assertEquals(3, after(RepeatMode.OFF, 1, "PREVIOUS", 2, 0, 3, 1));
        assertEquals(-1, after(RepeatMode.OFF, 1, "END", 2, 0, 3, 1));
        assertEquals(2, after(RepeatMode.ALL_TRACKS, 1, "END", 2, 0, 3, 1));
    }

    @Test
    public void anotherInstanceOfTheListKeepsTheTrackAndAnotherListStopsIt() {
        list(RepeatMode.OFF);
        send("PLAY", 1);
        host.pump();
        // An instance with the same path must not interrupt playback and must carry the current
        // index over.
        Playlist reloaded = list(RepeatMode.OFF);
        assertTrue(service.isPlaying());
        assertEquals(1, reloaded.getCurrentIndex());
        send("NEXT", -1);
        host.pump();
        assertEquals("Web Tone", service.getNowPlayingText());

        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Other/list";
        // A list with another path stops playback and clears the current item.
        service.setPlaylist(builder.build());
        host.pump();
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
    }

    @Test
    public void playWithAPlaylistIdLoadsThatListThenPlays() throws Exception {
        Playlist saved = list(RepeatMode.OFF);
        service.setPlaylist(null);
        // The list is written to the manager's file name, so a load intent for that name can read
        // it back.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio516569_playlist.json", 0))) {
            new Playlist.PlaylistLoader(saved).write(out);
        }
        // While the service has no list, a load notice alone does not give it one.
        AudioService.onPlaylistLoaded(saved);
        host.pump();
        assertNull(service.getPlaylist());

        playLoadingFirst(saved.id, 1);
        await(() -> service.isPlaying());
        assertEquals("Evening Tone", service.getNowPlayingText());
        assertEquals(saved.id, service.getPlaylist().id);
    }

    @Test
    public void playWaitingForAnUnsavedListTakesTheOneTheScreenExpands() {
        String id = list(RepeatMode.OFF).id;
        service.setPlaylist(null);
        // Nothing was saved under that name, so the list comes from the screen's manager when
        // launch expands the playlist.
        playLoadingFirst(id, 3);
        launch();
        await(() -> service.isPlaying());
        // After expansion, track 3 is the radio's stream entry.
        assertTrue(service.getCurrentItem().uri.endsWith("/stream"));
    }

    /** PLAY of track in the list with the given id, which the service has the manager load first. */
    private void playLoadingFirst(String id, int track) {
        // The load intent goes inside the PLAY so the service can have the manager load the list
        // named by id first.
        PendingIntent load = PendingIntent.getService(app, 1,
                Audio516569_PlaylistManager.createLoadIntent(app, "Audio516569_playlist.json"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(new Intent("lanvodor.takberat.al3ed.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", track).putExtra(EXTRA + "PLAYLIST_ID", id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", load));
    }

    @Test
    public void aPlayerErrorStopsAndBroadcastsItsMessage() {
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("lanvodor.takberat.al3ed.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, filter);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each player the service creates is recorded, so the test can raise an error on it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        list(RepeatMode.OFF);
        send("PLAY", 0);
        host.pump();
        players.get(0).invokeErrorListener(1, -1004);
        host.pump();
        assertTrue(service.isStopped());
        // The error stops playback and broadcasts one message with the track title and both error
        // codes as given.
        assertEquals(Arrays.asList("Unable to play Morning Tone (error 1, -1004)"), errors);
    }

    @Test
    public void timesShowMinutesAndSecondsOrHours() {
        assertEquals("0:00", TimeFormatter.format(-1));
        // Milliseconds are cut, not rounded: 59999 shows 0:59 and -1 shows 0:00. 3725000 ms is 1 h
        // 2 min 5 s, shown as 1:02:05.
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:15", TimeFormatter.format(75000));
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }
}
