/*
 * Loads a saved audio cache file on the IntentService worker thread and registers the resulting
 * map with AudioCacheService under the file name. It reports the outcome as a local broadcast
 * whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package lanvodor.takberat.al3ed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME on a worker thread, registers its map with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("lanvodor.takberat.al3ed.extra.FILENAME");
        // The merge flag is not acted on here; it is only echoed in the broadcast for the receiver
        // to use.
        boolean merge = intent.getBooleanExtra("lanvodor.takberat.al3ed.extra.MERGE_AND_DELETE", false);
        String result;
        try {
            AudioCacheService.registerCache(file, AudioCacheMap.fromJson(this, file));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("lanvodor.takberat.al3ed.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("lanvodor.takberat.al3ed.extra.FILENAME", file);
        broadcast.putExtra("lanvodor.takberat.al3ed.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
