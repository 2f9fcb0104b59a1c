/*
 * Maps an activity's position in the activity_000_classes string array to its title string. The
 * title is found at run time by building a resource name from the class name and looking it up
 * with getIdentifier.
 */
package lanvodor.takberat.al3ed;

import android.content.Context;
import android.content.res.Resources;

/**
 * Looks up the titles of the app's activities by their place in the activity_000_classes array.
 */
final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The string "&lt;ClassName&gt;_activity_title" of the activity at index, or "" when the index
     * is out of range or there is no such string.
     */
    static String getTitle(Context context, int index) {
        Resources resources = context.getResources();
        String[] classNames = resources.getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        // getIdentifier returns 0 when no string has that name. For example, class name "Home"
        // looks for Home_activity_title in this package.
        int id = resources.getIdentifier(classNames[index] + "_activity_title", "string",
                context.getPackageName());
        return id == 0 ? "" : resources.getString(id);
    }
}
