package lanvodor.takberat.al3ed;

import android.os.Environment;

/**
 * Tells whether shared storage can be written.
 */
public class StorageUtil {

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
