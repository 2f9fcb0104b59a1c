package lanvodor.takberat.al3ed;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeats a task on the main thread every {@link #interval} ms while {@link #running} is set. The
 * caller posts {@link #task} on {@link #handler} and sets running; to stop, it removes the task and
 * clears running.
 */
public class HideTimer {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long interval = 500;
    public boolean running;
    public final Runnable task;

    public HideTimer(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
