/*
 * Loads every history row into Book objects through getBookList, which opens its own DBHelper,
 * reads inside a transaction and closes everything before run() starts working through the list.
 * For each book whose url begins with "https" a CheckPlaylistInTableThread is started, and its
 * listener hands the url to delFromTable, which starts a DeleteBookFromTableThread on the same
 * "history" table. The Context given to the constructor is the only state, and every thread
 * spawned from here shares it.
 */
package com.fenrevel.audiobooks2.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.fenrevel.audiobooks2.Book;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

/**
 * Background pass over the "history" table that deletes entries whose url starts with "https" and
 * gets count 0 from CheckPlaylistInTableThread. Each check and each delete runs on its own thread,
 * so run() returns before any row is removed.
 */
public class HistoryCleanerThread extends Thread {

    Context context;

    public HistoryCleanerThread(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        ArrayList<Book> bookArrayList = getBookList("history");
        // A null list means the database could not be opened; an empty one means the table has no
        // rows or the query failed.
        if (bookArrayList == null || bookArrayList.size() == 0) return;
        for (Book book : bookArrayList) {
            // Rows with a null url are skipped, as are urls whose first five characters are
            // anything other than "https".
            if (book.url_hash == null || !book.url_hash.substring(0, 5).equals("https")) continue;
            CheckPlaylistInTableThread thread = new CheckPlaylistInTableThread(context, book.url_hash);
            thread.setOnLoadListener(new CheckPlaylistInTableThread.OnLoadListener() {
                @Override
                public void onLoaded(int count, String dir, String bookUrl) {
                    // Only count 0 leads to deletion; any other count keeps the row.
                    if (count == 0) {
                        Log.d("AudioBooks", "url: " + bookUrl);
                        delFromTable(bookUrl);
                    }
                }
            });
            thread.start();
        }
    }

    private void delFromTable(String bookUrl) {
        DeleteBookFromTableThread thread = new DeleteBookFromTableThread(context, "history", bookUrl);
        thread.start();
    }

    /**
     * Rows are added while walking the cursor from its last row back to its first, so the list
     * holds them in the reverse of the order the query returned them.
     */
    private ArrayList<Book> getBookList(String table) {
        ArrayList<Book> arrayList = new ArrayList<Book>();
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (db == null) {
            dbHelper.close();
            return null;
        }
        Cursor cursor = null;
        try {
            // setTransactionSuccessful is reached only when the cursor has at least one row; for
            // an empty table the transaction simply ends, which for this read-only query changes
            // nothing.
            db.beginTransaction();
            cursor = db.query(table, null, null, null, null, null, null);
            if (cursor.moveToLast()) {
                // Column indexes are resolved once before the loop and reused for every row.
                int titleColIndex = cursor.getColumnIndex("title");
                int rateColIndex = cursor.getColumnIndex("rate");
                int descColIndex = cursor.getColumnIndex("description");
                int seriesColIndex = cursor.getColumnIndex("series");
                int readerColIndex = cursor.getColumnIndex("reader");
                int timeColIndex = cursor.getColumnIndex("time");
                int imageColIndex = cursor.getColumnIndex("image");
                int urlColIndex = cursor.getColumnIndex("url");
                int authorColIndex = cursor.getColumnIndex("author");
                int playlistColIndex = cursor.getColumnIndex("playlist_position");
                int trackColIndex = cursor.getColumnIndex("track_position");
                do {
                    Book book = new Book();
                    book.title = cursor.getString(titleColIndex);
                    book.rate = cursor.getString(rateColIndex);
                    book.description = cursor.getString(descColIndex);
                    book.series = cursor.getString(seriesColIndex);
                    book.reader = cursor.getString(readerColIndex);
                    book.time = cursor.getString(timeColIndex);
                    book.image = byteArrayToBitmap(cursor.getBlob(imageColIndex));
                    book.url_hash = cursor.getString(urlColIndex);
                    book.author = cursor.getString(authorColIndex);
                    book.playlist_position = cursor.getInt(playlistColIndex);
                    book.track_position = cursor.getInt(trackColIndex);

                    arrayList.add(book);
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
        // The cursor is closed only after endTransaction; if query threw, it is still null and is
        // skipped.
        if (cursor != null) cursor.close();
        if (dbHelper != null) dbHelper.close();
        return arrayList;
    }

    /**
     * A null blob gives a null image; bytes that BitmapFactory can't decode also come back as
     * null.
     */
    private Bitmap byteArrayToBitmap(byte[] imageBlob) {
        if (imageBlob == null) return null;
        ByteArrayInputStream imageStream = new ByteArrayInputStream(imageBlob);
        return BitmapFactory.decodeStream(imageStream);
    }
}
