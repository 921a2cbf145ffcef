/*
 * Copies one Book's fields into the views of an ItemViewHolder. An icon and an underline are shown
 * only for fields that have a value. Click listeners are wired on the litres link, the series text
 * and the author text. Each of those listeners forwards the tapped view and the book to a single
 * OnDescriptionViewClickListener. The listener is read when the tap happens, not when execute
 * runs.
 */
package com.fenrevel.audiobooks2.commands;

import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrevel.audiobooks2.Book;
import com.fenrevel.audiobooks2.R;
import com.fenrevel.audiobooks2.adapters.ItemViewHolder;

public class DescriptionSetter {

    /**
     * The row to fill and the book to fill it from. Both are fixed for the object's life.
     */
    ItemViewHolder viewHolder;
    Book book;

    public DescriptionSetter(ItemViewHolder viewHolder, Book book) {
        this.viewHolder = viewHolder;
        this.book = book;
    }

    public void execute() {

        // With no litres URL the link view is shrunk to 0x0 and gets no click listener. A row
        // recycled from such a book gets its size back.
        if (book.litres_url == null || book.litres_url.length() == 0) {
            viewHolder.litres.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        } else {
            viewHolder.litres.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            viewHolder.litres.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onDescriptionViewClickListener != null) {
                        onDescriptionViewClickListener.onDescriptionViewClick((TextView) v, book);
                    }
                }
            });
        }

        viewHolder.title.setText(book.title);
        viewHolder.rate.setText(book.rate);
        // A null or empty rate hides the rate icon by drawing a transparent color in its place.
        // The single | is safe because equals on a literal accepts null.
        if (book.rate == null | "".equals(book.rate)) {
            viewHolder.im_rate.setImageResource(android.R.color.transparent);
        } else {
            viewHolder.im_rate.setImageResource(R.mipmap.rate);
        }
        viewHolder.description.setText(book.description);
        viewHolder.series.setText(book.series);
        if (book.series == null | "".equals(book.series)) {
            viewHolder.im_series.setImageResource(android.R.color.transparent);
            // A recycled row drops the underline and the listener of its earlier book.
            viewHolder.series.setPaintFlags(viewHolder.series.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            viewHolder.series.setOnClickListener(null);
        } else {
            viewHolder.im_series.setImageResource(R.mipmap.series);
            // OR-ing in the underline flag marks the series text as a link, while the other paint
            // flags are kept.
            viewHolder.series.setPaintFlags(viewHolder.series.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            viewHolder.series.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onDescriptionViewClickListener != null){
                        onDescriptionViewClickListener.onDescriptionViewClick((TextView) v,book);
                    }
                }
            });
        }

        viewHolder.author.setText(book.author);
        // The author text follows the same rules as the series text: it is underlined and
        // clickable only when it is non-empty.
        if (book.author == null | "".equals(book.author)) {
            viewHolder.im_author.setImageResource(android.R.color.transparent);
            viewHolder.author.setPaintFlags(viewHolder.author.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            viewHolder.author.setOnClickListener(null);
        } else {
            viewHolder.im_author.setImageResource(R.mipmap.author);
            viewHolder.author.setPaintFlags(viewHolder.author.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            viewHolder.author.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onDescriptionViewClickListener != null) {
                        onDescriptionViewClickListener.onDescriptionViewClick((TextView) v, book);
                    }
                }
            });
        }
        viewHolder.reader.setText(book.reader);
        viewHolder.time.setText(book.time);
        // A book with no cover bitmap gets the launcher icon, so a recycled row never shows the
        // previous book's cover.
        if (book.image == null){
            viewHolder.image.setImageResource(R.mipmap.ic_launcher);
        } else {
            viewHolder.image.setImageBitmap(book.image);
        }
    }

    /**
     * This may be null. Each click handler checks it when the tap happens and then does nothing if
     * none is set.
     */
    private OnDescriptionViewClickListener onDescriptionViewClickListener;

    public interface OnDescriptionViewClickListener {
        void onDescriptionViewClick(TextView textView, Book book);
    }

    /**
     * This can be set before or after execute, because the handlers read the field only when a tap
     * happens.
     */
    public void setOnDescriptionViewClickListener(OnDescriptionViewClickListener onDescriptionViewClickListener) {
        this.onDescriptionViewClickListener = onDescriptionViewClickListener;
    }

}
