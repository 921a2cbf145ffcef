/*
 * Drives playback end to end through the screen, the media session controller and the player's
 * notification, then checks the player shadow, the published playback state, the history table and
 * the exit timer. Each test opens a book, presses buttons or sends transport controls, and then
 * waits on the controller's state or the player's data source before it asserts, because the
 * service answers asynchronously. The private helpers at the end share the inherited host and
 * activity. waitForState and waitUntilPlaying poll and then settle a further 100 ms. track builds
 * the expected URL, and savedPosition reads the history row directly.
 */
package com.fenrevel.audiobooks2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.fenrevel.audiobooks2.database.AddTrackToPlaylistTableThread;
import com.fenrevel.audiobooks2.database.DBHelper;
import com.fenrevel.audiobooks2.fragments.BookListFragment;
import com.fenrevel.audiobooks2.fragments.PlaybackFragment;
import com.fenrevel.audiobooks2.service.ExitTimerService;
import com.fenrevel.audiobooks2.service.PlayerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Playback, the kept position, the notification, the restart and the exit timer. */
public class PlaybackTest extends AppTest {

    @Test
    public void playAndPauseDriveThePlayerAndTheScreenFollows() {
        openBook("frost");
        // while another app holds the audio focus, play from a headset does nothing, each time
        ShadowAudioManager audio = shadowOf((AudioManager) host.playerService.getSystemService(Context.AUDIO_SERVICE));
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        // Two plays, settled apart, check that neither a first nor a repeated request starts the
        // player while the focus is refused.
        host.controller().getTransportControls().play();
        host.settle(100);
        host.controller().getTransportControls().play();
        host.settle(400);
        assertFalse(host.player.isPlaying());
        // Focus is granted again so that the click below can take it and start playing.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);

        click(R.id.play_pause_tb);
        waitForState(PlaybackStateCompat.STATE_PLAYING);
        // track(1) is the first chapter's URL, so playback must start at the top of the playlist.
        assertEquals(track(1), shadowOf(host.player).getDataSource());
        assertTrue(host.player.isPlaying());
        // The bar counts whole seconds, since its max is TRACK_MS / 1000. Waiting for at least 75
        // allows for the bar updating a little after the jump.
        host.jump(Duration.ofSeconds(75));
        SeekBar trackBar = activity.findViewById(R.id.track_sbar);
        host.waitUntil("the track bar", () -> trackBar.getProgress() >= 75);
        assertTrue(((ToggleButton) activity.findViewById(R.id.play_pause_tb)).isChecked());
        assertEquals(Host.TRACK_MS / 1000, trackBar.getMax());
        // "01:1" matches any time from 01:10 to 01:19, so 75 s shows as 01:15 and a few seconds of
        // drift still pass.
        assertTrue(text(activity.findViewById(R.id.controls_fragment), R.id.track_time_tv).startsWith("01:1"));

        click(R.id.play_pause_tb);
        waitForState(PlaybackStateCompat.STATE_PAUSED);
        assertFalse(host.player.isPlaying());
        assertFalse(((ToggleButton) activity.findViewById(R.id.play_pause_tb)).isChecked());
    }

    @Test
    public void playAfterStopResumesFromTheSavedPosition() {
        playFrostGate();
        host.jump(Duration.ofSeconds(90));
        // The book's track_position is in seconds, so the kept position must reach 90 before
        // stopping.
        host.waitUntil("the kept position", () -> PlaybackFragment.getBook().track_position >= 90);

        // Stop, not pause: the next play must take the position from the kept value, checked below
        // in milliseconds (90 s is 90000).
        click(R.id.stop_ib);
        waitForState(PlaybackStateCompat.STATE_STOPPED);
        assertFalse(host.player.isPlaying());
        click(R.id.play_pause_tb);
        waitForState(PlaybackStateCompat.STATE_PLAYING);

        assertTrue(host.player.getCurrentPosition() >= 90000);
    }

