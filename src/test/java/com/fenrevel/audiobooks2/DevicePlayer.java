package com.fenrevel.audiobooks2;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Robolectric's MediaPlayer, which leaves out playback parameters, with the device's part that
 * keeps them and, as a device does, starts a prepared or paused player on a speed other than zero.
 * Named in robolectric.properties.
 */
@Implements(MediaPlayer.class)
public class DevicePlayer extends ShadowMediaPlayer {

    private PlaybackParams playbackParams = new PlaybackParams();

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return playbackParams;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        playbackParams = params;
        if (params.getSpeed() != 0 && (getState() == State.PREPARED || getState() == State.PAUSED))
            start();
    }
}
