/*
 * Static helpers that resolve attributes through the given context's theme. Nothing is cached, so
 * each call sees that context's current theme.
 */
package lanvodor.takberat.al3ed;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Returns -1 when the theme lacks the attribute. A reference to a colour resource is
        // loaded, while a literal colour comes straight from data.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return -1;
        }
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /** The resource id the attribute names, or 0. */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false the reference is not followed, so data holds the resource id the
        // attribute points at.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    static Context wrapTheme(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /** The theme's primary text colour. */
    static int getTextColor(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true);
        return context.getResources().getColorStateList(value.resourceId).getDefaultColor();
    }

    /** The colour at the theme's disabled alpha. */
    static int getDimmedColor(Context context, int color) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true);
        // Scales the colour's own alpha: a disabledAlpha of 0.5 on an opaque colour gives
        // round(127.5) = 128, with red, green and blue unchanged.
        return Color.argb(Math.round(value.getFloat() * Color.alpha(color)), Color.red(color),
                Color.green(color), Color.blue(color));
    }
}
