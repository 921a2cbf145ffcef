/*
 * Drives the playback screen for one audiobook: it shows the book's header and description, loads
 * its playlist into a spinner, and turns button, seek bar and spinner input into transport
 * commands on a media session held by PlayerService. onCreateView builds the tabs and wires every
 * control. onStart binds the service and creates a MediaControllerCompat whose callback redraws
 * the play/pause toggle, the progress bar and the track times on each playback state change. The
 * current book, the playlist getters, the speed and the book-changed flag are static, so they
 * outlive a single fragment instance and are picked up again when the view is recreated. Pending
 * work such as a new speed, or the saved track position after a book change or after Stop, is held
 * in flags and applied on the next PLAYING state.
 */
package com.fenrevel.audiobooks2.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenrevel.audiobooks2.Book;
import com.fenrevel.audiobooks2.MainActivity;
import com.fenrevel.audiobooks2.R;
import com.fenrevel.audiobooks2.adapters.ItemViewHolder;
import com.fenrevel.audiobooks2.commands.DescriptionSetter;
import com.fenrevel.audiobooks2.database.CheckPlaylistInTableThread;
import com.fenrevel.audiobooks2.database.GetTrackAndTimeFromTableThread;
import com.fenrevel.audiobooks2.getters.PlaylistGetterDB;
import com.fenrevel.audiobooks2.getters.PlaylistGetterWeb;
import com.fenrevel.audiobooks2.service.ExitTimerService;
import com.fenrevel.audiobooks2.service.PlayerService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Hosted by MainActivity, which getActivity() is cast to throughout.
 */
public class PlaybackFragment extends Fragment {

    public static final String TAG = "playback";
    /**
     * Static so a web load started by one fragment instance can be relinked to the adapter of a
     * later one; setGetter lets other code replace it.
     */
    public static PlaylistGetterWeb playlistGetterWeb;
    private static PlaylistGetterDB playlistGetterDB;
    /**
     * Set by setBook when the url_hash differs from the current book's. It is read in
     * onCreateView, when the service connects and in the PLAYING callback, which clears it after
     * seeking to the saved position.
     */
    public static boolean isBookChanged = false;

    /**
     * Shared current book: its playlist lists back the playlist spinner adapter, and the controls
     * read and write its playlist_position and track_position.
     */
    public static Book book;

    private MediaControllerCompat mediaController;
    private PlayerService.PlayerServiceBinder playerBinder;
    private AudioManager audioManager;
    private SettingsContentObserver settingsContentObserver;
    private ServiceConnection playerConnection;

    private MediaControllerCompat.Callback callback;
    private static float speed = 1.0f; // текущая скорость воспроизведения
    private boolean isSpeedChanged = false; // нужно ли установить скорость при следующем переходе в воспроизведение
    private boolean isBookStopped = false; // была нажата кнопка "Стоп"
    /**
     * True from a successful bindService until unbindPlayerService, and guards against binding
     * twice or unbinding a connection that is not bound.
     */
    private boolean boundPlayerService = false;

    /**
     * Root of the inflated layout. It is nulled in onDestroyView, and every view helper returns
     * early on null, so callbacks that arrive later change nothing.
     */
    private View fragmentView;

    public static final int DIVISOR_SEC_IN_MIN = 60;
    public static final int DIVISOR_MIN_IN_HOUR = 60;
    /**
     * Milliseconds per second: playback positions are in ms, while the track bar and the saved
     * track_position work in seconds.
     */
    public static final Integer DIVISOR_ML_SEC = 1000;
    /**
     * Gap between adjacent speed spinner entries; getPositionBySpeed and getSpeedByPosition
     * convert with it.
     */
    public static final float SPEED_STEP = 0.25f;
    public static final int STEP_TIMER_MINUTES = 15;
    private static final Integer FAST_MOVE_STEP_SECONDS = 30;// (в секундах)
    /**
     * Covers minutes and seconds only; timeToString prepends the hours itself.
     */
    private static final String TIME_FORMAT = "mm:ss";


    /**
     * Replaces the shared book only when url_hash differs, so reselecting the same book keeps its
     * loaded playlist and positions and sets isBookChanged to false. Any playlist getter still
     * held is cancelled and unlinked, and onGetterPostExecute then hides the progress bar and
     * installs the playlist spinner listener.
     */
    public void setBook(Book book) {
        if (PlaybackFragment.book == null || !book.url_hash.equals(PlaybackFragment.book.url_hash)) {
            isBookChanged = true;
            PlaybackFragment.book = book;
        } else {
            isBookChanged = false;
        }
        if (playlistGetterWeb != null) { // на случай, когда выбор книги произошел до того, как закончилось чтение сохраненнной книги из БД
            playlistGetterWeb.cancel(true);
            playlistGetterWeb.unlink();
            onGetterPostExecute();
        }
        if (playlistGetterDB != null) {
            playlistGetterDB.cancel(true);
            playlistGetterDB.unlink();
            onGetterPostExecute();
        }
    }

