/*
 * A run builds one ServiceHost before the activity, then calls pump, deliver or runUntil to move
 * work forward. The constructor resets static state, creates the two bindable services and
 * registers decoder answers. deliver turns each recorded start into onStartCommand on a cached
 * instance and destroys started services whose stopSelf covered their latest start. The services
 * map and the start-id counters are the state these calls share.
 */
package lanvodor.takberat.al3ed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of the Android host under Robolectric, which only records started and bound
 * services: it creates the app's own service for each intent the app starts, hands the real
 * binders of the bindable services to bindService, destroys a service once it stopped itself,
 * idles the main looper so local broadcasts arrive, and answers for the device's decoder what
 * MediaPlayer and MediaMetadataRetriever would report about the sample tracks.
 */
public final class ServiceHost {

    /** Where the sample asset tracks lie, as the app's track arrays name them. */
    static final String ASSET_FOLDER = "src/main/assets/Audio516569/playlist_955667_828796_516569/";
    /** What a device's decoder reports for each sample track: title, artist, album, year. */
    static final String[][] TAGS = {
        {"track1.wav", "Morning Tone", "Tone Maker", "Sine Waves", "2024"},
        {"track2.wav", "Evening Tone", "Tone Maker", null, null},
        {"http://127.0.0.1:8089/web_track.wav", "Web Tone", "Stub Server", "Served Tones", "2023"},
    };
    /** Track lengths a decoder would find; a live stream has no end. */
    static final int TRACK_MILLIS = 1000;
    static final int STREAM_MILLIS = 3600000;

    private final Application app;
    /**
     * Live controllers keyed by class name; an entry stays until deliver destroys it, and
     * service() then makes a new one on the next request.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * One counter for all services, so ids rise across the whole run rather than per service.
     */
    private int startId;

    public ServiceHost(Application app) {
        this.app = app;
        // A device as a new process finds it: shared storage mounted, and no static state of the
        // support library or the app's cache registry left from an earlier run in this JVM.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // These calls create the services, so the resets above must come first for onCreate to see
        // cleared state. AudioService binds only for intents with these two actions;
        // AudioCacheService binds for any intent aimed at it.
        bindable(AudioService.class, "lanvodor.takberat.al3ed.audio.action.START",
                "lanvodor.takberat.al3ed.audio.action.PLAY");
        bindable(AudioCacheService.class);
        // Assets reach a media player as file descriptors; this turns each one into the asset:name
        // key that the tag loop registers, so both lookups agree.
        DataSource.setFileDescriptorTransform((fd, offset) -> assetKey(fd, offset));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                source.equals(DataSource.toDataSource("http://127.0.0.1:8089/stream")) ? STREAM_MILLIS : TRACK_MILLIS, 0));
        for (String[] tags : TAGS) {
            DataSource source = DataSource.toDataSource(tags[0].startsWith("http") ? tags[0] : "asset:" + tags[0]);
            int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
            for (int k = 0; k < keys.length; k++) {
                // tags[k + 1] lines up with keys[k] because tags[0] is the file name. A null tag
                // is not added, so the retriever has nothing for that key, as with track2's album
                // and year.
                if (tags[k + 1] != null) {
                    ShadowMediaMetadataRetriever.addMetadata(source, keys[k], tags[k + 1]);
                }
            }
        }
    }

    /** The running instance of a service, created when there is none. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        if (controller == null) {
            // Built with a plain intent for the class and kept, so every later start and bind
            // reaches the same instance.
            controller = Robolectric.buildService(serviceClass, new Intent(app, serviceClass)).create();
            services.put(serviceClass.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Binds the given actions' intents to the service, or any other intent when none is given. */
    private void bindable(Class<? extends Service> serviceClass, String... actions) {
        ComponentName name = new ComponentName(app, serviceClass);
        // onBind runs once here, and the same binder is handed to every later bindService.
        IBinder binder = service(serviceClass).onBind(new Intent(app, serviceClass));
        if (actions.length == 0) {
            shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        }
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, serviceClass), name, binder);
        }
    }

    /** Delivers the started intents, ends services that stopped themselves and idles the main looper. */
    public void pump() {
        deliver();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers the started intents and ends services that stopped themselves. */
    public void deliver() {
        Intent intent;
        // Drains every recorded start, including starts a service makes while handling an earlier
        // one.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service service;
            try {
                service = service(Class.forName(name).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            lastStartIds.put(name, ++startId);
            service.onStartCommand(intent, 0, startId);
        }
        for (String name : services.keySet().toArray(new String[0])) {
            ShadowService shadow = shadowOf(services.get(name).get());
            // The two bindable services are skipped, so the binders handed out in the constructor
            // stay backed by live services.
            boolean bound = name.equals(AudioService.class.getName()) || name.equals(AudioCacheService.class.getName());
            // An id of zero or below always counts. Otherwise the id must reach the latest start:
            // after starts 3 and 5, stopSelf(3) keeps the service and stopSelf(5) ends it.
            if (!bound && shadow.isStoppedBySelf()
                    && (shadow.getStopSelfId() <= 0 || shadow.getStopSelfId() >= lastStartIds.get(name))) {
                services.remove(name).destroy();
            }
        }
    }

    /** Pumps until the condition holds, for at most timeoutMillis; tells whether it came true. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        // The condition is checked after each pump, so even a timeout of 0 runs one pump and one
        // check; the 10 ms sleeps let background threads make progress.
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and reports the condition as not met.
                Thread.currentThread().interrupt();
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Names an opened asset by its bytes, as a decoder would know the file it reads. */
    private static String assetKey(java.io.FileDescriptor fd, long offset) {
        try {
            for (String[] tags : TAGS) {
                File file = new File(ASSET_FOLDER + tags[0]);
                if (file.isFile()) {
                    // Compares the whole sample file with as many bytes read at the descriptor's
                    // offset; the positional channel read leaves the descriptor's own position
                    // unchanged.
                    byte[] expected = Files.readAllBytes(file.toPath());
                    ByteBuffer actual = ByteBuffer.allocate(expected.length);
                    new FileInputStream(fd).getChannel().read(actual, offset);
                    if (Arrays.equals(expected, actual.array())) {
                        return "asset:" + tags[0];
                    }
                }
            }
        } catch (IOException e) {
            // Not one of the sample tracks.
        }
        // An unmatched descriptor gets a key of its own, which matches no registered tags.
        return fd + ":" + offset;
    }
}
