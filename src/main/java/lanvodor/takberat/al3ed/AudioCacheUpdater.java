/*
 * Records a finished download in an audio cache file on the IntentService worker thread. For the
 * SET_DOWNLOADED action it takes the map registered with AudioCacheService, else reads the file,
 * else starts an empty map. It then sets the url's path, cached flag and DOWNLOADED status and
 * writes the file back. Every request, whatever its action, ends in a SAVED or ERROR local
 * broadcast carrying the request's extras.
 */
package lanvodor.takberat.al3ed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * On SET_DOWNLOADED marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the file's, else a new one), saves the file on a worker thread
 * and broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so each start must enter the foreground.
        startForeground(0x5A7F, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("lanvodor.takberat.al3ed.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("lanvodor.takberat.al3ed.extra.KEY");
        String path = intent.getStringExtra("lanvodor.takberat.al3ed.extra.PATH");
        // Stays ERROR for any other action.
        String result = "ERROR";
        if ("lanvodor.takberat.al3ed.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            try {
                AudioCacheMap map = AudioCacheService.getCache(file);
                // A registered map is updated in place, so its status listener hears of the
                // change; without one, only the file changes.
                if (map == null) {
                    try {
                        map = AudioCacheMap.fromJson(this, file);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                // setFilePath also fills in the item's file name. setStatus runs last, so a status
                // listener already sees the path and the cached flag.
                map.setFilePath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
                map.toJson(this, file);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("lanvodor.takberat.al3ed.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, then restates KEY and PATH.
        broadcast.putExtras(intent.getExtras());
        broadcast.putExtra("lanvodor.takberat.al3ed.extra.KEY", key);
        broadcast.putExtra("lanvodor.takberat.al3ed.extra.PATH", path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