    public static Book getBook() {
        return book;
    }

    /**
     * Empties all three parallel playlist lists together, so index i keeps pointing at the same
     * track's title, mp3 and time; book must already be set.
     */
    public void clearPlaylist() {
        book.playlistTitleArray.clear();
        book.playlistMp3Array.clear();
        book.playlistTimeArray.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        fragmentView = inflater.inflate(R.layout.playback_fragment, null);
        MainActivity activity = (MainActivity) getActivity();
        // Without an activity or a book, only the bare layout is returned and no control is wired.
        if (activity == null | book == null) return fragmentView;

        try {
            if (activity.getSupportActionBar() != null & book.title != null) {
                activity.getSupportActionBar().setTitle(book.title); // Вообще-то это нужно делать в методе onCreateOptionsMenu()
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A newly chosen book is added to the history, and its url_hash is remembered as the last
        // played book.
        if (PlaybackFragment.isBookChanged) {
            activity.addToHistory(book);
            addBookToPreferences(activity, book);
        }

        loadTrackAndTime(book); // !!! этот метод разбить на 3: add или skip, set и update

        // The view is filled in this order; createControls also builds the playlist adapter and
        // may start a playlist load.
        createTabHost();
        createBookHeader(fragmentView.findViewById(R.id.header_layout));
        createBookDescription(fragmentView.findViewById(R.id.description_fragment));
        createControls(activity);

        Log.d("AudioBooks", "onCreateView ControlsFragment ");
        return fragmentView;
    }

    /**
     * Starts GetTrackAndTimeFromTableThread against the "history" table for the book and returns
     * at once; nothing here waits for what the thread reads.
     */
    private void loadTrackAndTime(Book book) {
        FragmentActivity activity = getActivity();
        new GetTrackAndTimeFromTableThread(activity, "history", book).start();
    }

    /**
     * Stores the book's url_hash under "playback_url" in the private "config" preferences; apply
     * writes to disk asynchronously.
     */
    private void addBookToPreferences(MainActivity activity, Book book) {
        SharedPreferences preferences = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("playback_url", book.url_hash);
        editor.apply();
    }

    /**
     * setup() must run before addTab because this TabHost is found by id rather than hosted by a
     * TabActivity. Two tabs are added, controls then description, each showing an existing child
     * view by id, and tab 0 opens first.
     */
    private void createTabHost() {
        if (fragmentView == null) return;

        TabHost tabs = fragmentView.findViewById(R.id.tabHost);
        tabs.setup();

        TabHost.TabSpec spec = tabs.newTabSpec(getString(R.string.controls));
        spec.setContent(R.id.controls_fragment);
        spec.setIndicator(getString(R.string.controls));
        tabs.addTab(spec);
        spec = tabs.newTabSpec(getString(R.string.description));
        spec.setContent(R.id.description_fragment);
        spec.setIndicator(getString(R.string.description));
        tabs.addTab(spec);

        tabs.setCurrentTab(0);
    }

    /**
     * Falls back to the launcher icon when the book has no bitmap.
     */
    private void createBookHeader(View view) {
        TextView title;
        title = view.findViewById(R.id.title_tv);
        title.setText(book.title);
        ImageView image = view.findViewById(R.id.image_v);
        if (book.image != null) {
            image.setImageBitmap(book.image);
        } else {
            image.setImageResource(R.mipmap.ic_launcher);
        }
    }

    private void createBookDescription(View view) {
        if (view == null) return;

        final ItemViewHolder holder = new ItemViewHolder(view);
        final DescriptionSetter descriptionSetter = new DescriptionSetter(holder, book);

        descriptionSetter.setOnDescriptionViewClickListener(new DescriptionSetter.OnDescriptionViewClickListener() {
            @Override
            public void onDescriptionViewClick(TextView descriptionView, Book book) {
                if (descriptionView == null) return;
                MainActivity mainActivity = (MainActivity) getActivity();

                String linkedParam = null;
                String linkedValue = null;

                switch (descriptionView.getId()) {
                    case R.id.author_tv:
                        linkedParam = "author";
                        linkedValue = descriptionView.getText().toString();
                        break;

                    case R.id.series_tv:
                        linkedParam = "series";
                        linkedValue = descriptionView.getText().toString();
                        break;

                    case R.id.litres_tv:
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(book.litres_url + "?" + mainActivity.getString(R.string.litres_partner_ID)));
                        mainActivity.startActivity(intent);
                        Log.d("AudioBooks", "Go to Litres " + book.litres_url);
                        return;
                    default:
                }

                // For author and series this equals linkedValue, since both read the same view
                // text.
                String description = descriptionView.getText().toString();

                if (description == null | linkedValue == null) return;
                mainActivity.addBookListFragment(linkedParam, linkedValue, description);
            }
        });

        descriptionSetter.execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        bindPlayerService();
        // The Handler is made on the thread running onStart, the main thread, so onChange can
        // touch the volume bar directly. Any change under Settings.System or its descendants makes
        // setVolumeBar reread the music stream volume.
        settingsContentObserver = new SettingsContentObserver(new Handler());
        ((MainActivity) getActivity()).getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, settingsContentObserver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null | book == null) return;
        activity.setFavoriteMenuItem(menu.findItem(R.id.action_favorite));
        activity.checkAndSetFavoriteIcon(book.url_hash);  // установка иконки "Избранное"
        activity.setFavoriteMenuItemVisible(true);

        activity.setSaveMenuItem(menu.findItem(R.id.action_save));
        activity.checkAndSetSaveIcon(book.url_hash);
        activity.setSaveMenuItemVisible(true);
    }

