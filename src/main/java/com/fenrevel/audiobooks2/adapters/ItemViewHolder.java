/*
 * Looks up and caches the views of one book_list_item row. DescriptionSetter fills them from a
 * Book, and BookListAdapter attaches the whole-row click to the root.
 */
package com.fenrevel.audiobooks2.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrevel.audiobooks2.R;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    /**
     * The row's root view, kept package-private. BookListAdapter sets the click listener for the
     * whole row on it.
     */
    View container;
    public TextView litres;
    public TextView title;
    public TextView rate;
    public ImageView im_rate;
    public TextView description;
    public TextView series;
    public ImageView im_series;
    public TextView author;
    public ImageView im_author;
    public TextView reader;
    public TextView time;
    public ImageView image;


    public ItemViewHolder(View v) {
        super(v);

        // Kept so that a tap anywhere on the row, not only on a child view, reaches the item click
        // listener.
        container = v;

        litres = v.findViewById(R.id.litres_tv);
        title = v.findViewById(R.id.title_tv);
        rate = v.findViewById(R.id.rate_tv);
        im_rate = v.findViewById(R.id.rate_iv);
        description = v.findViewById(R.id.description_tv);
        series = v.findViewById(R.id.series_tv);
        im_series = v.findViewById(R.id.series_iv);
        author = v.findViewById(R.id.author_tv);
        im_author = v.findViewById(R.id.author_iv);
        reader = v.findViewById(R.id.reader_tv);
        time = v.findViewById(R.id.time_tv);
        image = v.findViewById(R.id.image_v);
    }
}
