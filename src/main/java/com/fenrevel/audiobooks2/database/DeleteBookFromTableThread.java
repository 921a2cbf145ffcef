/*
 * Removes the rows whose url column equals the given url from one table on a background thread,
 * then tells an optional listener. The listener runs on this thread after the helper is closed. It
 * is called whether or not the delete succeeded, but not when the database cannot be opened.
 */
package com.fenrevel.audiobooks2.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DeleteBookFromTableThread extends Thread {
    private Context context;
    private String tableName;
    private String url;
    private OnDeleteListener onDeleteListener;

    public interface OnDeleteListener {
        void onDeleted();
    }

    /**
     * Set before start() so that run() sees it.
     */
    public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
        this.onDeleteListener = onDeleteListener;
    }

    public DeleteBookFromTableThread(Context context, String tableName, String url) {
        this.context    = context;
        this.tableName  = tableName;
        this.url        = url;
    }

    @Override
    public void run() {
        DBHelper dbHelper   = new DBHelper(context);
        SQLiteDatabase db   = dbHelper.getWritableDatabase();

        if (db==null){
            dbHelper.close();
            return;
        }

        try {
            db.beginTransaction();
            // Exact match on url, and every row with that url is removed. Zero matches is not an
            // error and still commits.
            Integer delRows = db.delete(tableName, "url = ?", new String[] {url});
            Log.d("AudioBooks", "Del From "+tableName+" "+delRows+" Rows ");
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

        if (onDeleteListener!= null){
            onDeleteListener.onDeleted();
        }
    }
}
