package lanvodor.takberat.al3ed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a url over HTTP into a file, reporting progress to a callback that can stop it.
 */
public class FileFetcher {

    /** Receives the size and progress of a fetch. */
    public interface ProgressCallback {
        void setTotalBytes(long total);

        /** Bytes between two onProgress calls. */
        int getBufferSize();

        /** Bytes written so far; returning true stops the fetch. */
        boolean onProgress(long progress);
    }

    /**
     * GETs uri into file. A non-2xx response or a content type listed in unacceptableMimeTypes
     * throws IOException without writing the file; a stop asked by the callback, or a failure while
     * copying, deletes the partial file.
     */
    public static void download(String uri, File file, String accept, Collection<String> unacceptableMimeTypes,
            ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP response " + code + " for " + uri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                int semicolon = type.indexOf(';');
                String mimeType = ((semicolon >= 0) ? type.substring(0, semicolon) : type).trim();
                for (String refused : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(refused)) {
                        throw new IOException("Content type " + mimeType + " refused for " + uri);
                    }
                }
            }
            callback.setTotalBytes(connection.getContentLength());
            int chunk = callback.getBufferSize();
            byte[] buffer = new byte[Math.min(chunk, 65536)];
            long total = 0;
            long nextReport = chunk;
            long reported = -1;
            boolean stopped = false;
            boolean complete = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    int n;
                    while (!stopped && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        total += n;
                        if (total >= nextReport) {
                            nextReport += chunk;
                            reported = total;
                            stopped = callback.onProgress(total);
                        }
                    }
                } finally {
                    out.close();
                }
                if (!stopped && total != reported) {
                    stopped = callback.onProgress(total);
                }
                complete = !stopped;
            } finally {
                if (!complete) {
                    file.delete();
                }
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
