/*
 * Covers the track context menu and the options menu of Audio516569 for setting a track as
 * ringtone, notification or alarm sound, and for sharing. Context menu groups 1, 2 and 3 set the
 * ringtone, notification and alarm sound and group 4 shares; choose() picks one for a track as the
 * row's long press would build the menu. Permission checks come before the sound jobs: storage
 * permission and the write-settings grant are asked for through dialogs, and a pending job goes on
 * only when the answer comes back granted. The test's media store records inserted rows, so the
 * test can check each row's flags and copied file.
 */
package lanvodor.takberat.al3ed;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as ringtone, notification or alarm sound, and sharing, through the screen's menus. */
public class SoundAndShareJobsTest extends AppTestBase {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String EXTRA = "lanvodor.takberat.al3ed.SetRingtoneService.";
    private static final String WEB = "http://127.0.0.1:8089/web_track.wav";

    private Audio516569 activity;

    @Before
    public void launchScreen() {
        activity = launch().get();
    }

    @Test
    public void setsTracksAsRingtoneNotificationAndAlarmSound() throws Exception {
        // Granting first keeps the permission dialogs out of this run.
        shadowOf(app).grantPermissions(STORAGE);
        // Registers the test's store under the media authority, so the service's inserts land in
        // its rows.
        MediaStoreOfALegacyApp media = Robolectric.setupContentProvider(MediaStoreOfALegacyApp.class, "media");
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_ALARM};
        for (int k = 0; k < 3; k++) {
            int type = types[k];
            choose(k + 1, k);
            // The job runs off the main thread; the default sound's URI appears when it is done.
            await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
            // The id in the default URI is the row's index in the test's store.
            ContentValues row = media.rows.get((int) ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, type)));
            for (String flag : flags) {
                // Only the flag of the chosen sound type is set on the row.
                assertEquals(flag.equals(flags[k]), row.getAsBoolean(flag));
            }
            // Tracks 0 and 1 are track1.wav and track2.wav in the list's asset folder, while track
            // 2 is downloaded from the server, and the saved file must match byte for byte.
            try (InputStream in = k < 2 ? app.getAssets().open(playlist().folder + "/track" + (k + 1) + ".wav")
                    : new URL(WEB).openStream()) {
                assertArrayEquals(in.readAllBytes(), Files.readAllBytes(Paths.get(row.getAsString(MediaStore.MediaColumns.DATA))));
            }
        }
    }

    @Test
    public void withoutWriteSettingsAsksForItAndGoesOnOnReturnUnlessRefused() {
        shadowOf(app).grantPermissions(STORAGE);
        // Without the write-settings op the notification job stops at a dialog asking for it.
        canWrite(false);
        choose(2, 0);
        answer(DialogInterface.BUTTON_POSITIVE, R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // The settings screen is opened for result with request code 50; a return with that code
        // resumes the pending job.
        assertEquals(50, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        canWrite(true);
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, startedSoundType(0));

        canWrite(false);
        choose(3, 0);
        // Refusing the dialog drops the pending job, so a later return finds nothing to do.
        answer(DialogInterface.BUTTON_NEGATIVE, R.string.write_settings_permission_request);
        canWrite(true);
        assertNothingPendingOnReturn();
    }

    @Test
    public void withoutStoragePermissionAsksForItAndGoesOnWhenGrantedOnly() {
        // With a rationale to show, a dialog explains the storage request before it is made.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(3, 1);
        answer(DialogInterface.BUTTON_POSITIVE, R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PERMISSION_GRANTED});
        // Granting storage resumes the pending alarm job for track 1.
        assertEquals(RingtoneManager.TYPE_ALARM, startedSoundType(1));

        shadowOf(app).denyPermissions(STORAGE);
        choose(2, 1);
        answer(DialogInterface.BUTTON_NEGATIVE, R.string.file_save_permission_request);
        assertNothingPendingOnReturn();
        shadowOf(app).denyPermissions(STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        // Without a rationale the permission is requested at once with request code 1, and a
        // denial drops the job.
        choose(1, 1);
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PERMISSION_DENIED});
        assertNothingPendingOnReturn();
    }

    @Test
    public void refusesLiveStreamsRingtonesWithoutAPhoneAndMissingStorage() {
        shadowOf(app).grantPermissions(STORAGE);
        // Track 3 is a live stream, which cannot be saved as a sound.
        choose(2, 3);
        assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());
        // The item is taken while the device still reports a phone; with no phone the menu leaves
        // it out, and selecting the old item still refuses.
        MenuItem ringtone = item(1, 0);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(item(1, 0));
        activity.onContextItemSelected(ringtone);
        assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
        // Unmounted external storage leaves nowhere to save the file, and none of these refusals
        // starts a service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(3, 0);
        assertEquals("No external storage to save the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void sharesATrackFromTheContextMenu() {
        AudioItem web = playlist().getItem(2);
        web.artist = "Stub Server";
        web.album = "Served Tones";
        web.year = "2023";
        choose(4, 2);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The share text puts the title, then artist, album and year in brackets, then the track's
        // address.
        assertEquals("Listening to Web Tone (Stub Server, Served Tones, 2023) " + WEB, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareTextLeavesOutTheMissingParts() {
        // Each case gives artist, album, year and the expected bracket; missing parts are dropped
        // along with their commas, and with none the bracket goes and trim removes the trailing
        // space.
        String[][] cases = {{null, "B", "1999", "(B, 1999)"}, {"A", null, "1999", "(A, 1999)"},
            {"A", "B", null, "(A, B)"}, {null, null, "1999", "(1999)"}, {null, null, null, ""}};
        AudioItem item = playlist().getItem(0);
        for (String[] c : cases) {
            item.artist = c[0];
            item.album = c[1];
            item.year = c[2];
            choose(4, 0);
            assertEquals(("Listening to Morning Tone " + c[3]).trim(),
                    shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void sharesNowPlayingElseTheListsCurrentTrackElseTheTitle() {
        // With nothing current the share names the playlist's title; with a current index, it
        // names that track's title.
        assertEquals("Listening to Tone Playlist", shareFromOptionsMenu());
        playlist().setCurrentIndex(1);
        assertEquals("Listening to Evening Tone", shareFromOptionsMenu());
        playlist().getItem(2).artist = "Stub Server";
        activity.onItemClick(2);
        AudioService service = host.service(AudioService.class);
        await(service::isPrepared);
        // Once the service has a track prepared, the share uses that track as "title - artist"
        // followed by its address.
        assertEquals("Listening to Web Tone - Stub Server " + WEB, shareFromOptionsMenu());
    }

    @Test
    public void goToCurrentTrackShowsItsToastAndStopStopsThePlayer() {
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // With no current track the go-to item only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        activity.onItemClick(2);
        AudioService service = host.service(AudioService.class);
        await(service::isPlaying);
        shadowOf(activity).clickMenuItem(R.id.stop);
        await(service::isStopped);
    }

    /** The device's media store as an app that targets API 28 sees it: a row keeps the file path it is given. */
    public static class MediaStoreOfALegacyApp extends ContentProvider {
        /**
         * A row's index is its id; delete sets a row to null instead of removing it, so the ids of
         * later rows stay valid.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The returned URI carries the row's index as its id, which the test parses back.
            return ContentUris.withAppendedId(uri, rows.size() - 1);
        }

        @Override
        public synchronized int delete(Uri uri, String selection, String[] args) {
            int count = 0;
            for (int i = 0; i < rows.size(); i++) {
                // Matches rows whose stored file path equals the first selection argument, so args
                // must hold at least one entry.
                if (rows.get(i) != null && args[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA))) {
                    rows.set(i, null);
                    count++;
                }
            }
            return count;
        }

        @Override
        public synchronized String getType(Uri uri) {
            // Reports the MIME type stored with the row whose index the URI carries.
            return rows.get((int) ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Playlist playlist() {
        return ReflectionHelpers.getField(activity, "playlist");
    }

    /** The context menu's entry of that group for the track, as the row's long press builds it. */
    private MenuItem item(int group, int track) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Builds the menu as the long press would, then takes the first item of that group, or
        // null when the menu has none.
        activity.onCreateItemContextMenu(menu, track);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(int group, int track) {
        MenuItem item = item(group, track);
        assertNotNull(item);
        // onContextItemSelected must report that it handled the item.
        assertTrue(activity.onContextItemSelected(item));
    }

    private void canWrite(boolean allowed) {
        // Sets the write-settings app op for this app; MODE_ERRORED makes the check read as not
        // allowed.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void answer(int button, int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks that the dialog shows the expected request message before pressing the button.
        assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        // Runs the work the button posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sound type of the SetRingtoneService request just started, checking its track and folder. */
    private int startedSoundType(int track) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        // The request must carry the chosen item and the list's folder, from which an asset track
        // is read.
        assertEquals(playlist().getItem(track), started.getParcelableExtra(EXTRA + "AUDIO_ITEM"));
        assertEquals(playlist().folder, started.getStringExtra(EXTRA + "AUDIO_FOLDER"));
        return started.getIntExtra(EXTRA + "RINGTONE_TYPE", -1);
    }

    /** With every grant given, a return from the settings screen sets no sound. */
    private void assertNothingPendingOnReturn() {
        shadowOf(app).grantPermissions(STORAGE);
        // With storage granted, a settings return with code 50 would resume any job still pending.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    private String shareFromOptionsMenu() {
        shadowOf(activity).clickMenuItem(R.id.share);
        // The share goes out as a plain-text ACTION_SEND.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
