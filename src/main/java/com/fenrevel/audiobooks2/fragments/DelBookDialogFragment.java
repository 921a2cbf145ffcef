/*
 * Asks for confirmation before deleting the book currently held by PlaybackFragment: yes hands it
 * to MainActivity.delBook, cancel restores the delete icon through setSaveIcon, and either button
 * dismisses the dialog.
 */
package com.fenrevel.audiobooks2.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenrevel.audiobooks2.MainActivity;
import com.fenrevel.audiobooks2.R;

public class DelBookDialogFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "delete_book";
    private View fragmentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.del_book_title);
        // Back press and outside taps can't close it, leaving the two buttons as the way out.
        setCancelable(false);
        fragmentView = inflater.inflate(R.layout.delete_book_dialog, null);
        fragmentView.findViewById(R.id.yes_btn).setOnClickListener(this);
        fragmentView.findViewById(R.id.сancel_btn).setOnClickListener(this);
        return fragmentView;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        switch (v.getId()) {
            case R.id.yes_btn:
                activity.delBook(PlaybackFragment.getBook());
                break;
            case R.id.сancel_btn:
                activity.setSaveIcon(R.drawable.ic_delete_forever_black_24dp);
                break;
            default:
                break;
        }
        // Reached for every click, including unknown ids, so the dialog always closes after a
        // button press.
        dismiss();
    }

}
