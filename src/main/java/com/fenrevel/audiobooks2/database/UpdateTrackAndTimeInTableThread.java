/*
 * Writes a book's playlist_position and track_position into the rows of a given table whose url
 * equals book.url_hash, on its own thread. run() opens a DBHelper, confirms through isBookExist
 * that a matching row is there, fills contentValues and updates inside a transaction, closing the
 * helper on each way out. No row is ever inserted and no other column is touched.
 */
package com.fenrevel.audiobooks2.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrevel.audiobooks2.Book;

public class UpdateTrackAndTimeInTableThread extends Thread {

    private Context context;
    private Book book;
    private String tableName;
    private ContentValues contentValues;
    DBHelper dbHelper;
    SQLiteDatabase db;

    public UpdateTrackAndTimeInTableThread(Context context, String tableName, Book book) {
        this.context = context;
        this.tableName = tableName;
        this.book = book;
    }

    @Override
    public void run() {
        dbHelper = new DBHelper(context);
        db = dbHelper.getWritableDatabase();
        if (db == null) {
            dbHelper.close();
            return;
        }
        // With no matching row the update is skipped rather than creating one.
        if (!isBookExist()) {
            dbHelper.close();
            return;
        }
        setContentValues();
        try {
            db.beginTransaction();
            db.update(tableName, contentValues, "url = ?", new String[]{book.url_hash});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        dbHelper.close();
    }

    private boolean isBookExist() {
        String SELECTION = "url" + " = ?";
        // String.valueOf turns a null url into the text "null", so such a book would only match a
        // row stored with that literal url.
        Cursor cursor = db.query(tableName, null, SELECTION, new String[]{String.valueOf(book.url_hash)}, null, null,
                null);
        int recordsCount = 0;
        if (cursor != null) {
            try {
                recordsCount = cursor.getCount();
            } catch (Exception e) {
                e.printStackTrace();
            }
            cursor.close();
        }
        return (recordsCount > 0);
    }

    private void setContentValues() {
        contentValues = new ContentValues();
        contentValues.put("playlist_position", book.playlist_position);
        contentValues.put("track_position", book.track_position);
    }
}
