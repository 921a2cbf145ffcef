/*
 * Sends one POST request on its own thread asking the service at base_url to raise the rate of a
 * book, identified by its url_hash. The form carries command, param and page fields plus a key,
 * which is the MD5 hex of the three joined with param URL-encoded. The user agent is the app's
 * user-agent string followed by its version name. Errors are only logged, and no result is
 * reported back.
 */
package com.fenrevel.audiobooks2.commands;

import android.content.Context;
import android.content.pm.PackageManager;

import com.fenrevel.audiobooks2.Book;
import com.fenrevel.audiobooks2.MD5;
import com.fenrevel.audiobooks2.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.jsoup.Jsoup;

public class IncreaseRateThread extends Thread {

    private Book book;
    private Context context;

    public IncreaseRateThread(Context context, Book book) {
        this.context = context;
        this.book = book;
    }

    public void run() {

        String base_url = null;
        String user_agent = null;
        String version = null;
        // With no context, base_url and user_agent stay null.
        if (context != null) {
            try {
                base_url = context.getString(R.string.base_url);
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                user_agent = context.getString(R.string.user_agent) + " " + version;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        String command = "increase_rate";
        String param = book.url_hash;
        String page = "1";

        String key = null;

        try {
            // Example: a url_hash of "ab c" encodes to "ab+c", so the key is the MD5 of
            // "increase_rateab+c1". The param field itself is sent unencoded.
            key = MD5.getMd5(command + URLEncoder.encode(param, "UTF-8") + page);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            Jsoup.connect(base_url)
                    .userAgent(user_agent)
                    .data("command", command)
                    .data("param", param)
                    .data("page", page)
                    .data("key", key)
                    .post();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
