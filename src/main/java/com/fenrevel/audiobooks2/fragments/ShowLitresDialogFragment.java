/*
 * Asks whether Litres books should be shown, with an optional HTML message that links to the
 * current playback book's Litres page. setMessage has to be called before the view is created,
 * because onCreateView reads the message only once. Yes and No pass the choice to
 * MainActivity.changeShowLitresStatus. Any handled click, including one on the message, dismisses
 * the dialog.
 */
package com.fenrevel.audiobooks2.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrevel.audiobooks2.Book;
import com.fenrevel.audiobooks2.MainActivity;
import com.fenrevel.audiobooks2.R;

public class ShowLitresDialogFragment extends DialogFragment implements View.OnClickListener {

    private View fragmentView;
    private String message;
    public static final String TAG = "show_litres";

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.show_litres);
        setCancelable(false);

        fragmentView = inflater.inflate(R.layout.show_litres_dialog, null);
        // The message view gets a click listener only when there is text, so an empty message
        // gives no link.
        if ((message != null) && (message.length() > 0)) {
            TextView messageTV = fragmentView.findViewById(R.id.message_tv);
            messageTV.setText(Html.fromHtml(message));
            messageTV.setOnClickListener(this);
        }
        TextView questionTV = fragmentView.findViewById(R.id.question_tv);
        questionTV.setText(getString(R.string.show_litres) + "?");

        fragmentView.findViewById(R.id.yes_btn).setOnClickListener(this);
        fragmentView.findViewById(R.id.no_btn).setOnClickListener(this);

        return fragmentView;
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity) getActivity();

        switch (view.getId()) {
            case R.id.yes_btn:
                activity.changeShowLitresStatus(true);
                break;
            case R.id.no_btn:
                activity.changeShowLitresStatus(false);
                break;
            case R.id.message_tv:
                Book book = PlaybackFragment.getBook();
                if ((book.litres_url != null) && (book.litres_url.length() != 0)) {
                    // The partner ID string resource is appended after a "?" as the query. If
                    // litres_url is null or empty, nothing opens, but the dialog is still
                    // dismissed below.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(book.litres_url + "?" + getString(R.string.litres_partner_ID))));
                    Log.d("AudioBooks", "Go to Litres " + book.litres_url);
                }
                break;
        }
        dismiss();
    }
}