    @Test
    public void nextAndPreviousChangeTrackEvenWhilePausedAndNextAfterTheLastStops() {
        playFrostGate();
        // Taken while playing, so the same lock can be checked for release after the pause.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();

        click(R.id.next_ib);
        waitUntilPlaying(track(2));
        // The spinner's position is zero-based, so 1 is the second track.
        assertEquals(1, ((Spinner) activity.findViewById(R.id.playlist_spinner)).getSelectedItemPosition());
        click(R.id.play_pause_tb);
        waitForState(PlaybackStateCompat.STATE_PAUSED);
        assertFalse(wakeLock.isHeld());
        // Previous is pressed while paused. Playing afterwards must start track 1, which shows the
        // track changed without playback.
        click(R.id.prev_ib);
        click(R.id.play_pause_tb);
        waitUntilPlaying(track(1));
        click(R.id.next_ib);
        waitUntilPlaying(track(2));
        click(R.id.next_ib);
        waitUntilPlaying(track(3));

        // After the third and last track, next has nothing to move to and must end in STOPPED.
        click(R.id.next_ib);
        waitForState(PlaybackStateCompat.STATE_STOPPED);
        assertFalse(host.player.isPlaying());
    }

    @Test
    public void trackBarAndThirtySecondButtonsSeekWhilePlaying() {
        playFrostGate();

        SeekBar trackBar = activity.findViewById(R.id.track_sbar);
        // Waiting for the max to be the track's length in seconds keeps the drag to 200 inside the
        // bar's range.
        host.waitUntil("the track bar", () -> trackBar.getMax() == Host.TRACK_MS / 1000);
        drag(trackBar, 200);
        host.settle(100);
        // Integer division truncates milliseconds to whole seconds, so 200 400 ms reads as 200.
        assertEquals(200, host.player.getCurrentPosition() / 1000);
        // the buttons move on from the position of the last published state
        waitForPublishedPosition(200000);
        // From the published 200 s, forward 30 gives 230. The range up to 233 allows for play time
        // between the publish and the check.
        click(R.id.f30_ib);
        host.settle(100);
        assertSeconds(230, 233);
        waitForPublishedPosition(230000);
        click(R.id.r30_ib);
        host.settle(100);
        // Rewind 30 from the published 230 s gives 200, with the same slack for play time.
        assertSeconds(200, 204);
    }

    @Test
    public void speedSpinnerSetsTheSpeedAndOnlyQuarterStepsUpToTwoAreTaken() {
        playFrostGate();

        // the speed changes at once, not with the next state published each second
        long published = host.controller().getPlaybackState().getLastPositionUpdateTime();
        // A fresh publish has just happened, so the next one is about a second away. The 200 ms
        // settle below is shorter than that, so the speed seen must come from the selection
        // itself.
        host.waitUntil("a state published", () -> host.controller().getPlaybackState().getLastPositionUpdateTime() != published);
        ((Spinner) activity.findViewById(R.id.speed_spinner)).setSelection(5);
        host.settle(200);
        // The assertion expects entry 5 of the speed list to be 1.5.
        assertEquals(1.5f, host.player.getPlaybackParams().getSpeed(), 0f);

        // 1.1 is not a quarter step, 2.25 is above two and 0 is below the range. Each must leave
        // the earlier 1.5 in place.
        for (float wrong : new float[]{1.1f, 2.25f, 0f}) {
            Bundle speed = new Bundle();
            speed.putFloat("speed", wrong);
            host.controller().getTransportControls().sendCustomAction("set_speed", speed);
            host.settle(50);
            // A delta of 0 demands the exact float, which quarter steps represent exactly.
            assertEquals(1.5f, host.player.getPlaybackParams().getSpeed(), 0f);
        }

        // a speed from another controller while paused keeps the player paused
        click(R.id.play_pause_tb);
        waitForState(PlaybackStateCompat.STATE_PAUSED);
        Bundle speed = new Bundle();
        speed.putFloat("speed", 1.25f);
        host.controller().getTransportControls().sendCustomAction("set_speed", speed);
        host.settle(100);
        assertEquals(1.25f, host.player.getPlaybackParams().getSpeed(), 0f);
        // The speed must change without starting playback again.
        assertFalse(host.player.isPlaying());
    }

