/*
 * Keeps a first-run flag in the private "config" preferences. Reading it also marks later runs as
 * not first.
 */
package com.fenrevel.audiobooks2.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class FirstRunPreferences {

    private Context context;

    public FirstRunPreferences(Context context) {
        this.context = context;
    }

    /**
     * Reading consumes the flag: a true result writes false, so a second call returns false. A
     * null context returns true every time and writes nothing.
     */
    public boolean isFirstRun() {
        if (context == null)
            return true; //default value
        SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);

        // An absent key counts as a first run.
        Boolean result = true;  //default value

        if (prefs.contains("is_first_run")) {
            result = prefs.getBoolean("is_first_run", true);
        }


        if (result) {   //remember
            setFirstRun(false);
        }
        return result;
    }

    public void setFirstRun(boolean firstRun) {
        if (context == null)
            return;

        SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_first_run", firstRun);
        editor.apply(); // asynchronous
    }
}
