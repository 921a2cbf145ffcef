/*
 * Empties one table on a background thread. It runs a delete with no WHERE clause inside a
 * transaction, logs the removed row count, then closes the helper. Nothing is reported back to the
 * caller.
 */
package com.fenrevel.audiobooks2.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DeleteAllFromTableThread extends Thread {
    private Context context;
    private String tableName;

    public DeleteAllFromTableThread(Context context, String tableName) {
        this.context    = context;
        this.tableName  = tableName;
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
            // A null where clause and null args delete all rows and return how many were removed;
            // an empty table gives 0.
            Integer delRows = db.delete(tableName, null, null);
            db.setTransactionSuccessful();
            Log.d("AudioBooks", "Del From "+tableName+" "+delRows+" Rows ");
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
