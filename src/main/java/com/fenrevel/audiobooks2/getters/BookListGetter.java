/*
 * Loads one page of book listings in the background and appends them to a list that a
 * BookListAdapter shows. doInBackground posts a keyed request, parses each element with the "book"
 * class into a Book with its cover bitmap, and publishes it. onProgressUpdate puts a null
 * placeholder into the list before each book, then swaps it for the book. link attaches the
 * activity and adapter and unlink drops them. onPostExecute passes the next-page marker to
 * activity.bookListFragment, and both completion paths clear BookListFragment's getter.
 */
package com.fenrevel.audiobooks2.getters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.fenrevel.audiobooks2.Book;
import com.fenrevel.audiobooks2.MD5;
import com.fenrevel.audiobooks2.MainActivity;
import com.fenrevel.audiobooks2.adapters.BookListAdapter;
import com.fenrevel.audiobooks2.fragments.BookListFragment;
import com.fenrevel.audiobooks2.preferences.LitresPreferences;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BookListGetter extends AsyncTask<String, Book, String> {

    /**
     * Class names looked up in the response HTML; each Book field is the text of the elements with
     * that class inside one book element.
     */
    private static final String ID_CLASS = "id";
    private static final String TITLE_CLASS = "title";
    private static final String SERIES_CLASS = "series";
    private static final String RATE_CLASS = "rate";
    private static final String DESCRIPTION_CLASS = "description";
    private static final String READER_CLASS = "reader";
    private static final String TIME_CLASS = "time";
    private static final String URL_HASH_CLASS = "url_hash";
    private static final String AUTHOR_CLASS = "author";
    private static final String LITRES_ID_CLASS = "litres_id";
    private static final String LITRES_URL_CLASS = "litres_url";
    private static final String IMAGE_CLASS = "image";
    private static final String BOOK_CLASS = "book";
    private static final String NEXT_CLASS = "next_page";

    /**
     * Set only when the request throws. Both a failed request and a page without a next marker end
     * with a null result, and this flag tells them apart.
     */
    private boolean connection_error = false;
    private MainActivity activity;
    private ArrayList<Book> bookArrayList;
    private BookListAdapter adapter;
    private int preExecuteArraySize;

    /**
     * The list is kept as given and is changed only on the UI thread, in onProgressUpdate and
     * onPostExecute.
     */
    public BookListGetter(ArrayList<Book> bookArrayList) {
        this.bookArrayList = bookArrayList;
    }

    public void link(MainActivity activity, BookListAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    public void unlink() {
        activity = null;
        adapter = null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The size before any book is added marks where this page starts: with 20 books already
        // present, the new ones begin at index 20.
        preExecuteArraySize = bookArrayList.size();
        if (activity != null) {
            activity.bookListFragment.setPage(null);
        }
    }

    public int getPreExecuteArraySize() {
        return preExecuteArraySize;
    }

    @Override
    protected String doInBackground(String... params) {
        // Read once, so an unlink on the UI thread cannot clear it between check and use.
        final MainActivity activity = this.activity;
        // params must hold five strings in this order: command, param, page, request URL and user
        // agent; with fewer, indexing throws ArrayIndexOutOfBoundsException.
        String command = params[0];
        String param = params[1];
        String page = params[2];
        String bl_url = params[3];
        String user_agent = params[4];
        String string_next_page = null;
        Document doc = null;
        String key = null;

        try {
            // The key is the MD5 of command, the UTF-8 URL-encoded param and page joined together;
            // command "search", param "a b" and page "2" hash "searcha+b2". If encoding fails, the
            // key stays null.
            key = MD5.getMd5(command + URLEncoder.encode(param, "UTF-8") + page);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            doc = Jsoup.connect(bl_url)
                    .userAgent(user_agent)
                    .data("command", command)
                    .data("param", param)
                    .data("page", page)
                    .data("key", key)
                    .post();
        } catch (Exception e) {
            e.printStackTrace();
            connection_error = true;
        }

        // A request that threw leaves doc null, so the task returns null with connection_error
        // set.
        if (doc == null) {
            return null;
        }

        for (Element book_element : doc.getElementsByClass(BOOK_CLASS)) {
            // Cancellation is checked before each book, so a cancelled task stops before the next
            // cover download.
            if (isCancelled()) {
                return null;
            }
            // A null placeholder goes into the list before each book is built, and that includes
            // its cover download; onProgressUpdate later replaces it with the book.
            publishProgress((Book) null);
            Book book = new Book();
            try {
                Integer.parseInt(book_element.getElementsByClass(ID_CLASS).text());
            } catch (Exception e) {
                e.printStackTrace();
            }
            book.title = book_element.getElementsByClass(TITLE_CLASS).text();
            book.rate = book_element.getElementsByClass(RATE_CLASS).text();
            book.description = book_element.getElementsByClass(DESCRIPTION_CLASS).text(); // описание книги

            // Если в названии серии появляется #,
            // то она убирается вместе с номером выпуска и пробелом перед ним
            String str_series = book_element.getElementsByClass(SERIES_CLASS).text();
            if (str_series.length() > 0) {
                // The series is cut before the space ahead of the last "#": for "Dune #2",
                // lastIndexOf gives 5 and substring(0, 4) gives "Dune". A "#" at index 0 fails the
                // check, so the whole text is kept; with empty series text, book.series stays
                // unset.
                if (str_series.lastIndexOf("#") > 0) {
                    try {
                        book.series = str_series.substring(0, str_series.lastIndexOf("#") - 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    book.series = str_series;
                }
            }
            book.reader = book_element.getElementsByClass(READER_CLASS).text(); // чтец
            book.time = book_element.getElementsByClass(TIME_CLASS).text();
            book.url_hash = book_element.getElementsByClass(URL_HASH_CLASS).text();
            book.author = book_element.getElementsByClass(AUTHOR_CLASS).text();
            book.litres_id = book_element.getElementsByClass(LITRES_ID_CLASS).text();
            book.litres_url = book_element.getElementsByClass(LITRES_URL_CLASS).text();
            book.image = getBitmap(book_element.getElementsByClass(IMAGE_CLASS).text());
            // A book with a Litres URL is published only when an activity is linked and
            // LitresPreferences allows it. Otherwise its placeholder is left, and the next book's
            // placeholder or onPostExecute removes it.
            if (book.litres_url != null && book.litres_url.length() != 0 && activity != null) {
                if (new LitresPreferences(activity).isShow()) {
                    publishProgress(book);
                }
            } else {
                publishProgress(book);
            }
        }

        // Only the first element with the next_page class is read; if there is none, the result is
        // null.
        Elements el_next_page = doc.getElementsByClass(NEXT_CLASS);
        if (el_next_page.size() > 0) {
            if (el_next_page.get(0) != null) {
                string_next_page = el_next_page.get(0).text();
            }
        }

        return string_next_page;
    }

    /**
     * Opens the URL again for each attempt. On OutOfMemoryError it retries with inSampleSize
     * raised by one, from 1 up to 32; a larger value decodes a smaller image. Any other exception,
     * such as a bad URL, gives null.
     */
    private Bitmap getBitmap(String url) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (options.inSampleSize <= 32) {
                InputStream stream = new URL(url).openStream();
                try {
                    bitmap = BitmapFactory.decodeStream(stream, null, options);
                    return bitmap;
                } catch (OutOfMemoryError error) {
                    options.inSampleSize++;
                } finally {
                    stream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    protected void onProgressUpdate(Book... book) {
        super.onProgressUpdate(book);
        // Removing a trailing null before each add keeps at most one placeholder at the end: a
        // null publish swaps one placeholder for another, and a book publish swaps it for the
        // book.
        if ((bookArrayList.size() > 0)
                && (bookArrayList.get(bookArrayList.size() - 1) == null)) {
            bookArrayList.remove(bookArrayList.size() - 1);
        }

        bookArrayList.add(book[0]);

        notifyAdapter();
    }

    public void notifyAdapter() {
        // Does nothing after unlink.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPostExecute(String next_page) {
        super.onPostExecute(next_page);
        // A placeholder left by a book that was not shown (a hidden Litres book) is removed.
        if ((bookArrayList.size() > 0)
                && (bookArrayList.get(bookArrayList.size() - 1) == null)) {
            bookArrayList.remove(bookArrayList.size() - 1);
            notifyAdapter();
        }
        // With no linked activity, neither setLoaded nor setPage runs, but the getter reference
        // below is still cleared.
        if (activity != null) {
            if (adapter != null) {
                adapter.setLoaded();
            }
            activity.bookListFragment.setPage(next_page);
            activity.bookListFragment.onGetterPostExecute();
        }
        BookListFragment.setGetter(null);
        unlink();
        Log.d("AudioBooks", "BookListGetter bookArrayList size " + bookArrayList.size());
    }

    @Override
    protected void onCancelled() {
        // A cancelled task gets this call instead of onPostExecute, so setLoaded and setPage do
        // not run and a placeholder already in the list stays.
        super.onCancelled();
        BookListFragment.setGetter(null);
        unlink();
    }

    public boolean isConnectionError() {
        return connection_error;
    }
}
