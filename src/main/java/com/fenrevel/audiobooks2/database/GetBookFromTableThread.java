/*
 * Loads the first row whose url column matches the given url into a Book and passes it to an
 * optional listener. run() opens its own helper and queries inside a transaction. It copies each
 * column into the Book, rebuilding the cover from its BLOB. It then closes the cursor, the
 * transaction and the helper, and calls the listener on this background thread.
 */
package com.fenrevel.audiobooks2.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenrevel.audiobooks2.Book;

import java.io.ByteArrayInputStream;

public class GetBookFromTableThread extends Thread {
    private Context context;
    private String tableName;
    private String url;
    /**
     * Created up front so the listener always gets a Book. With no matching row, or if reading
     * throws partway, it holds only the fields set so far, possibly none.
     */
    private Book book = new Book();

    SQLiteDatabase db;
    DBHelper dbHelper;
    private OnLoadListener onLoadListener;

    public interface OnLoadListener{
        void onLoaded(Book book);
    }

    public GetBookFromTableThread(Context context, String tableName, String url) {
        this.context    = context;
        this.tableName  = tableName;
        this.url        = url;
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    @Override
    public void run() {
        dbHelper    = new DBHelper(context);
        db          = dbHelper.getReadableDatabase();

        // Returns without calling the listener, so a caller waiting on it hears nothing.
        if (db==null){
            dbHelper.close();
            return;
        }

        Cursor c = null;
        try {
            db.beginTransaction();

            String selectQuery =
                    "url = ?";

            c = db.query(tableName, null, selectQuery, new String[] {String.valueOf(url)}, null, null, null);

            // moveToFirst is false on an empty result, which leaves the Book blank; only the first
            // matching row is ever read.
            if (c.moveToFirst()) {
                int titleColIndex = c.getColumnIndex(DBHelper.TITLE_ROW_NAME);
                int rateColIndex = c.getColumnIndex(DBHelper.RATE_ROW_NAME);
                int descriptionColIndex = c.getColumnIndex(DBHelper.DESCRIPTION_ROW_NAME);
                int seriesColIndex = c.getColumnIndex(DBHelper.SERIES_ROW_NAME);
                int readerColIndex = c.getColumnIndex(DBHelper.READER_ROW_NAME);
                int timeColIndex = c.getColumnIndex(DBHelper.TIME_ROW_NAME);
                int imageColIndex = c.getColumnIndex(DBHelper.IMAGE_ROW_NAME);
                int urlColIndex = c.getColumnIndex(DBHelper.URL_ROW_NAME);
                int authorColIndex = c.getColumnIndex(DBHelper.AUTHOR_ROW_NAME);
                int litresIdColIndex = c.getColumnIndex(DBHelper.LITRES_ID_ROW_NAME);
                int litresUrlColIndex = c.getColumnIndex(DBHelper.LITRES_URL_ROW_NAME);

                int playlistPositionColIndex    = c.getColumnIndex(DBHelper.PLAYLIST_POSITION_ROW_NAME);
                int trackPositionColIndex       = c.getColumnIndex(DBHelper.TRACK_POSITION_ROW_NAME);

                book.title = c.getString(titleColIndex);
                book.rate = c.getString(rateColIndex);
                book.description = c.getString(descriptionColIndex);
                book.series = c.getString(seriesColIndex);
                book.reader = c.getString(readerColIndex);
                book.time = c.getString(timeColIndex);
                // A NULL image column gives a null array, which byteArrayToBitmap turns into a
                // null Bitmap.
                byte[] bytes = c.getBlob(imageColIndex);
                book.image = byteArrayToBitmap(bytes);
                // The url column goes back into url_hash, the field AddBookToTableThread stored it
                // from.
                book.url_hash = c.getString(urlColIndex);
                book.author = c.getString(authorColIndex);
                book.litres_id = c.getString(litresIdColIndex);
                book.litres_url =c.getString(litresUrlColIndex);

                // The same two positions GetTrackAndTimeFromTableThread reads on its own.
                book.playlist_position  = c.getInt(playlistPositionColIndex);
                book.track_position     = c.getInt(trackPositionColIndex);
            }

            db.setTransactionSuccessful();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            // Closed on every path, also when reading a column throws.
            if (c != null) c.close();
            try {
                db.endTransaction();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        dbHelper.close();

        if (onLoadListener!= null){
            onLoadListener.onLoaded(book);
        }
    }

    /**
     * decodeStream also returns null for bytes it cannot decode, so book.image may be null even
     * when a BLOB is stored.
     */
    private Bitmap byteArrayToBitmap(byte[] byteArray) {
        if ( byteArray == null ){
            return null;
        }

        ByteArrayInputStream inputStream = new ByteArrayInputStream(byteArray);
        return BitmapFactory.decodeStream(inputStream);
    }

}
