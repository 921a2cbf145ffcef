/*
 * Backs an endless scrolling list of books in a RecyclerView. A null entry in the data set is
 * drawn as a spinner row, and every other entry is drawn as a book row filled by
 * DescriptionSetter. A scroll listener asks for more data when the last visible row nears the end.
 * The loading flag blocks repeat requests until the caller calls setLoaded. Taps on series or
 * author text open a new list through MainActivity, a tap on the litres link opens the book's page
 * in a browser, and a tap elsewhere on a row goes to the item click listener.
 */
package com.fenrevel.audiobooks2.adapters;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenrevel.audiobooks2.Book;
import com.fenrevel.audiobooks2.MainActivity;
import com.fenrevel.audiobooks2.R;
import com.fenrevel.audiobooks2.commands.DescriptionSetter;

import java.util.ArrayList;

public class BookListAdapter extends RecyclerView.Adapter{

    /**
     * The view type of a book row. getItemViewType returns this for non-null entries and VIEW_PROG
     * for null ones.
     */
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;
    /**
     * How many rows before the end may remain unseen before a load is triggered.
     */
    private int visibleThreshold = 1;
    private int lastVisibleItem, totalItemCount;
    /**
     * Set when a load-more request fires, and cleared only by setLoaded. While it is set, further
     * scrolling triggers nothing.
     */
    private boolean loading;
    private OnLoadMoreListener onLoadMoreListener;
    private OnItemClickListener onItemClickListener;

    private ArrayList<Book> dataSet;
    private MainActivity activity;

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar);
        }
    }

    public BookListAdapter(ArrayList<Book> dataSet, MainActivity activity, RecyclerView recyclerView) {
        this.dataSet = dataSet;
        this.activity = activity;

        // Assumes the RecyclerView uses a LinearLayoutManager or a subclass of it, because
        // onScrolled casts to that type.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // Example with the threshold of 1: with 20 items and the last visible row at 19,
                // 20 <= 20 fires a load. With the last visible row at 18, 20 <= 19 does not fire.
                if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    loading = true;
                    if(onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The caller appends a null to show a loading spinner at the end and removes it when data
        // arrives.
        return dataSet.get(position) != null ? VIEW_ITEM : VIEW_PROG;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == VIEW_ITEM) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.book_list_item, parent, false);

            vh = new ItemViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.progress_bar_item, parent, false);

            vh = new ProgressViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof ItemViewHolder){
            Book book = dataSet.get(position);
            // A new DescriptionSetter is built on each bind. It fills the recycled row's views and
            // clears or replaces that row's earlier listeners.
            DescriptionSetter descriptionSetter = new DescriptionSetter((ItemViewHolder) viewHolder, book);
            descriptionSetter.setOnDescriptionViewClickListener(new DescriptionSetter.OnDescriptionViewClickListener() {
                @Override
                public void onDescriptionViewClick(TextView view, Book book) {
                    if (view == null) return;

                    String command = null;
                    String val1 = null;
                    String val2 = null;

                    // Both cases put the tapped view's own text into val1 and val2, so the two
                    // values always carry the same string.
                    switch (view.getId()){
                        case R.id.series_tv:
                            command = "series";
                            val1 = view.getText().toString();
                            // falls through to open the list for the selected series
                        case R.id.author_tv:
                            if (command == null) {
                                command = "author";
                                val1 = view.getText().toString();
                            }
                            val2 = view.getText().toString();
                            // The non-short-circuit | evaluates both null checks. The result is
                            // the same as ||.
                            if (val1 == null | val2 == null) return;
                            activity.addBookListFragment(command,val1,val2);
                            break;
                        case R.id.litres_tv:
                            // The partner ID string resource is appended after a "?" to form the
                            // query string of the book's page URL.
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(book.litres_url
                                    + "?" + activity.getString(R.string.litres_partner_ID)));
                            activity.startActivity(i);
                            Log.d("AudioBooks", "Go to Litres " + book.litres_url);
                    }

                }
            });
            descriptionSetter.execute();
            ((ItemViewHolder) viewHolder).container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null){
                        onItemClickListener.onItemClick(v,position);
                    }
                }
            });

        } else {
            ((ProgressViewHolder) viewHolder).progressBar.setIndeterminate(true);
        }
    }

    /**
     * The caller calls this after appending newly loaded books. Without it, no later scroll can
     * trigger another load.
     */
    public void setLoaded() {
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
