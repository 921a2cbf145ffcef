/*
 * Runs a non-cancelable dialog that downloads the current playback book's files through an
 * MP3Getter. Yes goes through saveBook and startGetter to start the download, and Cancel goes
 * through stopGetter to stop it. The getter sits in a static field, so it outlives any one dialog
 * instance: onCreateView relinks it and restores the busy state, and onDestroyView unlinks it.
 * Download errors go to the activity's downloadErrorHandler, not to the dialog, and the public
 * view setters do nothing once the view is gone.
 */
package com.fenrevel.audiobooks2.fragments;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenrevel.audiobooks2.Book;
import com.fenrevel.audiobooks2.MainActivity;
import com.fenrevel.audiobooks2.R;
import com.fenrevel.audiobooks2.getters.MP3Getter;

public class SaveBookDialogFragment extends DialogFragment implements View.OnClickListener {

    private View fragmentView;
    /**
     * Static, so a started download stays reachable when the dialog is destroyed and recreated; it
     * is null until startGetter runs or after setGetter(null).
     */
    private static MP3Getter mp3Getter;
    public static final String TAG = "save_book";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.save_book_title);
        // Back and outside taps cannot close the dialog; only stopGetter and onGetterPostExecute
        // dismiss it.
        setCancelable(false);

        fragmentView = inflater.inflate(R.layout.save_book_dialog, null);
        fragmentView.findViewById(R.id.yes_btn).setOnClickListener(this);
        fragmentView.findViewById(R.id.сancel_btn).setOnClickListener(this);

        MainActivity activity = (MainActivity) getActivity();
        // A getter left from an earlier instance of this dialog is linked to this one, and the
        // busy state (Yes disabled, bar shown) is restored to match.
        if (mp3Getter != null) {
            mp3Getter.link(activity, this);
            setYesButtonEnable(false);
            setProgressBarVisible(true);
        }

        Log.d("AudioBooks", "onCreateView SaveBookDialogFragment ");
        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the getter from this fragment so the download can go on without it.
        if (mp3Getter != null) {
            mp3Getter.unlink();
        }
        fragmentView = null;
        Log.d("AudioBooks", "onDestroyView SaveBookDialogFragment ");
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity) getActivity();
        Book book = PlaybackFragment.getBook();
        switch (view.getId()) {
            case R.id.yes_btn:
                setYesButtonEnable(false);
                setProgressBarVisible(true);
                setMessageText(getString(R.string.save_book_mes_2));
                activity.addInterstitialAD();
                saveBook(activity, book);
                break;
            case R.id.сancel_btn:
                setYesButtonEnable(true);
                setProgressBarVisible(false);
                setMessageText(getString(R.string.save_book_mes));
                // Cancel both stops any download and closes the dialog.
                stopGetter(activity, book);
                break;
        }
    }

    private void setMessageText(String message) {
        if (fragmentView == null) return;
        TextView textView = fragmentView.findViewById(R.id.message_tv);
        textView.setText(message);
    }

    private void saveBook(MainActivity activity, Book book) {
        // Without a hash or a playlist there is nothing to download, so no getter starts, the
        // dialog leaves its busy state and the save icon keeps its state.
        if ((book == null) || (book.url_hash == null) || (book.playlistMp3Array == null)) {
            setYesButtonEnable(true);
            setProgressBarVisible(false);
            setMessageText(getString(R.string.save_book_mes));
            return;
        }

        startGetter(activity, book);
        // The icon changes only after a getter has actually been started; the early return in
        // saveBook skips it.
        activity.setSaveIcon(R.drawable.ic_delete_forever_black_24dp);
    }

    private void startGetter(MainActivity activity, Book book) {
        // Every save creates a new getter in the shared field and replaces any earlier reference.
        mp3Getter = new MP3Getter(book);
        mp3Getter.link(activity, this);

        mp3Getter.setOnErrorListener(new MP3Getter.OnErrorListener() {

            private Book book;
            { // initialization block
                book = PlaybackFragment.getBook();
            }

            @Override
            public void onConnectionError() {
                try {
                    // getString needs an attached fragment; if the dialog is gone when the error
                    // arrives, the exception is printed instead of thrown.
                    sendDownloadErrorHandler(getString(R.string.connection_error));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onWriteError() {
                try {
                    sendDownloadErrorHandler(getString(R.string.write_error));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        // The user agent string is the only argument the getter receives.
        mp3Getter.execute(getString(R.string.user_agent));
    }

    private void sendDownloadErrorHandler(String message) {
        MainActivity activity = (MainActivity) getActivity();
        // When the fragment is detached, the error message is dropped.
        if (activity == null) return;
        Message msg = activity.downloadErrorHandler.obtainMessage();
        msg.obj = message;
        activity.downloadErrorHandler.sendMessage(msg);
    }

    private void stopGetter(MainActivity activity, Book book) {
        if (mp3Getter != null) {
            mp3Getter.unlink();
            // cancel(true) also interrupts the worker thread if it is running. activity.delBook
            // runs only when a getter exists, so a Cancel before any download only dismisses.
            mp3Getter.cancel(true);
            activity.delBook(book);
        }
        // isVisible keeps dismiss from being called on a dialog that is not shown.
        if (isVisible()) {
            dismiss();
        }
    }

    public void setYesButtonEnable(boolean enable) {
        if (fragmentView == null) return;
        Button button = fragmentView.findViewById(R.id.yes_btn);
        button.setEnabled(enable);
    }

    public void setProgressBarVisible(boolean visible) {
        if (fragmentView == null) return;
        ProgressBar progressBar = fragmentView.findViewById(R.id.progressBar);
        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the current progress and the maximum; it does nothing once the view is gone.
     */
    public void setProgressBar(int progress, int max) {
        if (fragmentView == null) return;
        ProgressBar progressBar = fragmentView.findViewById(R.id.progressBar);

        progressBar.setProgress(progress);
        progressBar.setMax(max);
    }

    /**
     * Lets outside code replace or clear the shared getter, which changes what the next
     * onCreateView relinks.
     */
    public static void setGetter(MP3Getter getter) {
        mp3Getter = getter;
    }

    /**
     * Ends a finished download: it hides the bar, asks the activity to refresh its playlist, then
     * closes the dialog if it is showing. An exception from dismissing is printed rather than
     * thrown.
     */
    public void onGetterPostExecute() {
        setProgressBarVisible(false);
        MainActivity activity = (MainActivity) getActivity();
        activity.refreshPlaylist();
        try {
            if (isVisible()) {
                dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
