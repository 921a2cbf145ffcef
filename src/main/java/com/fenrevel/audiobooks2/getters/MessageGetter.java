/*
 * Fetches a message from the server using the same signed POST request shape as the category list,
 * with the command "message", and passes its text and URL to a listener on the UI thread. Every
 * element with class "message" overwrites the stored text and url, so only the last one is
 * delivered. When the request fails or nothing matches, both stay null and the listener still
 * receives them. Execute with the request URI and user agent as the two arguments.
 */
package com.fenrevel.audiobooks2.getters;

import android.os.AsyncTask;

import com.fenrevel.audiobooks2.MD5;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MessageGetter extends AsyncTask<String, Void, Void> {

    private static final String MESSAGE_CLASS = "message";
    private static final String TEXT_CLASS = "text";
    private static final String URL_CLASS = "url";

    public interface OnLoadListener {
        void onLoaded(String text, String url);
    }

    private OnLoadListener onLoadListener;
    private String text;
    private String url;

    /**
     * The listener must be set before the task finishes; onPostExecute reads it only once.
     */
    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    @Override
    protected Void doInBackground(String... strings) {
        String uri = strings[0];
        String userAgent = strings[1];

        String cmd = "message";
        String param = "all";
        String page = "1";
        // Request key: MD5 of command, encoded parameter and page
        String md5Str = null;
        try {
            md5Str = MD5.getMd5(cmd + URLEncoder.encode(param, "UTF-8") + page);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Document doc = null;
        try {
            doc = Jsoup.connect(uri)
                    .userAgent(userAgent)
                    .data("command", cmd)
                    .data("param", param)
                    .data("page", page)
                    .data("key", md5Str)
                    .post();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (doc != null) {
            Elements messageElements = doc.getElementsByClass(MESSAGE_CLASS);
            for (Element messageElement : messageElements) {
                // text() gives an empty string, not null, when a message lacks the element.
                text = messageElement.getElementsByClass(TEXT_CLASS).text();
                url = messageElement.getElementsByClass(URL_CLASS).text();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (onLoadListener != null) onLoadListener.onLoaded(text, url);
    }
}
