/*
 * Defines the SQLite schema of the books database and keeps it current. Three tables are created
 * on first open: history and favorite with the same book columns, and playlist with track columns;
 * onUpgrade brings older files up to DB_VER. The column-name constants are used by every thread
 * class in this package, so a rename here changes all their queries. getReadableDatabase and
 * getWritableDatabase return null instead of throwing, which is why each caller checks for null.
 * Schema steps run in their own transactions, and their errors are printed and swallowed.
 */
package com.fenrevel.audiobooks2.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper{
    static final String DB_NAME = "books";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade with the old number on existing
     * installs, so onUpgrade must then cover the new step.
     */
    static final Integer DB_VER = 4;

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VER);
    }

    public static final String HISTORY_TABLE_NAME  = "history";
    public static final String FAVORITE_TABLE_NAME = "favorite";

    public static final String PLAYLIST_TABLE_NAME = "playlist";

    /**
     * Despite the ROW suffix these are column names, and some (title, time, url) appear in more
     * than one table.
     */
    public static final String ID_ROW_NAME          = "id";
    public static final String TITLE_ROW_NAME       = "title";
    public static final String RATE_ROW_NAME        = "rate";
    public static final String DESCRIPTION_ROW_NAME = "description";
    public static final String SERIES_ROW_NAME      = "series";
    public static final String READER_ROW_NAME      = "reader";
    public static final String TIME_ROW_NAME        = "time";
    public static final String IMAGE_ROW_NAME       = "image";
    public static final String URL_ROW_NAME         = "url";
    public static final String AUTHOR_ROW_NAME      = "author";
    public static final String LITRES_ID_ROW_NAME   = "litres_id";
    public static final String LITRES_URL_ROW_NAME  = "litres_url";
    public static final String PLAYLIST_POSITION_ROW_NAME   = "playlist_position";
    public static final String TRACK_POSITION_ROW_NAME      = "track_position";

    public static final String MP3_ROW_NAME         = "mp3";
    public static final String TRACK_NUMBER_ROW_NAME= "track_number";

    /**
     * Runs once, when no database file exists. The new file is stamped with DB_VER, so onUpgrade
     * is not then called for it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createHistoryTable(db);
        createFavoriteTable(db);
        createPlaylistTable(db);

        Log.d("AudioBooks", "database created");
    }

    private void createHistoryTable(SQLiteDatabase db) {
        String createQuery;

        try {
            db.beginTransaction();

            // Favorite uses the same column list. A column added here must also go into
            // createFavoriteTable, setContentValues in AddBookToTableThread and the reads in
            // GetBookFromTableThread.
            createQuery="create table "+ HISTORY_TABLE_NAME +" ("
                    + ID_ROW_NAME           + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + TITLE_ROW_NAME        + " TEXT,"
                    + RATE_ROW_NAME         + " TEXT,"
                    + DESCRIPTION_ROW_NAME  + " TEXT,"
                    + SERIES_ROW_NAME       + " TEXT,"
                    + READER_ROW_NAME       + " TEXT,"
                    + TIME_ROW_NAME         + " TEXT,"
                    + IMAGE_ROW_NAME        + " BLOB,"
                    + URL_ROW_NAME          + " TEXT,"
                    + AUTHOR_ROW_NAME       + " TEXT,"
                    + LITRES_ID_ROW_NAME    + " TEXT,"
                    + LITRES_URL_ROW_NAME   + " TEXT,"
                    + PLAYLIST_POSITION_ROW_NAME+ " INTEGER,"
                    + TRACK_POSITION_ROW_NAME   + " INTEGER"
                    + ");";

            // A failure is printed and the transaction rolled back, so onCreate continues without
            // this table.
            db.execSQL(createQuery);

            db.setTransactionSuccessful();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            db.endTransaction();
        }
    }

    private void createFavoriteTable(SQLiteDatabase db) {
        String createQuery;

        db.beginTransaction();
        try {

            createQuery="create table "+ FAVORITE_TABLE_NAME +" ("
                    + ID_ROW_NAME          + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + TITLE_ROW_NAME       + " TEXT,"
                    + RATE_ROW_NAME        + " TEXT,"
                    + DESCRIPTION_ROW_NAME + " TEXT,"
                    + SERIES_ROW_NAME      + " TEXT,"
                    + READER_ROW_NAME      + " TEXT,"
                    + TIME_ROW_NAME        + " TEXT,"
                    + IMAGE_ROW_NAME       + " BLOB,"
                    + URL_ROW_NAME         + " TEXT,"
                    + AUTHOR_ROW_NAME      + " TEXT,"
                    + LITRES_ID_ROW_NAME   + " TEXT,"
                    + LITRES_URL_ROW_NAME  + " TEXT,"
                    + PLAYLIST_POSITION_ROW_NAME+ " INTEGER,"
                    + TRACK_POSITION_ROW_NAME   + " INTEGER"
                    + ");";

            db.execSQL(createQuery);

            db.setTransactionSuccessful();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            db.endTransaction();
        }
    }

    private void createPlaylistTable(SQLiteDatabase db) {
        String createQuery;

        db.beginTransaction();
        try {

            // url is the key CheckPlaylistInTableThread counts rows by, and mp3 is the value it
            // reads from the first match.
            createQuery="create table "+ PLAYLIST_TABLE_NAME +" ("
                    + ID_ROW_NAME               + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + URL_ROW_NAME              + " TEXT,"
                    + TRACK_NUMBER_ROW_NAME     + " INTEGER,"
                    + TITLE_ROW_NAME            + " TEXT,"
                    + MP3_ROW_NAME              + " TEXT,"
                    + TIME_ROW_NAME             + " TEXT"
                    + ");";

            db.execSQL(createQuery);

            db.setTransactionSuccessful();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            try {
                db.endTransaction();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes every row from favorite but keeps the table; only the upgrades from versions 1 and 2
     * call it.
     */
    private void clearFavorite(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.delete(FAVORITE_TABLE_NAME, null, null);
            db.setTransactionSuccessful();
        } catch (Exception e){
            e.printStackTrace();
        }
        finally {
            try {
                db.endTransaction();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * The four ALTERs share one transaction, so if any of them fails, none is kept. Each statement
     * adds a single column, hence four calls for two columns in two tables.
     */
    private void addLitres(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("alter table "+ FAVORITE_TABLE_NAME +" add column " + LITRES_ID_ROW_NAME + " TEXT;");
            db.execSQL("alter table "+ HISTORY_TABLE_NAME +" add column " + LITRES_ID_ROW_NAME + " TEXT;");
            db.execSQL("alter table "+ FAVORITE_TABLE_NAME +" add column " + LITRES_URL_ROW_NAME + " TEXT;");
            db.execSQL("alter table "+ HISTORY_TABLE_NAME +" add column " + LITRES_URL_ROW_NAME + " TEXT;");
            db.setTransactionSuccessful();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each case runs the steps for one starting version and breaks, with no fall-through.
        // Example: a version-2 file gets the two text columns and an emptied favorite table, while
        // a version-1 file also gets the playlist table. Version 4 and up reach the default and
        // change nothing.
        switch (oldVersion){
            case 1:
                addLitres(db);
                createPlaylistTable(db);
                clearFavorite(db);
                break;

            case 2:
                addLitres(db);
                clearFavorite(db);
                break;

            case 3:
                addLitres(db);
                break;

            default:
                break;
        }
    }

    /**
     * Returns null rather than throwing on failure. The synchronized lock is per instance, and
     * each thread class builds its own DBHelper, so the lock does not serialize those threads
     * against each other.
     */
    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db=null;

        try {
            db = super.getReadableDatabase();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return db;
    }

    /**
     * Same null-on-failure contract as getReadableDatabase; callers treat null as a reason to
     * close the helper and skip the work.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db=null;

        try {
            db = super.getWritableDatabase();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return db;
    }
}
