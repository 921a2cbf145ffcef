/*
 * Base class for the UI tests. Before each test a new Host launches MainActivity, and after each
 * test that host is closed. The helpers drive the toolbar, drawer, category list, search and book
 * rows. Helpers that start a load wait through Host: waitUntil polls a condition while turning the
 * main looper, and settle turns it for a fixed time so worker threads and their callbacks finish.
 * row, text and rowCount read whatever list is on screen at that moment, so subclasses call them
 * only after opening or waiting for that list.
 */
package com.fenrevel.audiobooks2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrevel.audiobooks2.fragments.BookListFragment;
import com.fenrevel.audiobooks2.fragments.BookListFragmentDB;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The app as its user meets it: launched by Host, then driven through its views. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Host host;
    protected MainActivity activity;

    @Before
    public void launch() {
        host = new Host();
        activity = host.launch();
    }

    @After
    public void close() {
        host.close();
    }

    protected String title() {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    /**
     * performIdentifierAction fires the toolbar item as a tap would. The settle gives a resulting
     * fragment change or dialog time to appear.
     */
    protected void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        host.settle(100);
    }

    /**
     * There is no settle here; callers wait themselves, for a list or a title, depending on the
     * screen chosen.
     */
    protected void drawer(int id) {
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        navigationView.getMenu().performIdentifierAction(id, 0);
    }

    protected void openCategory(String name) {
        ListView categories = activity.findViewById(R.id.list_view);
        for (int i = 0; i < categories.getCount(); i++) {
            // Each category item is a Map whose "name" entry holds the shown name. The first match
            // is clicked, and if nothing matches the test fails.
            if (name.equals(((Map<?, ?>) categories.getItemAtPosition(i)).get("name"))) {
                categories.performItemClick(categories.getChildAt(i), i, i);
                waitForList();
                return;
            }
        }
        throw new AssertionError("no category " + name);
    }

    /** Waits until a book list (from the server or a table) has stopped loading. */
    protected void waitForList() {
        // Both fragments' static bookListGetter fields must be null, meaning no fetch is in
        // progress. The list must also show rows or one of the two messages, so a list still being
        // fetched does not pass as loaded.
        host.waitUntil("the book list", () -> {
            RecyclerView list = activity.findViewById(R.id.recycler_view);
            return list != null && list.getAdapter() != null
                    && BookListFragment.bookListGetter == null && BookListFragmentDB.bookListGetter == null
                    && (list.getAdapter().getItemCount() > 0 || visible(R.id.no_result_tv)
                    || visible(R.id.connection_error_tv));
        });
        host.settle(50);
    }

    protected boolean visible(int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    protected RecyclerView list() {
        return activity.findViewById(R.id.recycler_view);
    }

    /** The row at this position, scrolled into view. */
    protected View row(int position) {
        // Scrolling first makes the RecyclerView bind a holder for that position, so positions
        // that start off screen still get a view.
        list().scrollToPosition(position);
        host.settle(50);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    protected String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected int rowCount() {
        return list().getAdapter().getItemCount();
    }

    /** Opens the book in this row and waits for its playlist. */
    protected void openBook(int position) {
        row(position).performClick();
        // The book screen counts as ready once its playlist spinner holds at least one track.
        host.waitUntil("the playlist", () -> {
            Spinner playlist = activity.findViewById(R.id.playlist_spinner);
            return playlist != null && playlist.getAdapter() != null && playlist.getAdapter().getCount() > 0;
        });
        host.settle(100);
    }

    protected void search(String text) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
        // Expanding the item creates its SearchView. setQuery with submit true then sends the
        // query as the search key would.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, true);
        waitForList();
    }

    /** Opens the first book found by this search. */
    protected void openBook(String search) {
        search(search);
        openBook(0);
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        // This uses step rather than settle, so only what is due now runs; callers wait for the
        // effect themselves.
        host.step();
    }

    protected Intent nextActivity() {
        // Robolectric records started activities instead of launching them. This takes the next
        // one off that queue, or null if there is none.
        return shadowOf(activity).getNextStartedActivity();
    }
}
