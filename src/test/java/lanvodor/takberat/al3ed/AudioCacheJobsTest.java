/*
 * Drives the audio cache through intents sent with app.startService to AudioCacheService,
 * FileDownloader and AudioCacheLoader, which the ServiceHost then delivers. A
 * LocalBroadcastManager receiver set up before each test records every cache, downloader and saver
 * broadcast in arrival order in got. It also snapshots the download notification at each PROGRESS
 * broadcast. The helpers all, has, last and statuses read that record by action suffix and by
 * track address, and open picks the current cache file first. tearDown resets the shared server's
 * delay after tests that slow it down.
 */
package lanvodor.takberat.al3ed;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The audio cache's jobs, through intents to AudioCacheService and FileDownloader as the host delivers them. */
public class AudioCacheJobsTest extends AppTestBase {

    /**
     * Extra names and actions are spelled out under the app's package prefix. WEB is a track on
     * the stub server's port 8089.
     */
    static final String P = "lanvodor.takberat.al3ed.", URI = P + "extra.FROM_URI", PATH = P + "extra.TO_PATH",
            NAME = P + "extra.FILENAME", WEB = "http://127.0.0.1:8089/web_track.wav";
    /**
     * Every received broadcast in order; open and the tests clear it, so later waits see only new
     * ones.
     */
    final List<Intent> got = new ArrayList<>();
    AudioCacheService svc;
    /**
     * The latest notification seen during a download; it stays null if no PROGRESS broadcast
     * arrives.
     */
    Notification progress;

    @Before
    @Override
    public void setUpHost() throws IOException {
        super.setUpHost();
        svc = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // The seven AudioCache broadcasts the tests wait on; the FileDownloader and
        // AudioCacheSaver actions are added below.
        for (String a : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addAction(P + "AudioCacheSaver.broadcast.SAVED");
        // Adding the default category lets broadcasts that carry it still match, since every
        // category of an intent must appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
                // The notification is read at the moment of progress because it is gone once the
                // service leaves the foreground, as the download test asserts.
                if (intent.getAction().endsWith("PROGRESS")) {
                    progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // The server is static and shared, so a delay left here would slow every later test.
        server.setDelayMillis(0);
    }

    @Test
    public void downloadFillsCacheFolderShowsProgressAndSavesMap() throws Exception {
        // A current cache file must be set first, or the map saved at the end would have no name
        // to report.
        open("dl.dat");
        app.startService(download(WEB));
        // The wait is for SAVED, not DOWNLOADED, because saving the map comes after the file is
        // in; the later checks need both.
        await(() -> has("SAVED"));
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(WEB));
        File file = new File(svc.getFilePath(WEB));
        assertEquals(AudioCacheMap.getDirectory(), file.getParent());
        // The same bytes are fetched straight from the stub server to compare with what landed in
        // the cache folder.
        byte[] served = new URL(WEB).openStream().readAllBytes();
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
        assertTrue(svc.isCached(WEB));
        assertEquals(file.getAbsolutePath(), last("DOWNLOADED").getStringExtra(PATH));
        // The last progress snapshot must show the whole file: progress and maximum both equal to
        // the served length.
        assertEquals(served.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(served.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The download ran in the foreground under the download notification id, then left the
        // foreground and removed that notification.
        assertEquals(R.id.audio_download_notification, shadowOf(svc).getLastForegroundNotificationId());
        assertTrue(shadowOf(svc).isForegroundStopped());
        assertNull(shadowOf(svc).getLastForegroundNotification());
        assertEquals("dl.dat", last("SAVED").getStringExtra(NAME));
        assertTrue(AudioCacheMap.fromJson(app, "dl.dat").isCached(WEB));
    }

    @Test
    public void downloadOfCachedAddressWithFileAnswersAlreadyInCache() throws IOException {
        // The item is marked cached and its one-byte file exists, so a new download must not run.
        File file = cached(WEB);
        app.startService(download(WEB));
        host.pump();
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(PATH));
        // No status changes, no pending entry, and the file still one byte long show that the
        // fetch was skipped.
        assertEquals(asList(), statuses(WEB));
        assertFalse(svc.isPending(WEB));
        assertNull(shadowOf(svc).getLastForegroundNotification());
        assertEquals(1, file.length());
    }

    @Test
    public void autoplayDownloadSendsPlayIntentOnceFileIsIn() throws IOException {
        // The PendingIntent wraps a PLAY for track 2 that the service fires once the file is
        // complete.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 2);
        app.startService(download(WEB).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0)));
        // filterEquals compares action, component and data but not extras, so the track index is
        // checked separately below.
        await(() -> shadowOf(app).peekNextStartedService() != null && shadowOf(app).peekNextStartedService().filterEquals(play));
        assertEquals(2, shadowOf(app).peekNextStartedService().getIntExtra(P + "extra.TRACK_INDEX", 0));
        assertEquals(new URL(WEB).openStream().readAllBytes().length, new File(svc.getFilePath(WEB)).length());
    }

