/*
 * Runs a sleep-style exit countdown. A start intent carrying TIME_TO_EXIT in milliseconds sets an
 * absolute deadline and starts a Timer that ticks once a second. Each tick either reports the
 * remaining milliseconds to the update listener or, once the deadline has passed, stops the timer,
 * calls the exit listener or else relaunches MainActivity with an exit flag, and stops the
 * service. Clients bind to obtain the service through ExitTimerBinder and register listeners.
 * Unbinding clears only the update listener.
 */
package com.fenrevel.audiobooks2.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.fenrevel.audiobooks2.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

public class ExitTimerService extends Service {

    private final int DELAY_FIRST_TIME = 1000;
    /**
     * In milliseconds. It serves as both the initial delay and the period of the countdown timer.
     */
    private final int UPDATE_TIME = 1000;


    private CircleExitTimerUpdater circleExitTimerUpdater;
    private Timer circleExitTimer;

    private OnExitTimerUpdateListener onExitTimerUpdateListener;
    private OnExitListener onExitListener;
    /**
     * An absolute wall-clock deadline in milliseconds, compared against currentTimeMillis on each
     * tick.
     */
    private long exitTime = 0;
    public static final String TIME_TO_EXIT = "time_to_exit";


    ExitTimerBinder exitTimerBinder = new ExitTimerBinder();

    public class ExitTimerBinder extends Binder {
        public ExitTimerService getService() {
            return ExitTimerService.this;
        }
    }

    public void setOnExitTimerUpdateListener(OnExitTimerUpdateListener onExitTimerUpdateListener) {
        this.onExitTimerUpdateListener = onExitTimerUpdateListener;
    }


    public void setOnExitListener(OnExitListener onExitListener) {
        this.onExitListener = onExitListener;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // A missing extra reads as 0. A zero or negative value cancels any running countdown and
        // starts none. For 600000, the deadline is 10 minutes ahead and the first tick, about one
        // second later, reports roughly 599000.
        long time = intent.getLongExtra(TIME_TO_EXIT, 0);

        // Any previous countdown is stopped first, so a new start replaces it instead of running
        // two timers.
        stopCircleExitTimerUpdater();

        if (time > 0) {
            exitTime = System.currentTimeMillis() + time;

            startCircleExitTimerUpdater();
        }

        Log.d("AudioBooks", "onStartCommand ExitTimerService ");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopCircleExitTimerUpdater();
        Log.d("AudioBooks", "onDestroy ExitTimerService ");
    }

    @Override
    public IBinder onBind(Intent intent) {

        return exitTimerBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // The exit listener is kept, so an exit can still reach it after clients unbind.
        setOnExitTimerUpdateListener(null);

        return super.onUnbind(intent);
    }

    /**
     * Called from the timer thread, so both listeners run off the main thread.
     */
    private void stopAndExit() {
        stopCircleExitTimerUpdater();

        if (onExitListener != null) {
            onExitListener.onExit();
        } else {
            sendIntent();
        }

        Log.d("AudioBooks", " stopAndExit ExitTimerService");

        stopSelf();
    }

    private void sendIntent() {

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("is_exit", true);
        // NEW_TASK is required to start an activity from a service context. CLEAR_TASK replaces
        // whatever task was showing.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void startCircleExitTimerUpdater() {

        circleExitTimerUpdater = new CircleExitTimerUpdater();
        circleExitTimer = new Timer();
        circleExitTimer.schedule(circleExitTimerUpdater, UPDATE_TIME, UPDATE_TIME);

        Log.d("AudioBooks", "CircleExitTimerUpdater started");
    }

    public void stopCircleExitTimerUpdater() {

        // If no updater exists, the null dereference is caught and logged. That lets this be
        // called whether or not a countdown is running. The timer is cancelled too, so its thread
        // ends.
        try {
            circleExitTimerUpdater.cancel();
            circleExitTimer.cancel();
            circleExitTimerUpdater = null;
            Log.d("AudioBooks", "CircleExitTimerUpdater canceled");
        } catch (Exception e) {
            Log.d("AudioBooks", "CircleExitTimerUpdater does not exist");
        }

    }

    class CircleExitTimerUpdater extends TimerTask {

        public void run() {
            long timeToExit = exitTime - System.currentTimeMillis();

            // At exactly zero remaining, one more update reporting 0 is sent, and exit happens on
            // the following tick.
            if (timeToExit < 0) {
                stopAndExit();
            } else {
                if (onExitTimerUpdateListener != null) {
                    onExitTimerUpdateListener.onUpdateExitTimer(timeToExit);
                }
            }
        }
    }

    public interface OnExitTimerUpdateListener {
        /**
         * Receives the remaining milliseconds until exit.
         */
        void onUpdateExitTimer(Long time);
    }

    public interface OnExitListener {
        void onExit();
    }

}
