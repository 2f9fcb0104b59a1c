/*
 * Runs a single MediaPlayer over a Playlist as a started and bound service. Start intents carry
 * the transport actions. A PLAY naming a list the service does not hold fires the caller's load
 * intent and waits until the list comes back through the static onPlaylistLoaded, which posts it
 * to the main thread. Each track gets a fresh MediaPlayer prepared asynchronously, and callbacks
 * from a replaced player are ignored by comparing it with the current one. State, track, text,
 * seek and error events go out as local broadcasts, and the state is mirrored into the playlist.
 */
package lanvodor.takberat.al3ed;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a {@link Playlist} with a MediaPlayer. Started with the PLAY, PAUSE, STOP, NEXT
 * and PREVIOUS actions, bound through a {@link ServiceBinder}, and reports through local broadcasts.
 */
public class AudioService extends Service {

    public enum State {Preparing, Playing, Paused, Stopped}

    /**
     * Action strings a client puts on start intents; the get...Action methods hand them out.
     */
    private static final String ACTION_PLAY = "lanvodor.takberat.al3ed.audio.action.PLAY";
    private static final String ACTION_PAUSE = "lanvodor.takberat.al3ed.audio.action.PAUSE";
    private static final String ACTION_STOP = "lanvodor.takberat.al3ed.audio.action.STOP";
    private static final String ACTION_NEXT = "lanvodor.takberat.al3ed.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "lanvodor.takberat.al3ed.audio.action.PREVIOUS";
    /**
     * Prefixes for extra keys and broadcast actions; for example, BROADCAST + "ERROR" is the error
     * broadcast.
     */
    private static final String EXTRA = "lanvodor.takberat.al3ed.extra.";
    private static final String BROADCAST = "lanvodor.takberat.al3ed.broadcast.";

    /**
     * The running instance, for the playlist manager's static callbacks. Set in onCreate, cleared
     * in onDestroy.
     */
    private static volatile AudioService running;

    /**
     * Where a prepared track starts when resumeOnPrepare is on.
     */
    public int startPosition;
    /**
     * When false, a prepared track starts from the beginning whatever startPosition holds.
     */
    private boolean resumeOnPrepare = true;
    /**
     * Changed only through setState, so every change is broadcast.
     */
    private State state = State.Stopped;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * The item the player holds and its index; they stay after a stop.
     */
    private AudioItem currentItem;
    /**
     * -1 means no track has been started since the last change to a different playlist.
     */
    private int playingIndex = -1;
    /**
     * Id of the playlist a PLAY waits for (sent its load intent), and the index it asked for.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy() {
        // Clears the reference only if no newer instance has replaced it.
        if (running == this) {
            running = null;
        }
        // Releases the player and broadcasts Stopped.
        stopPlayback();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder around this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent acts like an unknown action and is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // The list is loaded only when the request names an id with a load intent and that id
            // differs from the held list. For example, id "b" while "a" is held fires the intent
            // and remembers "b" and the index.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                // The manager loads the list and hands it over through onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    broadcastError(messageOf(e));
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            // Ignored without a list, and advance skips an index of -1.
            if (playlist != null) {
                advance(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                advance(playlist.previous());
            }
        }
        // After the process is killed the service is not recreated until a new start arrives.
        return START_NOT_STICKY;
    }

    /**
     * Both entry points may be called while no service runs, and the list is then dropped.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        postPlaylist(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        postPlaylist(playlist);
    }

    /**
     * Called on the manager's worker thread; the running service looks at the list on the main
     * thread.
     */
    private static void postPlaylist(final Playlist newPlaylist) {
        final AudioService service = running;
        if (service != null && newPlaylist != null) {
            // running is read once on the caller's thread. The post then runs on the main thread,
            // where every player call happens.
            new Handler(Looper.getMainLooper()).post(() -> service.adoptPlaylist(newPlaylist));
        }
    }