    @Test
    public void refusedTypeAndUnreachableAddressEndInError() {
        // page.html comes back with a text/html type the cache refuses, and port 1 has nothing
        // listening; both must run the full QUEUED, DOWNLOADING, ERROR sequence.
        String page = "http://127.0.0.1:8089/page.html", gone = "http://127.0.0.1:1/gone.wav";
        app.startService(download(page));
        app.startService(download(gone));
        await(() -> all("ERROR").size() == 2);
        assertEquals(asList("QUEUED", "DOWNLOADING", "ERROR"), statuses(page));
        assertEquals(asList("QUEUED", "DOWNLOADING", "ERROR"), statuses(gone));
        // The error text travels in the FILE extra, and for the refused page it names the refused
        // type.
        assertTrue(all("ERROR").get(0).getStringExtra(P + "extra.FILE").contains("text/html"));
        assertFalse(all("ERROR").get(1).getStringExtra(P + "extra.FILE").isEmpty());
        assertFalse(new File(svc.getFilePath(page)).exists());
    }

    @Test
    public void cancelOfRunningDownloadEndsItOnceWithoutFileAndQueuedOneStillRuns() {
        // A 1 s server delay keeps the first fetch running long enough for the cancel to reach it.
        server.setDelayMillis(1000);
        app.startService(download(WEB));
        await(() -> statuses(WEB).contains("DOWNLOADING"));
        // The cancel names the address and carries the current time as its timestamp.
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(URI, WEB).putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis()));
        // The query string makes a separate address and cache item, queued after the cancel.
        String next = WEB + "?next";
        app.startService(download(next));
        // The fetch in flight stops when the server replies; the download queued after the cancel goes on.
        await(() -> has("DOWNLOADED"));
        // Exactly one CANCELLED and no ERROR: the cancelled fetch must not also be reported as a
        // failure, and it leaves no file or cached flag.
        assertEquals(1, all("CANCELLED").size());
        assertEquals(asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(WEB));
        assertFalse(has("ERROR"));
        assertFalse(svc.isCached(WEB));
        assertFalse(new File(svc.getFilePath(WEB)).exists());
        assertTrue(svc.isCached(next));
    }

    @Test
    public void deleteRemovesCachedFile() throws IOException {
        File file = cached(WEB);
        app.startService(cache("DELETE").putExtra(URI, WEB));
        await(() -> has("DELETED"));
        assertFalse(file.exists());
        assertFalse(svc.isCached(WEB));
        assertEquals(file.getPath(), last("DELETED").getStringExtra(PATH));
    }

    @Test
    public void deleteFinishingAfterServiceEndedLeavesNoCrash() throws IOException {
        File file = cached(WEB);
        // deleteFile starts the delete and returns true at once. onDestroy then runs before it
        // ends, yet DELETED still arrives and the file is removed.
        assertTrue(svc.deleteFile(WEB));
        svc.onDestroy();
        await(() -> has("DELETED"));
        assertFalse(file.exists());
    }

    @Test
    public void savedMapLoadsBackAlsoInNewServiceInstance() throws IOException {
        open("c.dat");
        File file = cached(WEB);
        // A progress value is stored so the reload below can show that item fields beyond the
        // cached flag survive.
        svc.setItemProgress(WEB, 42);
        app.startService(cache("SAVE_CACHE").putExtra(NAME, "c.dat"));
        await(() -> has("SAVED"));
        // The map is captured so the check below can show that LOAD_CACHE replaced it with a new
        // instance.
        AudioCacheMap before = svc.cacheMap;
        app.startService(cache("LOAD_CACHE").putExtra(NAME, "c.dat"));
        await(() -> has("LOADED"));
        assertNotSame(before, svc.cacheMap);
        // After loading, the service's map and the one held under "c.dat" must be one object.
        assertSame(svc.cacheMap, AudioCacheService.getCache("c.dat"));
        // A new process: the old instance is gone (its last save done) and no map is in memory, only the file.
        got.clear();
        // The service is destroyed first, and its save is awaited, so the file holds the final
        // state.
        svc.onDestroy();
        await(() -> has("SAVED"));
        // Clearing the static cacheMaps by reflection removes every in-memory map, so the fresh
        // service can only get its data from c.dat.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // The fresh instance is built directly by Robolectric, not through the host, standing for
        // a service in a new process.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setCurrentFile("c.dat", false);
        await(() -> has("LOADED"));
        assertTrue(fresh.isCached(WEB));
        assertEquals(file.getPath(), fresh.getFilePath(WEB));
        assertEquals(42, fresh.getItem(WEB).progress);
    }

    @Test
    public void loadOfMissingFileErrsAndMergeLoadAbsorbsAndDeletesFile() throws Exception {
        open("cur.dat");
        // none.dat was never written, so its load must end in ERROR.
        app.startService(cache("LOAD_CACHE").putExtra(NAME, "none.dat"));
        await(() -> has("ERROR"));
        String other = "http://127.0.0.1:8089/other.wav";
        // A map with a null context is written to old.dat holding one other cached address.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilePath(other, "/x/other.wav");
        old.setCached(other, true);
        old.toJson(app, "old.dat");
        cached(WEB);
        // With MERGE_AND_DELETE, AudioCacheLoader must merge old.dat into the current map and then
        // delete that file.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(NAME, "old.dat")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        // Both conditions are needed: LOADED can arrive before the file is gone.
        await(() -> has("LOADED") && !app.getFileStreamPath("old.dat").exists());
        assertTrue(svc.isCached(other));
        assertTrue(svc.isCached(WEB));
        // The merge fills cur.dat's map in place. old.dat keeps no map in memory and is then
        // reported as not found.
        assertSame(svc.cacheMap, AudioCacheService.getCache("cur.dat"));
        assertNull(AudioCacheService.getCache("old.dat"));
        assertTrue(AudioCacheService.isNotFound(app, "old.dat"));
    }

    @Test
    public void downloadFinishingForAnotherCacheFileIsRecordedThereByUpdater() throws Exception {
        open("b.dat");
        server.setDelayMillis(1000);
        app.startService(download(WEB));
        await(() -> statuses(WEB).contains("DOWNLOADING"));
        // Switching to a.dat while WEB is still downloading into b.dat's map.
        open("a.dat");
        await(() -> has("DOWNLOADED"));
        // The finished item must not appear in a.dat's map; it is written to b.dat's saved file,
        // with the path the DOWNLOADED broadcast gave.
        assertFalse(svc.hasItem(WEB));
        AudioCacheMap b = AudioCacheMap.fromJson(app, "b.dat");
        assertTrue(b.isCached(WEB));
        assertEquals(last("DOWNLOADED").getStringExtra(PATH), b.getFilePath(WEB));
    }

    /** Makes name the current cache file as the activity does; no such file exists yet, so its load errs. */
    private void open(String name) {
        svc.setCurrentFile(name, false);
        // The missing file's ERROR is consumed here and got is cleared, so the caller's waits see
        // only its own broadcasts.
        await(() -> has("ERROR"));
        got.clear();
    }

    /** A cached item of url whose one-byte file lies in the cache folder. */
    private File cached(String url) throws IOException {
        // The map picks the path; its folder may not exist yet, hence mkdirs.
        File file = new File(svc.cacheMap.createFilePath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});
        svc.cacheMap.setFilePath(url, file.getPath());
        // The file path and the cached flag are set on the same map the service uses.
        svc.setItemFlag(url, true);
        return file;
    }

    private Intent cache(String action) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    private Intent download(String url) {
        return cache("DOWNLOAD").putExtra(URI, url);
    }

    private List<Intent> all(String name) {
        // The match is on the "broadcast." + name suffix, so "SAVED" counts both AudioCache and
        // AudioCacheSaver broadcasts.
        return got.stream().filter(i -> i.getAction().endsWith("broadcast." + name)).collect(Collectors.toList());
    }

    private boolean has(String name) {
        return !all(name).isEmpty();
    }

    private Intent last(String name) {
        List<Intent> list = all(name);
        // Throws if no broadcast of that name has arrived, so call it only after a matching wait.
        return list.get(list.size() - 1);
    }

    private List<String> statuses(String url) {
        // Statuses for one address in arrival order, matched on the FILE extra.
        return all("STATUS_CHANGE").stream().filter(i -> url.equals(i.getStringExtra(P + "extra.FILE")))
                .map(i -> i.getStringExtra(P + "extra.STATUS")).collect(Collectors.toList());
    }
}