    @Test
    public void volumeBarSetsTheVolumeAndTheToggleMutes() {
        openBook("frost");
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        // The bar's value is taken as the STREAM_MUSIC volume index itself, so dragging to 3 gives
        // volume 3.
        drag(activity.findViewById(R.id.volume_sbar), 3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        click(R.id.volume_off_tb);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // A second click must unmute, so the toggle flips both ways.
        click(R.id.volume_off_tb);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void positionIsSavedWhilePlayingAndRestoredWhenTheBookIsOpenedAgain() {
        String hash = playSecondTrackForTwoMinutes();
        // Index 0 of savedPosition is the zero-based playlist position, so 1 means the second
        // track was saved.
        assertEquals(1, savedPosition(hash)[0]);

        // Opening another book and then coming back means the restore must come from the saved
        // row, not from state still held for the current book.
        openBook("glass");
        openBook("frost");
        assertEquals(1, ((Spinner) activity.findViewById(R.id.playlist_spinner)).getSelectedItemPosition());
        click(R.id.play_pause_tb);
        waitUntilPlaying(track(2));
        // Settling lets the restored seek reach the player. 120000 ms is the two minutes saved
        // earlier.
        host.settle(200);

        assertTrue(host.player.getCurrentPosition() >= 120000);
    }

    @Test
    public void notificationShowsTheTrackAndItsButtonsReachTheSession() throws Exception {
        playFrostGate();

        Notification playing = notification();
        // The title is the current track and the text is the book's author.
        assertEquals("Chapter 1", playing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Anna Berg", playing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, playing.actions.length);
        // There are three actions. The middle one toggles play and pause and is labelled pause
        // while playing.
        assertEquals(activity.getString(R.string.pause), playing.actions[1].title.toString());

        // Sending the action's intent must reach the session and pause the player, after which the
        // middle label flips to play.
        playing.actions[1].actionIntent.send();
        waitForState(PlaybackStateCompat.STATE_PAUSED);
        Notification paused = notification();
        assertEquals(activity.getString(R.string.play), paused.actions[1].title.toString());

        paused.actions[1].actionIntent.send();
        waitForState(PlaybackStateCompat.STATE_PLAYING);
        // The third action must move playback on to track 2.
        notification().actions[2].actionIntent.send();
        waitUntilPlaying(track(2));
    }

    @Test
    public void playerStartedWithoutABookPreparesTheLastBookPausedAtItsPosition() {
        playSecondTrackForTwoMinutes();

        // the process dies; the system starts the sticky player service again, with no intent
        host.close();
        host = new Host();
        // A null book shows that the new host starts without the playback state of the closed one.
        assertNull(PlaybackFragment.getBook());
        // A null intent with flags 0 and start id 1 is how the system restarts a sticky service.
        host.playerService.onStartCommand(null, 0, 1);
        // PAUSED rather than PLAYING: the last book is prepared at its position but not started.
        waitForState(PlaybackStateCompat.STATE_PAUSED);

        assertEquals("Frost Gate", PlaybackFragment.getBook().title);
        assertEquals(track(2), shadowOf(host.player).getDataSource());
        assertTrue(host.player.getCurrentPosition() >= 120000);
        assertFalse(host.player.isPlaying());
    }

    @Test
    public void exitTimerCountsDownAndExitsAndPositionZeroCancelsIt() {
        openBook("frost");
        Spinner timer = activity.findViewById(R.id.timer_spinner);
        View countdown = activity.findViewById(R.id.countdown_tv);

        // The assertions imply that entry 2 runs thirty minutes (29:5x right after the start) and
        // that entry 1 ends within fifteen.
        timer.setSelection(2);
        host.waitUntil("the countdown", () -> countdown.getVisibility() == View.VISIBLE);
        assertTrue(text(activity.findViewById(R.id.controls_fragment), R.id.countdown_tv).contains("29:5"));
        host.jump(Duration.ofMinutes(1));
        host.waitUntil("the countdown a minute on",
                () -> text(activity.findViewById(R.id.controls_fragment), R.id.countdown_tv).contains("28:5"));
        // Entry 0 cancels the timer. The countdown must hide, and a 31-minute jump past the
        // earlier 30 must not exit.
        timer.setSelection(0);
        host.settle(1500);
        assertEquals(View.INVISIBLE, countdown.getVisibility());
        host.jump(Duration.ofMinutes(31));
        host.settle(1500);
        assertFalse(activity.isFinishing());

        timer.setSelection(1);
        host.waitUntil("the countdown", () -> countdown.getVisibility() == View.VISIBLE);
        host.jump(Duration.ofMinutes(15));
        host.waitUntil("the exit", () -> activity.isFinishing());
        host.settle(100);
        // The exit sets MainActivity.isExit and stops both services, as recorded by the host.
        assertTrue(MainActivity.isExit);
        assertTrue(host.stoppedServices.contains(PlayerService.class.getName()));
        assertTrue(host.stoppedServices.contains(ExitTimerService.class.getName()));
    }

    @Test
    public void aSavedTrackThatIsGoneStopsPlaybackInsteadOfHanging() {
        search("harbour");
        // The first search result gets three playlist rows with local paths. They are inserted by
        // run() on this thread, so they exist before the book opens.
        String saved = BookListFragment.bookArrayList.get(0).url_hash;
        for (int i = 0; i < 3; i++) {
            new AddTrackToPlaylistTableThread(activity, saved, i, "Part " + i, "/saved/part" + i + ".mp3", "2").run();
            // as on a device, a file that is not there can't be opened
            ShadowMediaPlayer.addException(DataSource.toDataSource("/saved/part" + i + ".mp3"), new IOException("no such file"));
        }
        openBook(0);

        click(R.id.play_pause_tb);
        host.settle(300);

        // A file that fails to open must leave the state STOPPED, the button enabled and
        // unchecked, and no wake lock held.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, host.controller().getPlaybackState().getState());
        ToggleButton playPause = activity.findViewById(R.id.play_pause_tb);
        assertTrue(playPause.isEnabled() && !playPause.isChecked());
        // This passes either when no wake lock was ever made or when the last one was released.
        assertFalse(ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void exitTimerCountsDownOnASecondScreenOpenedWhileTheFirstIsOpen() {
        // the player's notification opens a new screen over the first, as its session activity
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(host.app, MainActivity.class)).setup().get();
        host.settle(300);
        openBook("frost");

        ((Spinner) activity.findViewById(R.id.timer_spinner)).setSelection(2);
        // The countdown must appear on the second screen, not only on the first.
        host.waitUntil("the countdown", () -> visible(R.id.countdown_tv));
    }

    @Test
    public void switchingBooksWhileASavedPlaylistLoadsStillLoadsTheNewBooksPlaylist() {
        search("harbour");
        String saved = BookListFragment.bookArrayList.get(0).url_hash;
        for (int i = 0; i < 3; i++)
            new AddTrackToPlaylistTableThread(activity, saved, i, "Part " + i, "/saved/part" + i + ".mp3", "2").run();
        List<Runnable> held = new ArrayList<>();
        // From here on, AsyncTasks are queued in held instead of running, so the first book's
        // saved-playlist load stalls.
        ShadowPausedAsyncTask.overrideExecutor(held::add);

        row(0).performClick();
        // The wait ensures the getter was queued before the book is switched.
        host.waitUntil("the saved playlist's getter", () -> !held.isEmpty());
        // Back to the list, then the second row is opened while the first load is still held.
        activity.onBackPressed();
        host.settle(100);
        row(1).performClick();
        host.settle(500);
        // The executor is restored first. The held tasks then run on threads of their own, so the
        // stale load finishes after the new book is shown.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable task : held)
            new Thread(task).start();
        // Both playlists have three entries, so the count alone can't tell them apart. The title
        // and "Chapter 1" below show that the saved book's "Part" rows did not overwrite the new
        // book.
        host.waitUntil("the new book's playlist", () -> playlist().getAdapter().getCount() == 3);

        assertEquals("The Harbour Murders", title());
        assertEquals("Chapter 1", playlist().getAdapter().getItem(0));
    }

    private void playFrostGate() {
        openBook("frost");
        click(R.id.play_pause_tb);
        waitForState(PlaybackStateCompat.STATE_PLAYING);
    }

    /** Plays Frost Gate's second track until two minutes of it are saved; returns the book's hash. */
    private String playSecondTrackForTwoMinutes() {
        playFrostGate();
        click(R.id.next_ib);
        waitUntilPlaying(track(2));
        String hash = PlaybackFragment.getBook().url_hash;
        host.jump(Duration.ofSeconds(120));
        // Index 1 is the saved track position in seconds, so 120 means two minutes were written.
        host.waitUntil("the saved position", () -> savedPosition(hash)[1] >= 120);
        return hash;
    }

    private Spinner playlist() {
        return activity.findViewById(R.id.playlist_spinner);
    }

    /** The playlist position and track position saved in the book's history row. */
    private int[] savedPosition(String hash) {
        // Try-with-resources closes both the cursor and the helper. The query reads the history
        // row whose url is the book's hash.
        try (DBHelper db = new DBHelper(activity); Cursor row = db.getReadableDatabase().query("history",
                new String[]{"playlist_position", "track_position"}, "url = ?", new String[]{hash}, null, null, null)) {
            // The test fails if no history row was saved for the hash.
            assertTrue(row.moveToFirst());
            return new int[]{row.getInt(0), row.getInt(1)};
        }
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification posted under id 404 and fails if there is none.
        Notification notification = shadowOf(manager).getNotification(404);
        assertNotNull(notification);
        return notification;
    }

    private DataSource track(int number) {
        // Replaces "/audiobooks" in base_url with the track path, so number 2 gives a URL ending
        // in /files/tracks/chapter2.mp3.
        return DataSource.toDataSource(host.app.getString(R.string.base_url).replace("/audiobooks",
                "/files/tracks/chapter" + number + ".mp3"));
    }

    /** A user's drag of the bar to this value. */
    private void drag(SeekBar bar, int progress) {
        // Wrapping setProgress in start and stop tracking calls makes it look like a touch, so any
        // code that acts when tracking stops runs. host.step then lets the result go through.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
        host.step();
    }

    private void waitForState(int state) {
        // The null check is needed because the controller has no state until the session publishes
        // one.
        host.waitUntil("playback state " + state, () -> host.controller().getPlaybackState() != null
                && host.controller().getPlaybackState().getState() == state);
        host.settle(100);
    }

    private void assertSeconds(int from, int to) {
        int seconds = host.player.getCurrentPosition() / 1000;
        // The message gives the actual seconds when the check fails.
        assertTrue(seconds + " s", seconds >= from && seconds <= to);
    }

    private void waitForPublishedPosition(long millis) {
        host.waitUntil("a published position of " + millis,
                () -> host.controller().getPlaybackState().getPosition() >= millis);
    }

    private void waitUntilPlaying(DataSource track) {
        // Both the data source and the PLAYING state must match, so a track that is loaded but not
        // yet started doesn't pass.
        host.waitUntil("playing " + track, () -> track.equals(shadowOf(host.player).getDataSource())
                && host.controller().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        host.settle(100);
    }
}
