/*
 * Keeps a boolean show flag in the private "config" preferences, which defaults to true when the
 * key is absent or there is no context.
 */
package com.fenrevel.audiobooks2.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class LitresPreferences {
    private Context context;

    public LitresPreferences(Context context) {
        this.context = context;
    }

    /**
     * Unlike the first-run check, reading here never changes the stored value.
     */
    public boolean isShow() {
        if (context == null)
            return true; //default value
        SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        Boolean result = true;  //default value

        if (prefs.contains("is_show_litres")) {
            result = prefs.getBoolean("is_show_litres", true);
        }

        return result;
    }

    public void setShow(boolean show) {
        // With no context the new value is silently discarded.
        if (context == null)
            return;

        SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_show_litres", show);
        editor.apply(); // asynchronous
    }
}
