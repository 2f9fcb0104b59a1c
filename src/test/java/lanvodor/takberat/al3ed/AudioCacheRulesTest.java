/*
 * Unit checks of the rules the cache jobs depend on. AudioCacheMap must report each status change
 * once, merge another map, and place file paths in a shared folder without name clashes.
 * FileFetcher.download must send the Accept header and refuse listed types. It reports the total
 * before progress and deletes the partial file when the callback asks to stop. The maps are built
 * with a null context; the fetch tests use the shared stub server or a local HttpServer on a free
 * port.
 */
package lanvodor.takberat.al3ed;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The rules the cache jobs rest on: AudioCacheMap's status reports, merge and file paths; FileFetcher's fetch. */
public class AudioCacheRulesTest extends AppTestBase {

    static final String WEB = "http://127.0.0.1:8089/web_track.wav";

    @Test
    public void mapReportsEachStatusChangeOnce() {
        AudioCacheMap map = new AudioCacheMap(null);
        List<String> heard = new ArrayList<>();
        // The listener hears each distinct status: a repeated QUEUED is not reported again, and
        // setCached reports nothing on its own.
        map.statusListener = (url, status) -> heard.add(url + " " + status);
        map.setStatus("a", CacheItem.ItemStatus.QUEUED);
        map.setStatus("a", CacheItem.ItemStatus.QUEUED);
        map.setCached("a", true);
        map.setStatus("a", CacheItem.ItemStatus.DOWNLOADED);
        map.setStatus("b", CacheItem.ItemStatus.ERROR);
        assertEquals(asList("a QUEUED", "a DOWNLOADED", "b ERROR"), heard);
    }

    @Test
    public void mergeAddsMissingItemsAndTakesCachedFilesOnlyWhereNotCached() {
        AudioCacheMap mine = new AudioCacheMap(null), theirs = new AudioCacheMap(null);
        // Cases: both maps cached (mine stays); mine partial and theirs cached (theirs is taken);
        // and an item only theirs has, which is added with its status.
        item(mine, "kept", "/c/kept.wav", true);
        item(theirs, "kept", "/c/their-kept.wav", true);
        item(mine, "taken", "/c/partial.wav", false);
        item(theirs, "taken", "/c/taken.wav", true);
        item(theirs, "new", "/c/new.wav", true);
        theirs.setStatus("new", CacheItem.ItemStatus.DOWNLOADED);
        mine.merge(theirs);
        assertEquals("/c/kept.wav", mine.getFilePath("kept"));
        assertTrue(mine.isCached("taken"));
        assertEquals("/c/taken.wav", mine.getFilePath("taken"));
        // Taking their file also takes its file name, "taken.wav" from "/c/taken.wav".
        assertEquals("taken.wav", mine.getItem("taken").fileName);
        assertTrue(mine.isCached("new"));
        assertEquals("/c/new.wav", mine.getFilePath("new"));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, mine.getItem("new").status);
    }

    @Test
    public void filePathsLieInSharedCacheFolderNamedAfterAddressWithoutClashes() {
        File dir = new File(AudioCacheMap.getDirectory());
        // The cache folder sits directly in external storage, shared by every map.
        assertEquals(Environment.getExternalStorageDirectory(), dir.getParentFile());
        AudioCacheMap map = new AudioCacheMap(null);
        String path = map.createFilePath(WEB);
        // The file is named after the last part of the address, "web_track.wav".
        assertEquals(new File(dir, "web_track.wav").getPath(), path);
        map.setFilePath(WEB, path);
        // An address that already owns the path gets the same path back rather than a numbered
        // one.
        assertEquals(path, map.createFilePath(WEB));
        // Another address ending in the same name gets "-1" before the extension, so the files
        // never clash.
        assertEquals(new File(dir, "web_track-1.wav").getPath(), map.createFilePath("http://other.example/web_track.wav"));
    }

    @Test
    public void fetcherSendsAcceptHeaderAndReportsTotalAndProgress() throws Exception {
        List<String> accept = new ArrayList<>();
        // Port 0 takes any free port. The handler records the Accept header and always serves
        // 10000 bytes typed audio/wav.
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", exchange -> {
            accept.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 10000);
            exchange.getResponseBody().write(new byte[10000]);
            exchange.close();
        });
        echo.start();
        try {
            File file = new File(app.getFilesDir(), "got.wav");
            List<Long> seen = new ArrayList<>();
            // The refused list holds only text/html, so audio/wav passes.
            FileFetcher.download("http://127.0.0.1:" + echo.getAddress().getPort() + "/a.wav", file, "audio/*",
                    asList("text/html"), callback(seen, false));
            assertEquals(asList("audio/*"), accept);
            assertEquals(10000, file.length());
            // The first entry is the total. Reads of at most 4096 bytes then report, for example,
            // 4096, 8192 and 10000, so there are at least three entries. The loop compares only
            // the progress entries from index 1 on, which must rise strictly and end at 10000.
            assertEquals(Long.valueOf(10000), seen.get(0));
            assertTrue(seen.size() >= 3);
            for (int i = 2; i < seen.size(); i++) {
                assertTrue(seen.get(i) > seen.get(i - 1));
            }
            assertEquals(Long.valueOf(10000), seen.get(seen.size() - 1));
        } finally {
            echo.stop(0);
        }
    }

    @Test
    public void fetcherRefusesListedTypeAndDeletesFileWhenStopped() throws Exception {
        File file = new File(app.getFilesDir(), "got.wav");
        List<Long> seen = new ArrayList<>();
        try {
            // The stub serves page.html as text/html, so the fetch must fail before any callback
            // call and leave no file.
            FileFetcher.download("http://127.0.0.1:8089/page.html", file, "audio/*", asList("text/html"), callback(seen, false));
            fail("text/html fetched");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("text/html"));
        }
        assertTrue(seen.isEmpty());
        assertFalse(file.exists());
        // The callback asks to stop at the first progress report, so only the total and one
        // smaller progress value are recorded, and the partial file is deleted.
        FileFetcher.download(WEB, file, "audio/*", null, callback(seen, true));
        assertEquals(2, seen.size());
        assertTrue(seen.get(1) < seen.get(0));
        assertFalse(file.exists());
    }

    /**
     * Adds an item with its path and cached flag; the file itself is never written.
     */
    private static void item(AudioCacheMap map, String url, String path, boolean cached) {
        map.setFilePath(url, path);
        map.setCached(url, cached);
    }

    /** Records the total first, then each progress; 4 KB between reports; stop asks to end at the first. */
    private static FileFetcher.ProgressCallback callback(List<Long> seen, boolean stop) {
        return new FileFetcher.ProgressCallback() {
            @Override
            public void setTotalBytes(long total) {
                seen.add(total);
            }

            @Override
            public int getBufferSize() {
                return 4096;
            }

            @Override
            public boolean onProgress(long progress) {
                seen.add(progress);
                return stop;
            }
        };
    }
}
