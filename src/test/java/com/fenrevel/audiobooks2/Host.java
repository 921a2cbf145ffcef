package com.fenrevel.audiobooks2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;

import com.fenrevel.audiobooks2.fragments.BookListFragment;
import com.fenrevel.audiobooks2.fragments.BookListFragmentDB;
import com.fenrevel.audiobooks2.fragments.CategoryFragment;
import com.fenrevel.audiobooks2.fragments.PlaybackFragment;
import com.fenrevel.audiobooks2.fragments.SaveBookDialogFragment;
import com.fenrevel.audiobooks2.service.ExitTimerService;
import com.fenrevel.audiobooks2.service.PlayerService;

import catalog.CatalogServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The part of Android that Robolectric leaves to its caller: a fresh process (the app's statics as
 * on a new start; Robolectric keeps them from test to test), the app's two services created and
 * handed out on bindService, started and stopped service intents delivered to them, the media
 * player told how long each track is, and the main looper turned, its clock keeping up with real
 * time, while worker threads finish.
 * The catalog server's replacement runs at base_url meanwhile.
 */
public class Host {

    /** Every track lasts ten minutes and takes a fifth of a second to prepare, as over a network. */
    public static final int TRACK_MS = 600000;
    public static final int PREPARE_MS = 200;

    public final Application app = RuntimeEnvironment.getApplication();
    public final PlayerService playerService;
    public final ExitTimerService exitTimerService;
    /** The player's media player. */
    public MediaPlayer player;
    /** The services stopped so far. */
    public final List<String> stoppedServices = new ArrayList<>();
    private CatalogServer server;
    private int startId;
    private long lastStep = System.currentTimeMillis();

    public Host() {
        freshProcess();
        try {
            server = CatalogServer.start(app.getString(R.string.base_url), new File("stubs/catalog"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(TRACK_MS, PREPARE_MS);
            }
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> this.player = player);
        playerService = Robolectric.buildService(PlayerService.class).create().get();
        exitTimerService = Robolectric.buildService(ExitTimerService.class).create().get();
        offerForBinding(PlayerService.class, playerService);
        offerForBinding(ExitTimerService.class, exitTimerService);
    }

    private static void freshProcess() {
        MainActivity.isExit = false;
        BookListFragment.setGetter(null);
        BookListFragment.bookArrayList = null;
        BookListFragmentDB.setGetter(null);
        CategoryFragment.setGetter(null);
        setStatic(CategoryFragment.class, "categoryArrayList", null);
        PlaybackFragment.book = null;
        PlaybackFragment.isBookChanged = false;
        PlaybackFragment.setGetter(null);
        PlaybackFragment.setGetterDB(null);
        setStatic(PlaybackFragment.class, "speed", 1.0f);
        SaveBookDialogFragment.setGetter(null);
    }

    private static void setStatic(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user allows what the activity asked for last. */
    public void grantRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        step();
    }

    /** A controller of the player's media session, as another app would hold. */
    public MediaControllerCompat controller() {
        Intent intent = new Intent(app, PlayerService.class);
        try {
            return new MediaControllerCompat(app,
                    ((PlayerService.PlayerServiceBinder) playerService.onBind(intent)).getMediaSessionToken());
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The catalog server goes down, as when there is no connection. */
    public void stopServer() {
        if (server != null)
            server.stop();
        server = null;
    }

    /** The end of the process: the services' timers stop, the server goes down. */
    public void close() {
        playerService.onDestroy();
        exitTimerService.onDestroy();
        stopServer();
    }

    private void offerForBinding(Class<? extends Service> serviceClass, Service service) {
        Intent intent = new Intent(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }

    /** Starts MainActivity as the launcher icon does and lets it settle. */
    public MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle(300);
        return activity;
    }

    /**
     * One turn of the host: the main looper runs what is due by now, its clock moved on by the
     * real time since the last turn; service intents are delivered before and after.
     */
    public void step() {
        deliverServiceIntents();
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastStep));
        lastStep = now;
        deliverServiceIntents();
    }

    private void deliverServiceIntents() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            serviceFor(intent).onStartCommand(intent, 0, ++startId);
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            stoppedServices.add(intent.getComponent().getClassName());
            serviceFor(intent).onDestroy();
        }
    }

    private Service serviceFor(Intent intent) {
        String name = intent.getComponent().getClassName();
        return name.equals(PlayerService.class.getName()) ? playerService : exitTimerService;
    }

    public interface Condition {
        boolean holds();
    }

    /** Turns the host until the condition holds; fails after twenty seconds. */
    public void waitUntil(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            step();
            if (condition.holds())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            pause(20);
        }
    }

    /** The device's clock jumps on, as while the user waits. */
    public void jump(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        step();
    }

    /**
     * Turns the host while the screen is drawn, as a device draws its frames: Robolectric draws
     * none, and views that slide (the drawer) move on only when drawn.
     */
    public void drawFrames(Activity activity, long millis) {
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            screen.draw(canvas);
            pause(16);
        } while (System.currentTimeMillis() < end);
    }

    /** Turns the host for the given time, so worker threads and their callbacks finish. */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            pause(20);
        } while (System.currentTimeMillis() < end);
        step();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
