/*
 * Provides the system media session service under Robolectric. Each MediaSession the app creates
 * gets a Record that holds two binder proxies: the session side stores the state, metadata and
 * launch intent and pushes state and metadata to registered controller callbacks, and the
 * controller side turns transport calls into calls on the session's CallbackStub. Calls are
 * dispatched by method name through proxy, which answers the Object methods itself and turns a
 * null result into a zero for primitive return types.
 */
package com.fenrevel.audiobooks2;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.ResultReceiver;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The system's media session service, which Robolectric leaves out: each MediaSession the app
 * creates gets a record, as on a device, that hands its controllers' commands and media buttons to
 * the session's callback, and the session's state, metadata and activity to its controllers. Named
 * in robolectric.properties, with an empty shadow for MediaController so that the real controller
 * talks to the record.
 */
@Implements(MediaSessionManager.class)
public class SessionService extends ShadowMediaSessionManager {

    /**
     * Each session gets its own Record, so sessions don't share state or controllers.
     */
    @Implementation
    protected ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle sessionInfo) {
        return new Record(callback, tag).session;
    }

    /** Empty in place of Robolectric's ShadowMediaController. */
    @Implements(MediaController.class)
    public static class RealMediaController {
    }

    /**
     * Receives a proxied binder call by method name and returns its result. A null result for a
     * primitive return type becomes that type's zero.
     */
    private interface Calls {
        Object call(String method, Object[] args) throws Exception;
    }

    private static class Record {
        final MediaSession.CallbackStub callback;
        final String tag;
        /**
         * Copy-on-write, so registering or unregistering while a state is being broadcast doesn't
         * break the loop's iteration.
         */
        final List<ISessionControllerCallback> controllers = new CopyOnWriteArrayList<>();
        /**
         * Volatile because the session side writes these fields while the controller side may read
         * them on another thread.
         */
        volatile PlaybackState state;
        volatile MediaMetadata metadata;
        volatile PendingIntent sessionActivity;
        final ISession session = proxy(ISession.class, new Binder(), this::onSession);
        final ISessionController controller = proxy(ISessionController.class, new Binder(), this::onController);

        Record(MediaSession.CallbackStub callback, String tag) {
            this.callback = callback;
            this.tag = tag;
        }

        /**
         * Calls made by the MediaSession. Any method not listed returns null.
         */
        Object onSession(String method, Object[] args) throws Exception {
            switch (method) {
                case "getController":
                    return controller;
                case "setPlaybackState":
                    // Stored before the broadcast, so a controller that asks for the state after
                    // the callback sees the same value.
                    state = (PlaybackState) args[0];
                    for (ISessionControllerCallback c : controllers)
                        c.onPlaybackStateChanged(state);
                    return null;
                case "setMetadata":
                    metadata = (MediaMetadata) args[0];
                    for (ISessionControllerCallback c : controllers)
                        c.onMetadataChanged(metadata);
                    return null;
                case "setLaunchPendingIntent":
                    sessionActivity = (PendingIntent) args[0];
                    return null;
                // Controllers are told the session is gone, but their callbacks stay in the list.
                case "destroySession":
                    for (ISessionControllerCallback c : controllers)
                        c.onSessionDestroyed();
                    return null;
                default:
                    return null;
            }
        }

        /**
         * Calls made by a MediaController. This process's pid and uid are passed as the caller's.
         * args[0] is the calling package in each transport call.
         */
        Object onController(String method, Object[] args) throws Exception {
            int pid = Process.myPid();
            int uid = Process.myUid();
            switch (method) {
                case "play": callback.onPlay((String) args[0], pid, uid); return null;
                case "pause": callback.onPause((String) args[0], pid, uid); return null;
                case "stop": callback.onStop((String) args[0], pid, uid); return null;
                case "next": callback.onNext((String) args[0], pid, uid); return null;
                case "previous": callback.onPrevious((String) args[0], pid, uid); return null;
                case "seekTo": callback.onSeekTo((String) args[0], pid, uid, (Long) args[1]); return null;
                case "sendCustomAction":
                    callback.onCustomAction((String) args[0], pid, uid, (String) args[1], (Bundle) args[2]);
                    return null;
                case "sendCommand":
                    callback.onCommand((String) args[0], pid, uid, (String) args[1], (Bundle) args[2],
                            (ResultReceiver) args[3]);
                    return null;
                case "sendMediaButton":
                    // The key event is wrapped in an ACTION_MEDIA_BUTTON intent, the form the
                    // session callback takes, and the call reports the button as handled.
                    callback.onMediaButtonFromController((String) args[0], pid, uid,
                            new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]));
                    return true;
                case "registerCallback":
                    // The callback is the second argument.
                    controllers.add((ISessionControllerCallback) args[1]);
                    return null;
                case "unregisterCallback":
                    IBinder gone = ((ISessionControllerCallback) args[0]).asBinder();
                    // Removal compares binders by identity, so a callback is dropped whichever
                    // object carries its binder.
                    controllers.removeIf(c -> c.asBinder() == gone);
                    return null;
                case "getPlaybackState": return state;
                case "getMetadata": return metadata;
                case "getLaunchPendingIntent": return sessionActivity;
                case "getTag": return tag;
                case "getPackageName": return RuntimeEnvironment.getApplication().getPackageName();
                default: return null;
            }
        }
    }

    /** A binder interface whose calls go to the record, as a call across processes would. */
    private static <T> T proxy(Class<T> type, IBinder binder, Calls calls) {
        // asBinder returns the given Binder, and identity-based equals and hashCode let proxies
        // sit in collections without reaching the record.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (self, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder": return binder;
                        case "hashCode": return System.identityHashCode(self);
                        case "equals": return self == args[0];
                        case "toString": return type.getSimpleName();
                    }
                    Object result = calls.call(method.getName(), args);
                    Class<?> returns = method.getReturnType();
                    // Unboxing null for a primitive return would throw. Element 0 of a fresh
                    // one-element array of that type is its zero, for example false for boolean or
                    // 0 for int.
                    if (result == null && returns.isPrimitive() && returns != void.class)
                        return Array.get(Array.newInstance(returns, 1), 0);
                    return result;
                }));
    }
}
