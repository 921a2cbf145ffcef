/*
 * Builds, but does not post, a media-style notification for the session's current track. The
 * controller's metadata supplies the title, subtitle, description and large icon. Tapping the
 * notification opens the session activity, and dismissing it sends a media-button stop. Metadata
 * must be set on the session before the call, because the description is read from it with no
 * check. The caller posts the returned builder and adds any small icon or actions it needs.
 */
package com.fenrevel.audiobooks2.service;

import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

/**
 * Starts a media notification from the session's current metadata: title, text and art of the
 * track, a tap opens the session activity, dismissing it sends stop to the session.
 */
public class MediaStyleHelper {

    public static NotificationCompat.Builder from(Context context, MediaSessionCompat mediaSession,
                                                  String channelId) {
        MediaControllerCompat controller = mediaSession.getController();
        MediaDescriptionCompat description = controller.getMetadata().getDescription();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        // MediaStyle is tied to the session token, so system media controls act on this session.
        // VISIBILITY_PUBLIC lets the full content show on the lock screen.
        builder.setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setSubText(description.getDescription())
                .setLargeIcon(description.getIconBitmap())
                .setContentIntent(controller.getSessionActivity())
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context,
                        PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken()));
        // The builder comes back unposted, so the caller can still add actions and a small icon
        // before notifying.
        return builder;
    }
}
