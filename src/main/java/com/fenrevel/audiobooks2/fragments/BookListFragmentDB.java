/*
 * Abstract base for book lists read from a local table: a subclass supplies the table name, the
 * list to fill and the action bar title. onCreateView sets the title and builds a RecyclerView
 * over getArrayList(), then startGetter either starts a BookListGetterDB on getTableName() or
 * relinks the existing one to the new adapter. The getter field is static and shared by every
 * subclass, and onDestroyView only unlinks it, so it outlives the view. Tapping a row opens
 * playback for that book through MainActivity.
 */
package com.fenrevel.audiobooks2.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrevel.audiobooks2.Book;
import com.fenrevel.audiobooks2.MainActivity;
import com.fenrevel.audiobooks2.R;
import com.fenrevel.audiobooks2.adapters.BookListAdapter;
import com.fenrevel.audiobooks2.getters.BookListGetterDB;

import java.util.ArrayList;

public abstract class BookListFragmentDB extends Fragment {
    private View fragmentView;
    public static BookListGetterDB bookListGetter;

    public MainActivity getMainActivity(){
        return (MainActivity) getActivity();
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
        if (actionBar != null & getTitle() != null) {
            activity.getSupportActionBar().setTitle(getTitle());
        }

        createRecyclerView(activity);
        Log.d("AudioBooks", "onCreateView BookListFragmentDB ");
        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (bookListGetter != null) bookListGetter.unlink();
        fragmentView = null;
    }

    private void createRecyclerView(final MainActivity activity) {
        RecyclerView bookListRecyclerView = fragmentView.findViewById(R.id.recycler_view);
        LinearLayoutManager books_manager = new LinearLayoutManager(activity);
        bookListRecyclerView.setHasFixedSize(false);
        bookListRecyclerView.setLayoutManager(books_manager);
        final BookListAdapter adapter = new BookListAdapter(getArrayList(), activity, bookListRecyclerView);
        bookListRecyclerView.setAdapter(adapter);
        bookListRecyclerView.setItemAnimator(new DefaultItemAnimator());

        setOnItemClickListener(adapter);
        startGetter(activity, adapter);
    }

    public void startGetter(final MainActivity activity, final BookListAdapter adapter) {
        // Only a null getter leads to a new query; a non-null one, even if it was started for
        // another subclass's table, is just relinked to this fragment and adapter.
        if (bookListGetter == null) {
            bookListGetter = new BookListGetterDB(getArrayList());
            bookListGetter.link(this, adapter);
            // The table name is the getter's only argument.
            bookListGetter.execute(getTableName());
        } else bookListGetter.link(this, adapter);
    }

    private void setOnItemClickListener(final BookListAdapter adapter) {
        adapter.setOnItemClickListener(new BookListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Book book;
                // The adapter, the getter and this lookup all use getArrayList(), so a subclass
                // must return the same list instance on every call for positions to line up.
                book = getArrayList().get(position);
                MainActivity activity = (MainActivity) getActivity();
                activity.addPlaybackFragment(book);
                Log.d("AudioBooks", "onItemSelected Book: " + book.title + " Url_hash: " + book.url_hash);
            }

        });
    }

    public abstract String getTableName();

    public abstract ArrayList<Book> getArrayList();

    public void onGetterPostExecute() {
        // An unchanged size means the query added no rows, e.g. 0 before and 0 after for an empty
        // table, which shows the no-result text.
        if (getArrayList().size() == bookListGetter.getPreExecuteArraySize()) {
            setNoResultVisible();
        }
    }

    public static void setGetter(BookListGetterDB _bookListGetter) {
        bookListGetter = _bookListGetter;
    }

    void setNoResultVisible() {
        // Returns quietly when called after onDestroyView has cleared the view.
        if (fragmentView == null) return;
        TextView noResultTv = fragmentView.findViewById(R.id.no_result_tv);
        noResultTv.setVisibility(View.VISIBLE);
    }

    public abstract String getTitle();
}
