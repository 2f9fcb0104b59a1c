/*
 * On a worker thread, calls AssetTagTask.readTags with a null first argument. On the UI thread it
 * then hands the four array entries to the listener in index order.
 */
package lanvodor.takberat.al3ed;

import android.os.AsyncTask;

/**
 * Reads the title, album, artist and year tags of a track at a url off the UI thread. Execute with
 * the url.
 */
class UrlTagTask extends AsyncTask<String, Void, String[]> implements PendingTask {
    private final TagInfoListener listener;

    UrlTagTask(TagInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        return AssetTagTask.readTags(null, urls[0]);
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTagInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
