/*
 * Tests of what the app stores on the device, and of its exit paths. They cover favorites and
 * history, the last book reached from the drawer's playback item, saving a book's tracks to the
 * public Music folder and deleting them, and share, vk, exit and back. Database state is checked
 * through rows, which opens a DBHelper on the same tables the app writes. Files are checked under
 * Music, in folders named after the book with a number suffix. startSaving goes through the menu,
 * the granted storage permission and Yes in the save dialog. waitForSaved then waits for the
 * dialog to go and three playlist rows to appear.
 */
package com.fenrevel.audiobooks2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.ProgressBar;

import com.fenrevel.audiobooks2.database.DBHelper;
import com.fenrevel.audiobooks2.fragments.PlaybackFragment;
import com.fenrevel.audiobooks2.service.ExitTimerService;
import com.fenrevel.audiobooks2.service.PlayerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Favorites, history, the last book, saving and deleting, share, VK, exit, back. */
public class LibraryTest extends AppTest {

    @Test
    public void starTogglesFavoritesAndTheFavoritesScreenListsThemNewestFirst() {
        // openBook with a string searches, then opens the first hit.
        openBook("frost");
        menu(R.id.action_favorite);
        // The favorite state is read from the resource id the star icon was created from, and it
        // is polled because the icon changes after the menu action.
        waitForIcon(R.id.action_favorite, R.drawable.ic_favorite_black_24dp);
        openBook("glass");
        // Opening a book that is not a favorite resets the star to its border icon.
        waitForIcon(R.id.action_favorite, R.drawable.ic_favorite_border_black_24dp);
        menu(R.id.action_favorite);
        waitForIcon(R.id.action_favorite, R.drawable.ic_favorite_black_24dp);

        drawer(R.id.nav_favorite);
        waitForList();
        // Glass Orchard, starred last, comes before Frost Gate.
        assertEquals(activity.getString(R.string.favorite), title());
        assertEquals("Glass Orchard", text(row(0), R.id.title_tv));
        assertEquals("Frost Gate", text(row(1), R.id.title_tv));

        openBook(1);
        assertEquals("Frost Gate", title());
        waitForIcon(R.id.action_favorite, R.drawable.ic_favorite_black_24dp);
        // Unstarring Frost Gate from the favorites screen leaves one row in the favorite table.
        menu(R.id.action_favorite);
        waitForIcon(R.id.action_favorite, R.drawable.ic_favorite_border_black_24dp);
        assertEquals(1, rows("favorite", null));
    }

    @Test
    public void historyListsOpenedBooksAndIsClearedOnlyOnYes() {
        openBook("frost");
        openBook("glass");
        drawer(R.id.nav_history);
        waitForList();
        assertEquals(activity.getString(R.string.history), title());
        assertEquals("Glass Orchard", text(row(0), R.id.title_tv));
        assertEquals("Frost Gate", text(row(1), R.id.title_tv));

        menu(R.id.clear_history);
        // The negative button keeps both history rows.
        answerClearHistory(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, rows("history", null));

        menu(R.id.clear_history);
        answerClearHistory(DialogInterface.BUTTON_POSITIVE);
        // The table is polled until empty. The history screen must then show the empty-result
        // message.
        host.waitUntil("an empty history", () -> rows("history", null) == 0);
        drawer(R.id.nav_history);
        waitForList();
        assertTrue(visible(R.id.no_result_tv));
    }

    @Test
    public void drawerPlaybackContinuesTheLastBookAndStaysPutWithoutOne() {
        // With no book opened yet, the playback item leaves the category screen in place.
        drawer(R.id.nav_playback);
        host.settle(300);
        assertEquals(activity.getString(R.string.category), title());

        openBook("frost");
        drawer(R.id.nav_category);
        host.settle(100);
        assertEquals(activity.getString(R.string.category), title());
        drawer(R.id.nav_playback);
        // Once a book has been opened, the playback item returns to it and shows its playlist.
        host.waitUntil("the last book", () -> "Frost Gate".equals(title()));
        assertNotNull(activity.findViewById(R.id.playlist_spinner));
    }

