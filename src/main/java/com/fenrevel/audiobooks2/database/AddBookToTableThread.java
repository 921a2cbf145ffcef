/*
 * Saves one Book as a new row in a caller-chosen table on a background thread; the history and
 * favorite tables both have the columns it writes. run() opens its own DBHelper and stops if the
 * database cannot be opened. It then skips the insert when a row with the same url column already
 * exists. Otherwise it maps the Book into ContentValues, inserts them inside a transaction and
 * closes the helper. Insert failures are printed rather than thrown, so the caller gets no signal
 * of success.
 */
package com.fenrevel.audiobooks2.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;

import com.fenrevel.audiobooks2.Book;

import java.io.ByteArrayOutputStream;

public class AddBookToTableThread extends Thread {
    private Context context;
    private String tableName;
    private Book book;
    SQLiteDatabase db;
    DBHelper dbHelper;
    /**
     * Filled by setContentValues just before the insert, with one entry per column.
     */
    private ContentValues contentValues;

    public AddBookToTableThread(Context context, String tableName, Book book) {
        this.context    = context;
        this.tableName  = tableName;
        this.book       = book;
    }

    @Override
    public void run() {
        dbHelper    = new DBHelper(context);
        // DBHelper's override returns null instead of throwing when the file cannot be opened,
        // which is why the next check exists.
        db          = dbHelper.getWritableDatabase();

        if (db==null){
            dbHelper.close();
            return;
        }

        // Duplicate guard: the url column is matched against book.url_hash, so saving the same
        // book twice leaves one row.
        if (isBookExist()){
            dbHelper.close();
            Log.d("AudioBooks", "Book is allready exist in "+tableName);
            return;
        }

        setContentValues();

        try {
            db.beginTransaction();
            // insert returns -1 on failure rather than throwing, so the logged rowID is the only
            // sign of a rejected row.
            long rowID = db.insert(tableName, null, contentValues);
            // Marking success before endTransaction is what commits. An exception above skips this
            // line, and endTransaction then rolls back.
            db.setTransactionSuccessful();
            Log.d("AudioBooks", "Add To "+tableName+" rowID "  + rowID+" "+contentValues.toString());
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            try {
                db.endTransaction();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        dbHelper.close();
    }

    private boolean isBookExist() {
        // A null cursor or a failed getCount leaves count at 0, which reports the book as absent.
        int count       = 0;

        String selectQuery =
                "url = ?";

        // All columns are fetched, though only the row count is used. url_hash is passed as a
        // bound argument, so its content is not parsed as SQL.
        Cursor c = db.query(tableName, null, selectQuery, new String[] {String.valueOf(book.url_hash)}, null, null, null);
        if (c != null) {
            try {
                count = c.getCount();
            }
            catch (Exception e){
                e.printStackTrace();
            }
            c.close();
        }

        return count > 0;
    }

    private void setContentValues() {
        contentValues = new ContentValues();
        contentValues.put(DBHelper.TITLE_ROW_NAME, book.title);
        contentValues.put(DBHelper.RATE_ROW_NAME, book.rate);
        contentValues.put(DBHelper.DESCRIPTION_ROW_NAME, book.description);
        contentValues.put(DBHelper.SERIES_ROW_NAME, book.series);
        contentValues.put(DBHelper.READER_ROW_NAME, book.reader);
        contentValues.put(DBHelper.TIME_ROW_NAME, book.time);
        // The cover is stored as JPEG bytes in the BLOB column, and GetBookFromTableThread decodes
        // them back.
        contentValues.put(DBHelper.IMAGE_ROW_NAME, bitmapToByteArray(book.image));
        // The url column holds url_hash; lookups here and in the reading threads match against it.
        contentValues.put(DBHelper.URL_ROW_NAME, book.url_hash);
        contentValues.put(DBHelper.AUTHOR_ROW_NAME, book.author);
        contentValues.put(DBHelper.LITRES_ID_ROW_NAME, book.litres_id);
        contentValues.put(DBHelper.LITRES_URL_ROW_NAME, book.litres_url);
        contentValues.put(DBHelper.PLAYLIST_POSITION_ROW_NAME, book.playlist_position);
        contentValues.put(DBHelper.TRACK_POSITION_ROW_NAME, book.track_position);
    }

    private byte[] bitmapToByteArray(Bitmap image) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        byte[] byteArray = null;
        try {
            // Quality 100 keeps the most detail at the largest size. A null image makes this call
            // throw; the catch then returns null, and the column is stored as NULL.
            image.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            byteArray = byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return byteArray;
    }
}
