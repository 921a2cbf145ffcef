/*
 * Main screen of the audiobook app: a drawer, a toolbar search and one fragment container that
 * swaps between category, book list, history, favorite and playback screens, reusing an
 * already-showing screen instead of stacking a duplicate. Menu actions for saving, deleting and
 * favoriting the current book start background table threads. Their results reach the save and
 * favorite menu icons through Handler fields, so the icons change on the handler's thread. A bound
 * ExitTimerService feeds a countdown to the playback screen and can close the app through
 * stopAndExit, which stops both services and finishes. onCreate also starts a history cleanup, a
 * banner ad request and a server message lookup.
 */
package com.fenrevel.audiobooks2;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrevel.audiobooks2.commands.IncreaseRateThread;
import com.fenrevel.audiobooks2.commands.LastBookLoader;
import com.fenrevel.audiobooks2.database.AddBookToTableThread;
import com.fenrevel.audiobooks2.database.CheckPlaylistInTableThread;
import com.fenrevel.audiobooks2.database.DeleteAllFromTableThread;
import com.fenrevel.audiobooks2.database.DeleteBookFromTableThread;
import com.fenrevel.audiobooks2.database.GetBookFromTableThread;
import com.fenrevel.audiobooks2.database.HistoryCleanerThread;
import com.fenrevel.audiobooks2.fragments.BookListFragment;
import com.fenrevel.audiobooks2.fragments.CategoryFragment;
import com.fenrevel.audiobooks2.fragments.DelBookDialogFragment;
import com.fenrevel.audiobooks2.fragments.DelHistoryDialogFragment;
import com.fenrevel.audiobooks2.fragments.FavoriteListFragment;
import com.fenrevel.audiobooks2.fragments.HistoryListFragment;
import com.fenrevel.audiobooks2.fragments.PlaybackFragment;
import com.fenrevel.audiobooks2.fragments.SaveBookDialogFragment;
import com.fenrevel.audiobooks2.fragments.ShowLitresDialogFragment;
import com.fenrevel.audiobooks2.getters.MessageGetter;
import com.fenrevel.audiobooks2.preferences.FirstRunPreferences;
import com.fenrevel.audiobooks2.preferences.LitresPreferences;
import com.fenrevel.audiobooks2.service.ExitTimerService;
import com.fenrevel.audiobooks2.service.PlayerService;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.Calendar;

