/*
 * Drives the music screen Audio516569 and the AudioService it binds to, following each playback
 * control from a tap or menu click to the service's state and back to the views. Each test calls
 * start() first, which launches the screen and takes the running service from the host, so the
 * helpers that read activity or service need it to have run. Taps and clicks go through the views,
 * and host.pump() or await lets the service answer before the asserts. idle() moves the main
 * looper's clock forward, so track ends, progress updates and the pause blink happen without real
 * waiting.
 */
package lanvodor.takberat.al3ed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

/** The music controls' jobs, through the screen, with the host running AudioService. */
public class PlaybackJobsTest extends AppTestBase {

    /**
     * Titles in list order, so TITLES[i] is the item that row i plays; awaitPlaying compares the
     * service's current item against them.
     */
    private static final String[] TITLES = {"Morning Tone", "Evening Tone", "Web Tone", "Stub Radio"};

    private ActivityController<Audio516569> controller;
    private Audio516569 activity;
    private AudioService service;

    private void start() {
        controller = launch();
        activity = controller.get();
        service = host.service(AudioService.class);
    }

    /**
     * measure and layout give the RecyclerView its child rows; the 2000-pixel height lets all four
     * rows be laid out, so the child index equals the row number.
     */
    private void tap(int row) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        recycler.getChildAt(row).performClick();
    }

    private void tapAndPlay(int row) {
        tap(row);
        awaitPlaying(row);
    }

    /**
     * Waits until the service is both playing and on that track's title; isPlaying alone would
     * also pass on the track it played before.
     */
    private void awaitPlaying(int track) {
        await(() -> service.isPlaying() && TITLES[track].equals(service.getCurrentItem().title));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    /**
     * clickMenuItem goes through the activity's options-item handling, as a tap on the menu would.
     */
    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.pump();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Reads the screen's private playlist field, which can differ from the service's list, as the
     * next/previous and coming-back tests show.
     */
    private Playlist ours() {
        return ReflectionHelpers.getField(activity, "playlist");
    }

    @Test
    public void tappingARowPlaysItAndFillsTheControls() {
        start();
        tapAndPlay(1);
        assertEquals("Evening Tone", text(activity, R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // The seek bar counts milliseconds: its max equals the track's length, 1000 ms here, which
        // the total time shows as 0:01.
        assertEquals(1000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:01", text(activity, R.id.time_total));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesTheSameTrack() {
        start();
        tapAndPlay(0);
        // 400 ms of playing first, so the paused position checked below is past the start.
        idle(400);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // While paused the current time blinks every 500 ms: it is hidden after the first half
        // second and shown again after the next.
        idle(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        int position = service.getPosition();
        assertTrue(position >= 400);

        click(R.id.play);
        awaitPlaying(0);
        assertTrue(service.getPosition() >= position);
        idle(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
    }

    @Test
    public void stopFromTheMenuResetsSeekBarAndTime() {
        // Gives track1.wav a length of 75000 ms, so the total reads 1:15 and five seconds of play
        // leave the progress at 4000 or more.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset:track1.wav"), new ShadowMediaPlayer.MediaInfo(75000, 0));
        start();
        tapAndPlay(0);
        idle(5000);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        assertNotEquals("0:00", text(activity, R.id.time_current));
        assertEquals("1:15", text(activity, R.id.time_total));
        assertTrue(bar.getProgress() >= 4000);

        // Stop also puts the progress back to 0 and the time to 0:00, not just the service state.
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(0, bar.getProgress());
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void nextAndPreviousMoveTheServiceOrElseOnlyTheSelection() {
        start();
        tapAndPlay(0);
        click(R.id.next);
        awaitPlaying(1);
        click(R.id.prev);
        awaitPlaying(0);

        // A one-track list handed to the service makes it hold a different playlist from the
        // screen's.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Other/list";
        builder.setTracks(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""}, new String[] {"asset"});
        Playlist other = builder.build();
        service.setPlaylist(other);
        host.pump();
        // With the service on another list, next and previous only move the screen's selection:
        // from 0, two nexts reach 2 and a previous gives 1, while the service stays stopped and
        // its own list keeps index -1.
        click(R.id.next);
        click(R.id.next);
        assertEquals(2, ours().getCurrentIndex());
        click(R.id.prev);
        assertEquals(1, ours().getCurrentIndex());
        assertTrue(service.isStopped());
        assertSame(other, service.getPlaylist());
        assertEquals(-1, other.getCurrentIndex());
    }

    @Test
    public void draggingTheSeekBarSeeksTheService() {
        start();
        tapAndPlay(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
        host.pump();
        assertEquals(600, service.getPosition());
    }

    @Test
    public void shuffleButtonAndMenuToggleTheModeSharedWithTheService() {
        start();
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView play = activity.findViewById(R.id.play);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Shuffle on is shown by giving its indicator the play button's colour filter; off gives
        // it a different one.
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlayMode());
        // The screen's shuffle order decides which track comes next, so its second entry is
        // expected after its first.
        List<Integer> order = ours().shuffleOrder;
        tapAndPlay(order.get(0));
        click(R.id.next);
        awaitPlaying(order.get(1));

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals(Playlist.PlayMode.SEQUENTIAL, service.getPlayMode());
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlayMode());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlayMode.SEQUENTIAL, ours().playMode);
    }

    @Test
    public void repeatButtonCyclesWithToastsAndMenuItemsSetTheMode() {
        start();
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
        // Each click moves the mode one step and toasts it: click 1 gives modes[1], click 2 gives
        // modes[2] and click 3 wraps to modes[0], in the order of the toasts.
        for (int i = 1; i <= 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i - 1], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i % 3], service.getRepeatMode());
        }
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, ours().repeatMode);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void modesAreStoredAndComeBackOnTheNextStart() {
        start();
        click(R.id.indicator_shuffle);
        menu(R.id.repeat_mode_single);
        // The screen is destroyed and a new one started, so the modes can only come back from
        // storage.
        controller.pause().stop().destroy();
        start();
        assertEquals(Playlist.PlayMode.SHUFFLE, ours().playMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, ours().repeatMode);
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        assertEquals(((ImageView) activity.findViewById(R.id.play)).getColorFilter(), shuffle.getColorFilter());
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aTrackEndAdvancesByTheRepeatMode() {
        start();
        tapAndPlay(0);
        // Tracks last 1000 ms, so this idle ends track 0 and the service moves on to track 1.
        idle(1000);
        awaitPlaying(1);
        menu(R.id.repeat_mode_single);
        // With repeat one track, the end of track 1 plays track 1 again.
        idle(1000);
        awaitPlaying(1);
        assertEquals("Evening Tone", text(activity, R.id.track_title));

        menu(R.id.repeat_mode_all);
        // Track 3 is the last; it ends after ServiceHost.STREAM_MILLIS, and repeat all wraps to
        // track 0 while repeat off stops the service.
        tapAndPlay(3);
        idle(ServiceHost.STREAM_MILLIS);
        awaitPlaying(0);
        menu(R.id.repeat_mode_off);
        tapAndPlay(3);
        idle(ServiceHost.STREAM_MILLIS);
        host.pump();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void autoPlayTrackPlaysOnceTheServiceConnects() {
        // AutoPlayTrack asks the screen to play track 2 once it is connected to the service, with
        // no tap.
        Intent intent = new Intent(app, Audio516569.class).putExtra("AutoPlayTrack", 2);
        activity = Robolectric.buildActivity(Audio516569.class, intent).setup().get();
        service = host.service(AudioService.class);
        awaitPlaying(2);
        await(() -> "Web Tone".equals(text(activity, R.id.track_title)));
    }

    @Test
    public void aTrackThePlayerCannotOpenShowsTheErrorMessage() {
        // The player fails to open track2.wav, so the tap on row 1 ends with the exception's
        // message in the title field.
        ShadowMediaPlayer.addException(DataSource.toDataSource("asset:track2.wav"), new IOException("Cannot open track2.wav"));
        start();
        tap(1);
        await(() -> "Cannot open track2.wav".equals(text(activity, R.id.track_title)));
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void comingBackAdoptsTheServicePlaylistAndShowsThePlayingTrack() {
        start();
        tapAndPlay(0);
        // With the screen stopped the service plays on, and the end of track 0 moves it to track
        // 1.
        controller.pause().stop();
        idle(1000);
        awaitPlaying(1);
        Playlist before = ours();
        controller.restart().resume();
        // On restart the screen takes the service's playlist object in place of its own and shows
        // track 1 as playing; the wait also needs the playlist manager to be done loading.
        await(() -> ours() != before && !Audio516569_PlaylistManager.isLoading(app));
        assertSame(service.getPlaylist(), ours());
        assertEquals("Evening Tone", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(1000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        click(R.id.next);
        awaitPlaying(2);
    }
}
