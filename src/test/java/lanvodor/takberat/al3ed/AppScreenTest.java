/*
 * Robolectric checks of the app's screen as AppTestBase.launch starts it: the title, the controls
 * and the four playlist rows, the control tints taken from the toolbar theme, what a recreate
 * during a playlist refresh keeps, the decode format Glide takes from its manifest module, how
 * AspectRatioImageView sizes itself, and that the recycler lets go of its adapter once detached.
 * Each test gets a fresh Application and ServiceHost from the base's @Before. The stub server is
 * shared by all tests, so a test that raises its delay must set it back.
 */
package lanvodor.takberat.al3ed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The screen as it starts, its colours, recreation, and the app's views and Glide module. */
public class AppScreenTest extends AppTestBase {

    @Test
    public void startsWithTitleControlsAndPlaylist() {
        Audio516569 activity = launch().get();
        assertEquals("Tone Playlist", activity.getSupportActionBar().getTitle());
        assertTrue(activity.findViewById(R.id.music_controls) instanceof LinearLayout);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // RecyclerView makes no child views until it is laid out, so without measure and layout
        // getChildAt would return null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        // The rows must appear in this order, and the fourth is still the single unexpanded radio
        // entry.
        String[] titles = {"Morning Tone", "Evening Tone", "Web Tone", "Stub Radio"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((android.widget.TextView) recycler.getChildAt(i)).getText().toString());
        }
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void controlsTakeTheBarColoursAndModeIconsAreDimmedUntilActive() {
        Audio516569 activity = launch().get();
        // The control bar must carry the theme's colorPrimary as a plain ColorDrawable, or the
        // cast below fails.
        int barColour = ThemeUtils.getAttrColor(activity, R.attr.colorPrimary);
        assertEquals(barColour, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        // The icon colour comes from a context wrapped in the toolbar_theme style, not from the
        // activity's own theme, so the controls match the action bar text.
        int text = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(activity,
                ThemeUtils.getAttrResourceId(activity, R.attr.toolbar_theme)));
        int dimmed = ThemeUtils.getDimmedColor(ThemeUtils.wrapTheme(activity,
                ThemeUtils.getAttrResourceId(activity, R.attr.toolbar_theme)), text);
        // If dimming returned the same colour, the checks on the shuffle and repeat icons could
        // not tell dimmed from active.
        assertTrue(dimmed != text);
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        // The comparison relies on PorterDuffColorFilter equality of colour and mode, so the icons
        // must use SRC_IN exactly.
        assertEquals(filter(text), ((ImageView) activity.findViewById(R.id.play)).getColorFilter());
        assertEquals(filter(dimmed), shuffle.getColorFilter());
        assertEquals(filter(dimmed), ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
        // Clicking shuffle switches that mode on, so its icon must move from the dimmed colour to
        // the full text colour.
        shuffle.performClick();
        assertEquals(filter(text), shuffle.getColorFilter());
    }

    @Test
    public void recreationKeepsStatusRefreshProgressAndPlaylist() {
        ActivityController<Audio516569> controller = launch();
        // A 2 s reply delay keeps the refresh in flight, so the refresh item's action view is
        // still expanded when the screen is rebuilt.
        server.setDelayMillis(2000);
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        // refreshMenuItem is private, so it is read by reflection from the current activity
        // instance.
        MenuItem refresh = ReflectionHelpers.getField(controller.get(), "refreshMenuItem");
        assertTrue(refresh.isActionViewExpanded());
        host.deliver();
        // This wait lasts at most 5000 ms and asserts nothing, so the recreate still runs if the
        // manager never reports that it is expanding.
        long end = System.currentTimeMillis() + 5000;
        while (!Audio516569_PlaylistManager.isExpanding(app) && System.currentTimeMillis() < end) {
            Thread.yield();
        }

        controller.recreate();
        // Dropping the delay lets the expansion finish quickly, and later tests that share the
        // static server start without it.
        server.setDelayMillis(0);
        Audio516569 activity = controller.get();
        // Work posted to the main looper during recreation must run before the new activity's
        // state is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        MenuItem restored = ReflectionHelpers.getField(activity, "refreshMenuItem");
        // The new activity instance must show the refresh still running, and the next step waits
        // until it ends with all four rows.
        assertTrue(restored.isActionViewExpanded());
        assertEquals("No track", text(activity, R.id.track_title));
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        await(() -> !restored.isActionViewExpanded() && recycler.getAdapter() != null
                && recycler.getAdapter().getItemCount() == 4);
    }

    @Test
    public void glideTakesTheManifestModuleAndDecodesArgb8888() {
        // Glide.get builds the singleton, which takes its options from the module declared in the
        // manifest; decodeFormat is then read by reflection.
        Glide glide = Glide.get(app);
        assertSame(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }

    @Test
    public void aspectRatioImageViewSizesFromItsDrawableAndCap() {
        // A 200x100 drawable in a 300x300 space.
        assertEquals("300x150", measure("width|height", null, null));
        assertEquals("300x150", measure("width", null, null));
        assertEquals("600x300", measure("height", null, null));
        // With ratios set, the ancestor named by aspectParent caps the size: 0.5 × 200 = 100 wide
        // and 0.25 × 200 = 50 high. That box is 2:1 like the drawable, so every mode gives 100x50.
        assertEquals("100x50", measure("width|height", "0.5", "0.25"));
        assertEquals("100x50", measure("width", "0.5", "0.25"));
        assertEquals("100x50", measure("height", "0.5", "0.25"));
    }

    /**
     * Builds one AspectRatioImageView from attributes inside a 200x200 FrameLayout and returns its
     * measured size as "WxH".
     */
    private String measure(String adjust, String widthRatio, String heightRatio) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectAdjust, adjust).addAttribute(R.attr.aspectParent, "@id/recycler");
        // Both ratios are set together or not at all; a width ratio without a height ratio is
        // never tried.
        if (widthRatio != null) {
            builder.addAttribute(R.attr.aspectWidthRatio, widthRatio).addAttribute(R.attr.aspectHeightRatio, heightRatio);
        }
        AttributeSet attrs = builder.build();
        FrameLayout ancestor = new FrameLayout(app);
        // The ancestor takes the recycler's id so that the "@id/recycler" reference in
        // aspectParent resolves to it.
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(200, 200));
        AspectRatioImageView view = new AspectRatioImageView(app, attrs);
        // The intrinsic sizes are overridden because a BitmapDrawable scales its bitmap's size by
        // screen density. The fixed 200x100 keeps the worked numbers independent of the device
        // configuration.
        view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public int getIntrinsicWidth() {
                return 200;
            }

            @Override
            public int getIntrinsicHeight() {
                return 100;
            }
        });
        // The view must be inside the ancestor before measuring, or it has no parent from which to
        // read the cap.
        ancestor.addView(view);
        int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Audio516569 activity = launch().get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertFalse(recycler.getAdapter() == null);
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    /**
     * The filter every tinted control icon is expected to carry, with the colour applied in SRC_IN
     * mode.
     */
    private static PorterDuffColorFilter filter(int colour) {
        return new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_IN);
    }
}
