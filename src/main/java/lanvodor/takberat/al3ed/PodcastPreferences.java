/*
 * Returns a constant and ignores the context, so every caller gets the streaming player.
 */
package lanvodor.takberat.al3ed;

import android.content.Context;

/**
 * The app's player setting. There is only the streaming player, so it is always
 * {@link PlayerPreference#STREAM}.
 */
public class PodcastPreferences {

    public static PlayerPreference getPlayerPreference(Context context) {
        return PlayerPreference.STREAM;
    }
}
