/*
 * Tests of browsing against the catalog server that Host starts. They cover categories, book rows
 * and their fields, paging by scroll and by the page field, search, author and series links, books
 * with a litres_url and the show_litres setting that hides them, opening a book, and the
 * connection-error state. Each test starts on the launched category screen. Tests that depend on
 * the first-run show_litres dialog answer it first. Expected titles and counts come from the
 * server's catalog files: three categories, and a Fantasy category of seven books that takes more
 * than one page.
 */
package com.fenrevel.audiobooks2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import com.fenrevel.audiobooks2.database.DBHelper;
import com.fenrevel.audiobooks2.fragments.BookListFragment;
import com.fenrevel.audiobooks2.fragments.PlaybackFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** The catalog, from the server's replacement. */
public class CatalogTest extends AppTest {

    @Test
    public void categoriesAreListedFromTheServer() {
        ListView categories = activity.findViewById(R.id.list_view);
        // Three categories arrive, and no connection error shows, so the list came from the server
        // rather than from a failed load.
        assertEquals(3, categories.getCount());
        assertEquals("Fantasy", text(categories.getChildAt(0), android.R.id.text1));
        assertFalse(visible(R.id.connection_error_tv));
    }

    @Test
    public void categoryScreenOpenedAgainDuringTheFirstFetchIsFilledIn() {
        // The activity launched before the test is dropped, because this test needs AsyncTasks
        // held from the very start of a new process.
        host.close();
        host = new Host();
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask is kept in the list instead of run, so the first category fetch is still
        // pending when the drawer opens the category screen again. Released afterwards on plain
        // threads, the fetch must still fill the new screen's list and hide its progress bar.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        activity = host.launch();
        drawer(R.id.nav_category);
        // This commits the drawer's fragment change at once, so the new screen exists before the
        // held fetch runs.
        activity.getSupportFragmentManager().executePendingTransactions();
        // Passing null restores the normal executor for any later tasks.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable task : held)
            new Thread(task).start();

        ListView categories = activity.findViewById(R.id.list_view);
        host.waitUntil("the categories", () -> categories.getCount() == 3 && !visible(R.id.progressBar));
    }

    @Test
    public void categoryListShowsBooksWithTheirDetails() {
        openCategory("Fantasy");

        assertEquals("Fantasy", title());
        View first = row(0);
        assertEquals("Frost Gate", text(first, R.id.title_tv));
        assertEquals("Anna Berg", text(first, R.id.author_tv));
        assertEquals("12", text(first, R.id.rate_tv));
        assertEquals("Olga Lind", text(first, R.id.reader_tv));
        assertEquals("6:12:40", text(first, R.id.time_tv));
        assertTrue(text(first, R.id.description_tv).startsWith("A girl walks north"));
        // the series comes without its number
        assertEquals("The Northern Road", text(first, R.id.series_tv));
        // The first book in the static list carries an image after loading.
        assertNotNull(BookListFragment.bookArrayList.get(0).image);
    }

    @Test
    public void emptyCategorySaysNoResultNotConnectionError() {
        openCategory("Poetry");

        // Poetry has no books, so the empty state must be no_result_tv, with the connection error
        // hidden.
        assertTrue(visible(R.id.no_result_tv));
        assertFalse(visible(R.id.connection_error_tv));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        openCategory("Fantasy");
        int loaded = rowCount();
        // Fewer than seven rows means the first page did not hold the whole category, so scrolling
        // has a further page to load.
        assertTrue(loaded < 7);

        scrollToTheEnd();
        // A growing row count shows the new page arrived. waitForList then waits until no fetch is
        // running.
        host.waitUntil("the next page", () -> rowCount() > loaded);
        waitForList();

        // The first appended row shows the title at the same index of the static list, so the new
        // data reached the adapter.
        assertEquals(BookListFragment.bookArrayList.get(loaded).title, text(row(loaded), R.id.title_tv));
    }

    @Test
    public void pageFieldSetsThePageToLoad() {
        openCategory("Fantasy");
        int loaded = rowCount();
        EditText page = activity.findViewById(R.id.page_te);
        // Entering 1 and pressing Enter sets the page that the next scroll loads. The rows after
        // the loaded ones therefore start again with the category's first book.
        page.setText("1");
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        scrollToTheEnd();
        host.waitUntil("page 1 again", () -> rowCount() > loaded);
        waitForList();

        // Frost Gate heads the Fantasy list when it first opens, so this shows that page 1 was
        // loaded again.
        assertEquals("Frost Gate", BookListFragment.bookArrayList.get(loaded).title);
    }

    @Test
    public void searchFromTheToolbarListsMatchingBooks() {
        search("harbour");

        // A search shows its query as the toolbar title.
        assertEquals("harbour", title());
        assertEquals(2, rowCount());
        assertEquals("Ash Harbour", text(row(0), R.id.title_tv));
        assertEquals("The Harbour Murders", text(row(1), R.id.title_tv));
    }

    @Test
    public void authorAndSeriesTapsListTheirBooks() {
        openCategory("Detective");
        // Tapping a row's author lists that author's books, with the author name as title and two
        // rows.
        row(0).findViewById(R.id.author_tv).performClick();
        waitForList();
        assertEquals("Mara Quill", title());
        assertEquals(2, rowCount());

        search("glass");
        openBook(0);
        ((TabHost) activity.findViewById(R.id.tabHost)).setCurrentTab(1);
        activity.findViewById(R.id.description_fragment).findViewById(R.id.author_tv).performClick();
        waitForList();
        assertEquals("Tomas Reed", title());

        search("frost");
        // Tapping a row's series lists the three books of that series, titled with the series
        // name.
        row(0).findViewById(R.id.series_tv).performClick();
        waitForList();
        assertEquals("The Northern Road", title());
        assertEquals(3, rowCount());
    }

