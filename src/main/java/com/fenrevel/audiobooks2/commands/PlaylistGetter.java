/*
 * Fetches a book's playlist from the local database if it is already stored there, and otherwise
 * from the web service. It first runs CheckPlaylistInTableThread on the book's url_hash. Based on
 * the row count, it builds a fresh PlaylistGetterDB or PlaylistGetterWeb and links it either to
 * the activity and adapter or to the context alone. The result is forwarded to the listener only
 * when the returned book has a title.
 */
package com.fenrevel.audiobooks2.commands;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.fenrevel.audiobooks2.Book;
import com.fenrevel.audiobooks2.MainActivity;
import com.fenrevel.audiobooks2.R;
import com.fenrevel.audiobooks2.database.CheckPlaylistInTableThread;
import com.fenrevel.audiobooks2.getters.PlaylistGetterDB;
import com.fenrevel.audiobooks2.getters.PlaylistGetterWeb;

public class PlaylistGetter{

    private OnLoadListener onLoadListener;

    /**
     * The context-only form leaves activity and adapter null, so the chosen getter is linked with
     * the context alone.
     */
    public PlaylistGetter(Context context, Book book) {
        this.context = context;
        this.book = book;
    }

    Context context = null;
    private MainActivity activity = null;
    private ArrayAdapter<String> adapter = null;
    public Book book;

    public PlaylistGetterDB playlistGetterDB;
    public PlaylistGetterWeb playlistGetterWeb;

    /**
     * The getter objects passed in are replaced by new instances once execute picks a source.
     */
    public PlaylistGetter(MainActivity activity, ArrayAdapter<String> adapter, Book book,
                          PlaylistGetterDB playlistGetterDB, PlaylistGetterWeb playlistGetterWeb) {
        this.activity = activity;
        if (activity != null) {
            this.context = activity;
        }
        this.adapter = adapter;

        this.book = book;
        this.playlistGetterDB = playlistGetterDB;
        this.playlistGetterWeb = playlistGetterWeb;
    }

    public void execute() {
        startGetter();
    }

    private void startGetter(){
        CheckPlaylistInTableThread checkPlaylistInTableThread = new CheckPlaylistInTableThread(context, book.url_hash);
        checkPlaylistInTableThread.setOnLoadListener(new CheckPlaylistInTableThread.OnLoadListener() {
            @Override
            public void onLoaded(int count, String dir, String url) {
                // A count of 0 means no stored rows, so the playlist comes from the web. Any other
                // count reads from the database.
                switch (count){
                    case 0:getPlaylistWeb();break;
                    default:getPlaylistFromDB();break;
                }
            }
        });
        checkPlaylistInTableThread.start();
    }

    private void getPlaylistFromDB(){
        playlistGetterDB = new PlaylistGetterDB(book);

        playlistGetterDB.setOnLoadListener(new PlaylistGetterDB.OnLoadListener() {
            @Override
            public void onLoaded(Book book) {
                // A book without a title is treated as a failed load and is not passed on.
                if (book.title != null && onLoadListener != null){
                    onLoadListener.onLoaded(book);
                }
            }
        });

        if (activity != null){
            playlistGetterDB.link(activity, adapter);
        } else {
            playlistGetterDB.link(context);
        }

        playlistGetterDB.execute();
    }

    private void getPlaylistWeb(){
        playlistGetterWeb = new PlaylistGetterWeb(book);

        playlistGetterWeb.setOnLoadListener(new PlaylistGetterWeb.OnLoadListener() {
            @Override
            public void onLoaded(Book book) {
                if (book.title != null && onLoadListener != null){
                    onLoadListener.onLoaded(book);
                }
            }
        });

        if (activity != null){
            playlistGetterWeb.link(activity, adapter);
        } else {
            playlistGetterWeb.link(context);
        }

        // Needs a non-null context for the string resources. The user agent is the app's
        // user-agent string followed by MainActivity.versionName.
        playlistGetterWeb.execute(
                context.getString(R.string.user_agent) + " " + MainActivity.versionName,
                context.getString(R.string.base_url));
    }

    public interface OnLoadListener {
        void onLoaded(Book book);
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }
}
