/*
 * One stateless static formatter; hours never wrap into days.
 */
package lanvodor.takberat.al3ed;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public class TimeFormatter {

    /**
     * 75000 gives "1:15", 3725000 gives "1:02:05"; a negative time gives "0:00".
     */
    public static String format(int millis) {
        if (millis < 0) {
            return "0:00";
        }
        // Division truncates, so 59999 ms shows 0:59, and Integer.MAX_VALUE ms gives 596:31:23.
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // The % 60 only matters in the hour form; below one hour, seconds / 60 is already under
        // 60.
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
