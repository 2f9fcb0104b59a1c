/*
 * Two static helpers with no shared state. One checks that external storage is mounted with write
 * access; the other reads a private app file whole into a string.
 */
package lanvodor.takberat.al3ed;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tells whether shared storage can be written, and reads the app's own files.
 */
public class StorageUtil {

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The whole of fileName in the context's files, as UTF-8 text; a missing file throws
     * FileNotFoundException.
     */
    public static String readFile(Context context, String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
        }
        // The bytes are gathered whole and decoded only at the end, so a UTF-8 character split
        // across two 8 KB reads still decodes correctly.
        return bytes.toString("UTF-8");
    }
}
