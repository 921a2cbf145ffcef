/*
 * Refreshes the playlist and track positions of a given Book from the stored row with the same
 * url_hash, writing them straight into that Book object. There is no callback, so a caller must
 * wait for the thread to finish, for example with join, before reading the fields.
 */
package com.fenrevel.audiobooks2.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrevel.audiobooks2.Book;

public class GetTrackAndTimeFromTableThread extends Thread {
    private Context context;
    private String tableName;
    private Book book;


    SQLiteDatabase db;
    DBHelper dbHelper;

    public GetTrackAndTimeFromTableThread(Context context, String tableName, Book book) {
        this.context    = context;
        this.tableName  = tableName;
        this.book       = book;
    }

    @Override
    public void run() {
        dbHelper    = new DBHelper(context);
        db          = dbHelper.getWritableDatabase();

        if (db==null){
            dbHelper.close();
            return;
        }

        try {
            db.beginTransaction();

            String selectQuery =
                    "url = ?";

            Cursor c = db.query(tableName, null, selectQuery, new String[] {String.valueOf(book.url_hash)}, null, null, null);

            // With no matching row, the Book keeps its previous positions.
            if (c.moveToFirst()) {
                int playlistPositionColIndex    = c.getColumnIndex(DBHelper.PLAYLIST_POSITION_ROW_NAME);
                int trackPositionColIndex       = c.getColumnIndex(DBHelper.TRACK_POSITION_ROW_NAME);

                // Only these two fields change; the rest of the Book stays as the caller built it.
                book.playlist_position  = c.getInt(playlistPositionColIndex);
                book.track_position     = c.getInt(trackPositionColIndex);
            }

            c.close();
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
    }
}
