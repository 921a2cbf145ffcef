/*
 * Drives the app through AppTest's host and activity: one test checks the first screen after
 * launch, and the other seeds the database, relaunches and checks which history rows survive
 * start-up.
 */
package com.fenrevel.audiobooks2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrevel.audiobooks2.database.DBHelper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The start. */
public class StartTest extends AppTest {

    @Test
    public void launchShowsCategoryScreenServerMessageAndAsksAboutLitresOnFirstRun() {
        // The first screen is judged by the activity title, which must be the category string.
        assertEquals(activity.getString(R.string.category), title());
        assertTrue(text(activity.getWindow().getDecorView(), R.id.attention_message_tv)
                .startsWith("New this week: The Northern Road"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("show_litres"));
    }

    @Test
    public void startCleansOldHistoryRowsWithoutASavedPlaylist() {
        // Rows go in through the app's own DBHelper, so they land in the tables the app reads; the
        // helper closes before the relaunch.
        try (DBHelper helper = new DBHelper(activity)) {
            SQLiteDatabase db = helper.getWritableDatabase();
            for (String url : new String[]{"https://old/1", "https://old/2", "f492b5d719c6955f8cc3dc30c581d22c"}) {
                ContentValues row = new ContentValues();
                row.put("url", url);
                row.put("title", url);
                db.insert("history", null, row);
            }
            ContentValues track = new ContentValues();
            track.put("url", "https://old/2");
            track.put("mp3", "/saved/part0.mp3");
            db.insert("playlist", null, track);
        }

        // Relaunching runs start-up again over the seeded rows.
        host.close();
        host = new Host();
        activity = host.launch();
        host.settle(500);

        List<String> left = new ArrayList<>();
        try (DBHelper helper = new DBHelper(activity);
             Cursor history = helper.getReadableDatabase().query("history", new String[]{"url"}, null, null, null, null, "url")) {
            while (history.moveToNext())
                left.add(history.getString(0));
        }
        assertEquals("[f492b5d719c6955f8cc3dc30c581d22c, https://old/2]", left.toString());
    }
}