    @Test
    public void aRowReusedForALitresBookShowsItsLink() {
        answerFirstRunDialog(R.id.yes_btn);
        openCategory("Fantasy");
        // Pages load until all seven Fantasy books are in the list, so rows further down reuse the
        // view holders of earlier rows.
        while (rowCount() < 7) {
            int loaded = rowCount();
            scrollToTheEnd();
            host.waitUntil("the next page", () -> rowCount() > loaded);
            waitForList();
        }

        // back to the top and down again: only the Litres book's row shows the link
        for (int i = 0; i < 7; i++) {
            Book book = BookListFragment.bookArrayList.get(i);
            // A row shows the litres link, with non-zero width, only when the book's litres_url is
            // not empty, so a reused row must not keep the previous book's link. The title serves
            // as the assertion message.
            assertEquals(book.title, book.litres_url.isEmpty(), row(i).findViewById(R.id.litres_tv).getWidth() == 0);
        }
    }

    @Test
    public void litresLinkOpensTheBookPageWithThePartnerId() {
        search("meadow");
        row(0).findViewById(R.id.litres_tv).performClick();

        Intent intent = nextActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The link opens a VIEW intent on the book's address, with the litres_partner_ID string
        // appended as its query.
        assertEquals("https://example.com/litres/silent-meadow?" + activity.getString(R.string.litres_partner_ID),
                intent.getDataString());
    }

    @Test
    public void firstRunAnswerAndMenuCheckHideOrShowLitresBooksInEveryList() {
        // Answering No on first run leaves show_litres unchecked, so a search matching only such a
        // book finds nothing and shows the empty message.
        answerFirstRunDialog(R.id.no_btn);
        assertFalse(showLitresChecked());
        search("meadow");
        assertEquals(0, rowCount());
        assertTrue(visible(R.id.no_result_tv));

        // Checking the item shows the book again. Opening it and settling puts it in history.
        menu(R.id.show_litres);
        assertTrue(showLitresChecked());
        search("meadow");
        assertEquals(1, rowCount());
        row(0).performClick();
        host.settle(300);

        // Unchecking the item also hides that book in the history list, so the setting applies
        // beyond search.
        menu(R.id.show_litres);
        assertFalse(showLitresChecked());
        drawer(R.id.nav_history);
        waitForList();
        assertTrue(visible(R.id.no_result_tv));
    }

    @Test
    public void litresBookIsNotPlayedButOffered() {
        answerFirstRunDialog(R.id.yes_btn);
        search("meadow");
        row(0).performClick();
        // The longer settle gives the book screen time to open.
        host.settle(500);

        // The litres button opens the same partner address as the row link.
        activity.findViewById(R.id.litres_btn).performClick();
        assertEquals("https://example.com/litres/silent-meadow?" + activity.getString(R.string.litres_partner_ID),
                nextActivity().getDataString());

        // Play on such a book does not start playback. It shows the show_litres dialog with the
        // litres_error message instead.
        activity.findViewById(R.id.play_pause_tb).performClick();
        host.settle(100);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("show_litres");
        assertEquals(activity.getString(R.string.litres_error), text(dialog.getView(), R.id.message_tv));
    }

    @Test
    public void openingABookShowsItRecordsItAndLoadsItsPlaylist() {
        openCategory("Fantasy");
        openBook(0);

        assertEquals("Frost Gate", title());
        assertEquals("Frost Gate", text(activity.findViewById(R.id.header_layout), R.id.title_tv));
        Spinner playlist = activity.findViewById(R.id.playlist_spinner);
        assertEquals(3, playlist.getAdapter().getCount());
        assertEquals("Chapter 1", playlist.getAdapter().getItem(0));
        // The opened book's url_hash is stored under PLAYBACK_KEY as the last book, and the
        // history table gets exactly one row for it.
        String hash = PlaybackFragment.getBook().url_hash;
        assertEquals(hash, activity.getSharedPreferences(MainActivity.PREFERENCES_FILE_NAME, 0)
                .getString(MainActivity.PLAYBACK_KEY, null));
        // try-with-resources closes the cursor and the helper even when the count assertion fails.
        try (DBHelper db = new DBHelper(activity); Cursor history = db.getReadableDatabase()
                .query("history", null, "url = ?", new String[]{hash}, null, null, null)) {
            assertEquals(1, history.getCount());
        }

        // Searched again after being opened once, the book shows a rate of 13, one more than the
        // 12 in the category list.
        search("frost gate");
        assertEquals("13", text(row(0), R.id.rate_tv));
    }

    @Test
    public void serverDownShowsConnectionError() {
        host.close();
        host = new Host();
        // The server is stopped before launch, so the first category fetch fails.
        host.stopServer();
        activity = host.launch();
        assertTrue(visible(R.id.connection_error_tv));

        search("frost");

        // A search that cannot reach the server shows the connection error, not the empty-result
        // message.
        assertTrue(visible(R.id.connection_error_tv));
        assertFalse(visible(R.id.no_result_tv));
    }

    private boolean showLitresChecked() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.show_litres).isChecked();
    }

    /**
     * The first-run dialog is found by its show_litres tag. After a button is tapped it must be
     * removed from the fragment manager.
     */
    private void answerFirstRunDialog(int button) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("show_litres");
        dialog.getView().findViewById(button).performClick();
        host.settle(100);
        assertFalse(dialog.isAdded());
    }

    private void scrollToTheEnd() {
        // Scrolling 10000 pixels reaches past the last loaded row, which is what the paging tests
        // rely on to request the next page.
        list().scrollBy(0, 10000);
        host.settle(50);
    }

}
