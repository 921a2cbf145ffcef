/*
 * Loads a book's playlist from the local SQLite "playlist" table on a background thread and feeds
 * it into the Book's title, mp3 and time lists. Rows matching the book's url_hash are read in
 * track_number order, and each row's three strings go through publishProgress to the UI thread,
 * where they are appended and the adapter is refreshed. A context must be linked before execute,
 * because doInBackground builds its DBHelper from it. When the task finishes, the listener and
 * activity are told, the cursor and helper are closed, PlaybackFragment's static DB getter is
 * cleared and all links are dropped. Cancellation does the same cleanup but tells nobody.
 */
package com.fenrevel.audiobooks2.getters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.fenrevel.audiobooks2.Book;
import com.fenrevel.audiobooks2.MainActivity;
import com.fenrevel.audiobooks2.R;
import com.fenrevel.audiobooks2.database.DBHelper;
import com.fenrevel.audiobooks2.fragments.PlaybackFragment;

/**
 * Takes no arguments, publishes string triples (title, mp3, time) and returns nothing.
 */
public class PlaylistGetterDB extends AsyncTask<Void, String, Void> {

    private Book book;
    /**
     * Held in fields so that onPostExecute or onCancelled can close them on the UI thread after
     * the background work ends.
     */
    DBHelper dbHelper;
    Cursor cursor;

    private MainActivity activity = null;
    private ArrayAdapter<String> adapter = null;
    private Context context = null;

    private OnLoadListener onLoadListener = null;

    public PlaylistGetterDB(Book book) {
        this.book = book;
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    /**
     * The activity also becomes the context. A null activity leaves any earlier context in place
     * but still replaces the adapter.
     */
    public void link(MainActivity activity, ArrayAdapter<String> adapter) {
        this.activity = activity;
        if (activity != null) {
            this.context = activity;
        }
        this.adapter = adapter;
    }

    /**
     * With only a context linked, rows are still stored in the book, but no adapter refresh, toast
     * or fragment callback happens.
     */
    public void link(Context context) {

        this.context = context;
    }

    /**
     * Dropping these references keeps a finished task from holding on to the activity and adapter.
     */
    public void unlink() {
        activity = null;
        adapter = null;
        context = null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... unused) {

        String url_hash = book.url_hash;

        dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // On this early return no rows are published, so onPostExecute sees an empty list and
        // shows the no-result toast if an activity is linked.
        if (db == null)
        {
            dbHelper.close();
            return null;
        }

        try {
            // setTransactionSuccessful is reached only when at least one row was read. On zero
            // rows, cancellation or an exception, endTransaction rolls back, which changes nothing
            // for this read-only query.
            db.beginTransaction();

            cursor = db.query("playlist", null,
                    "url=? ",
                    new String[]{url_hash}, null, null, "track_number");

            if (cursor.moveToFirst()) {
                // Column indexes are looked up once, before the loop, and reused for every row.
                int titleColIndex = cursor.getColumnIndex("title");
                int mp3ColIndex = cursor.getColumnIndex("mp3");
                int timeColIndex = cursor.getColumnIndex("time");

                do {
                    // Checked once per row. Returning here leaves closing the cursor to
                    // onCancelled.
                    if(isCancelled()) return null;

                    String title = cursor.getString(titleColIndex);
                    String mp3 = cursor.getString(mp3ColIndex);
                    String time = cursor.getString(timeColIndex);
                    Log.d("AudioBooks", "title " + title + " mp3 " + mp3);
                    publishProgress(title, mp3, time);
                } while (cursor.moveToNext());

                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // In finally so the transaction is ended even when the query throws. A failure
                // here is only logged.
                db.endTransaction();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(String... value) {
        super.onProgressUpdate(value);

        // All three values must be present so the three lists keep the same length. A row with a
        // null time is dropped entirely rather than partly added.
        if (value[0] != null & value[1] != null & value[2] != null) {
            book.playlistTitleArray.add(value[0]);
            book.playlistMp3Array.add(value[1]);
            book.playlistTimeArray.add(value[2]);
            notifyAdapter();
        }
    }

    public void notifyAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        if(onLoadListener!=null){
            onLoadListener.onLoaded(book);
        }
        if (activity != null) {
            // Counts the whole title list, so titles already in the book from before this task
            // prevent the toast.
            if (book.playlistTitleArray.size() == 0)
                activity.createToast(activity.getString(R.string.db_no_result));

            if (activity.playbackFragment!= null) {
                activity.playbackFragment.onGetterPostExecute();
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        if (dbHelper != null) {
            dbHelper.close();
        }
        // Runs after the listener and fragment callbacks, so those still see this getter
        // registered.
        PlaybackFragment.setGetterDB(null);
        unlink();

        Log.d("AudioBooks", "PlaylistGetterDB mvBook.playlistTitleArray size " + book.playlistTitleArray.size());
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // onCancelled runs instead of onPostExecute, so the cleanup is repeated here, without the
        // listener, toast or fragment callback.
        if (cursor != null) cursor.close();
        if (dbHelper != null) dbHelper.close();
        PlaybackFragment.setGetterDB(null);
        unlink();
    }

    public interface OnLoadListener {
        void onLoaded(Book book);
    }
}
