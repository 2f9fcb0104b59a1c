package lanvodor.takberat.al3ed;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app and is not rebuilt: it shows no ad
 * and leaves the ad container empty, so the screens run without an ad network.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
    }

    public static void onActivityRestart() {
    }
}
