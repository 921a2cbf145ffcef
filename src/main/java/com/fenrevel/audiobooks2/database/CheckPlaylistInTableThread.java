/*
 * Counts how many playlist rows are stored for a book url. From the first row's mp3 address it
 * gets a directory via UrlParser.getDir, then hands both to a listener. The query runs in a
 * transaction on the background thread. The listener is called on that same thread, after the
 * helper is closed.
 */
package com.fenrevel.audiobooks2.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrevel.audiobooks2.UrlParser;

public class CheckPlaylistInTableThread extends Thread {
    private Context context;
    private String url;

    SQLiteDatabase db;
    DBHelper dbHelper;
    private OnLoadListener onLoadListener;

    public interface OnLoadListener{
        void onLoaded(int count, String dir, String url);
    }

    /**
     * Must be set before start(); a listener set later may be missed.
     */
    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    public CheckPlaylistInTableThread(Context context, String url) {
        this.context    = context;
        this.url        = url;
    }

    @Override
    public void run() {
        // If the query throws, the defaults 0 and null are reported. If getCount already ran, its
        // count stays.
        int count = 0;
        String dir=null;

        dbHelper    = new DBHelper(context);
        db          = dbHelper.getReadableDatabase();

        // An unopenable database returns without calling the listener at all.
        if (db==null){
            dbHelper.close();
            return;
        }

        try {
            db.beginTransaction();

            String selectQuery =
                    "url = ?";

            Cursor cursor = db.query(DBHelper.PLAYLIST_TABLE_NAME, null, selectQuery, new String[] {String.valueOf(url)}, null, null, null);
            count = cursor.getCount();

            // Only the first row is read for dir; with zero rows, dir stays null and count is 0.
            if (cursor.moveToFirst()){
                int mp3_url_column_index= cursor.getColumnIndex(DBHelper.MP3_ROW_NAME);
                String mp3_url          = cursor.getString(mp3_url_column_index);
                dir                     = UrlParser.getDir(mp3_url);
            }

            cursor.close();

            db.setTransactionSuccessful();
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

        if (onLoadListener !=null){
            onLoadListener.onLoaded(count, dir,url);
        }
    }
}
