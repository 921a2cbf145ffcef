/*
 * Shows a paged list of books fetched from the site by a BookListGetter and opens playback when
 * one is tapped. The getter, the book list and the command, param and title are static, so they
 * outlive each view and each instance; page and newCategoryFlag are per instance. setLink stores a
 * new category, clears the shared list and raises newCategoryFlag. The next onCreateView then
 * builds the page box and RecyclerView, and createRecyclerView either starts a fetch or relinks
 * the getter already running to the new adapter. onGetterPostExecute decides from list sizes
 * whether to show the no-result or connection-error text.
 */
package com.fenrevel.audiobooks2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrevel.audiobooks2.Book;
import com.fenrevel.audiobooks2.MainActivity;
import com.fenrevel.audiobooks2.R;
import com.fenrevel.audiobooks2.adapters.BookListAdapter;
import com.fenrevel.audiobooks2.getters.BookListGetter;

import java.util.ArrayList;

public class BookListFragment extends Fragment {
    public static final String TAG = "book_list";
    private View fragmentView;
    public static BookListGetter bookListGetter;
    public static ArrayList<Book> bookArrayList;
    private static String title;
    private static String command;
    private static String param;
    private String page;
    private boolean newCategoryFlag;

    private void setTitle(String _title) {
        title = _title;
    }

    public void setCommand(String _command) {
        command = _command;
    }

    public void setParam(String _param) {
        param = _param;
    }

    public void setPage(String _page) {
        page = _page;
    }

    public void setLink(String command, String param, String title, String page) {
        setCommand(command);
        setParam(param);
        setTitle(title);
        setPage(page);
        // A fetch still running for the old category is cancelled and its end-of-fetch handling
        // run at once, before the shared list is cleared below.
        if (bookListGetter != null) {
            bookListGetter.cancel(true);
            onGetterPostExecute();
        }

        // Cleared in place rather than replaced, so the adapter and getter that were given this
        // same list see it empty.
        if (bookArrayList != null) bookArrayList.clear();
        setNewCategoryFlag(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.recycler_fragment, null);

        final MainActivity activity = (MainActivity) getActivity();
        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null & title != null) {
            activity.getSupportActionBar().setTitle(title);
        }

        setPageEdit();
        createRecyclerView(activity);
        Log.d("AudioBooks", "onCreateView BookListFragment ");
        return fragmentView;
    }

    /**
     * Rerun from onGetterPostExecute, so the box is refilled from page after each fetch; it
     * returns quietly when no view exists.
     */
    private void setPageEdit() {
        if (fragmentView == null) return;
        final LinearLayout page_ll = fragmentView.findViewById(R.id.page_ll);
        page_ll.setVisibility(View.VISIBLE);
        final EditText pageEdit = fragmentView.findViewById(R.id.page_te);
        pageEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        if (page != null) {
            try {
                pageEdit.setText(page);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        pageEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter is consumed; every other key returns false and
                // reaches the EditText as usual. The typed number is stored in page and used by
                // the next startGetter call.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    page = pageEdit.getText().toString();
                    pageEdit.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    return true;
                }
                return false;
            }

        });
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the shared getter from this view's adapter; createRecyclerView links it to the
        // next one.
        if (bookListGetter != null) bookListGetter.unlink();
        fragmentView = null;
    }

    private void createRecyclerView(final MainActivity activity) {
        // Guarantees a non-null shared list before the adapter and any getter receive it.
        setArrayList(bookArrayList);
        RecyclerView bookListRecyclerView = fragmentView.findViewById(R.id.recycler_view);
        LinearLayoutManager books_manager = new LinearLayoutManager(activity);
        bookListRecyclerView.setHasFixedSize(false);
        bookListRecyclerView.setLayoutManager(books_manager);
        final BookListAdapter adapter = new BookListAdapter(bookArrayList, activity, bookListRecyclerView);
        bookListRecyclerView.setAdapter(adapter);
        bookListRecyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter.setOnLoadMoreListener(new BookListAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // More pages are requested only when a page value is set.
                if (page != null) startGetter(activity, adapter);
            }
        });
        setOnItemClickListener(adapter);

        // A fresh category starts a fetch once and lowers the flag, so later view recreations only
        // relink the running getter instead of fetching again.
        if (newCategoryFlag == true) {
            setNewCategoryFlag(false);
            startGetter(activity, adapter);
        } else if (bookListGetter != null) bookListGetter.link(activity, adapter);
    }

    public static void setArrayList(ArrayList<Book> arrayList) {
        if (arrayList == null)
            bookArrayList = new ArrayList<Book>();
        else bookArrayList = arrayList;
    }

    public void startGetter(final MainActivity activity, final BookListAdapter adapter) {
        // While a getter is held in the static field nothing new starts; setGetter is the way to
        // clear or replace it. The five execute arguments are command, param, page, the base url
        // and the user agent joined with the app version.
        if (bookListGetter == null) {
            bookListGetter = new BookListGetter(bookArrayList);
            bookListGetter.link(activity, adapter);
            bookListGetter.execute(new String[]{command, param, page, getString(R.string.base_url),
                    getString(R.string.user_agent) + " " + MainActivity.versionName});
        }
    }

    private void setOnItemClickListener(final BookListAdapter adapter) {
        adapter.setOnItemClickListener(new BookListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Book book;
                // position indexes the shared static list the adapter shows.
                book = bookArrayList.get(position);
                MainActivity activity = (MainActivity) getActivity();
                activity.addPlaybackFragment(book);
                Log.d("AudioBooks", "onItemSelected Book: " + book.title + " Url_hach: " + book.url_hash);
            }

        });
    }

    public void onGetterPostExecute() {
        // Equal sizes mean the fetch added nothing: with 20 books before and 20 after, a
        // connection error shows the error text, otherwise the no-result text is shown.
        if (bookArrayList.size() == bookListGetter.getPreExecuteArraySize()) {
            if (bookListGetter.isConnectionError()) setConnectionErrorVisible();
            else setNoResultVisible();
        }
        setPageEdit();
    }

    public static void setGetter(BookListGetter _bookListGetter) {
        bookListGetter = _bookListGetter;
    }

    void setConnectionErrorVisible() {
        if (fragmentView == null) return;
        TextView connectionErrorTv = fragmentView.findViewById(R.id.connection_error_tv);
        connectionErrorTv.setVisibility(View.VISIBLE);
    }

    void setNoResultVisible() {
        if (fragmentView == null) return;
        TextView noResultTv = fragmentView.findViewById(R.id.no_result_tv);
        noResultTv.setVisibility(View.VISIBLE);
    }

    public void setNewCategoryFlag(boolean _newCategoryFlag){
        newCategoryFlag = _newCategoryFlag;
    }
}
