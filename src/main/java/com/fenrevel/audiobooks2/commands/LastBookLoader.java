/*
 * Restores the book that was last played. It reads the url_hash stored under "playback_url" in the
 * private "config" preferences. If a hash is found, it fetches that book from the "history" table
 * on a GetBookFromTableThread and forwards the result to the listener. When no hash is stored, no
 * callback happens.
 */
package com.fenrevel.audiobooks2.commands;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenrevel.audiobooks2.Book;
import com.fenrevel.audiobooks2.database.GetBookFromTableThread;

public class LastBookLoader  {

    private OnLoadListener onLoadListener;

    Context context;

    public LastBookLoader(Context context) {
        this.context = context;
    }

    public void execute() {
        loadBook();
    }

    private void loadBook() {
        SharedPreferences sharedPref = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        String url_hash = null;
        // A missing key and a stored null both leave url_hash null, which ends the load without a
        // callback.
        if (sharedPref.contains("playback_url")) {
            url_hash = sharedPref.getString("playback_url", null);
        }
        if (url_hash != null) getBookFromHistory(url_hash);
    }

    private void getBookFromHistory(String url_hash) {
        GetBookFromTableThread getBookFromTableThread;
        getBookFromTableThread = new GetBookFromTableThread(context, "history", url_hash);
        // The loaded book is passed on as is, on whichever thread GetBookFromTableThread uses for
        // its callback.
        getBookFromTableThread.setOnLoadListener(new GetBookFromTableThread.OnLoadListener() {
            @Override
            public void onLoaded(Book book) {
                if (onLoadListener != null){
                    onLoadListener.onLoaded(book);
                }
            }
        });
        getBookFromTableThread.start();
    }

    public interface OnLoadListener {
        void onLoaded(Book book);
    }

    /**
     * Set this before execute. The result is dropped if no listener is set when it arrives.
     */
    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

}