    @Test
    public void savingDownloadsEveryTrackThenPlaysTheFiles() {
        openBook("frost");
        String hash = PlaybackFragment.getBook().url_hash;
        startSaving();
        ProgressBar progress = saveDialog().getView().findViewById(R.id.progressBar);
        // Waiting for progress 1 catches the dialog while the save is still running. Its maximum
        // equals the three tracks.
        host.waitUntil("the first track saved", () -> progress.getProgress() >= 1);
        assertEquals(3, progress.getMax());
        waitForSaved(hash);

        File folder = new File(music(), "Frost Gate_0");
        // Each chapter file sits in Frost Gate_0, is named after its title with .mp3, and has the
        // same byte length.
        for (int i = 1; i <= 3; i++)
            assertEquals(32109, new File(folder, "Chapter " + i + ".mp3").length());
        waitForIcon(R.id.action_save, R.drawable.ic_delete_forever_black_24dp);
        // After saving, the playlist holds the three local entries, and play starts the media
        // player on the first file's path rather than a server address.
        host.waitUntil("the saved playlist", () -> PlaybackFragment.getBook().playlistMp3Array.size() == 3);
        click(R.id.play_pause_tb);
        host.waitUntil("playing", () -> host.player.isPlaying());
        assertEquals(DataSource.toDataSource(new File(folder, "Chapter 1.mp3").getPath()),
                shadowOf(host.player).getDataSource());
    }

    @Test
    public void cancellingASaveStopsItAndDeletesWhatWasSaved() {
        openBook("frost");
        String hash = PlaybackFragment.getBook().url_hash;
        startSaving();
        ProgressBar progress = saveDialog().getView().findViewById(R.id.progressBar);
        // Cancel is pressed after the first track is saved and while the second is underway, shown
        // by two playlist rows.
        host.waitUntil("the first track saved and the second begun",
                () -> progress.getProgress() >= 1 && rows("playlist", hash) == 2);

        saveDialog().getView().findViewById(R.id.сancel_btn).performClick();

        // Cancelling must delete both the book's playlist rows and its folder, and afterwards the
        // save dialog is gone.
        host.waitUntil("the book deleted", () -> rows("playlist", hash) == 0
                && !new File(music(), "Frost Gate_0").exists());
        host.settle(500);
        assertNull(saveDialog());
        assertFalse(new File(music(), "Frost Gate_0").exists());
    }

    @Test
    public void aTrackTheServerCannotGiveEndsInAToastAndTheBookDeleted() {
        // This book has a track the server cannot give, so saving shows the write_error toast and
        // deletes what was saved.
        openBook("evening");
        String hash = PlaybackFragment.getBook().url_hash;
        startSaving();

        host.waitUntil("the error", () -> ShadowToast.showedToast(activity.getString(R.string.write_error)));
        host.waitUntil("the book deleted", () -> rows("playlist", hash) == 0
                && !new File(music(), "Evening Train_0").exists());
    }

    @Test
    public void aConnectionErrorAfterTheScreenTurnedStillEndsTheSave() {
        // The activity is built through a controller instead of host.launch, so it can be
        // recreated as on a screen turn.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName())).setup();
        activity = screen.get();
        host.settle(300);
        openBook("frost");
        // a track named without its address can't be connected to
        PlaybackFragment.getBook().playlistMp3Array.set(0, "chapter1.mp3");
        List<Runnable> held = new ArrayList<>();
        // Holding AsyncTasks keeps the download from starting until after recreate. Once released,
        // the task fails on the bad track name and must still close the save dialog, which
        // saveDialog looks up in the new activity.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        startSaving();

        screen.recreate();
        activity = screen.get();
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable task : held)
            new Thread(task).start();

