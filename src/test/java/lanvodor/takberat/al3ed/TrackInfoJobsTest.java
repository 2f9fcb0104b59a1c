/*
 * Drives the screen's "track info" context menu item under Robolectric and checks the info
 * dialog's six sections. It also covers how the background fetch behaves on cancel, on failure and
 * across activity recreation. Each test calls start(), which launches the screen and waits until
 * the fourth playlist item points at /stream. It then picks the item through trackInfo, waits for
 * a showing AlertDialog with awaitInfo, and flattens the sections with shown into one '|'-joined
 * string. The server field, launch and await are inherited from AppTestBase. The tests read that
 * server's listener counters and set its delay.
 */
package lanvodor.takberat.al3ed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** The context menu's "track info": spinner (dialog 3), then the info dialog (2). */
@Config(shadows = TrackInfoJobsTest.ManagedDialogs.class)
public class TrackInfoJobsTest extends AppTestBase {

    /**
     * A device's managed dialogs: ShadowActivity keeps its own map that neither dismisses on
     * removeDialog, prepares again on showDialog, nor saves and restores the dialogs.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Framework.class, realActivity).showDialog(id, args);
        }

        /**
         * The framework call dismisses the dialog kept for this id but keeps it, so a later
         * showDialog shows the same instance again.
         */
        @Implementation
        protected void dismissDialog(int id) {
            reflector(Framework.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            // The framework call dismisses the dialog and forgets it, so the next showDialog for
            // this id builds a new one through onCreateDialog.
            reflector(Framework.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface Framework {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    /**
     * Pairs of heading id and text id, in dialog order. The title has no separate heading, so its
     * text id fills both slots and the visibility check in shown always passes for it.
     */
    private static final int[][] SECTIONS = {{R.id.title_text, R.id.title_text}, {R.id.artist_heading, R.id.artist_text},
        {R.id.album_heading, R.id.album_text}, {R.id.year_heading, R.id.year_text},
        {R.id.shoutcast_heading, R.id.shoutcast_text}, {R.id.description_heading, R.id.description_text}};

    /**
     * A second HTTP server, started only by the test whose stream answers with a plain page; it
     * stays null otherwise.
     */
    private HttpServer other;

    @After
    public void tearDown() {
        // Puts the shared server's answer delay back to zero after any test that slowed it.
        server.setDelayMillis(0);
        if (other != null) {
            other.stop(0);
        }
    }

    @Test
    public void assetInfoShowsSpinnerThenTagsAndHidesEmptySections() {
        Audio516569 a = start().get();
        trackInfo(a, 0);
        Dialog spinner = ShadowDialog.getLatestDialog();
        // Right after the item is picked, the spinner is already a showing ProgressDialog, before
        // the fetch ends.
        assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
        // The fields are title, artist, album, year, status and description. The status section is
        // hidden ("-") for a local asset.
        assertEquals("Morning Tone|Tone Maker|Sine Waves|2024|-|A one-second tone at 440 Hz.", shown(awaitInfo()));
        assertFalse(spinner.isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Closing the first info dialog with OK lets the next request show its own. The second
        // asset has no album or year, so those sections are hidden.
        trackInfo(a, 1);
        assertEquals("Evening Tone|Tone Maker|-|-|-|A one-second tone at 660 Hz.", shown(awaitInfo()));
    }

    @Test
    public void webFileInfoShowsItsTags() {
        trackInfo(start().get(), 2);
        assertEquals("Web Tone|Stub Server|Served Tones|2023|-|A tone served over HTTP.", shown(awaitInfo()));
    }

    @Test
    public void liveStreamInfoShowsSongAndServerStatistics() throws Exception {
        Audio516569 a = start().get();
        HttpURLConnection[] listeners = new HttpURLConnection[2];
        try {
            for (int i = 0; i < listeners.length; i++) {
                // Two connections to the shared server's stream both come from 127.0.0.1. They
                // raise the current count above the unique one, so the expected text can tell the
                // two numbers apart.
                listeners[i] = (HttpURLConnection) new URL("http://127.0.0.1:8089/stream").openConnection();
                // Reading one byte waits until the server is already sending, so the listener is
                // counted before the info is fetched.
                listeners[i].getInputStream().read();
            }
            trackInfo(a, 3);
            String shown = shown(awaitInfo());
            assertTrue(server.getCurrentListeners() > server.getUniqueListeners());
            // The title section joins the playlist title and the song from the status line with a
            // blank line between them. The counters in the status section come from the same
            // server, and 32 and 128 are its settings.
            assertEquals("Stub Radio\n\nStub Artist - Stub Song|-|-|-|Online\nListeners: " + server.getCurrentListeners()
                    + " (" + server.getUniqueListeners() + " unique)\nPeak listeners: " + server.getPeakListeners()
                    + "\nMax listeners: 32\nBitrate: 128 kbps|A live stream read from its .pls address.", shown);
        } finally {
            // Closing the connections ends both streams, so the listener count drops again.
            for (HttpURLConnection listener : listeners) {
                if (listener != null) {
                    listener.disconnect();
                }
            }
        }
    }

    @Test
    public void streamAnsweringSomethingElseIsRememberedAndNotQueriedAgain() throws Exception {
        Audio516569 a = start().get();
        AtomicInteger requests = new AtomicInteger();
        // Port 0 takes any free port; the handler answers every path with a page that has no
        // status line.
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = "<html><body><p>Not a status line</p></body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        String uri = pointStreamAt(a, other.getAddress().getPort());
        trackInfo(a, 3);
        String titleOnly = "Stub Radio|-|-|-|-|A live stream read from its .pls address.";
        assertEquals(titleOnly, shown(awaitInfo()));
        // The activity records the uri whose page had no status line.
        assertEquals(uri, a.lastBadHtml);
        assertEquals(1, requests.get());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The second request shows the same title-only text without contacting the server again:
        // requests stays at 1.
        trackInfo(a, 3);
        assertEquals(titleOnly, shown(awaitInfo()));
        assertEquals(1, requests.get());
    }

    @Test
    public void cancellingSpinnerCancelsRunningFetch() {
        Audio516569 a = start().get();
        // A 1.5 s delay on every answer keeps the fetch running while the spinner is cancelled.
        server.setDelayMillis(1500);
        trackInfo(a, 3);
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) a.pendingTask;
        Dialog spinner = ShadowDialog.getLatestDialog();
        spinner.cancel();
        // Idling the main looper runs the spinner's cancel handling before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(a.pendingTask);
        assertFalse(spinner.isShowing());
        // Once the background work has ended, another idle delivers anything it posted. The latest
        // dialog must still be the spinner, meaning no info dialog appeared.
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(spinner, ShadowDialog.getLatestDialog());
        assertFalse(a.showingTrackInfo);
    }

    @Test
    public void unopenableAssetAndFailedFetchCloseSpinnerWithTitleOnly() throws Exception {
        Audio516569 a = start().get();
        // An asset path that cannot be opened still yields title and description, which come from
        // the playlist item rather than from tags.
        playlist(a).getItem(0).uri = "missing.wav";
        trackInfo(a, 0);
        assertEquals("Morning Tone|-|-|-|-|A one-second tone at 440 Hz.", shown(awaitInfo()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Binding and at once closing a socket gives a local port with nothing listening, so the
        // fetch fails to connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        pointStreamAt(a, closed.getLocalPort());
        trackInfo(a, 3);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertEquals("Stub Radio|-|-|-|-|A live stream read from its .pls address.", shown(awaitInfo()));
        assertFalse(spinner.isShowing());
        // A failed connection is not recorded in lastBadHtml, unlike a reachable page without a
        // status line.
        assertNull(a.lastBadHtml);
    }

    @Test
    public void rotationKeepsDialogWithTextsAndScroll() {
        ActivityController<Audio516569> controller = start();
        // 80 NUL characters each become "line\n", giving a description long enough to scroll.
        playlist(controller.get()).getItem(0).description = new String(new char[80]).replace("\0", "line\n");
        trackInfo(controller.get(), 0);
        Dialog before = awaitInfo();
        String texts = shown(before);
        // The pending layout is run first so the scroll view has a height to scroll within.
        shadowOf(Looper.getMainLooper()).idle();
        before.findViewById(R.id.scrollview).scrollTo(0, 150);
        assertEquals(150, before.findViewById(R.id.scrollview).getScrollY());
        // Recreation stands in for a rotation; the dialog must come back as a new instance.
        controller.recreate();
        Dialog after = awaitInfo();
        assertTrue(after != before);
        assertEquals(texts, shown(after));
        // The scroll position is polled because it is restored only after the new dialog is laid
        // out.
        await(() -> after.findViewById(R.id.scrollview).getScrollY() == 150);
    }

    @Test
    public void rotationWhileAssetInfoIsFetchedShowsItOnceTheListIsBack() {
        ActivityController<Audio516569> controller = start();
        // The fetches wait until the screen is recreated, as a slow decoder would.
        CountDownLatch gate = new CountDownLatch(1);
        // Every AsyncTask runs on its own thread that waits for the gate, so the result arrives
        // only after recreate. An interrupt drops the task without running it.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                return;
            }
            task.run();
        }).start());
        trackInfo(controller.get(), 0);
        controller.recreate();
        gate.countDown();
        assertEquals("Morning Tone|Tone Maker|Sine Waves|2024|-|A one-second tone at 440 Hz.", shown(awaitInfo()));
    }

    /** The screen once its list is expanded (item 3 is then the stream itself). */
    private ActivityController<Audio516569> start() {
        ActivityController<Audio516569> controller = launch();
        await(() -> playlist(controller.get()).getItem(3).uri.endsWith("/stream"));
        return controller;
    }

    private static Playlist playlist(Audio516569 a) {
        // The playlist is a private field of the activity, so it is read by reflection.
        return ReflectionHelpers.getField(a, "playlist");
    }

    /** Points the live stream item at another server; returns its new uri. */
    private static String pointStreamAt(Audio516569 a, int port) {
        return playlist(a).getItem(3).uri = "http://127.0.0.1:" + port + "/stream";
    }

    /** Picks "track info" from the context menu the activity builds for the row. */
    private static void trackInfo(Audio516569 a, int index) {
        // The activity fills a real menu for the row; the track info item is found by group 6, and
        // its item id is the row index.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        a.onCreateItemContextMenu(menu, index);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == 6) {
                assertEquals(index, item.getItemId());
                // True means the activity handled the selection.
                assertTrue(a.onContextItemSelected(item));
                return;
            }
        }
        throw new AssertionError("no track info item");
    }

    private Dialog awaitInfo() {
        // The support AlertDialog type excludes the spinner, because ProgressDialog derives from
        // the framework's android.app.AlertDialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The sections' texts joined by '|', "-" for a hidden one; a heading shows with its text. */
    private static String shown(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        for (int[] section : SECTIONS) {
            TextView text = dialog.findViewById(section[1]);
            // A heading must share its text's visibility, so a hidden year shows as "-" with its
            // heading hidden too.
            assertEquals(text.getVisibility(), dialog.findViewById(section[0]).getVisibility());
            out.append(out.length() > 0 ? "|" : "").append(text.getVisibility() == View.VISIBLE ? text.getText() : "-");
        }
        return out.toString();
    }
}