    /**
     * A new ServiceConnection is built on every call, but binding happens only when the fragment
     * is not bound yet.
     */
    private void bindPlayerService() {
        playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                playerBinder = (PlayerService.PlayerServiceBinder) service;
                boundPlayerService = true;
                MainActivity activity = (MainActivity) getActivity();
                try {
                    mediaController = new MediaControllerCompat(activity, playerBinder.getMediaSessionToken());
                    PlaybackStateCompat state = mediaController.getPlaybackState();

                    if (isBookChanged) { // Произошла смена книги, все надо сбросить
                        mediaController.getTransportControls().stop();
                        setPlayPauseChecked(false);
                        setTrackBar(0, 0);
                    } else if (state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                        setPlayPauseChecked(true);
                    }

                    callback = new MediaControllerCompatCallback();
                    mediaController.registerCallback(callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    mediaController = null;
                }
                // The timer and speed spinners get their listeners only once the service is
                // connected, whether or not the controller could be built.
                setOnTimerSpinnerListener();
                setOnSpeedSpinnerListener();
                Log.d("AudioBooks", "PlayerService Connected ");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clears the bound flag, so the next onStart binds again.
                unbindPlayerService();
                Log.d("AudioBooks", "PlayerService Disconnected ");
            }
        };

        if (!boundPlayerService) {
            MainActivity activity = (MainActivity) getActivity();
            Intent intent = new Intent(activity, PlayerService.class);
            // From Android O, the service is started as a foreground service before binding, so it
            // keeps running after the fragment unbinds; the platform then expects it to call
            // startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(activity, intent);
            }
            // bindService's result becomes the bound flag; false leaves the fragment unbound, and
            // unbindPlayerService will then skip it.
            boundPlayerService = activity.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Maps each session playback state onto the toggle, its enabled state, the loading progress
     * bar and the track bar, then resyncs the playlist spinner.
     */
    class MediaControllerCompatCallback extends MediaControllerCompat.Callback {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if (state == null) return;

            // PLAYING is also where deferred work runs, because setSpeed sends only while playing
            // and a seek needs a loaded track.
            if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                setPlayPauseChecked(true);
                setPlayPauseEnabled(true);
                setProgressBarVisible(false);
                if (mediaController != null) {
                    // Duration comes from the session metadata and position from the state, both
                    // in ms.
                    long duration = getTrackDuration(mediaController.getMetadata());
                    long position = getPlayPosition(state);
                    setTrackBar(position, duration);
                }