        host.waitUntil("the end of the save", () -> saveDialog() == null);
    }

    @Test
    public void downloadFolderRules() {
        // a folder that exists already gets the next number
        assertTrue(new File(music(), "Frost Gate_0").mkdirs());
        openBook("frost");
        startSaving();
        waitForSaved(PlaybackFragment.getBook().url_hash);
        // Because Frost Gate_0 already exists, the three tracks go into Frost Gate_1.
        assertEquals(3, new File(music(), "Frost Gate_1").list().length);

        // a track title leading out of the book's folder stops the download
        openBook("glass");
        // A title with two parent steps would name a file above Music. No escape.mp3 may appear in
        // Music's parent, and the book ends with no playlist rows.
        PlaybackFragment.getBook().playlistTitleArray.set(0, "../../escape");
        startSaving();
        host.waitUntil("the end of the download", () -> saveDialog() == null);
        host.settle(300);
        assertFalse(new File(music().getParentFile(), "escape.mp3").exists());
        assertEquals(0, rows("playlist", PlaybackFragment.getBook().url_hash));
    }

    @Test
    public void deletingASavedBookAsksAndYesRemovesItsFilesAndRows() {
        openBook("frost");
        String hash = PlaybackFragment.getBook().url_hash;
        startSaving();
        waitForSaved(hash);
        File folder = new File(music(), "Frost Gate_0");

        // On a saved book, the save item asks for the permission and then opens the delete_book
        // dialog.
        menu(R.id.action_save);
        host.grantRequestedPermissions(activity);
        host.waitUntil("the delete dialog", () -> deleteDialog() != null);
        // Cancel keeps the three rows, the folder and the delete icon.
        deleteDialog().getView().findViewById(R.id.сancel_btn).performClick();
        host.settle(300);
        assertEquals(3, rows("playlist", hash));
        assertTrue(folder.exists());
        waitForIcon(R.id.action_save, R.drawable.ic_delete_forever_black_24dp);

        menu(R.id.action_save);
        host.grantRequestedPermissions(activity);
        host.waitUntil("the delete dialog", () -> deleteDialog() != null);
        // Yes removes the rows and the folder, and the icon returns to save. The playlist is
        // loaded from the server again, so its first entry is an http address.
        deleteDialog().getView().findViewById(R.id.yes_btn).performClick();
        host.waitUntil("the book deleted", () -> rows("playlist", hash) == 0 && !folder.exists());
        waitForIcon(R.id.action_save, R.drawable.ic_save_black_24dp);
        host.waitUntil("the playlist from the server", () -> PlaybackFragment.getBook().playlistMp3Array.size() == 3
                && PlaybackFragment.getBook().playlistMp3Array.get(0).startsWith("http"));
    }

    @Test
    public void shareVkAndExit() {
        // share starts a chooser wrapping a SEND intent whose text is app_url.
        menu(R.id.share);
        Intent chooser = nextActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.app_url), send.getStringExtra(Intent.EXTRA_TEXT));

        // vk starts a VIEW intent on vk_url.
        menu(R.id.vk);
        Intent vk = nextActivity();
        assertEquals(Intent.ACTION_VIEW, vk.getAction());
        assertEquals(activity.getString(R.string.vk_url), vk.getDataString());

        openBook("frost");
        click(R.id.play_pause_tb);
        host.waitUntil("playing", () -> host.player.isPlaying());
        // Exit during playback finishes the activity, stops both services and clears the current
        // book.
        menu(R.id.action_exit);
        host.settle(100);
        assertTrue(activity.isFinishing());
        assertTrue(host.stoppedServices.contains(PlayerService.class.getName()));
        assertTrue(host.stoppedServices.contains(ExitTimerService.class.getName()));
        assertNull(PlaybackFragment.getBook());
    }

    @Test
    public void backClosesTheDrawerFirstThenGoesToThePreviousScreen() {
        openCategory("Fantasy");
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        // drawFrames is needed here because the drawer's slide only advances while it is drawn.
        host.drawFrames(activity, 600);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // The first back closes the drawer and keeps the Fantasy list. The second back returns to
        // the category screen.
        activity.onBackPressed();
        host.drawFrames(activity, 600);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("Fantasy", title());

        activity.onBackPressed();
        host.settle(100);
        assertEquals(activity.getString(R.string.category), title());
    }

    private File music() {
        // The public Music directory, where saved books get their folders.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    }

    /** Save menu item, the storage permission granted, then Yes in the save dialog. */
    private void startSaving() {
        menu(R.id.action_save);
        host.grantRequestedPermissions(activity);
        // The dialog's view exists only after the fragment is added, so both are waited for before
        // Yes is tapped.
        host.waitUntil("the save dialog", () -> saveDialog() != null && saveDialog().getView() != null);
        saveDialog().getView().findViewById(R.id.yes_btn).performClick();
        // A single step delivers the tap; each caller waits for its own outcome.
        host.step();
    }

    private void waitForSaved(String hash) {
        host.waitUntil("the book saved", () -> saveDialog() == null && rows("playlist", hash) == 3);
    }

    private DialogFragment saveDialog() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("save_book");
    }

    private DialogFragment deleteDialog() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("delete_book");
    }

    private void answerClearHistory(int button) {
        // The settle lets the del_history dialog fragment show and create its Dialog before the
        // button is looked up.
        host.settle(100);
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("del_history")).getDialog();
        ((AlertDialog) dialog).getButton(button).performClick();
        host.settle(300);
    }

    private void waitForIcon(int item, int icon) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // getCreatedFromResId gives the drawable's resource id, so icon states compare without
        // reading bitmaps. The resource entry name labels a timeout.
        host.waitUntil("icon " + activity.getResources().getResourceEntryName(icon), () ->
                shadowOf(toolbar.getMenu().findItem(item).getIcon()).getCreatedFromResId() == icon);
    }

    /** Rows of the table, all or those of one book. */
    private int rows(String table, String hash) {
        // A null hash counts every row. Otherwise only rows whose url column equals the book's
        // url_hash are counted.
        try (DBHelper db = new DBHelper(activity); Cursor cursor = db.getReadableDatabase().query(table, null,
                hash == null ? null : "url = ?", hash == null ? null : new String[]{hash}, null, null, null)) {
            return cursor.getCount();
        }
    }
}