/**
 * Acts as the listener for drawer items, toolbar search submits, the clear-history dialog's
 * buttons and runtime permission results. Fragments and threads reach back into it through the
 * public fields and methods below.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        SearchView.OnQueryTextListener,
        DelHistoryDialogFragment.DelHistoryDialogListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Public keys shared with other classes; this class itself only reads IS_EXIT, as an intent
     * extra in onCreate.
     */
    public static final String PREFERENCES_FILE_NAME = "config";
    public static final String LOG_TAG = "AudioBooks";
    public static final String LITRES_KEY = "is_show_litres";
    public static final String PLAYBACK_KEY = "playback_url";
    public static final String FIRST_RUN_KEY = "is_first_run";
    public static final String IS_EXIT = "is_exit";

    /**
     * Static, so other classes can read it without an instance. It is set from the IS_EXIT extra
     * in onCreate and forced to true by stopAndExit; it is never reset to false except by that
     * extra.
     */
    public static boolean isExit;

    /**
     * Public so fragments and helpers can reach each other through the activity; setFragments
     * fills all five in onCreate, reusing restored instances when present.
     */
    public PlaybackFragment playbackFragment;
    public BookListFragment bookListFragment;
    public CategoryFragment categoryFragment;
    public HistoryListFragment historyListFragment;
    public FavoriteListFragment favoriteListFragment;

    /**
     * Assigned in setFragments, so every transaction and dialog show below depends on onCreate
     * having run first.
     */
    private FragmentManager fragmentManager;

    /**
     * These menu items are null until onCreateOptionsMenu runs, which is why the setters and
     * handlers that touch them check for null first.
     */
    private MenuItem favoriteMenuItem;
    private MenuItem saveMenuItem;
    private MenuItem litresMenuItem;
    /**
     * Created lazily on the first addInterstitialAD call and kept for later loads.
     */
    private InterstitialAd mInterstitialAd;
    private AdView mAdView;
    /**
     * Only non-null between onServiceConnected and destruction; onDestroy uses it to detach the
     * exit listener.
     */
    private ExitTimerService exitTimerService;
    /**
     * Each instance binds its own connection. bindExitTimerService skips binding while it is true,
     * and it turns true at bind time, so onDestroy unbinds even before the service connects.
     */
    public boolean boundTimerService;
    /**
     * Rebuilt on every bindExitTimerService call, so unbindService must receive the same object
     * that was bound; onDestroy clears it after unbinding.
     */
    private ServiceConnection timerConnection;
    /**
     * Filled from the package manager in onCreate and appended to the user agent of the message
     * request; it stays null if the lookup throws.
     */
    public static String versionName;
    /**
     * Gates every Log.d call in this class.
     */
    public static final boolean isDebug = true;
    /**
     * Must match the case in onRequestPermissionsResult, or a granted write permission never leads
     * to the save/delete dialog.
     */
    private static final int WRITE_EXTERNAL_STORAGE_R_CODE = 1;
    /**
     * Passed through AdMob network extras by getAdRequest, limiting the content rating of both
     * banner and interstitial ads.
     */
    private static final String MAX_AD_CONTENT_RATING = "G";
    private static final String MAX_AD_CONTENT_RATING_KEY = "max_ad_content_rating";

    private static final int EXPIRY_YEAR = 2019;
    private static final int EXPIRY_MONTH = 1;
    private static final int EXPIRY_DAY = 14;

    /**
     * Expects msg.obj to be a String error text; a different type would throw ClassCastException
     * here. After the toast it removes the current playback book's stored row and folder through
     * delBook, which does nothing if the book was never saved.
     */
    public final Handler downloadErrorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String errDownload = (String) msg.obj;
            createToast(errDownload);
            // при ошибке загрузки удаляем книгу
            delBook(PlaybackFragment.getBook());
        }
    };

    /**
     * Lets code that runs outside this handler's thread, such as the delete-finished callback,
     * rebuild the playlist spinner on the handler's thread.
     */
    public final Handler refreshPlaylistHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            refreshPlaylist();
        }
    };

    /**
     * msg.obj carries a drawable resource id; setSaveIcon is the only sender shown. Messages that
     * arrive before the menu exists are dropped by the null check.
     */
    public final Handler saveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (saveMenuItem == null)
                return;
            Integer id = (Integer) msg.obj;
            saveMenuItem.setIcon(id);
        }
    };

    /**
     * Same pattern as saveHandler, fed by setFavoriteIcon with drawable ids for the favorite menu
     * item.
     */
    final Handler favoriteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (favoriteMenuItem == null)
                return;
            Integer id = (Integer) msg.obj;
            favoriteMenuItem.setIcon(id);
        }
    };

    /**
     * Receives Long milliseconds-or-seconds values from the timer service listener as sent, and
     * hands them to playbackFragment unchanged; playbackFragment must already be set, which
     * setFragments ensures in onCreate.
     */
    final Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Long timeLeft = (Long) msg.obj;
            playbackFragment.setCountdown(timeLeft);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: versionName is read before startMessageGetter because it goes into
        // the user agent string sent with that request.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try {
            // On failure the exception is only printed and versionName keeps its previous value,
            // which is null on the first launch.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // очищаем старую историю
        clearOldHistory();
        // The banner starts collapsed or expanded only after its listener fires, see addBannerAD.
        addBannerAD();

        startMessageGetter();

        Intent intent = getIntent();
        // When the activity is started with the exit extra, stopAndExit calls finish, but onCreate
        // still runs to the end, so views are built and the timer service is bound before the
        // activity goes away; onDestroy then unbinds it.
        isExit = intent.getBooleanExtra(MainActivity.IS_EXIT, false);
        if (isExit)
            stopAndExit();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle keeps the toolbar hamburger icon in step with the drawer; syncState sets its
        // initial state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Must come before any transaction or dialog, since it is where fragmentManager is
        // assigned and the first category screen may be added.
        setFragments();

        // Binding here and unbinding in onDestroy ties the timer listeners to this activity's
        // lifetime.
        bindExitTimerService();

        // показываем литрес
        LitresPreferences litresPreferences = new LitresPreferences(MainActivity.this);
        FirstRunPreferences firstRunPreferences = new FirstRunPreferences(MainActivity.this);
        // Both preference checks are evaluated (non-short-circuit &); the dialog appears only when
        // both return true. Passing null gives the dialog no custom message.
        if (litresPreferences.isShow() & firstRunPreferences.isFirstRun())
            showLitresDialog(null);

        if (isDebug)
            Log.d(LOG_TAG, "create MainActivity " + versionName);
    }

    /**
     * The getter is given the base URL and a user agent ending in the app version; its listener
     * hands the result to setMessage, which collapses or fills the notice view.
     */
    private void startMessageGetter() {
        MessageGetter pageGetter = new MessageGetter();
        pageGetter.setOnLoadListener(new MessageGetter.OnLoadListener() {
            @Override
            public void onLoaded(String message, String link) {
                setMessage(message, link);
            }
        });
        pageGetter.execute(
                getString(R.string.base_url),
                getString(R.string.user_agent) + " " + versionName
        );
    }

    /**
     * An empty or null message hides the notice by zeroing its height and padding; otherwise the
     * text is rendered as HTML and the height returns to WRAP_CONTENT. The click listener is set
     * only for a non-empty link, so a message without a link is not clickable.
     */
    private void setMessage(String message, final String link) {
        TextView textView = findViewById(R.id.attention_message_tv);
        if (message == null || message.length() <= 0) {
            textView.getLayoutParams().height = 0;
            textView.setPadding(0, 0, 0, 0);
        } else {
            textView.setText(Html.fromHtml(message));
            if (link != null && link.length() > 0) {
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent browserIntent = new Intent(
                                Intent.ACTION_VIEW, Uri.parse(link)
                        );
                        startActivity(browserIntent);
                    }
                });
            }
            textView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            // Padding values are in raw pixels, not dp, so the gap looks smaller on dense screens.
            textView.setPadding(8, 8, 8, 8);
        }

    }

    /**
     * Runs on its own thread so table cleanup does not block onCreate; nothing here waits for it.
     */
    private void clearOldHistory() {
        HistoryCleanerThread historyCleanerThread = new HistoryCleanerThread(this);
        historyCleanerThread.start();
    }

    /**
     * The banner's height is switched to WRAP_CONTENT when an ad loads and to 0 when loading
     * fails, so no blank strip is left above the content when there is no ad.
     */
    private void addBannerAD() {
        mAdView = findViewById(R.id.ad_view);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                ViewGroup.LayoutParams params = mAdView.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                mAdView.setLayoutParams(params);

                if (isDebug)
                    Log.d(LOG_TAG, "Banner onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                ViewGroup.LayoutParams params = mAdView.getLayoutParams();
                params.height = 0;
                mAdView.setLayoutParams(params);

                if (isDebug)
                    Log.d(LOG_TAG, "Banner onAdFailedToLoad " + errorCode);
            }
        });
        mAdView.loadAd(getAdRequest());
    }

    /**
     * Shared by the banner and the interstitial so both requests carry the same max content rating
     * extra.
     */
    private AdRequest getAdRequest() {
        Bundle extras = new Bundle();
        extras.putString(MAX_AD_CONTENT_RATING_KEY, MAX_AD_CONTENT_RATING);
        return new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
    }

    /**
     * After a configuration change the FragmentManager restores fragments by tag, so each lookup
     * reuses the restored instance and only creates a new one when none exists. The tags here must
     * match those used in the replace calls, or restored fragments would be duplicated.
     */
    private void setFragments() {
        fragmentManager = getSupportFragmentManager();

        bookListFragment = (BookListFragment) fragmentManager.findFragmentByTag("book_list");
        if (bookListFragment == null) {
            bookListFragment = new BookListFragment();
        }

        historyListFragment = (HistoryListFragment) fragmentManager.findFragmentByTag("history_list");
        if (historyListFragment == null) {
            historyListFragment = new HistoryListFragment();
        }

        favoriteListFragment = (FavoriteListFragment) fragmentManager.findFragmentByTag("favorite_list");
        if (favoriteListFragment == null) {
            favoriteListFragment = new FavoriteListFragment();
        }

        playbackFragment = (PlaybackFragment) fragmentManager.findFragmentByTag("playback");
        if (playbackFragment == null) {
            playbackFragment = new PlaybackFragment();
        }

        // Only a freshly created category fragment, with an empty back stack, is added as the
        // first screen; a restored one is already in the container.
        categoryFragment = (CategoryFragment) fragmentManager.findFragmentByTag("category");
        if (categoryFragment == null) {
            categoryFragment = new CategoryFragment();

            if (fragmentManager.getBackStackEntryCount() == 0)
                addCategoryFragment();
        }
    }

    private void checkDateForExit() {
        Calendar calendar = Calendar.getInstance();
        Calendar calendarExpiry = Calendar.getInstance();
        calendarExpiry.set(EXPIRY_YEAR, EXPIRY_MONTH, EXPIRY_DAY);

        if (calendar.after(calendarExpiry)) {
            createToast(getString(R.string.update));
            stopAndExit();
        }
    }

    /**
     * Back first closes an open drawer; only a closed drawer lets the system pop the fragment back
     * stack or finish the activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The exit listener is cleared first so a timer that fires after this point cannot call
        // stopAndExit on a destroyed activity.
        super.onDestroy();

        if (exitTimerService != null)
            exitTimerService.setOnExitListener(null);

        // Safe to call even if onServiceDisconnected already unbound, because the bound flag is
        // checked inside.
        unbindExitTimerService();
        timerConnection = null;

        // Drops countdown messages still queued so they are not delivered to the playback fragment
        // after the activity is gone.
        if (timerHandler != null)
            timerHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // фрагмент для обычного поиска
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // Search submits arrive at onQueryTextSubmit, which opens the book list for the query.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.simple_search));
        searchView.setOnQueryTextListener(this);

        // вначале скрываем избранное
        setFavoriteMenuItem(menu.findItem(R.id.action_favorite));
        // Favorite and save start hidden; the playback screen is expected to make them visible
        // through the public setters once a book is loaded.
        setFavoriteMenuItemVisible(false);

        // вначале запрещаем загружать книгу
        setSaveMenuItem(menu.findItem(R.id.action_save));
        setSaveMenuItemVisible(false);

        // The Litres checkbox is initialised from stored preferences each time the menu is built.
        setLitresMenuItem(menu.findItem(R.id.show_litres));

        return true;
    }

    /**
     * Must run before changeShowLitresStatus or onOptionsItemSelected touch litresMenuItem, since
     * neither checks it for null.
     */
    private void setLitresMenuItem(MenuItem litresMenuItem) {
        this.litresMenuItem = litresMenuItem;

        LitresPreferences litresPreferences = new LitresPreferences(MainActivity.this);
        this.litresMenuItem.setChecked(litresPreferences.isShow());
    }

    public void setSaveMenuItem(MenuItem saveMenuItem) {
        this.saveMenuItem = saveMenuItem;
    }

    /**
     * A call made before the menu exists is silently ignored, so callers must repeat it after
     * onCreateOptionsMenu if the state matters.
     */
    public void setSaveMenuItemVisible(boolean status) {
        if (saveMenuItem == null)
            return;

        saveMenuItem.setVisible(status);
    }

    public void setFavoriteMenuItem(MenuItem favoriteMenuItem) {
        this.favoriteMenuItem = favoriteMenuItem;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each action is checked with its own if rather than else-if; ids are distinct so at most
        // one runs, and super is always called afterwards.
        int id = item.getItemId();

        if (id == R.id.action_save) {
            onClickToSave();
        }

        if (id == R.id.action_favorite) {
            onClickToFavorite();
        }

        if (id == R.id.clear_history) {
            DialogFragment newFragment = new DelHistoryDialogFragment();
            newFragment.show(fragmentManager, "del_history");
        }

        if (id == R.id.share) {
            showShareDialog();
        }

        if (id == R.id.show_litres) {
            // Flips the stored preference based on the checkbox's current state and then updates
            // the checkbox to match.
            changeShowLitresStatus(!litresMenuItem.isChecked());
        }

        if (id == R.id.vk) {
            Intent browserIntent = new Intent(
                    Intent.ACTION_VIEW, Uri.parse(getString(R.string.vk_url))
            );
            startActivity(browserIntent);
        }

        if (id == R.id.action_exit) {
            stopAndExit();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the preference and mirrors it on the menu item; calling it before the menu is created
     * throws because litresMenuItem is still null.
     */
    public void changeShowLitresStatus(boolean status) {
        LitresPreferences litresPreferences = new LitresPreferences(MainActivity.this);
        litresPreferences.setShow(status);

        litresMenuItem.setChecked(status);
    }

    /**
     * recLitres becomes the dialog message; onCreate passes null.
     */
    public void showLitresDialog(String recLitres) {
        ShowLitresDialogFragment showLitresDialog = new ShowLitresDialogFragment();
        showLitresDialog.setMessage(recLitres);
        showLitresDialog.show(fragmentManager, "show_litres");
    }

    /**
     * Shares the app name as subject and the app URL as text through a system chooser, so the user
     * picks the target app each time.
     */
    private void showShareDialog() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_url));
        startActivity(
                Intent.createChooser(
                        sendIntent, getString(R.string.share)
                )
        );
    }

    /**
     * The permission is requested on every save tap; the system answers immediately when it is
     * already granted, and the answer comes back through onRequestPermissionsResult.
     */
    private void onClickToSave() {
        ActivityCompat.requestPermissions(
                this,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                WRITE_EXTERNAL_STORAGE_R_CODE
        );
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // An empty result array happens when the request is interrupted, so nothing is done rather
        // than reading index 0.
        if (grantResults == null || grantResults.length == 0)
            return;
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_R_CODE:
                // Only the first result is checked because exactly one permission is requested
                // with this code.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkIsBookSaved();
                }
                break;
        }

    }

    /**
     * Each call loads a new ad into the same InterstitialAd; the listener shows it as soon as it
     * loads, so the ad appears without a separate show call from the caller.
     */
    public void addInterstitialAD() {
        if (mInterstitialAd == null) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.ad_interstitial_id));
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    mInterstitialAd.show();

                    if (isDebug)
                        Log.d(LOG_TAG, "Interstitial onAdLoaded");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    if (isDebug)
                        Log.d(LOG_TAG, "Interstitial onAdFailedToLoad " + errorCode);
                }
            });
        }
        mInterstitialAd.loadAd(getAdRequest());
    }

    /**
     * Decides between the save and delete dialogs. A playlist row count of 0 for the current
     * book's hash means it is not stored yet, so the save dialog opens; any positive count opens
     * the delete dialog.
     */
    private void checkIsBookSaved() {
        Book book = PlaybackFragment.getBook();
        if (book == null)
            return;

        final String url_hash = book.url_hash;

        CheckPlaylistInTableThread checkPlaylistInTable =
                new CheckPlaylistInTableThread(this, url_hash);
        checkPlaylistInTable.setOnLoadListener(new CheckPlaylistInTableThread.OnLoadListener() {
            @Override
            public void onLoaded(int count, String mp3_dir, String loadedHash) {
                // The save branch reads PlaybackFragment.getBook() again at callback time, so it
                // uses whatever book is current when the lookup finishes.
                if (count == 0) {
                    // показываем диалог - сохранять или нет
                    startSaveBookDialog(PlaybackFragment.getBook());
                } else {
                    // показываем диалог - удалять или нет
                    startDelBookDialog(url_hash);
                }
            }
        });
        checkPlaylistInTable.start();
    }

    /**
     * Same playlist lookup as checkIsBookSaved but only chooses the icon: a plain save icon when
     * the book is not stored, a delete icon when it is.
     */
    public void checkAndSetSaveIcon(final String url_hash) {
        CheckPlaylistInTableThread checkPlaylistInTable =
                new CheckPlaylistInTableThread(this, url_hash);
        checkPlaylistInTable.setOnLoadListener(new CheckPlaylistInTableThread.OnLoadListener() {
            @Override
            public void onLoaded(int count, String mp3_dir, String url_hash) {
                if (count == 0) {
                    setSaveIcon(R.drawable.ic_save_black_24dp);
                } else {
                    setSaveIcon(R.drawable.ic_delete_forever_black_24dp);
                }
            }
        });
        checkPlaylistInTable.start();
    }

    private void startSaveBookDialog(Book book) {
        DialogFragment newFragment = new SaveBookDialogFragment();
        newFragment.show(fragmentManager, "save_book");
    }

    private void startDelBookDialog(final String url_hash) {
        DialogFragment newFragment = new DelBookDialogFragment();
        newFragment.show(fragmentManager, "delete_book");
    }

    /**
     * Deletion happens only when the playlist table holds a row for the hash; for an unsaved book
     * the lookup returns 0 and nothing is removed. The directory path comes from that row, so the
     * files deleted are the ones recorded for the book.
     */
    public void delBook(final Book book) {
        // проверяем, если хеш ссылки пустой - то выходим
        if (book == null || book.url_hash == null)
            return;

        CheckPlaylistInTableThread checkPlaylistInTable =
                new CheckPlaylistInTableThread(this, book.url_hash);
        checkPlaylistInTable.setOnLoadListener(new CheckPlaylistInTableThread.OnLoadListener() {
            @Override
            public void onLoaded(int count, String mp3_dir, String url_hash) {
                if (count > 0) {
                    delBookFromTable(book);
                    // The table row and the directory are removed independently; the row delete
                    // runs on its own thread while the files are deleted inside this callback.
                    delDir(mp3_dir);

                    if (isDebug) {
                        Log.d(LOG_TAG, "Del mp3_dir " + mp3_dir);
                    }
                }
            }
        });
        checkPlaylistInTable.start();
    }

    /**
     * A null path, such as a row with no stored directory, leaves the file system untouched.
     */
    private void delDir(String mp3_dir) {
        if (mp3_dir == null)
            return;

        File directory = new File(mp3_dir);
        if (directory == null)
            return;

        deleteRecursive(directory);
    }

    /**
     * Children are deleted before their parent because File.delete fails on a non-empty directory.
     * For a folder holding a.mp3 and b.mp3, both files go first, then the folder. listFiles can
     * return null on an I/O error, in which case only the delete of the directory itself is tried.
     * Return values of delete are ignored.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File child : files)
                    deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * The save icon is reset right after the thread starts, and checked again against the table
     * once the delete reports back, so the final icon reflects the stored state.
     */
    private void delBookFromTable(final Book book) {
        String table = "playlist";
        DeleteBookFromTableThread deleteBookFromTable =
                new DeleteBookFromTableThread(this, table, book.url_hash);
        deleteBookFromTable.setOnDeleteListener(new DeleteBookFromTableThread.OnDeleteListener() {
            @Override
            public void onDeleted() {
                // обновляем плейлист и значок сохранения
                sendRefreshPlaylistHandler();
                // Re-reading the table corrects the icon if the row was not actually removed.
                checkAndSetSaveIcon(book.url_hash);
            }
        });
        deleteBookFromTable.start();
        setSaveIcon(R.drawable.ic_save_black_24dp);
    }

    /**
     * Hands work to refreshPlaylistHandler so refreshPlaylist runs on that handler's thread rather
     * than the thread that called this method.
     */
    private void sendRefreshPlaylistHandler() {
        Message msg = refreshPlaylistHandler.obtainMessage();
        refreshPlaylistHandler.sendMessage(msg);
    }

    /**
     * Clears the playback fragment's playlist and builds the spinner again; delete callbacks reach
     * here through refreshPlaylistHandler.
     */
    public void refreshPlaylist() {
        playbackFragment.clearPlaylist();
        playbackFragment.createPlaylistSpinner(this);
    }

    /**
     * Callable from any thread; the icon change itself happens when saveHandler processes the
     * message.
     */
    public void setSaveIcon(int id) {
        Message msg = saveHandler.obtainMessage();
        msg.obj = id;
        saveHandler.sendMessage(msg);
    }

    /**
     * Toggles the current book in the favorite table. The lookup returns a Book whose null title
     * means no row exists; then the current book is inserted, otherwise the found row is deleted.
     * The icon is set as soon as the insert or delete thread is started, not when it finishes.
     */
    private void onClickToFavorite() {
        // добавить книгу в избранное или удалить из него
        Book book = PlaybackFragment.getBook();
        if (book == null)
            return;

        final String url_hash = book.url_hash;

        GetBookFromTableThread getBookFromDB = new GetBookFromTableThread(this, "favorite", url_hash);
        getBookFromDB.setOnLoadListener(new GetBookFromTableThread.OnLoadListener() {
            @Override
            public void onLoaded(Book favoriteBook) {
                // The callback reads title directly, so the loader is relied on to return a Book
                // object even when nothing is found.
                if (favoriteBook.title == null) {
                    addToFavorite(PlaybackFragment.getBook());
                    setFavoriteIcon(R.drawable.ic_favorite_black_24dp);
                } else {
                    deleteFromFavorite(favoriteBook);
                    setFavoriteIcon(R.drawable.ic_favorite_border_black_24dp);
                }
            }
        }
        );
        getBookFromDB.start();
    }

    /**
     * Read-only version of the favorite toggle: a filled icon when the hash is in the favorite
     * table, an outline icon otherwise.
     */
    public void checkAndSetFavoriteIcon(final String url_hash) {
        GetBookFromTableThread getBookFromDB = new GetBookFromTableThread(this, "favorite", url_hash);
        getBookFromDB.setOnLoadListener(new GetBookFromTableThread.OnLoadListener() {
            @Override
            public void onLoaded(Book favoriteBook) {
                if (favoriteBook.title == null) {
                    // книги нет в избранном
                    setFavoriteIcon(R.drawable.ic_favorite_border_black_24dp);
                } else {
                    setFavoriteIcon(R.drawable.ic_favorite_black_24dp);
                }
            }
        }
        );
        getBookFromDB.start();
    }

    /**
     * Callable from any thread; favoriteHandler applies the icon, dropping it if the menu is not
     * built yet.
     */
    public void setFavoriteIcon(int id) {
        Message msg = favoriteHandler.obtainMessage();
        msg.obj = id;
        favoriteHandler.sendMessage(msg);
    }

    private void deleteFromFavorite(Book book) {
        // удалить из избранного книгу
        DeleteBookFromTableThread deleteBook =
                new DeleteBookFromTableThread(this, "favorite", book.url_hash);
        deleteBook.start();
    }

    private void addToFavorite(Book book) {
        addBookToDB("favorite", book);
    }

    /**
     * Two independent threads start here, one inserting the history row and one raising the book's
     * rate; neither waits for the other.
     */
    public void addToHistory(Book book) {
        // добавляем в историю
        addBookToDB("history", book);
        // увеличиваем рейтинг
        increaseRate(book);
    }

    private void increaseRate(Book book) {
        // увеличиваем рейтинг
        IncreaseRateThread increaseRate = new IncreaseRateThread(this, book);
        increaseRate.start();
    }

    /**
     * Generic insert used for both favorite and history; the table name is passed through to the
     * thread unchanged.
     */
    public void addBookToDB(String table, Book book) {
        // добавляем книгу в таблицу
        AddBookToTableThread addBook = new AddBookToTableThread(this, table, book);
        addBook.start();
    }

    public void setFavoriteMenuItemVisible(boolean status) {
        if (favoriteMenuItem == null)
            return;

        favoriteMenuItem.setVisible(status);
    }

    /**
     * The drawer is closed after every selection, including ids that match no branch; returning
     * true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_category) {
            addCategoryFragment();
        } else if (id == R.id.nav_playback) {
            loadPlayback();
        } else if (id == R.id.nav_history) {
            addHistoryListFragment();
        } else if (id == R.id.nav_favorite) {
            addFavoriteListFragment();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        super.addContentView(view, params);
    }

    /**
     * Loads the last played book in the background; a result with a null title means there is
     * none, and the playback screen is then not opened.
     */
    private void loadPlayback() {
        LastBookLoader lastBookLoader = new LastBookLoader(this);
        lastBookLoader.setOnLoadListener(new LastBookLoader.OnLoadListener() {
            @Override
            public void onLoaded(Book book) {
                if (book.title != null) {
                    addPlaybackFragment(book);
                }
            }
        });
        lastBookLoader.execute();
    }

    /**
     * Uses LENGTH_LONG for every message, including download errors from downloadErrorHandler.
     */
    public void createToast(String text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Compares the toolbar title with the category string to tell whether the category screen is
     * already showing. If it is, detach and attach rebuild its view in place; otherwise it
     * replaces the container content.
     */
    private void addCategoryFragment() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        boolean isSameAsLast = getSupportActionBar().getTitle().equals(getString(R.string.category));

        if (isSameAsLast)
            fragmentTransaction.detach(categoryFragment).attach(categoryFragment);
        else
            fragmentTransaction.replace(R.id.frgmCont, categoryFragment, "category");

        // No back stack entry is added when the stack is empty, so the first category screen acts
        // as the root and Back from it leaves the activity. Both operands are evaluated because &
        // is not short-circuit.
        if (!isSameAsLast & fragmentManager.getBackStackEntryCount() > 0)
            fragmentTransaction.addToBackStack("category");

        fragmentTransaction.commit();
    }

    /**
     * The link is always set to page "1" before showing the list. If the top back stack entry is
     * already book_list, the screen is refreshed in place without a new entry; e.g. two searches
     * in a row leave one book_list entry, so one Back press leaves both.
     */
    public void addBookListFragment(String command, String param, String title) {
        bookListFragment.setLink(command, param, title, "1");

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        boolean isSameAsLast = "book_list".equals(getLastBackStackEntryName());

        if (isSameAsLast)
            fragmentTransaction.detach(bookListFragment).attach(bookListFragment);
        else
            fragmentTransaction.replace(R.id.frgmCont, bookListFragment, "book_list");

        if (!isSameAsLast)
            fragmentTransaction.addToBackStack("book_list");

        fragmentTransaction.commit();
    }

    /**
     * Same rule as addBookListFragment: the history screen gets a back stack entry only when it is
     * not already on top.
     */
    public void addHistoryListFragment() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        boolean isSameAsLast = "history_list".equals(getLastBackStackEntryName());

        if (isSameAsLast)
            fragmentTransaction.detach(historyListFragment).attach(historyListFragment);
        else
            fragmentTransaction.replace(R.id.frgmCont, historyListFragment, "history_list");

        if (!isSameAsLast)
            fragmentTransaction.addToBackStack("history_list");

        fragmentTransaction.commit();
    }

    /**
     * Same rule again for the favorite list, keyed on the favorite_list back stack name.
     */
    public void addFavoriteListFragment() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        boolean isSameAsLast = "favorite_list".equals(getLastBackStackEntryName());

        if (isSameAsLast)
            fragmentTransaction.detach(favoriteListFragment).attach(favoriteListFragment);
        else
            fragmentTransaction.replace(R.id.frgmCont, favoriteListFragment, "favorite_list");

        if (!isSameAsLast)
            fragmentTransaction.addToBackStack("favorite_list");

        fragmentTransaction.commit();
    }

    /**
     * The book is handed to the fragment before the transaction so the fragment has it when its
     * view is created. Whether the screen is already showing is decided by comparing the toolbar
     * title with the book title, not the back stack name.
     */
    public void addPlaybackFragment(Book book) {
        playbackFragment.setBook(book);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        boolean isSameAsLast = getSupportActionBar().getTitle().equals(book.title);

        if (isSameAsLast)
            fragmentTransaction.detach(playbackFragment).attach(playbackFragment);
        else
            fragmentTransaction.replace(R.id.frgmCont, playbackFragment, "playback");

        if (!isSameAsLast)
            fragmentTransaction.addToBackStack("playback");

        fragmentTransaction.commit();
    }

    /**
     * Returns the name given to addToBackStack for the top entry, or null on an empty stack;
     * callers compare with the constant on the left so a null name simply counts as different.
     */
    private String getLastBackStackEntryName() {
        String result = null;

        if (fragmentManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
            result = backStackEntry.getName();
        }

        return result;
    }

    /**
     * The query serves as both the search parameter and the list title. Returning false tells the
     * SearchView the listener did not fully handle the submit, so its default behaviour still
     * runs.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        addBookListFragment("query", query, query);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public void onDelHistoryDialogPositiveClick(DialogFragment dialog, int result) {
        clearHistory();
    }

    @Override
    public void onDelHistoryDialogNegativeClick(DialogFragment dialog, int result) {

    }

    /**
     * The thread gets the application context, so it can keep running after this activity is
     * destroyed.
     */
    private void clearHistory() {
        String table = "history";
        DeleteAllFromTableThread deleteAllFromTableThread = new DeleteAllFromTableThread(getApplicationContext(), table);
        deleteAllFromTableThread.start();
    }

    // сервис для обратного отсчета
    private void bindExitTimerService() {
        // On connect, the binder is cast to ExitTimerService.ExitTimerBinder to get the service,
        // which then receives two listeners: countdown updates go through timerHandler to the
        // playback fragment, and an exit event calls stopAndExit.
        timerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                boundTimerService = true;
                ExitTimerService.ExitTimerBinder exitTimerBinder = (ExitTimerService.ExitTimerBinder) service;
                exitTimerService = exitTimerBinder.getService();
                exitTimerService.setOnExitTimerUpdateListener(new ExitTimerService.OnExitTimerUpdateListener() {
                    @Override
                    public void onUpdateExitTimer(Long timeLeft) {
                        // обновляем время на плеере
                        Message msg = timerHandler.obtainMessage();
                        msg.obj = timeLeft;
                        timerHandler.sendMessage(msg);
                    }
                });

                exitTimerService.setOnExitListener(new ExitTimerService.OnExitListener() {
                    @Override
                    public void onExit() {
                        if (isDebug)
                            Log.d(LOG_TAG, "OnExitListener onExit ");

                        stopAndExit();
                    }
                });

                if (isDebug)
                    Log.d(LOG_TAG, "ExitTimerService onServiceConnected ");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // A disconnect here means the service process went away; unbinding clears the flag
                // so a later bind can start fresh.
                unbindExitTimerService();
                if (isDebug)
                    Log.d(LOG_TAG, "ExitTimerService onServiceDisconnected ");
            }
        };
        if (!boundTimerService) {
            Intent intent = new Intent(this, ExitTimerService.class);
            // BIND_AUTO_CREATE starts the service if it is not running; bindService's return value
            // becomes the flag, so a failed bind leaves it false and no unbind is tried.
            boundTimerService = bindService(intent, timerConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * unbindService throws IllegalArgumentException for a connection that is not bound, so the
     * flag guards against unbinding twice, e.g. in onServiceDisconnected and again in onDestroy.
     */
    private void unbindExitTimerService() {
        if (boundTimerService) {
            unbindService(timerConnection);
            boundTimerService = false;

            if (isDebug)
                Log.d(LOG_TAG, "unbindExitTimerService ");
        }

    }

    /**
     * Sets the static exit flag, stops the player and timer services, then finishes this activity.
     * A service that is still bound stays alive after stopService until onDestroy unbinds it.
     */
    public void stopAndExit() {
        isExit = true;

        Intent intent = new Intent(MainActivity.this, PlayerService.class);
        stopService(intent);

        Intent timerIntent = new Intent(MainActivity.this, ExitTimerService.class);
        stopService(timerIntent);

        finish();
    }
}
