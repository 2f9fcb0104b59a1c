/*
 * Saves one registered audio cache map to its JSON file on the IntentService worker thread. The
 * result is announced as a local broadcast ending in SAVED or ERROR, which carries the file name
 * so receivers can tell saves apart.
 */
package lanvodor.takberat.al3ed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService has registered under FILENAME to that file on a worker thread
 * and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so each start must enter the foreground.
        startForeground(0x5A7E, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("lanvodor.takberat.al3ed.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(file);
        // ERROR is also sent when no map is registered under the name, so this service never
        // writes a file for a cache that is not loaded.
        String result = "ERROR";
        if (map != null) {
            try {
                map.toJson(this, file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("lanvodor.takberat.al3ed.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("lanvodor.takberat.al3ed.extra.FILENAME", file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