    /**
     * Only a list a PLAY waits for is taken and played. Otherwise, even for the same list, the
     * service keeps its own instance.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        // The check is made again on the main thread because, in between, the service may have
        // been destroyed or the wait cancelled or replaced by a later PLAY.
        if (running != this || pendingPlaylistId == null || !pendingPlaylistId.equals(newPlaylist.id)) {
            return;
        }
        pendingPlaylistId = null;
        setPlaylist(newPlaylist);
        play(pendingIndex);
    }

    /**
     * Resumes when paused on that index (or on -1), otherwise plays the index; an invalid index
     * falls back to the current index, then to 0.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Resume path: the paused player keeps its position, so no new player is created.
        if (state == State.Paused && (index == -1 || index == playingIndex)) {
            player.start();
            setState(State.Playing);
            return;
        }
        // For example, index -1 on a 5-track list whose current index is 3 plays track 3; with no
        // valid current index, track 0 plays.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        startTrack(index);
    }

    private void advance(int index) {
        if (index != -1) {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        // The old player is released first so at most one exists; its late callbacks then fail the
        // mp == player checks.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        // A null item ends playback without an error broadcast.
        if (item == null) {
            setState(State.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Compared before playingIndex is updated, so restarting the same index sends no
        // TRACK_CHANGED.
        boolean trackChanged = index != playingIndex;
        playingIndex = index;
        MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setOnPreparedListener(this::onPrepared);
        mediaPlayer.setOnCompletionListener(this::onCompletion);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            if (mp == player) {
                fail("Unable to play " + getNowPlayingText() + " (error " + what + ", " + extra + ")");
            }
            return true;
        });
        // Preparing is broadcast before the data source is set, so listeners see it even if setup
        // fails right after.
        setState(State.Preparing);
        Intent textIntent = event("NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);
        if (trackChanged) {
            broadcastManager.sendBroadcast(event("TRACK_CHANGED"));
        }
        try {
            if (item.isAsset()) {
                // An asset track is opened as an offset and length inside a shared descriptor,
                // under the playlist's folder.
                AssetFileDescriptor fd = getAssets().openFd(item.assetPath(playlist.folder));
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // Closing is allowed once setDataSource has returned, so the descriptor is not
                    // held during preparation.
                    fd.close();
                }
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Preparation runs in the background, and onPrepared or the error listener follows.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(messageOf(e));
        }
    }

    private void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // startPosition applies to every track prepared while resumeOnPrepare is on; it is only
        // changed from outside.
        if (resumeOnPrepare && startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(State.Playing);
    }

    private void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // The playlist picks the following index for a track that ended by itself, and -1 ends
        // playback.
        int next = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        if (next == -1) {
            stopPlayback();
        } else {
            startTrack(next);
        }
    }

    /**
     * A player still preparing cannot pause, so it is stopped.
     */
    private void pause() {
        // In Stopped or Paused this does nothing.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            stopPlayback();
        }
    }

    private void stopPlayback() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void fail(String message) {
        stopPlayback();
        broadcastError(message);
    }

    /**
     * Nulling player makes callbacks from the released instance fail the identity checks.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        // Mirrored into the playlist so code holding only the list can read the player's state.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = event("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        // This service always reports player type 0.
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = event("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent event(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private static String messageOf(Exception e) {
        // Some exceptions carry no message, so the exception's toString is used instead.
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        // Only Playing and Paused have a prepared player, so position and duration are read from
        // it only then.
        return state == State.Playing || state == State.Paused;
    }

    public boolean isStreaming() {
        // True for any http(s) item, not only for live streams.
        return currentItem != null && (currentItem.type.isLiveStream() || currentItem.hasUrl());
    }

    public int getPosition() {
        // Returns -1 while preparing or stopped.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // A live stream has no duration, so it also gives -1.
        return isPrepared() && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    /**
     * Ignored unless prepared. The broadcast reports the requested position, not where the player
     * actually lands.
     */
    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            Intent intent = event("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * "title - artist", or the title alone; "" without an item.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        String title = currentItem.title != null ? currentItem.title : "";
        String artist = currentItem.artist;
        // For example, title "Song" and artist "Band" give "Song - Band"; a null title becomes "".
        return artist != null && !artist.isEmpty() ? title + " - " + artist : title;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A different list (not isSameAs) stops what plays, so a PLAY on it never resumes the old track;
     * the same list keeps the held track as its current one.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // For a list that is neither this instance nor isSameAs it, the held track is forgotten
        // and playingIndex reset, so a later PLAY cannot resume it.
        if (playlist != null && newPlaylist != playlist && !playlist.isSameAs(newPlaylist)) {
            if (!isStopped()) {
                stopPlayback();
            }
            currentItem = null;
            playingIndex = -1;
        } else if (newPlaylist != playlist && currentItem != null && newPlaylist != null
                && currentItem.equals(newPlaylist.getItem(playingIndex))) {
            // Another instance of the same list (reloaded): the track held stays its current one.
            newPlaylist.setCurrentIndex(playingIndex);
        }
        playlist = newPlaylist;
        if (newPlaylist != null) {
            // The new list learns the current state at once, because setState only updates the
            // list held at the time.
            newPlaylist.playerState = state;
        }
    }

    public void setResumeOnPrepare(boolean resume) {
        resumeOnPrepare = resume;
    }

    /**
     * Without a list the mode is dropped, and the getters then report OFF and SEQUENTIAL.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlayMode getPlayMode() {
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
