package lanvodor.takberat.al3ed;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own listener for the control buttons, for taps on playlist rows and for
 * building the row context menus, so the adapter is built with this activity passed in for each of
 * those roles. Most state lives in the fields below and is shared by the lifecycle methods, the
 * service connection and the broadcast receivers. All of these run on the main thread, except
 * CacheSyncTask.doInBackground.
 */
public class Audio516569 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Background colour from the toolbar swatch, which onToolbarSwatchReady also applies to the
     * music_controls bar. It keeps its default of 0 until a swatch arrives.
     */
    private int toolbarColor;
    /**
     * Last text passed to setStatusText. updateControls and the receivers compare it with the
     * no_track string to tell whether a real title is showing. It is saved and restored under
     * "StatusText", so the title line survives rotation before the service reconnects.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. It can also be
     * null between onStart and the connection, so nearly every use is guarded by a null check or
     * by isPlayingOurPlaylist, which checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set only by cacheConnection. While it is null, the cache actions in onContextItemSelected
     * fall back to sending intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache records. onStop cancels it and clears it so that no
     * result reaches a stopped activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of track info dialog 2. It is inflated once in onCreateDialog and read both by
     * onPrepareDialog and by onSaveInstanceState, which reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. onSaveInstanceState captures it from the live
     * scroll view, and onPrepareDialog posts a scroll back to it. It is reset to 0 each time fresh
     * info is loaded.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings hold what dialog 2 displays. They are filled either by
     * fillStreamInfo or by the tag listener in onPrepareDialog, and are saved and restored one by
     * one. A null or empty value hides the matching row in the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching, or waiting to fetch until the playlist arrives. It is
     * written to the bundle as "GettingTrackInfo", so onCreate can treat the info request as still
     * pending after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. It is non-null only between the start of a task in onPrepareDialog
     * and the delivery or cancellation of its result. The receivers check that it is null before
     * they re-show dialog 3.
     */
    PendingTask pendingTask;
    /**
     * URL that isNotKnownBad refuses. A live stream whose URI equals it skips the stream info
     * request and shows empty metadata instead. Being volatile, a write from any thread is seen by
     * the next read on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the manager service rather than straight from resources.
     * It decides whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Display rotation read in onCreate. It stays -1 when no default display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * Whichever of onServiceConnected and refreshPlaylistView first has both a playlist and a
     * service plays it and resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    private boolean activityPaused;
    /**
     * Handles binding to AudioService. It reconciles this activity's playlist with whatever the
     * service is already holding, then refreshes the controls.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service, and get() may return null. That is
            // why audioService is null-checked below even though serviceBound is set.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            debugSeekBar();
            // Reconnecting to a paused session of this playlist restarts the blinking of the
            // current time, so the paused state is visible right away.
            if (audioService != null && isPlayingOurPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that isSameAs ours, the
                // activity adopts the service's instance so both share one cursor and one state.
                // Otherwise the service is handed this activity's playlist. An unrelated playlist
                // in the service is left as it is.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        // debugCache returns false, so resume-on-prepare is switched off and the
                        // service starts at position 0.
                        audioService.setResumeOnPrepare(debugCache());
                        debugCache();
                        // The adapter is given the service's instance so highlighted rows follow
                        // the shared playlist object.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnPrepare(debugCache());
                }
                debugCache();
                // An explicit autoplay track takes precedence over autoPlayPending. Both are
                // cleared once used, so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Shuffle and repeat icons are redrawn from stored preferences, which may differ from
            // the service's modes before the connection.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService keeps its last reference here. serviceBound alone tells the other
            // methods that the link is gone.
            serviceBound = false;
        }
    };
    /**
     * Handles binding to AudioCacheService and points it at this screen's cache file. If the file
     * it has open is a different one, that file is saved and closed first.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The literal is non-empty, so this block always runs.
            if ("audio_cache.dat".length() > 0) {
                // There are three cases. With no map loaded, the service switches with false. With
                // a map loaded but no current file, it switches with true. With another file open,
                // that file is saved and closed before the switch with false.
                if (audioCacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFile)) {
                        if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
                            audioCacheService.setCurrentFile("audio_cache.dat", true);
                        } else {
                            audioCacheService.requestSave(audioCacheService.currentFile);
                            audioCacheService.closeCache(audioCacheService.currentFile);
                            audioCacheService.setCurrentFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.setCurrentFile("audio_cache.dat", false);
                }
            }
            // The merge is skipped once isNotFound reports the file (a merged file is marked not
            // found once deleted), and when that file is itself the open cache.
            if ("Audio516569_cache.dat".length() > 0
                    && !AudioCacheService.isNotFound(audioCacheService, "Audio516569_cache.dat")
                    && !"Audio516569_cache.dat".equals(audioCacheService.currentFile)) {
                // The merge runs in AudioCacheLoader as a separate service start, so the
                // connection callback returns without waiting for file work.
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("lanvodor.takberat.al3ed.extra.FILENAME", "Audio516569_cache.dat");
                intent.putExtra("lanvodor.takberat.al3ed.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            debugCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The playlist controller is dropped together with the cache link.
            playlistController = null;
            debugCache();
        }
    };
    // Toggles the current-time view on and off while playback is paused.
    private HideTimer blinkTimer = new HideTimer(new Runnable() {
        @Override
        public final void run() {
            // Each run shows the view when blinkVisible is set and hides it otherwise, then flips
            // the flag, so successive runs alternate. stopBlinking forces the view visible again.
            if (blinkView != null) {
                if (blinkVisible) {
                    blinkView.setVisibility(View.VISIBLE);
                } else {
                    blinkView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second to move the seek bar and the current-time label. It re-posts
     * itself only while isPlaying is true, so it stops by itself after a pause or stop. A position
     * of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repeat is posted on the seek bar's own queue. updateControls
                        // schedules the first run the same way.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                debugSeekBar();
            }
        }
    };
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item kept from onCreateOptionsMenu. It is null when the menu has no refresh
     * action or has not been built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested before refreshMenuItem existed.
     * onCreateOptionsMenu then starts it, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean progressAnimating;
    /**
     * Whether the options menu keeps its refresh action. It is true only for a manager-backed
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. Its OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list the screen shows. It is built in onCreate or replaced by PlaylistManagerReceiver,
     * and it may be the very instance the service holds after onServiceConnected.
     */
    private Playlist playlist;
    private PlaylistController playlistController;
    /**
     * The view fields from here to pauseButton are looked up lazily and cached. onStop and
     * playTrack null some of them so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView blinkView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class in the activity_000_classes array, used to pick the fallback title
     * when shared text is empty.
     */
    int activityIndex = -1;
    /**
     * Menu action type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a
     * permission step, with -1 when nothing is pending. They survive the settings screen and
     * permission dialogs, but not recreation, because they are not saved to the bundle.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlayerPreference playerType = PlayerPreference.STREAM;

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both colours start as a translucent white and are replaced in applyControlColor. Active
     * tints buttons and labels, and inactive tints the shuffle and repeat indicators when they are
     * off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Shared default for the feature flags below. Each menu entry and the share action is offered
     * only while its flag is true.
     */
    private static boolean defaultEnabled = true;
    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationEnabled = defaultEnabled;
    private boolean alarmEnabled = defaultEnabled;
    private boolean shareEnabled = defaultEnabled;
    private boolean shareButtonEnabled = defaultEnabled;
    private boolean blinkVisible = false;
    /**
     * One checker shared by every instance, used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Created with the activity on the main thread. Dialog work coming from task callbacks is
     * posted here so it runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, appends the URI
     * when the item has a URL, and formats the result with listening_to. For example, title
     * "Song", artist "A", no album and year "1999" give "Song (A, 1999)", and album "B" with year
     * "1999" but no artist give "Song (B, 1999)". An item with no title falls back to its URI.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one detail exists, so a bare title
                // is shared without "()".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is known to be non-empty here, so a URL item yields "title uri" with a
                // single space between them.
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // A null item still returns the formatted string, with an empty argument.
        return getString(R.string.listening_to, text);
    }

    /**
     * Step two of setting a sound, after write-settings is granted. It needs external-storage
     * write permission, asking for it with an explanation dialog when the system says one is due.
     * When permission is already held it calls setSound at once and clears the pending values.
     * Otherwise onRequestPermissionsResult picks up later, from the stored track.
     */
    private void setSoundWithPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The menu type doubles as the request code, which is how
                            // onRequestPermissionsResult knows whether a grant was for a ringtone,
                            // a notification or an alarm.
                            ActivityCompat.requestPermissions(Audio516569.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                            return;
                        }
                        // Any button other than OK abandons the request, so a later result cannot
                        // act on a stale track.
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            // No explanation is due, so the system prompt is shown straight away with the same
            // type-as-request-code rule.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Menu type 3 becomes TYPE_ALARM, the alarm code in getSoundTypeName.
        switch (type) {
            case 1:
                setSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * maxAgeMillis limits how old a saved playlist may be. onCreate and onRestart pass DAY_IN_MILLIS
     * (24 h), and onCreate passes 0 while track info is shown or pending.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager service to read the saved JSON list if it is no older than the
        // limit. PlaylistManagerReceiver handles the LOADED and NOT_LOADED answers, and NOT_LOADED
        // makes it expand the list from resources.
        Intent intent = new Intent("lanvodor.takberat.al3ed.Audio516569.PlaylistManager.action.LOAD", null, this,
                Audio516569_PlaylistManager.class);
        intent.putExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.FILENAME", "Audio516569_playlist.json");
        intent.putExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info fields for a live stream. The title gets the current song appended after two
     * line separators when the metadata has one. The info block lists on/offline status, current
     * and unique listeners, peak, max and bitrate, one per line. Artist, album and year are
     * cleared so their dialog rows hide.
     */
    private void fillStreamInfo(AudioItem item, StreamMetadata metadata) {
        String info;
        // StreamMetadata.empty() is compared by reference, so only that exact marker object, or
        // null, selects the title-only branch.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            info = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            info = "";
        }
        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Entry point for live-stream results. It may be called off the main thread, so all dialog
     * work is posted to the handler. Progress dialog 3 is removed before dialog 2 is shown, and
     * the scroll offset is reset so new info starts at the top.
     */
    void showStreamInfo(final AudioItem item, final StreamMetadata metadata) {
        // The pending values are cleared immediately, not in the posted runnable, so a save in
        // between no longer records an info request.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillStreamInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotKnownBad(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and dims it. SHUFFLE keeps the drawable and uses the
     * active colour. Any other mode dims it and returns early.
     */
    private void updateShuffleIndicator(Playlist.PlayMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on both the activity's and the service's playlist and keeps one shuffle order
     * for both where possible. The mode is then persisted and a toast is shown. For example, if
     * the activity's shuffle order has 10 entries and the service's list has 10 items, that order
     * is copied, so both play the same sequence. With 9 against 10, the service shuffles on its
     * own.
     */
    private void setPlayMode(Playlist.PlayMode mode, String message) {
        if (playlist != null) {
            playlist.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE) {
                boolean copied = false;
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // A new ArrayList is made so later reshuffles of one playlist do not reorder
                    // the other.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The enum name is stored because loadPlayMode reads it back with valueOf. commit
                // writes synchronously, so the next read sees the new mode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon and ALL_TRACKS uses the plain repeat icon, both in
     * the active colour. OFF uses the dimmed colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service and to the local playlist, redraws the icon, persists
     * the name under REPEAT_MODE and toasts the message if one is given. The options-menu callers
     * pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by its which argument. The
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Pause is shown only while the service is playing this screen's playlist. A service playing a
     * different list leaves the Play button visible here. The two buttons are always in opposite
     * visibility.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingOurPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean debugPlayback() {
        return true;
    }

    /**
     * The path comes from the cache service, so with no cache connection, or a null or empty name,
     * this reports false without touching the file system.
     */
    private boolean isCachedFileOnDisk(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * A null URL counts as bad. Any other URL passes unless it equals lastBadHtml.
     */
    private boolean isNotKnownBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Step one of setting a sound, on API levels that gate system settings. It explains the need,
     * then opens the system screen for this package with request code 50, which onActivityResult
     * resumes from.
     */
    private void requestWriteSettings(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:lanvodor.takberat.al3ed"));
                    startActivityForResult(intent, 50);
                    return;
                }
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Gives the service a freshly loaded playlist while keeping its current track. Only a playlist
     * the service already holds under isSameAs is replaced, and any other is left alone. When the
     * service has no playlist, the new one is set directly. The field-by-field comparison detects
     * whether the activity's playlist was the service's instance, or an identical one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepareUpdate();
                Playlist own = playlist;
                boolean same = true;
                if (own != current) {
                    if (own != null) {
                        if (!ObjectUtils.areEqual(current.name, own.name)
                                || !ObjectUtils.areEqual(current.id, own.id)
                                || !ObjectUtils.areEqual(current.ownerClassName, own.ownerClassName)
                                || !ObjectUtils.areEqual(current.folder, own.folder)
                                || !ObjectUtils.areEqual(current.playMode, own.playMode)
                                || !ObjectUtils.areEqual(current.loadMode, own.loadMode)
                                || !ObjectUtils.areEqual(current.repeatMode, own.repeatMode)
                                || !ObjectUtils.areEqual(current.path, own.path)
                                || !ObjectUtils.areEqual(current.items, own.items)
                                || !ObjectUtils.areEqual(current.shuffleOrder, own.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // The service is playing some other playlist, so it is not disturbed and the
                    // new list stays with the activity only.
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if the item there is the service's
                    // current item. Otherwise the new list is searched, first by equals and then
                    // by case-insensitive URI. For example, if the service plays "b.mp3" at old
                    // index 3 and the new list holds it at 1, the new current index becomes 1.
                    int index = current.getCurrentIndex();
                    findIndex: {
                        // This reuses the old list's index for the new list, which matches only
                        // when the order is unchanged.
                        if (index == -1 || !AudioItem.same(current.getItem(index), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                matchItem: {
                                    if (newPlaylist.items != null && item != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (item.equals(newPlaylist.items.get(index))) {
                                                break matchItem;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                                if (index == -1) {
                                    String uri = item.uri;
                                    if (newPlaylist.items != null && uri != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                                break findIndex;
                                            }
                                        }
                                        index = -1;
                                    } else {
                                        index = -1;
                                    }
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }
                    // When no match is found the index stays -1, fails isValidIndex, and the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the live player state, so saveListState and the adapter
                // report what is actually playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // A start position of 0 means a later prepare does not resume mid-track.
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null messages are ignored. The first call creates the shared toast and later calls
     * reuse it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean debugSeekBar() {
        return false;
    }

    /**
     * Tints the control bar. -1 means the text colour is taken from the toolbar theme, and -1 is
     * also the int value of opaque white, so that colour is always read as the request to derive
     * one. The inactive colour is a dimmed form of the active colour, or equal to it when there is
     * no toolbar theme.
     */
    private void applyControlColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, theme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.wrapTheme(this, theme), activeColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators are reset to the dimmed colour here. updateModeIndicators gives an active
        // mode its bright tint again.
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * trackIndex is a playlist position and type is a RingtoneManager sound type. The checks run in
     * order: storage mounted, playlist present, valid item, not a live stream, ringtone needs
     * telephony. Each failure ends with a toast.
     */
    private void setSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                // A null item covers both an index out of range and an empty slot, and both end in
                // the same toast.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams cannot become a sound. getSoundTypeName accepts every type
                        // setSound is given, so the message always resolves.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without a phone radio refuse ringtones only, while notification and
                    // alarm sounds still go through.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work runs in SetRingtoneService with the item, its folder and the
                    // RingtoneManager type. SetRingtoneReceiver is registered for that service's
                    // RINGTONE_SET and ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("lanvodor.takberat.al3ed.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("lanvodor.takberat.al3ed.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("lanvodor.takberat.al3ed.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private static boolean debugNowPlaying() {
        return true;
    }

    /**
     * Makes the index current, hands the playlist to the service and starts its play action for
     * that track. Binding happens if needed, and then the controls refresh. The item is read from
     * the adapter's playlist, so a tap on a row that the adapter cannot resolve does nothing.
     * recyclerView must already be set, which onCreate guarantees.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeOnPrepare(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("lanvodor.takberat.al3ed.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is dropped so the next setStatusText looks it up again.
            trackTitleView = null;
            // While unbound, bindService uses the same intent, and onServiceConnected then runs
            // updateControls. When bound, the controls update now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * blinkView is the time_current label, the same view the blink timer toggles.
     */
    private void setCurrentTime(String text) {
        if (blinkView == null) {
            blinkView = findViewById(R.id.time_current);
        }
        if (blinkView != null) {
            blinkView.setText(text);
        }
    }

    private static boolean debugCache() {
        return false;
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts the sound types ringtone, notification and alarm only. Passing menu type 3 throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * The text is stored even when the view is missing, so it can be restored and compared later.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the list from the bundled resource arrays through the manager service. The playlist
     * template, with path, modes and owner, is passed through the manager's static setter before
     * the intent is sent. The intent carries only resource ids and the JSON name to save to
     * afterwards. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("lanvodor.takberat.al3ed.Audio516569.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio516569_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio516569/playlist_955667_828796_516569";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playMode = loadPlayMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio516569_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio516569_track_files);
        intent.putExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio516569_track_titles);
        intent.putExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio516569_track_descriptions);
        intent.putExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio516569_track_types);
        intent.putExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.FILENAME", "Audio516569_playlist.json");
        intent.putExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and after that only swaps its playlist. The scroll
     * position saved as "listIndex" is restored. Then any pending autoplay runs.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist,
            // so a session of this list that is already playing or paused is never restarted. For
            // example, with the service paused on another list, autoPlayTrack 2 plays track 2.
            // Paused on this list, it does nothing but is still consumed.
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * One preference file holds PLAYLIST_MODE and REPEAT_MODE, kept apart from the per-activity
     * file used by saveListState.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("lanvodor.takberat.al3ed.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF. The fallbacks to the playlist and to the
     * service apply only when the preference file is null. A stored name that no longer matches an
     * enum constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same rule as loadRepeatMode for the play mode, defaulting to SEQUENTIAL. The value read here
     * is also what the shuffle button toggles against.
     */
    private Playlist.PlayMode loadPlayMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.PlayMode mode;
        if (preferences != null) {
            mode = Playlist.PlayMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.playMode;
            }
            if (audioService != null) {
                return audioService.getPlayMode();
            }
            mode = Playlist.PlayMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row so refreshPlaylistView can scroll back to it, using 0 when
     * no row is fully visible. It also saves the playlist's player state and current index.
     * Nothing is written while the layout manager is missing.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service's playlist isSameAs this activity's. Most playback
     * UI updates require this.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE blocks
     * ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the refresh item exists its action view is expanded now. Otherwise progressAnimating
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean startLater;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        progressAnimating = startLater;
    }

    /**
     * Used on Stopped: the seek bar and the time label go back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressAnimating = false;
    }

    /**
     * Puts every control in line with the service. This happens only while it plays this screen's
     * playlist. Otherwise the controls are disabled and reset to "0:00" and no_track. The seek bar
     * is looked up again on each call because onStop clears it.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                // Before prepare, duration and position are not read, and the bar just shows 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when there is no
                    // view, no text, or the no_track placeholder. An error message already shown
                    // is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // This starts the once-a-second progressUpdater loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only on this screen's playlist. The
                        // label follows the drag in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();
            // Rows are redrawn so no track stays highlighted as playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks it to write
     * the JSON file. The setter runs before startService so the service finds the list ready.
     */
    private void savePlaylist() {
        Intent intent = new Intent("lanvodor.takberat.al3ed.Audio516569.PlaylistManager.action.SAVE", null, this,
                Audio516569_PlaylistManager.class);
        intent.putExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.FILENAME", "Audio516569_playlist.json");
        Audio516569_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The running flag keeps a second call from posting the task twice while it is already
     * running.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Stopping also forces the time label visible, so playback never resumes with the label stuck
     * hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && blinkView != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.task);
            blinkTimer.running = false;
            blinkView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the stored preferences, not the service's modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadPlayMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a row with no adapter position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id is the action and its item id is the track index, which
     * onContextItemSelected decodes. Nothing is added for an invalid index. The track info entry
     * (group 6) needs a non-null item. The ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio516569_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the static checker with the "material" key to decide whether the parent can be
        // navigated to.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes back from the write-settings screen. If the grant is now in place, the
     * stored sound request continues to the storage-permission step. If not, it is dropped. The
     * result code is ignored because only canWriteSettings counts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar by view id. Buttons that need the service do nothing when it is
     * not bound yet.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands over this screen's playlist and resumes from its current index,
                    // or from 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("lanvodor.takberat.al3ed.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("lanvodor.takberat.al3ed.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // When the service plays this list it moves the track. Otherwise only the
                    // local cursor moves and the list is redrawn, so the next Play starts from the
                    // new position.
                    if (isPlayingOurPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingOurPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Toggles between the two play modes based on the stored preference, not on
                    // the playlist field.
                    if (loadPlayMode() == Playlist.PlayMode.SEQUENTIAL) {
                        setPlayMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setPlayMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for
                    // each step.
                    Playlist.RepeatMode mode = loadRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * The item id is the track index and the group id is the action. Group 6 opens the info flow,
     * groups 1 to 4 come from onCreateItemContextMenu, and groups 11 to 19 are cache and playback
     * actions. An item id of -1 goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                // "break handled" leaves the outer switch and reaches the final return true. A
                // plain break in the inner switch falls through to the analytics calls, which also
                // return true.
                handled:
                switch (groupId) {
                    case 1:
                        // Sound actions first need write-settings, through requestWriteSettings,
                        // and then storage, through setSoundWithPermission. Each step keeps the
                        // type and track in the pending fields.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        // Shares the track's text as plain text. A missing playlist or item shows
                        // a toast and nothing is sent.
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = getShareText(selected);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to,
                                            ActivityTitles.getTitle(this, activityIndex)) : text;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            switch (groupId) {
                                // Group 11 downloads a cacheable, non-live track and plays it when
                                // done. The play intent carries the track index, the playlist id,
                                // the manager's action prefix, an optional title and a
                                // PendingIntent that reloads the saved playlist first.
                                case 11:
                                    if (playlist != null) {
                                        AudioItem selected = playlist.getItem(itemId);
                                        if (selected != null && selected.isCacheable()
                                                && !selected.type.isLiveStream()) {
                                            // Each PendingIntent gets its own request code from
                                            // UniqueIds, because PendingIntent.getService with an
                                            // equal intent and the same code would return the
                                            // existing one instead of a new one.
                                            int requestCode = UniqueIds.next();
                                            String title = selected.title;
                                            Intent playIntent = new Intent("lanvodor.takberat.al3ed.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("lanvodor.takberat.al3ed.extra.TRACK_INDEX", itemId);
                                            playIntent.putExtra("lanvodor.takberat.al3ed.extra.PLAYER_TYPE", 0);
                                            if (playlist != null) {
                                                playIntent.putExtra("lanvodor.takberat.al3ed.extra.PLAYLIST_ID",
                                                        playlist.id);
                                            }
                                            playIntent.putExtra(
                                                    "lanvodor.takberat.al3ed.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio516569_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("lanvodor.takberat.al3ed.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Audio516569_PlaylistManager.createLoadIntent(this,
                                                    "Audio516569_playlist.json");
                                            playIntent.putExtra("lanvodor.takberat.al3ed.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode,
                                                    playIntent, 0);
                                            if (pendingPlay != null) {
                                                // With a cache connection the download starts
                                                // directly. Otherwise the same request goes to
                                                // AudioCacheService as a DOWNLOAD intent with
                                                // autoplay set.
                                                if (audioCacheService != null) {
                                                    audioCacheService.startDownload(selected.uri, false, true,
                                                            pendingPlay);
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent(
                                                        "lanvodor.takberat.al3ed.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("lanvodor.takberat.al3ed.extra.FROM_URI",
                                                        selected.uri);
                                                downloadIntent.putExtra("lanvodor.takberat.al3ed.extra.AUTOPLAY",
                                                        true);
                                                downloadIntent.putExtra(
                                                        "lanvodor.takberat.al3ed.extra.AUTOPLAY_INTENT", pendingPlay);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            // Shown when getService returns no PendingIntent.
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                    Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                    break handled;
                                case 12:
                                    // Group 12 only queues a cacheable, non-live track, without
                                    // autoplay.
                                    if (playlist != null) {
                                        AudioItem selected = playlist.getItem(itemId);
                                        if (selected != null && selected.isCacheable()
                                                && !selected.type.isLiveStream()) {
                                            if (audioCacheService != null) {
                                                audioCacheService.queueDownload(selected.uri);
                                                return true;
                                            }
                                            Intent downloadIntent = new Intent(
                                                    "lanvodor.takberat.al3ed.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("lanvodor.takberat.al3ed.extra.FROM_URI",
                                                    selected.uri);
                                            downloadIntent.putExtra("lanvodor.takberat.al3ed.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                            return true;
                                        }
                                    }
                                    break handled;
                                case 13:
                                    // Group 13 cancels a download that is QUEUED or DOWNLOADING.
                                    // It needs the cache connection, and it names the current
                                    // cache file and the request time in the cancel intent.
                                    if (playlist != null && audioCacheService != null) {
                                        AudioItem selected = playlist.getItem(itemId);
                                        if (selected != null) {
                                            String uri = selected.uri;
                                            if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                                                CacheItem.ItemStatus status = audioCacheService.cacheMap.getItem(uri).status;
                                                if (status == CacheItem.ItemStatus.QUEUED
                                                        || status == CacheItem.ItemStatus.DOWNLOADING) {
                                                    Intent cancelIntent = new Intent(
                                                            "lanvodor.takberat.al3ed.FileDownloader.action.CANCEL",
                                                            null, audioCacheService.getApplicationContext(),
                                                            FileDownloader.class);
                                                    cancelIntent.putExtra("lanvodor.takberat.al3ed.extra.FROM_URI",
                                                            uri);
                                                    cancelIntent.putExtra("lanvodor.takberat.al3ed.extra.TIMESTAMP",
                                                            System.currentTimeMillis());
                                                    cancelIntent.putExtra(
                                                            "lanvodor.takberat.al3ed.extra.AUDIO_CACHE_FILENAME",
                                                            audioCacheService.currentFile);
                                                    audioCacheService.startService(cancelIntent);
                                                    return true;
                                                }
                                            }
                                        }
                                    }
                                    break handled;
                                // Groups 14 and 15 both play the chosen track.
                                case 14:
                                case 15:
                                    playTrack(itemId);
                                    break;
                                case 16:
                                    // Groups 16 and 17 pause or stop the service only if the
                                    // chosen row is the current track of the list the service
                                    // plays. For any other row the action is ignored.
                                    if (audioService != null && playlist != null
                                            && playlist.isSameAs(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(itemId)) {
                                        audioService.startPosition = 0;
                                        audioService.setResumeOnPrepare(false);
                                        startService(new Intent(audioService.getPauseAction(), null, this,
                                                audioService.getClass()));
                                        return true;
                                    }
                                    break handled;
                                case 17:
                                    if (audioService != null && playlist != null
                                            && playlist.isSameAs(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(itemId)) {
                                        audioService.startPosition = 0;
                                        audioService.setResumeOnPrepare(false);
                                        startService(new Intent(audioService.getStopAction(), null, this,
                                                audioService.getClass()));
                                        return true;
                                    }
                                    break handled;
                                case 18:
                                    // Group 18 restarts a track. For the current track of the
                                    // playing list it seeks to 0 and resets the stored progress.
                                    // For any other row only the stored progress is reset, and
                                    // only with a cache connection. The list redraws when
                                    // something changed.
                                    if (audioService != null && playlist != null) {
                                        if (playlist.isSameAs(audioService.getPlaylist())
                                                && playlist.isCurrentIndex(itemId)) {
                                            audioService.startPosition = 0;
                                            audioService.setResumeOnPrepare(false);
                                            audioService.seekTo(0);
                                            if (audioCacheService != null) {
                                                audioCacheService.setItemProgress(playlist.getTrackUri(itemId), 0);
                                            }
                                            changed = true;
                                        } else if (audioCacheService != null) {
                                            audioCacheService.setItemProgress(playlist.getTrackUri(itemId), 0);
                                            changed = true;
                                        }
                                        if (changed) {
                                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break handled;
                                case 19:
                                    // Group 19 deletes the cached file, directly or through a
                                    // DELETE intent when the cache service is not connected.
                                    if (playlist != null) {
                                        AudioItem selected = playlist.getItem(itemId);
                                        if (selected != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.deleteFile(selected.uri);
                                                return true;
                                            }
                                            Intent deleteIntent = new Intent(
                                                    "lanvodor.takberat.al3ed.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("lanvodor.takberat.al3ed.extra.FROM_URI",
                                                    selected.uri);
                                            startService(deleteIntent);
                                            return true;
                                        }
                                    }
                                    break handled;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (playlist != null) {
                // Group 6 stores the item and shows progress dialog 3. onPrepareDialog then starts
                // the fetch for it.
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen: it inflates the controls stub, wires the buttons and sets up the list,
     * restores dialog and status state from the bundle, and reads the autoplay extra. It then
     * obtains the playlist in one of three ways: straight from resources, by loading through the
     * manager, or by waiting on a load already running. The order matters because loadPlaylist's
     * age limit depends on the restored track-info flags.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio516569_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // A null inflate result hides the stub so no empty space is left.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // Rows are a fixed size, so adapter changes do not resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Finds this class in activity_000_classes, whose entries leave out the package. For
        // example, "Audio516569" matches "lanvodor.takberat.al3ed.Audio516569". The index stays
        // -1 when the class is not listed.
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int k = 0; k < classNames.length; k++) {
                if (name.equals(prefix + classNames[k])) {
                    index = k;
                    break;
                }
            }
            activityIndex = index;
        }
        // True when an info dialog was showing or an info fetch was in progress at save time.
        // Either forces a reload of the playlist regardless of its age.
        boolean trackInfoPending;
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // "LastBad7Html" is the key onSaveInstanceState writes, so both must stay identical.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared here, so autoplay on launch relies only on autoPlayTrack.
        autoPlayPending = false;
        // A load already running, for example one started before a rotation, is not started again.
        if (!Audio516569_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 while a track info dialog is shown or pending, and 24 h otherwise.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable lists are built synchronously from the four parallel resource
                // arrays: files, titles, descriptions and types. The stored play and repeat modes
                // are applied before the adapter is created.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio516569/playlist_955667_828796_516569";
                builder.trackSource = Playlist.Builder.TrackSource.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio516569_track_files),
                        resources.getStringArray(R.array.Audio516569_track_titles),
                        resources.getStringArray(R.array.Audio516569_track_descriptions),
                        resources.getStringArray(R.array.Audio516569_track_types));
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playMode = loadPlayMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                // Without a bundle the flags are inferred now. With one, the values restored above
                // are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            // An expansion still running from before recreation gets its refresh animation back.
            if (Audio516569_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Theme colours are used until onToolbarSwatchReady supplies the toolbar's own colours.
        applyControlColor(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 is the indeterminate "getting info"
     * progress. Content is filled in onPrepareDialog on every show, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK or cancel stops onSaveInstanceState from
                        // reopening the dialog after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            // Cancelling the progress dialog aborts the fetch and removes the
                            // dialog, so the next showDialog(3) builds a new one.
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * When enabled, the share item is pinned to the action bar with its icon. The refresh item is
     * kept only for manager-backed lists, and an animation requested earlier starts now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareButtonEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressAnimating) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the info task stops its result from reaching a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The go-to-current-track item always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the rebuilt list reopens at the same row.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items apply only when a playlist exists. Otherwise they are left to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String text = "";
                    // When a track is prepared the share text is "listening to" plus the service's
                    // now-playing text, with the item's URL appended when it has one. Without a
                    // prepared track the playlist's current item is used. With neither, the
                    // activity title fills in.
                    if (audioService != null && audioService.isPrepared()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.hasUrl()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + current.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getShareText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex)) : text;
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                // The shuffle items change the mode silently, and handled stays false so the
                // superclass also receives the selection.
                setPlayMode(Playlist.PlayMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlayMode(Playlist.PlayMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so the list position and player state are on disk before the
        // activity might be killed.
        saveListState();
        activityPaused = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, with each optional section (artist, album,
     * year, stream info, description) shown only when its text is non-empty. Dialog 3 starts the
     * fetch for pendingItem, and with no item it removes itself.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the dialog lays out its content,
                        // since scrolling earlier would be clamped to zero.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Live streams ask for stream metadata unless their URL is known bad, in which case
            // empty metadata is shown. Other tracks read their tags from an asset or from the URL.
            // The listener fills the fields and swaps dialog 3 for dialog 2.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNotKnownBad(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new TrackLoadCallback(this, item));
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showStreamInfo(item, StreamMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                TagInfoListener listener = new TagInfoListener() {
                    @Override
                    public void onTagInfo(String title, String album, String artist, String year) {
                        removeDialog(3);
                        // An empty tag title falls back to the playlist title. The other tags may
                        // stay null, which hides their rows.
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        pendingTask = null;
                        pendingItem = null;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    // After a recreation the list may still be loading; its arrival shows this
                    // dialog again, which starts the fetch then.
                    if (playlist == null) {
                        return;
                    }
                    AssetTagTask task = new AssetTagTask(listener);
                    pendingTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // Asset paths are folder-relative. For example, folder "music" and URI
                        // "a.mp3" give "music/a.mp3", and a null or empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoApplier(this, item));
                        }
                        return;
                    }
                }
                UrlTagTask task = new UrlTagTask(listener);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the dialog removes itself on the
            // next main-thread turn rather than inside its own prepare callback.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries from the stored modes each time the menu opens.
     * OFF is the default when the mode is neither ONE_TRACK nor ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadPlayMode() == Playlist.PlayMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu types given to requestPermissions and map to the sound
     * types ringtone, notification and alarm. Pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before the first result is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Only manager-backed lists refresh on return. A list the manager reports as EXPANDED is
     * expanded again from resources, and a SAVED one is reloaded if at most a day old. Any other
     * status leaves the list unchanged.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Audio516569_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is taken from the live view
     * only while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressAnimating);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the service once per start. serviceBinding covers the gap before onServiceConnected so
     * a second onStart does not bind twice. Receivers are registered with LocalBroadcastManager
     * only when not already present. updateControls then shows the disabled state until the
     * connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerPreference(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("lanvodor.takberat.al3ed.audio.action.START", null, this, AudioService.class);
            intent.putExtra("lanvodor.takberat.al3ed.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("lanvodor.takberat.al3ed.broadcast.STATE_CHANGED");
            filter.addAction("lanvodor.takberat.al3ed.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("lanvodor.takberat.al3ed.broadcast.POSITION_CHANGED");
            filter.addAction("lanvodor.takberat.al3ed.broadcast.TRACK_CHANGED");
            filter.addAction("lanvodor.takberat.al3ed.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("lanvodor.takberat.al3ed.SetRingtoneService.RINGTONE_SET");
            filter.addAction("lanvodor.takberat.al3ed.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "lanvodor.takberat.al3ed.Audio516569.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("lanvodor.takberat.al3ed.Audio516569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("lanvodor.takberat.al3ed.Audio516569.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("lanvodor.takberat.al3ed.Audio516569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("lanvodor.takberat.al3ed.Audio516569.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * Undoes onStart in reverse: the list is saved if the manager has not saved it yet, the cache
     * task is cancelled, the service is unbound and the receivers are unregistered. Cached views
     * are dropped, so the next onStart looks them up again, and the refresh animation stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio516569_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceBinding stays set from bindService on, so a binding still pending or lost to a
        // disconnect is released too.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * -1 means no background swatch, so the bar keeps its colour. The text colour is always passed
     * on, and -1 there means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"lanvodor.takberat.al3ed.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "lanvodor.takberat.al3ed.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED install the new playlist with
     * the stored modes, sync it to the service, refresh the list and reopen a waiting info
     * request. NOT_LOADED starts an expansion. An ERROR broadcast with status ERROR_EXPANDING
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "lanvodor.takberat.al3ed.Audio516569.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // The service is updated only when it holds no playlist or one that isSameAs the
                // current one. A non-null service is therefore guaranteed wherever updateService
                // is still true.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlayMode playMode = loadPlayMode();
                Playlist loadedPlaylist = Audio516569_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A loaded list is saved again right away. The expanded branch below does not
                    // save, because the EXPAND request asked the manager to save after expanding.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Reopens dialog 3 for an info request that was waiting on the playlist, as
                    // onPrepareDialog does nothing for assets while the list is missing.
                    if (pendingItem != null && pendingTask == null) {
                        showDialog(3);
                    }
                    debugPlayback();
                    updateControls();
                    debugSeekBar();
                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                    debugCache();
                }
                return;
            }
            if ("lanvodor.takberat.al3ed.Audio516569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("lanvodor.takberat.al3ed.Audio516569.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlayMode playMode = loadPlayMode();
                Playlist expandedPlaylist = Audio516569_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    if (pendingItem != null && pendingTask == null) {
                        showDialog(3);
                    }
                    debugCache();
                }
                stopRefreshProgress();
                return;
            }
            if (!"lanvodor.takberat.al3ed.Audio516569.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "lanvodor.takberat.al3ed.Audio516569.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("lanvodor.takberat.al3ed.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            debugCache();
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, but only while the service plays this
     * screen's playlist. Every other broadcast is dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingOurPlaylist()) {
                return;
            }
            if ("lanvodor.takberat.al3ed.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("lanvodor.takberat.al3ed.extra.STATE");
                intent.getIntExtra("lanvodor.takberat.al3ed.extra.PLAYER_TYPE", 0);
                switch (AudioService.State.valueOf(state)) {
                    // Preparing shows the new title and the Pause button and resets the time.
                    // Stopped resets progress and blanks a real title. Playing refreshes all
                    // controls. Paused shows Play and starts the blinking.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        debugPlayback();
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing marker follows the
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("lanvodor.takberat.al3ed.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("lanvodor.takberat.al3ed.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                    return;
                }
                debugSeekBar();
                return;
            }
            if ("lanvodor.takberat.al3ed.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                debugNowPlaying();
                String nowPlaying = intent.getStringExtra("lanvodor.takberat.al3ed.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Real text that arrives while the service is stopped
                // and a title is already showing is blanked instead.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setStatusText(nowPlaying);
                return;
            }
            if (!"lanvodor.takberat.al3ed.broadcast.TRACK_CHANGED".equals(action)
                    && "lanvodor.takberat.al3ed.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("lanvodor.takberat.al3ed.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache records of every playlist item with the files on disk and with the
     * player. The activity field must be set before execute, and the loop checks isCancelled on
     * each item. The result tells onPostExecute whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio516569 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Both mounted states count, since cached files only need to be readable.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean online = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays another list, AudioItem.none() stands for the current
                    // item, so no row counts as current.
                    if (samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.none();
                    }
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent;
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                isCurrent = AudioItem.normalizeUri(item.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record flagged downloaded whose file is gone loses the flag. A
                                // record whose status is DOWNLOADED but which is not flagged gets
                                // the flag back when the file exists, and otherwise drops to
                                // READY.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileOnDisk(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.READY);
                                    }
                                    changed = true;
                                }
                                CacheItem.ItemStatus status = cacheItem.status;
                                // While online, a QUEUED item is queued again if it is cacheable
                                // and not live. PLAYING or STREAMING on any row but the current
                                // one is reset to STOPPED.
                                if (online && status == CacheItem.ItemStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other state the
                            // row is left unchanged.
                            if (samePlaylist && isCurrent) {
                                CacheItem.ItemStatus newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.ItemStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.ItemStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.ItemStatus.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the disk checks run. Player-related statuses are left
                    // as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.ItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.READY);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only if the task was not cancelled, something changed and the
            // list view still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
