/*
 * Runs fetch and StreamMetadata.parse in doInBackground and keeps any failure text and code in
 * fields. onPostExecute then reports on the UI thread, where an error call is always followed by
 * onTrackLoaded, so the listener always receives some metadata.
 */
package lanvodor.takberat.al3ed;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast status page (scheme://host:port/7.html) off the UI thread and
 * hands the parsed StreamMetadata to its listener. Execute with the stream url.
 */
class StreamInfoTask extends AsyncTask<String, Void, StreamMetadata> implements PendingTask {
    /** Called on the UI thread; after an error, onTrackLoaded follows with StreamMetadata.empty(). */
    interface Listener {
        void onTrackLoaded(StreamMetadata metadata);

        void onTrackError(String response, int code);
    }

    private final Listener listener;
    /**
     * Written on the worker thread and read in onPostExecute; AsyncTask makes the background
     * writes visible there.
     */
    private String errorText;
    private int errorCode;

    StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        try {
            String body = fetch(urls[0]);
            StreamMetadata metadata = StreamMetadata.parse(body);
            if (metadata == null) {
                errorText = body;
                // -1 means the server answered but the page did not parse; errorText then holds
                // the page itself.
                errorCode = -1;
            }
            return metadata;
        } catch (IOException e) {
            errorText = e.getMessage();
            // -2 means the request failed; errorText holds the exception message, which may be
            // null.
            errorCode = -2;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata == null) {
            listener.onTrackError(errorText, errorCode);
            metadata = StreamMetadata.empty();
        }
        listener.onTrackLoaded(metadata);
    }

    private static String fetch(String streamUrl) throws IOException {
        URL url = new URL(streamUrl);
        // Keeps only the scheme, host and port. A stream on port 8000 with path /live is asked for
        // /7.html on port 8000. With no port given, getPort is -1 and the scheme's default port is
        // used.
        HttpURLConnection connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(), url.getPort(),
                "/7.html").openConnection();
        try {
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                StringBuilder body = new StringBuilder();
                for (String line; (line = reader.readLine()) != null; ) {
                    body.append(line).append('\n');
                }
                return body.toString();
            } finally {
                reader.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
