package com.fenrevel.audiobooks2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.fenrevel.audiobooks2.service.ExitTimerService;
import com.fenrevel.audiobooks2.service.PlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The part of Android that Robolectric leaves to its caller: the app's two services are created
 * and handed out on bindService, started and stopped service intents reach them, the media player
 * knows how long each track is, and the main looper runs while worker threads finish.
 */
public class Host {

    public static final int TRACK_MS = 600000;

    public final Application app = RuntimeEnvironment.getApplication();
    public final PlayerService playerService;
    public final ExitTimerService exitTimerService;
    private int startId;

    public Host() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
            }
        });
        playerService = Robolectric.buildService(PlayerService.class).create().get();
        exitTimerService = Robolectric.buildService(ExitTimerService.class).create().get();
        offerForBinding(PlayerService.class, playerService);
        offerForBinding(ExitTimerService.class, exitTimerService);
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

    /** One turn of the host: service intents are delivered, then the main looper runs. */
    public void step() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            serviceFor(intent).onStartCommand(intent, 0, ++startId);
        while ((intent = shadowOf(app).getNextStoppedService()) != null)
            serviceFor(intent).onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Service serviceFor(Intent intent) {
        String name = intent.getComponent().getClassName();
        return name.equals(PlayerService.class.getName()) ? playerService : exitTimerService;
    }

    public interface Condition {
        boolean holds();
    }

    /** Turns the host until the condition holds; fails after ten seconds. */
    public void waitUntil(String what, Condition condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            step();
            if (condition.holds())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            pause(20);
        }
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
