/*
 * Loads books from a database table in the background and appends each one to a shared list on the
 * UI thread, refreshing the bound adapter after every addition. The caller hands over the list at
 * construction, binds a fragment and adapter with link, and executes the task with the table name
 * as the first argument. doInBackground walks the rows from last to first, builds a Book from each
 * and publishes it, while onProgressUpdate does the actual insertion. When the task finishes or is
 * cancelled it closes the cursor and helper, clears the fragment's static getter reference and
 * unlinks.
 */
package com.fenrevel.audiobooks2.getters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.fenrevel.audiobooks2.Book;
import com.fenrevel.audiobooks2.MainActivity;
import com.fenrevel.audiobooks2.adapters.BookListAdapter;
import com.fenrevel.audiobooks2.database.DBHelper;
import com.fenrevel.audiobooks2.fragments.BookListFragmentDB;
import com.fenrevel.audiobooks2.preferences.LitresPreferences;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class BookListGetterDB extends AsyncTask<String, Book, Void> {
    private DBHelper dbHelper;
    private SQLiteDatabase db;
    private Cursor cursor;

    private MainActivity activity;
    private BookListFragmentDB fragment;
    private BookListAdapter adapter;
    private ArrayList<Book> bookArrayList;
    /**
     * List size captured just before loading, so a caller can tell entries present before this run
     * from those it appends.
     */
    private int preExecuteArraySize;

    public BookListGetterDB(ArrayList<Book> bookArrayList) {
        super();
        this.bookArrayList = bookArrayList;
    }

    /**
     * Must be called before execute: doInBackground takes the activity obtained here and returns
     * without reading anything when it is null.
     */
    public void link(BookListFragmentDB fragment, BookListAdapter adapter) {
        this.fragment = fragment;
        this.activity = fragment.getMainActivity();
        this.adapter = adapter;
    }

    /**
     * Drops the UI references so callbacks arriving afterwards only touch the list; both
     * onPostExecute and onCancelled call it.
     */
    public void unlink() {
        this.fragment = null;
        this.activity = null;
        this.adapter = null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before any onProgressUpdate, so the recorded size excludes every
        // book this task adds.
        preExecuteArraySize = bookArrayList.size();
    }

    public int getPreExecuteArraySize() {
        return preExecuteArraySize;
    }

    @Override
    protected Void doInBackground(String... strings) {
        // The table name is the first argument; executing with no arguments throws here.
        String dbTable = strings[0];
        // Read once, so an unlink on the UI thread cannot clear it while rows are read.
        final MainActivity activity = this.activity;

        if (activity == null) return null;
        dbHelper = new DBHelper(activity);
        db = dbHelper.getWritableDatabase();
        // Without a database the helper is closed at once and no book is published.
        if (db == null) {
            dbHelper.close();
            return null;
        }

        try {
            // The read runs inside a transaction; endTransaction in the finally block always ends
            // it, and it is marked successful only when the table had at least one row and the
            // loop ended without an exception.
            db.beginTransaction();
            cursor = db.query(dbTable, null, null, null,
                    null, null, null);

            // Rows are read from last to first
            if (cursor.moveToLast()) {
                // Column indices are looked up once, before the loop, rather than per row.
                int titleIdx = cursor.getColumnIndex("title");
                int rateIdx = cursor.getColumnIndex("rate");
                int descriptionIdx = cursor.getColumnIndex("description");
                int seriesIdx = cursor.getColumnIndex("series");
                int readerIdx = cursor.getColumnIndex("reader");
                int timeIdx = cursor.getColumnIndex("time");
                int imageIdx = cursor.getColumnIndex("image");
                int urlIdx = cursor.getColumnIndex("url");
                int authorIdx = cursor.getColumnIndex("author");
                int litresIdIdx = cursor.getColumnIndex("litres_id");
                int litresUrlIdx = cursor.getColumnIndex("litres_url");
                int playlistIdx = cursor.getColumnIndex("playlist_position");
                int trackIdx = cursor.getColumnIndex("track_position");

                do {
                    // Cancellation is checked once per row; breaking out still reaches
                    // setTransactionSuccessful below.
                    if (isCancelled()) break;
                    Book book = new Book();
                    book.title = cursor.getString(titleIdx);
                    book.rate = cursor.getString(rateIdx);
                    book.description = cursor.getString(descriptionIdx);
                    book.series = cursor.getString(seriesIdx);
                    book.reader = cursor.getString(readerIdx);
                    book.time = cursor.getString(timeIdx);
                    // A null image blob yields a null bitmap.
                    book.image = byteArrayToBitmap(cursor.getBlob(imageIdx));
                    book.url_hash = cursor.getString(urlIdx);
                    book.author = cursor.getString(authorIdx);
                    book.litres_id = cursor.getString(litresIdIdx);
                    book.litres_url = cursor.getString(litresUrlIdx);
                    book.playlist_position = cursor.getInt(playlistIdx);
                    book.track_position = cursor.getInt(trackIdx);
                    // Litres books are only shown when enabled in preferences
                    if (book.litres_url != null && book.litres_url.length() != 0 && activity != null) {
                        // A new LitresPreferences is created for every book with a non-empty
                        // litres_url; with the setting off such rows are skipped.
                        if (new LitresPreferences(activity).isShow()) {
                            publishProgress(book);
                        }
                    } else {
                        publishProgress(book);
                    }

                } while (cursor.moveToPrevious());
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns null for a null array, otherwise whatever BitmapFactory decodes from the bytes,
     * which is null when they are not an image.
     */
    private Bitmap byteArrayToBitmap(byte[] data) {
        if (data == null) return null;
        InputStream inputStream = new ByteArrayInputStream(data);
        return BitmapFactory.decodeStream(inputStream);
    }

    @Override
    protected void onProgressUpdate(Book... books) {
        super.onProgressUpdate(books);
        // Each publishProgress call carries exactly one book, so only the first element is read.
        bookArrayList.add(books[0]);
        notifyAdapter();
    }

    public void notifyAdapter() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The adapter is marked loaded and the fragment told only while the task is still linked.
        if (fragment != null) {
            if (adapter != null) adapter.setLoaded();
            fragment.onGetterPostExecute();
        }
        // Cursor and helper are closed here on the UI thread, after the background read has
        // finished with them.
        if (cursor != null) cursor.close();
        if (dbHelper != null) dbHelper.close();
        BookListFragmentDB.setGetter(null);
        unlink();

        Log.d("AudioBooks", "BookListGetterDB bookArrayList size " + bookArrayList.size());
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (cursor != null) cursor.close();
        if (dbHelper != null) dbHelper.close();
        BookListFragmentDB.setGetter(null);
        unlink();
    }
}
