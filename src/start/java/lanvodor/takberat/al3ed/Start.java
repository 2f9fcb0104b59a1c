/*
 * main starts the stub server, runs this class's one test through JUnit, prints any failure
 * traces, stops the server and exits. The test builds the ServiceHost, then the activity, and
 * waits for the playlist to load. It then lays the window out at 480 by 800 and prints and draws
 * what it shows.
 */
package lanvodor.takberat.al3ed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import lanvodor.takberat.al3ed.stub.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app with Robolectric as its host: the stub server stands in for the web, the
 * activity goes through its lifecycle, ServiceHost runs the services, and what the screen shows
 * is printed and drawn to target/screen.png. Run with: mvn -q clean test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer();
        server.start();
        try {
            for (Failure failure : new JUnitCore().run(Start.class).getFailures()) {
                System.out.println(failure.getTrace());
            }
        } finally {
            server.stop();
        }
        // System.exit ends the JVM even if threads started during the run are still alive.
        System.exit(0);
    }

    @Test
    public void start() throws IOException {
        // Built before the activity, so the services and their binders already exist when setup
        // creates, starts and resumes it.
        ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
        Audio516569 activity = Robolectric.buildActivity(Audio516569.class).setup().get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Waits up to 20 s for rows and for loading to end; the result is not checked, so on a
        // timeout the screen is still printed as it stands.
        host.runUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0
                && !Audio516569_PlaylistManager.isLoading(activity), 20000);
        host.pump();
        View screen = activity.getWindow().getDecorView();
        // Exact specs force the window to the bitmap's size, so the drawing fills the 480 by 800
        // image.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);

        System.out.println("Title:  " + activity.getSupportActionBar().getTitle());
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        System.out.println("Play:   " + visibility(activity.findViewById(R.id.play))
                + ", pause: " + visibility(activity.findViewById(R.id.pause)));
        // Only attached children are printed, meaning the rows laid out within the 800 pixels, and
        // each is a TextView as PlaylistAdapter builds them.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            System.out.println("Row " + i + ":  " + ((TextView) recycler.getChildAt(i)).getText());
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }

    private static String visibility(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
