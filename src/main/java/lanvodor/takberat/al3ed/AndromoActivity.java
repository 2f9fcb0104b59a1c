/*
 * Shared base for the app's screens. onCreate calls the subclass's setContentView hook, then
 * configures the support action bar from the isToolbarEnabled and isParentReachable hooks and,
 * when asked to on Lollipop or later, colours the status bar. onPostCreate passes the themed bar
 * colours to onToolbarSwatchReady and schedules onDelayedAdLoad one second later. onDestroy
 * cancels that callback so it cannot run on a finished screen. ParentChecker decides whether a
 * parent screen exists by loading classes named from getParentClassNamesArray.
 */
package lanvodor.takberat.al3ed;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content through the setContentView() hook, titles the
 * action bar, hands the bar's colours to onToolbarSwatchReady and loads ads a moment later.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Delay between onPostCreate and onDelayedAdLoad.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    /**
     * Created while the activity is constructed on the main thread, so the delayed ad callback
     * also runs on the main thread.
     */
    private final Handler adHandler = new Handler();
    private final Runnable adLoader = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's content is set before the action bar is read. The bar may be null, for
        // example under a theme without one, so every use below checks for null.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // setStatusBarColor exists only from API 21, hence the version check; the colour comes
        // from the theme's colorPrimaryDark.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
    }

    /**
     * Runs once the subclass's onCreate has built its views, so the swatch reaches them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // A result of 0 means the theme sets no toolbar_theme, and the text colour is then
            // reported as -1.
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary),
                    theme != 0 ? ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, theme)) : -1);
        }
        // Each onPostCreate posts one delayed load, and onDestroy removes it.
        adHandler.postDelayed(adLoader, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending callback keeps onDelayedAdLoad from running after the activity is
        // gone.
        adHandler.removeCallbacks(adLoader);
        super.onDestroy();
    }

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    /**
     * Falls back to the activity's own title when there is no action bar.
     */
    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /** Receives the action bar's background and text colours (-1 when unknown). */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Subclass hook. The base ignores the inflater and the flag and defers to the framework's
     * onCreateOptionsMenu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Class names, without the package, of the screens that may lead here. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Tells whether one of a screen's parents is another activity of this app. */
    public static class ParentChecker {

        /**
         * Walks the parent names, skipping the screen's own class, and answers true for the first
         * name that loads as a class in the app package; navigationStyle is not read. For example,
         * package a.b and parent "Main" try a.b.Main.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            String own = activity.getClass().getName();
            for (String name : activity.getParentClassNamesArray()) {
                String className = activity.getPackageName() + "." + name;
                if (!className.equals(own)) {
                    try {
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // Not a screen of this app.
                    }
                }
            }
            return false;
        }
    }
}
