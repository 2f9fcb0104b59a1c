/*
 * Handles requests one at a time on the IntentService worker thread. onHandleIntent reads the
 * item, folder and sound type from extras. copyTrack writes the bytes into a public folder,
 * register records the file in the media store, and only then is the system default changed. A
 * failed step skips every step after it and turns the single outgoing broadcast into ERROR.
 */
package lanvodor.takberat.al3ed;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * An {@link IntentService} that copies a track (an asset or a web file) into shared storage,
 * registers it with the media store and makes it the default ringtone, notification or alarm
 * sound. It reports RINGTONE_SET or ERROR through a local broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix for every extra key and broadcast action; senders and receivers must build the same
     * strings.
     */
    private static final String PREFIX = "lanvodor.takberat.al3ed.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra the sound becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            File file = copyTrack(item, folder, type);
            Uri uri = register(file, item.title, type);
            if (uri == null) {
                // A null uri from the insert becomes an IOException, so it takes the ERROR path
                // and the default is never pointed at a missing row.
                throw new IOException("The media store did not take " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast.setAction(PREFIX + "RINGTONE_SET");
            broadcast.putExtra(PREFIX + "RINGTONE_TYPE", type);
            broadcast.putExtra(PREFIX + "AUDIO_ITEM", item);
        } catch (IOException | SecurityException e) {
            broadcast.setAction(PREFIX + "ERROR");
            // String.valueOf turns a null exception message into the text "null" instead of
            // leaving the extra absent.
            broadcast.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the asset at folder/uri, or the web file at uri, into the public folder of the sound
     * type, named after the uri's last path segment. A partial file is removed on failure.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm types get their own folders; every other value, TYPE_RINGTONE
        // included, goes to Ringtones.
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // A uri ending in /sounds/bell.mp3 gives bell.mp3; a uri with no path segment fails here,
        // before anything is opened.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null) {
            throw new IOException("No file name in " + item.uri);
        }
        File file = new File(dir, name);
        HttpURLConnection connection = null;
        try {
            InputStream in;
            if (item.isAsset()) {
                in = getAssets().open(item.assetPath(folder));
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                // Any status other than 200 fails before the body is read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
                }
                in = connection.getInputStream();
            }
            // Declaring in as a resource closes the asset or network stream along with the output
            // file, even when the copy stops midway.
            try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
        } catch (IOException e) {
            // Removes a partly written file so no truncated track stays in shared storage, then
            // passes the same exception on.
            file.delete();
            throw e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    /**
     * Replaces any media store row for the file's path with a new one flagged for the sound type,
     * and returns the new row's uri (null when the insert fails).
     */
    private Uri register(File file, String title, int type) {
        String path = file.getAbsolutePath();
        int dot = path.lastIndexOf('.');
        String mimeType = dot < 0 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase(Locale.US));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // The three flags follow the requested type, so a standard type sets exactly one of them.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // The fallback keeps a null table from reaching delete and insert.
        if (contentUri == null) {
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        ContentResolver resolver = getContentResolver();
        // Deleting the old row for this path first means setting the same file again does not
        // leave duplicate rows.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return resolver.insert(contentUri, values);
    }
}
