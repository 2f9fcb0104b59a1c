/*
 * Shared Robolectric set-up for the tests here. Each @Before starts one StubServer on port 8089 if
 * none exists, then gives the test the Application and a new ServiceHost. launch builds the screen
 * through its full lifecycle and blocks until the four-item playlist has loaded. await turns a
 * ServiceHost.runUntil timeout into an assertion failure.
 */
package lanvodor.takberat.al3ed;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import lanvodor.takberat.al3ed.stub.StubServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up of the tests: the stub server on the port the app's tracks name, the host part
 * that runs the services, and the app's screen as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Static and never stopped, so every test in the JVM reuses the same server and any delay one
     * test sets until it resets it.
     */
    static StubServer server;

    Application app;
    ServiceHost host;

    @Before
    public void setUpHost() throws IOException {
        // The lock on the class keeps two set-ups from each starting a server on the same port.
        synchronized (AppTestBase.class) {
            if (server == null) {
                server = new StubServer(8089);
                server.start();
            }
        }
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
    }

    /** Starts the screen and waits until the playlist shows. */
    ActivityController<Audio516569> launch() {
        ActivityController<Audio516569> controller = Robolectric.buildActivity(Audio516569.class).setup();
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        // An adapter alone is not enough: the wait also needs all four items and the manager no
        // longer loading, so tests start from a settled list.
        await(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4
                && !Audio516569_PlaylistManager.isLoading(app));
        return controller;
    }

    void await(BooleanSupplier condition) {
        // Any condition not met within 15000 ms fails the test with "timed out" instead of
        // hanging.
        assertTrue("timed out", host.runUntil(condition, 15000));
    }

    static String text(Audio516569 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
