/*
 * Fetches the category list from a server by posting a fixed command, parameter, page and MD5 key,
 * then parses the HTML reply with jsoup. Each element with class "category" becomes a map holding
 * the text of its id and name elements; maps are published one at a time and appended to the
 * shared list on the UI thread, where the linked SimpleAdapter is refreshed. Execute with the
 * request URI and user agent as the two arguments; when it finishes the static getter held by
 * CategoryFragment is cleared and the activity's category fragment is told loading is done.
 */
package com.fenrevel.audiobooks2.getters;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.SimpleAdapter;

import com.fenrevel.audiobooks2.MD5;
import com.fenrevel.audiobooks2.MainActivity;
import com.fenrevel.audiobooks2.fragments.CategoryFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CategoryGetter extends AsyncTask<String, Map<String, Object>, Void> {
    /**
     * Keys of every published map; the category id is stored under "url".
     */
    public static final String CATEGORY_ID = "url";
    public static final String CATEGORY_NAME = "name";

    /**
     * HTML class names searched in the reply.
     */
    private static final String CATEGORY_CLASS = "category";
    private static final String ID_CLASS = "id";
    private static final String CATEGORY_NAME_CLASS = "category_name";

    private MainActivity activity;
    private ArrayList<Map<String, Object>> categoryArrayList;
    private SimpleAdapter adapter;

    public CategoryGetter(ArrayList<Map<String, Object>> categoryArrayList) {
        super();
        this.categoryArrayList = categoryArrayList;
    }

    public void link(MainActivity activity, SimpleAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    public void unlink() {
        this.activity = null;
        this.adapter = null;
    }

    @Override
    protected Void doInBackground(String... params) {
        // Expects exactly two arguments, the URI first; fewer make this line throw.
        String uri = params[0];
        String userAgent = params[1];

        String cmd = "category";
        String param = "all";
        String page = "1";
        // Request key: MD5 of command, encoded parameter and page
        String md5Str = null;
        try {
            // If encoding fails the key stays null and the request is still sent.
            md5Str = MD5.getMd5(cmd + URLEncoder.encode(param, "UTF-8") + page);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Document doc = null;
        try {
            // Any network or parse failure is caught and leaves doc null, so nothing is published
            // but onPostExecute still runs.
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
            Elements categoryElements = doc.getElementsByClass(CATEGORY_CLASS);

            for (Element categoryElement : categoryElements) {
                Map<String, Object> map = new HashMap<>();
                // text() joins the text of all matching descendants; a missing element gives an
                // empty string rather than null.
                map.put(CATEGORY_ID, categoryElement.getElementsByClass(ID_CLASS).text());
                map.put(CATEGORY_NAME, categoryElement.getElementsByClass(CATEGORY_NAME_CLASS).text());
                publishProgress(map);
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Map<String, Object>... values) {
        super.onProgressUpdate(values);
        categoryArrayList.add(values[0]);
        notifyAdapter();
    }

    public void notifyAdapter() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The static reference is cleared before the fragment is notified.
        CategoryFragment.setGetter(null);
        // The fragment is reached through the activity's categoryFragment field and is skipped
        // when the task is unlinked.
        if (activity != null) activity.categoryFragment.onGetterPostExecute();
        unlink();

        Log.d("AudioBooks", "CategoryGetter categoryArrayList size " + categoryArrayList.size());
    }

    @Override
    protected void onCancelled() {
        // Cancellation clears the static reference without notifying the fragment; maps already
        // added stay in the list.
        super.onCancelled();
        CategoryFragment.setGetter(null);
        unlink();
    }
}
