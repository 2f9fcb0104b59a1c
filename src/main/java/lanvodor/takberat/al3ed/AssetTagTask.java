/*
 * Reads the title, album, artist and year tags of an audio asset with MediaMetadataRetriever on an
 * AsyncTask worker thread, then hands them to a TagInfoListener on the main thread. The static
 * readTags does the work and also accepts a URL in place of a descriptor, so it can be called
 * directly off the main thread.
 */
package lanvodor.takberat.al3ed;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads an asset's title, album, artist and year tags off the UI thread and closes the
 * descriptor. Execute with the asset's AssetFileDescriptor.
 */
class AssetTagTask extends AsyncTask<AssetFileDescriptor, Void, String[]> implements PendingTask {
    private final TagInfoListener listener;

    AssetTagTask(TagInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor passed to execute is read.
        return readTags(fds[0], null);
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // readTags always returns four slots, so these indexes are in range; a missing tag or a
        // failed read arrives as null.
        listener.onTagInfo(tags[0], tags[1], tags[2], tags[3]);
    }

    /**
     * Title, album, artist and year of fd (closed afterwards) or, when fd is null, of url; all
     * null when the retriever fails.
     */
    static String[] readTags(AssetFileDescriptor fd, String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                if (fd != null) {
                    retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } else {
                    retriever.setDataSource(url, new HashMap<String, String>());
                }
                // extractMetadata gives null for a tag the file lacks, so single slots can be null
                // even on success.
                return new String[]{retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
            } finally {
                // The nested finally closes the descriptor even when release throws.
                try {
                    retriever.release();
                } finally {
                    if (fd != null) {
                        fd.close();
                    }
                }
            }
        } catch (RuntimeException | IOException e) {
            // A failed setDataSource, release or close yields four nulls instead of an exception,
            // so callers never need to catch.
            return new String[4];
        }
    }
}
