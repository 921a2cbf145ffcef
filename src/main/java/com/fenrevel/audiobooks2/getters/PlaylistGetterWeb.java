/*
 * Fetches a book's playlist from a web endpoint on a background thread and appends it to the
 * Book's title, mp3 and time lists. execute takes the user agent, then the endpoint URL. It POSTs
 * a playlist command for the book's url_hash with page 1 and an MD5 key, parses the HTML with
 * jsoup, and publishes each "track" element's title, mp3 and time text to the UI thread, where the
 * lists grow and the adapter is refreshed. On completion the listener and activity are told,
 * PlaybackFragment's web getter is cleared and the links are dropped.
 */
package com.fenrevel.audiobooks2.getters;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.fenrevel.audiobooks2.Book;
import com.fenrevel.audiobooks2.MD5;
import com.fenrevel.audiobooks2.MainActivity;
import com.fenrevel.audiobooks2.R;
import com.fenrevel.audiobooks2.fragments.PlaybackFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PlaylistGetterWeb extends AsyncTask<String, String, Void> {

    /**
     * CSS class names looked up in the response: one element per track, holding the three fields.
     */
    private final static String TITLE_CLASS = "title";
    private final static String MP3_CLASS = "mp3";
    private final static String TIME_CLASS = "time";
    private final static String TRACK_CLASS = "track";
    private Book book;

    private MainActivity activity = null;
    private ArrayAdapter<String> adapter = null;
    private Context context = null;

    private OnLoadListener onLoadListener = null;


    public PlaylistGetterWeb(Book book) {
        this.book = book;
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    public void link(MainActivity activity, ArrayAdapter<String> adapter) {
        this.activity = activity;
        if (activity != null) {
            this.context = activity;
        }
        this.adapter = adapter;
    }

    public void link(Context context) {

        this.context = context;
    }

    public void unlink() {
        activity = null;
        adapter = null;
        context = null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(String... strings) {

        // execute must be given at least two strings, or this indexing throws.
        String userAgent = strings[0];
        String mainUrl = strings[1];
        String url_hash = book.url_hash;

        String key = null;
        Document doc = null;
        Elements trackElements;
        Elements titleElements;
        Elements mp3Elements;
        Elements timeElements;

        try {
            // The key hashes the command, the URL-encoded param and the page, joined together. For
            // example, url_hash "a b" encodes to "a+b", so "playlista+b1" is what gets hashed.
            key = MD5.getMd5("playlist" + URLEncoder.encode(url_hash, "UTF-8") + "1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            // Any failure, whether network, HTTP status or parsing, is caught and leaves doc null.
            doc = Jsoup.connect(mainUrl)
                    .userAgent(userAgent)
                    .data("command", "playlist")
                    .data("param", url_hash)
                    .data("page", "1")
                    .data("key", key)
                    .post();

        } catch (Exception e) {

            e.printStackTrace();
        }
        // With no document nothing is published, so onPostExecute finds no titles and shows the
        // connection-error toast.
        if (doc == null) {
            return null;
        }

        if (doc != null) {
            trackElements = doc.getElementsByClass(TRACK_CLASS);

            // Tracks are published in document order, and that order becomes the playlist order.
            for (Element element : trackElements)
            {
                // Breaking stops publishing the remaining tracks. onCancelled then replaces
                // onPostExecute.
                if(isCancelled()) break;

                titleElements = element.getElementsByClass(TITLE_CLASS);
                // text() joins the text of all matching descendants with spaces and gives an empty
                // string when none match, so a track missing a field is still published with an
                // empty value.
                String title = titleElements.text();

                mp3Elements = element.getElementsByClass(MP3_CLASS);
                String mp3 = mp3Elements.text();

                timeElements = element.getElementsByClass(TIME_CLASS);
                String time = timeElements.text();
                publishProgress(title, mp3, time);
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... value) {
        super.onProgressUpdate(value);

        // The time value is appended along with the title and mp3, so all three lists grow
        // together.
        if (value[0] != null & value[1] != null) {
            book.playlistTitleArray.add(value[0]);
            book.playlistMp3Array.add(value[1]);
            book.playlistTimeArray.add(value[2]);
            notifyAdapter();
        }
    }

    public void notifyAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        if(onLoadListener!=null){
            onLoadListener.onLoaded(book);
        }

        if (activity != null) {
            // The same toast covers a failed request and a response with no tracks, since both
            // leave the list empty.
            if (book.playlistTitleArray.size() == 0)
                activity.createToast(activity.getString(R.string.connection_error));

            if (activity.playbackFragment!= null) {
                activity.playbackFragment.onGetterPostExecute();
            }
        }
        // This clears the web getter slot, not the DB one that PlaylistGetterDB clears.
        PlaybackFragment.setGetter(null);
        unlink();

        Log.d("AudioBooks", "PlaylistGetterWeb mvBook.playlistTitleArray size " + book.playlistTitleArray.size());
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Only the static reference and links are cleared. The listener is not called on cancel.
        PlaybackFragment.setGetter(null);
        unlink();
    }

    public interface OnLoadListener {
        void onLoaded(Book book);
    }
}
