/*
 * Appends one track row to the playlist table on a background thread: book url, track number,
 * title, mp3 address and duration text. run() opens its own DBHelper and gives up quietly if the
 * database cannot be opened. It then builds the ContentValues, inserts them in a transaction and
 * closes the helper. There is no duplicate check, so starting it twice for the same track stores
 * two rows.
 */
package com.fenrevel.audiobooks2.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class AddTrackToPlaylistTableThread extends Thread{
    private Context context;
    /**
     * Book url that groups this track with the others of its playlist; CheckPlaylistInTableThread
     * counts rows by it.
     */
    String url;
    int    trackNumber;
    String title;
    String mp3_url;
    String time;

    SQLiteDatabase db;
    DBHelper dbHelper;
    private ContentValues contentValues;

    public AddTrackToPlaylistTableThread(Context context,
                                         String url,
                                         int    trackNumber,
                                         String title,
                                         String mp3_url,
                                         String time) {
        this.context    = context;
        this.url        = url;
        this.trackNumber= trackNumber;
        this.title      = title;
        this.mp3_url    = mp3_url;
        this.time       = time;
    }

    @Override
    public void run() {
        dbHelper    = new DBHelper(context);
        db          = dbHelper.getWritableDatabase();

        if (db==null){
            dbHelper.close();
            return;
        }

        setContentValues();

        try {
            db.beginTransaction();
            // A rejected row shows up only as rowID -1 in the log; exceptions are printed, not
            // passed on.
            long rowID = db.insert(DBHelper.PLAYLIST_TABLE_NAME, null, contentValues);
            db.setTransactionSuccessful();
            Log.d("AudioBooks", "Add To "+ DBHelper.PLAYLIST_TABLE_NAME +" rowID "  + rowID+" "+contentValues.toString());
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



    /**
     * Keys are DBHelper column names matching createPlaylistTable; trackNumber goes into the
     * INTEGER column and the rest into TEXT.
     */
    private void setContentValues() {
        contentValues = new ContentValues();
        contentValues.put(DBHelper.URL_ROW_NAME,          url);
        contentValues.put(DBHelper.TRACK_NUMBER_ROW_NAME, trackNumber);
        contentValues.put(DBHelper.TITLE_ROW_NAME,        title);
        contentValues.put(DBHelper.MP3_ROW_NAME,          mp3_url);
        contentValues.put(DBHelper.TIME_ROW_NAME,         time);
    }
}
