/*
 * Lists the site's book categories and opens the matching book list when one is tapped. The
 * category list of maps and the CategoryGetter are static, so both survive view recreation.
 * createListView binds a SimpleAdapter over the list, starts a fetch only while it is empty and
 * links any existing getter to the new adapter. onGetterPostExecute hides the progress bar and
 * reports a connection error if the fetch left the list empty. Each map supplies a "name" shown in
 * the row and a "url" passed on as the book list command.
 */
package com.fenrevel.audiobooks2.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fenrevel.audiobooks2.MainActivity;
import com.fenrevel.audiobooks2.R;
import com.fenrevel.audiobooks2.getters.CategoryGetter;

import java.util.ArrayList;
import java.util.Map;

public class CategoryFragment extends Fragment {
    public static final String TAG = "category";
    private static ArrayList<Map<String, Object>> categoryArrayList;
    public static CategoryGetter categoryGetter;
    private View fragmentView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.list_fragment, null);
        final MainActivity activity = (MainActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) activity.getSupportActionBar().setTitle(getString(R.string.category));
        createListView(activity);
        Log.d("AudioBooks", "onCreateView CategoryFragment ");
        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (categoryGetter != null) categoryGetter.unlink();
        fragmentView = null;
    }

    private void createListView(final MainActivity activity) {
        // Created once and kept across views, so a filled list is reused without fetching again.
        if (categoryArrayList == null)
            categoryArrayList = new ArrayList<Map<String, Object>>();

        // массив данных
        String[] from = {"name"};
        // массив ID View-компонентов, в которые будут вставлять данные
        int[] to = {android.R.id.text1};

        // создааем адаптер
        SimpleAdapter adapter = new SimpleAdapter(activity, categoryArrayList, android.R.layout.simple_list_item_1, from, to);

        ListView categoryListView = fragmentView.findViewById(R.id.list_view);
        categoryListView.setAdapter(adapter);
        setOnItemClickListener(categoryListView);

        // Fetching happens only while the list is empty. A getter still in flight is reattached
        // to the new adapter.
        if (categoryArrayList.size() == 0)
            startGetter(activity, adapter);
        if (categoryGetter != null) categoryGetter.link(activity, adapter);

        // With cached categories no fetch completes to hide the spinner, so it is hidden here.
        if (categoryArrayList.size() > 0) setProgressBarInvisible();
    }

    public void startGetter(final MainActivity activity, final SimpleAdapter adapter) {
        // A getter already held in the static field blocks a new fetch; setGetter is the way to
        // clear or replace it. execute gets the base url and the user agent joined with the app
        // version.
        if (categoryGetter == null) {
            categoryGetter = new CategoryGetter(categoryArrayList);
            categoryGetter.link(activity, adapter);
            categoryGetter.execute(getString(R.string.base_url),
                    getString(R.string.user_agent) + " " + MainActivity.versionName);
        }
    }

    private void setOnItemClickListener(final ListView listView) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, Object> map;
                // Both "name" and "url" must be present and non-null in the tapped map, since
                // toString is called on each.
                map = categoryArrayList.get(position);
                String title = map.get("name").toString();
                String command = map.get("url").toString();
                MainActivity activity = (MainActivity) getActivity();
                // Passes the category url as the command and its name as the title.
                activity.addBookListFragment("booklist", command, title);
                Log.d("AudioBooks", "onItemSelected Title: " + map.get("name") + " id: " + map.get("url"));
            }
        });
    }

    public static void setGetter(CategoryGetter _categoryGetter) {
        categoryGetter = _categoryGetter;
    }

    public void onGetterPostExecute() {
        setProgressBarInvisible();
        // An empty list after a fetch is taken as a connection error; there is no separate
        // no-result text here.
        if (categoryArrayList.size() == 0) setConnectionErrorVisible();
    }

    private void setProgressBarInvisible() {
        if (fragmentView == null) return;
        ProgressBar progressBar = fragmentView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void setConnectionErrorVisible() {
        if (fragmentView == null) return;
        TextView connectionErrorTv = fragmentView.findViewById(R.id.connection_error_tv);
        connectionErrorTv.setVisibility(View.VISIBLE);
    }
}