                if (isSpeedChanged) {
                    setSpeed();
                    isSpeedChanged = false;
                }
                // After a book change, the saved position, held in seconds, is applied once:
                // track_position 95 seeks to 95000 ms. Clearing the flag keeps later PLAYING
                // states from moving the position again.
                if (isBookChanged) {
                    setSpeed();
                    seekTo(book.track_position * DIVISOR_ML_SEC);
                    isBookChanged = false;
                }
                // Stop sends the player back to the book's saved track_position, mirroring the
                // book-change case.
                if (isBookStopped) {
                    setSpeed();
                    seekTo(book.track_position * DIVISOR_ML_SEC);
                    isBookStopped = false;
                }

            } else if (state.getState() == PlaybackStateCompat.STATE_BUFFERING) {
                // While buffering, the toggle shows playing but is disabled and the progress bar
                // shows, so another tap cannot send a second play.
                setPlayPauseChecked(true);
                setPlayPauseEnabled(false);
                setProgressBarVisible(true);
                setTrackBar(0, 0);

            } else if (state.getState() == PlaybackStateCompat.STATE_PAUSED) {
                // Paused keeps the track bar at the last reported position.
                setPlayPauseChecked(false);
                setPlayPauseEnabled(true);
                setProgressBarVisible(false);
                if (mediaController != null) {
                    long duration = getTrackDuration(mediaController.getMetadata());
                    long position = getPlayPosition(state);
                    setTrackBar(position, duration);
                }

            } else {
                // Stopped, none, error and any other state reset the controls to an idle look.
                setPlayPauseChecked(false);
                setPlayPauseEnabled(true);
                setProgressBarVisible(false);
                setTrackBar(0, 0);
            }
            // Runs for every state; the selection changes only when book.playlist_position differs
            // from it.
            setPlaylistSpinner();
        }
    }

    private void setPlayPauseChecked(boolean state) {
        if (fragmentView == null) return;
        ToggleButton playPauseButton = fragmentView.findViewById(R.id.play_pause_tb);
        playPauseButton.setChecked(state);
    }

    public void setPlayPauseEnabled(boolean state) {
        if (fragmentView == null) return;
        ToggleButton playPauseButton = fragmentView.findViewById(R.id.play_pause_tb);
        playPauseButton.setEnabled(state);
    }

    /**
     * Both values must be positive; otherwise both times show the _00_00 string and the bar
     * returns to zero. Values are in ms and the bar works in seconds: duration 600000 and position
     * 150000 give max 600, progress 150, "02:30" elapsed and "07:30" left.
     */
    private void setTrackBar(long position, long duration) {
        if (fragmentView == null) return;
        SeekBar trackBar = fragmentView.findViewById(R.id.track_sbar);
        MainActivity activity = (MainActivity) getActivity();

        if (duration > 0 & position > 0) {
            trackBar.setMax((int) (duration / DIVISOR_ML_SEC));// задаем максимально возможное у.
            // TODO задать длительность трека в поле трек тайм лефт.
            setTrackTimeLeft(duration - position);
            trackBar.setProgress((int) (position / DIVISOR_ML_SEC));
            setTrackTime(position);
        } else {
            setTrackTime(activity.getString(R.string._00_00));
            setTrackTimeLeft(activity.getString(R.string._00_00));
            trackBar.setProgress(0);
        }
    }

    /**
     * The spinner's listener compares against book.playlist_position, which already equals the new
     * selection here, so a sync driven by a playback state never restarts playback. Nothing
     * changes when there is no adapter or the position falls outside it.
     */
    private void setPlaylistSpinner() {
        if (fragmentView == null) return;
        Spinner playlistSpinner = fragmentView.findViewById(R.id.playlist_spinner);
        if (playlistSpinner.getAdapter() == null || (book.playlist_position < 0 | book.playlist_position >= playlistSpinner.getAdapter().getCount())) return;
        if (playlistSpinner.getSelectedItemPosition() != book.playlist_position) {
            playlistSpinner.setSelection(book.playlist_position);
        }
    }

    /**
     * -1 for a missing state sends setTrackBar into its reset branch.
     */
    private long getPlayPosition(PlaybackStateCompat state) {
        if (state == null) return -1;
        return state.getPosition();
    }

    /**
     * Uses the same -1 convention for missing metadata; the duration is read in ms.
     */
    private long getTrackDuration(MediaMetadataCompat metadata) {
        if (metadata == null) return -1;
        return metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
    }

    private void setTrackTime(String time) {
        if (fragmentView == null) return;
        TextView trackTime = fragmentView.findViewById(R.id.track_time_tv);
        trackTime.setText(time);
    }

    private void setTrackTime(long time) {
        if (fragmentView == null) return;
        TextView trackTime = fragmentView.findViewById(R.id.track_time_tv);
        trackTime.setText(timeToString(time));
    }

    private void setTrackTimeLeft(String time) {
        if (fragmentView == null) return;
        TextView trackTimeLeft = fragmentView.findViewById(R.id.track_time_left_tv);
        trackTimeLeft.setText(time);
    }

    /**
     * Non-positive times leave the previous text untouched, unlike the String overload.
     */
    private void setTrackTimeLeft(long time) {
        if (time > 0) {
            if (fragmentView == null) return;
            TextView trackTimeLeft = fragmentView.findViewById(R.id.track_time_left_tv);
            trackTimeLeft.setText(timeToString(time));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        MainActivity activity = (MainActivity) getActivity();
        activity.getContentResolver().unregisterContentObserver(settingsContentObserver);
        unbindPlayerService();
        playerConnection = null;
        if (mediaController != null & callback != null) {
            mediaController.unregisterCallback(callback);
            Log.d("AudioBooks", " unregisterCallback ");
        }
        mediaController = null;
        callback = null;
        playerBinder = null;
        activity.setFavoriteMenuItemVisible(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        audioManager = null;
        if (playlistGetterWeb != null) { // 'orphan' streams debt
            playlistGetterWeb.unlink();
        }
        if (playlistGetterDB != null) { // 'orphan' streams debt
            playlistGetterDB.unlink();
        }
        fragmentView = null;
    }

    /**
     * Acts only while bound with a connection. An exception from unbindService is printed and the
     * flag is still cleared. Also called from onServiceDisconnected.
     */
    public void unbindPlayerService() {
        MainActivity activity = (MainActivity) getActivity();
        if (boundPlayerService & playerConnection != null) {
            try {
                activity.unbindService(playerConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
            boundPlayerService = false;
            Log.d("AudioBooks", "unbindPlayerService ");
        }
    }

    /**
     * audioManager is assigned before the volume helpers that read it.
     */
    private void createControls(final MainActivity activity) {
        setOnLitresButtonListener();
        createPlaylistSpinner(activity);
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        setOnVolumeOffButtonListener();
        setVolumeBar();
        setOnVolumeBarChangeListener();
        setOnPlayPauseButtonListener();
        setOnStopButtonListener();
        setOnPrevButtonListener();
        setOnNextButtonListener();
        setOnTrackBarChangeListener();
        setForwardButtonListener();
        setBackwardButtonListener();
    }

    /**
     * Without a litres_url, the button keeps its layout-file parameters and gets no listener. With
     * one, it takes weight 1 in its row and opens litres_url with the partner ID appended.
     */
    private void setOnLitresButtonListener() {
        if (fragmentView == null) return;
        Button litresButton = fragmentView.findViewById(R.id.litres_btn);
        if (book.litres_url == null || book.litres_url.length() == 0) return;
        litresButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        litresButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(book.litres_url + "?" + getString(R.string.litres_partner_ID)));
                startActivity(intent);
                Log.d("AudioBooks", "Go to Litres " + book.litres_url);
            }
        });
    }

    /**
     * Restores the selection from the static speed, with animation off, before the listener is
     * attached: speed 1.0 maps to position 3. Below Android M the spinner is disabled and gets no
     * listener, matching setSpeed's own version check.
     */
    private void setOnSpeedSpinnerListener() {
        if (fragmentView == null) return;
        final Spinner speedSpinner = fragmentView.findViewById(R.id.speed_spinner);
        int speedPosition = getPositionBySpeed(speed);
        if (speedPosition >= 0 & speedPosition < speedSpinner.getAdapter().getCount()) {
            speedSpinner.setSelection(speedPosition, false);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            speedSpinner.setEnabled(false);
            return;
        }
        speedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // isSpeedChanged stays true after the direct send, so the next PLAYING state sends
                // the speed once more.
                speed = getSpeedByPosition(position);
                isSpeedChanged = true;
                // While playing the speed is sent at once; otherwise it waits for PLAYING.
                setSpeed();
                Log.d("AudioBooks", "OnItemSelected " + position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public static float getSpeed() {
        return speed;
    }

    /**
     * Sends the speed as the "set_speed" custom action with a "speed" float extra, only while
     * PLAYING and on Android M or later. In any other state nothing is sent, and the caller's flag
     * keeps the speed pending.
     */
    private void setSpeed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M | mediaController == null) return;
        PlaybackStateCompat state = mediaController.getPlaybackState();
        if (state == null) return;
        if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
            Bundle bundle = new Bundle();
            bundle.putFloat("speed", speed);
            mediaController.getTransportControls().sendCustomAction("set_speed", bundle);
        }
        Log.d("AudioBooks", "speed " + speed);

    }

    /**
     * A selection starts the exit timer only while the activity reports its timer service as
     * bound.
     */
    private void setOnTimerSpinnerListener() {
        if (fragmentView == null) return;
        Spinner timerSpinner = fragmentView.findViewById(R.id.timer_spinner);
        timerSpinner.setSelection(timerSpinner.getSelectedItemPosition(), false); // Убираем стартовый вызов Listener'а
        timerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int timerPosition, long id) {
                if (((MainActivity) getActivity()).boundTimerService) {
                    startTimer(timerPosition);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The cast applies to position first, so the product is computed in long: position 2 gives
     * 2*15*60*1000 = 1800000 ms. Position 0 gives 0, which hides the countdown and is still sent
     * to ExitTimerService.
     */
    private void startTimer(Integer position) {
        if (position == null) return;
        // каждая позиция спиннера добавляет STEP_TIMER_MINUTES минут
        long timeToExit = (long) position * STEP_TIMER_MINUTES * DIVISOR_SEC_IN_MIN * DIVISOR_ML_SEC;
        if (timeToExit == 0) setCountdownVisible(false);
        MainActivity mainActivity = (MainActivity) getActivity();
        Intent timerSetupIntent = new Intent(mainActivity, ExitTimerService.class);
        timerSetupIntent.putExtra("time_to_exit", timeToExit);
        mainActivity.startService(timerSetupIntent);
    }

    /**
     * Shows the countdown and pads the formatted time with a space on each side.
     */
    public void setCountdown(Long time) {
        if (fragmentView == null) return;
        TextView countdown = fragmentView.findViewById(R.id.countdown_tv);
        setCountdownVisible(true);
        countdown.setText(" " + timeToString(time) + " ");
    }

    /**
     * Hours are computed separately, because "mm:ss" shows only minutes within an hour, and they
     * are not zero-padded. 3725000 ms gives hours 1 and "02:05", so "1:02:05"; 125000 ms gives
     * "02:05".
     */
    private String timeToString(long time) {
        Date date = new Date(time);
        int hours = (int) (time / (DIVISOR_MIN_IN_HOUR * DIVISOR_SEC_IN_MIN * DIVISOR_ML_SEC));
        SimpleDateFormat formatter = new SimpleDateFormat(TIME_FORMAT);
        // длительность форматируется без смещения часового пояса
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (hours > 0) {
            return hours + ":" + formatter.format(date);
        } else {
            return formatter.format(date);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the countdown's space in the layout.
     */
    private void setCountdownVisible(boolean visible) {
        if (fragmentView == null) return;
        TextView countdown = fragmentView.findViewById(R.id.countdown_tv);
        if (visible) {
            countdown.setVisibility(View.VISIBLE);
        } else {
            countdown.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The session picks the next track; the fragment only follows the resulting state callbacks.
     */
    private void setOnNextButtonListener() {
        if (fragmentView == null) return;
        ImageButton nextButton;
        nextButton = fragmentView.findViewById(R.id.next_ib);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaController != null) {
                    mediaController.getTransportControls().skipToNext();
                }
                Log.d("AudioBooks", "Next");
            }
        });
    }

    private void setOnPrevButtonListener() {
        ImageButton prevButton;
        prevButton = fragmentView.findViewById(R.id.prev_ib);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaController != null) {
                    mediaController.getTransportControls().skipToPrevious();
                }
                Log.d("AudioBooks", "Perv");
            }
        });
    }

    /**
     * isBookStopped is set even without a controller, so the next PLAYING state returns to the
     * saved track_position.
     */
    private void setOnStopButtonListener() {
        if (fragmentView == null) return;
        ImageButton stopButton;
        stopButton = fragmentView.findViewById(R.id.stop_ib);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaController != null) {
                    mediaController.getTransportControls().stop();
                }
                isBookStopped = true;
                Log.d("AudioBooks", "Stop");
            }
        });
    }

    /**
     * ToggleButton flips its checked state before the click listener runs, so isChecked() means
     * the user just asked to play. A book with a litres_url shows a dialog instead and flips the
     * toggle back.
     */
    private void setOnPlayPauseButtonListener() {
        if (fragmentView == null) return;
        final ToggleButton playPauseButton = fragmentView.findViewById(R.id.play_pause_tb);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (book.litres_url != null && book.litres_url.length() != 0) { // книга Литрес
                    ((MainActivity) getActivity()).showLitresDialog(getString(R.string.litres_error));
                    setPlayPauseChecked(false);
                } else {
                    if (playPauseButton.isChecked()) {
                        // Play needs a controller and at least one track; otherwise the toggle is
                        // flipped back. The callback re-enables the button on PLAYING, PAUSED or
                        // any other state except BUFFERING.
                        if (mediaController != null & book.playlistTitleArray.size() > 0) {
                            // Блокируем кнопку, пока воспроизведение трека не началось
                            setPlayPauseEnabled(false);
                            mediaController.getTransportControls().play();
                        } else {
                            setPlayPauseChecked(false);
                        }
                        Log.d("AudioBooks", "Play");
                    } else {
                        if (mediaController != null) {
                            mediaController.getTransportControls().pause();
                        }
                        Log.d("AudioBooks", "Pause");
                    }
                }
            }
        });
    }

    /**
     * Shows the acl_error string as a toast through the activity.
     */
    private void onAclError() {
        MainActivity activity = (MainActivity) getActivity();
        activity.createToast(activity.getString(R.string.acl_error));
    }

    /**
     * Android M and later mute through adjustStreamVolume, older versions through setStreamMute;
     * both act on the music stream.
     */
    private void setOnVolumeOffButtonListener() {
        if (fragmentView == null) return;
        final ToggleButton volumeButton = fragmentView.findViewById(R.id.volume_off_tb);
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (volumeButton.isChecked()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                    } else {
                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                    } else {
                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    }
                }
            }
        });
    }

    /**
     * Seeks only when the thumb is released and only while playing. Progress is in seconds, so 150
     * becomes a seek to 150000 ms.
     */
    private void setOnTrackBarChangeListener() {
        if (fragmentView == null) return;
        SeekBar trackBar = fragmentView.findViewById(R.id.track_sbar);
        trackBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //empty
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //empty
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mediaController != null) {
                    PlaybackStateCompat state = mediaController.getPlaybackState();
                    if (state != null && state.getState() == PlaybackStateCompat. STATE_PLAYING) {
                        seekTo((long) seekBar.getProgress() * DIVISOR_ML_SEC);
                    }
                }
            }
        });
    }

    /**
     * Callers must make sure mediaController is non-null.
     */
    private void seekTo(long position) {
        mediaController.getTransportControls().seekTo(position);
        Log.d("AudioBooks", "seekTo " + position);
    }

    /**
     * Only while PLAYING, jumps FAST_MOVE_STEP_SECONDS forward from the position in the last state
     * update: 60000 ms becomes 90000 ms.
     */
    private void setForwardButtonListener() {
        if (fragmentView == null) return;
        ImageButton forwardButton;
        forwardButton = fragmentView.findViewById(R.id.f30_ib);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaController != null) {
                    PlaybackStateCompat state = mediaController.getPlaybackState();
                    if (state != null && state.getState() == PlaybackStateCompat. STATE_PLAYING) {
                        seekTo(getPlayPosition(state) + (long) FAST_MOVE_STEP_SECONDS * DIVISOR_ML_SEC);
                    }
                }
            }
        });
    }

    /**
     * The same step backwards: 60000 ms becomes 30000 ms.
     */
    private void setBackwardButtonListener() {
        if (fragmentView == null) return;
        ImageButton backwardButton;
        backwardButton = fragmentView.findViewById(R.id.r30_ib);
        backwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaController != null) {
                    PlaybackStateCompat state = mediaController.getPlaybackState();
                    if (state != null && state.getState() == PlaybackStateCompat. STATE_PLAYING) {
                        seekTo(getPlayPosition(state) - (long) FAST_MOVE_STEP_SECONDS * DIVISOR_ML_SEC);
                    }
                }
            }
        });
    }

    /**
     * Rereads the music stream volume into the volume bar whenever a watched system setting
     * changes.
     */
    private class SettingsContentObserver extends ContentObserver {

        public SettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.v("AudioBooks", "Settings change detected");
            setVolumeBar();
        }
    }

    /**
     * The bar's range is the music stream's maximum volume. Any exception, for example with
     * audioManager still null, is printed and the bar is left as it was.
     */
    private void setVolumeBar() {
        if (fragmentView == null) return;
        SeekBar volumeBar = fragmentView.findViewById(R.id.volume_sbar);
        try {
            volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Volume is applied only when the thumb is released, with FLAG_PLAY_SOUND giving audible
     * feedback.
     */
    private void setOnVolumeBarChangeListener() {
        if (fragmentView == null) return;
        SeekBar volumeBar = fragmentView.findViewById(R.id.volume_sbar);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //empty
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //empty
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), AudioManager.FLAG_PLAY_SOUND);
            }
        });
    }

    /**
     * The adapter wraps book.playlistTitleArray itself, so getters that append titles and notify
     * the adapter fill the spinner. A book with a litres_url loads no playlist. An empty playlist
     * with no getter starts a load; a getter that survived an earlier view is linked to the new
     * adapter instead; a filled playlist with no getter is shown as it is.
     */
    public void createPlaylistSpinner(MainActivity activity) {
        if (fragmentView == null) return;
        Spinner playlistSpinner = fragmentView.findViewById(R.id.playlist_spinner);
        ArrayAdapter<String> playlistAdapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, book.playlistTitleArray);
        playlistAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        playlistSpinner.setAdapter(playlistAdapter);
        playlistSpinner.setPrompt(getString(R.string.playlist_spinner));

        // Книга Литрес: плейлист не загружается
        if (book.litres_url != null && book.litres_url.length() != 0) return;

        if (book.playlistTitleArray.size() == 0 && playlistGetterWeb == null && playlistGetterDB == null) {
            startGetter(activity, playlistAdapter);
        } else if (playlistGetterWeb != null) {
            playlistGetterWeb.link(activity, playlistAdapter);
        } else if (playlistGetterDB != null) {
            playlistGetterDB.link(activity, playlistAdapter);
        }
    }

    /**
     * Appends one sample entry to all three parallel lists, with an mp3 URL built from sample_url,
     * litres_id and the partner ID and a time of "0", then refreshes the adapter.
     */
    private void setSample(ArrayAdapter<String> adapter) {
        book.playlistTitleArray.add(getString(R.string.sample));
        book.playlistMp3Array.add(getString(R.string.sample_url) + book.litres_id + "&"
                + getString(R.string.litres_partner_ID));
        book.playlistTimeArray.add("0");
        notifyAdapter(adapter);
    }

    /**
     * A null adapter is skipped, so entries can be appended without a spinner.
     */
    private void notifyAdapter(ArrayAdapter<String> adapter) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * CheckPlaylistInTableThread counts the stored playlist rows for the book's url_hash. Zero
     * rows fetch the playlist from the site; any other count reads it from the database. Only the
     * row count decides.
     */
    public void startGetter(final MainActivity activity, final ArrayAdapter<String> adapter) {
        CheckPlaylistInTableThread checker = new CheckPlaylistInTableThread(activity, book.url_hash);
        checker.setOnLoadListener(new CheckPlaylistInTableThread.OnLoadListener() {
            @Override
            public void onLoaded(int playlistRows, String dir, String url) {
                if (playlistRows == 0) { //если не нашли плейлист в таблице
                    getPlaylistFromSite(activity, adapter);
                } else { //если нашли плейлист в таблице
                    getPlaylistFromDB(activity, adapter);
                }
            }
        });
        checker.start();
    }

    /**
     * Linked before execute so the loaded tracks reach the adapter; the new getter replaces the
     * static reference.
     */
    private void getPlaylistFromDB(MainActivity activity, ArrayAdapter<String> adapter) {
        playlistGetterDB = new PlaylistGetterDB(book);
        playlistGetterDB.link(activity, adapter);
        playlistGetterDB.execute();
    }

    /**
     * Follows the same pattern for the site, passing base_url and a user agent built from
     * user_agent and the app's version name.
     */
    private void getPlaylistFromSite(MainActivity activity, ArrayAdapter<String> adapter) {
        playlistGetterWeb = new PlaylistGetterWeb(book);
        playlistGetterWeb.link(activity, adapter);
        playlistGetterWeb.execute(getString(R.string.user_agent) + " " + MainActivity.versionName,
                getString(R.string.base_url));
    }

    /**
     * The selection is restored with animation off before the listener is attached, so attaching
     * does not count as a user choice.
     */
    private void setOnPlaylistSpinnerListener() {
        if (fragmentView == null) return;
        final Spinner playlistSpinner = fragmentView.findViewById(R.id.playlist_spinner);
        if (book.playlist_position >= 0 & book.playlist_position < playlistSpinner.getAdapter().getCount()) {
            playlistSpinner.setSelection(book.playlist_position, false); // Убираем стартовый вызов Listener'а с одновременной установкой позиции
        }
        playlistSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int playlist_position, long id) {
                if (book.playlist_position != playlist_position) { // если позиция не изменилась, прерываем дальнейшие действия.
                    book.playlist_position = playlist_position;
                    // play() carries no track index, so the new choice reaches playback only
                    // through book.playlist_position; while paused or stopped, only the position
                    // is stored.
                    if (mediaController != null) {
                        PlaybackStateCompat state = mediaController.getPlaybackState();
                        if (state != null && state.getState() == PlaybackStateCompat. STATE_PLAYING) {
                            mediaController.getTransportControls().play();
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Lets code outside the fragment install or replace the shared web getter.
     */
    public static void setGetter(PlaylistGetterWeb playlistGetterWeb) {
        PlaybackFragment.playlistGetterWeb = playlistGetterWeb;
    }

    /**
     * Lets code outside the fragment install or replace the shared database getter.
     */
    public static void setGetterDB(PlaylistGetterDB playlistGetterDB) {
        PlaybackFragment.playlistGetterDB = playlistGetterDB;
    }

    /**
     * Hides the loading progress bar and installs the playlist spinner listener; both steps do
     * nothing without a view.
     */
    public void onGetterPostExecute() {
        setProgressBarVisible(false);
        setOnPlaylistSpinnerListener();
    }

    private void setProgressBarVisible(boolean visible) {
        if (fragmentView == null) return;
        ProgressBar progressBar = fragmentView.findViewById(R.id.progressBar);
        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The inverse of getSpeedByPosition: 1.0 / 0.25 = 4, minus 1, gives position 3; 0.25 gives
     * position 0.
     */
    private int getPositionBySpeed(float speedToSearch) {
        return (int) (speedToSearch / SPEED_STEP) - 1;
    }

    /**
     * Position 0 gives 0.25, position 3 gives 1.0 and position 7 gives 2.0.
     */
    private float getSpeedByPosition(int speedPosition) {
        return (speedPosition + 1) * SPEED_STEP;
    }
}
