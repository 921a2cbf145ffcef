/*
 * Holds one audiobook's catalog text, its cover bitmap and its playlist. The playlist is kept as
 * three parallel lists of titles, MP3 URLs and times, with playlist_position as a cursor into
 * them. Each track getter reads the entry at that cursor, so the lists must stay the same length
 * and the cursor must stay in range.
 */
package com.fenrevel.audiobooks2;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class Book {

    public String
            litres_id,
            url_hash,
            title,
            litres_url,
            description,
            rate,
            series,
            author,
            reader,
            time;

    public Bitmap image;

    public ArrayList<String>
            playlistTitleArray,
            playlistMp3Array,
            playlistTimeArray;

    /**
     * Both positions start at 0. playlist_position indexes all three playlist lists at once.
     */
    public int
            playlist_position,
            track_position;

    public Book(){
        playlistTitleArray = new ArrayList<>();
        playlistMp3Array = new ArrayList<>();
        playlistTimeArray = new ArrayList<>();
        playlist_position = 0;
        track_position = 0;
    }

    public String getTrackUrl() throws IndexOutOfBoundsException {
        return playlistMp3Array.get(playlist_position);
    }

    public String getTrackTitle() throws IndexOutOfBoundsException {
        return playlistTitleArray.get(playlist_position);
    }

    /**
     * A time that is null or not a whole number, such as "3:15", is logged and returned as 0. A
     * cursor out of range still throws.
     */
    public Long getTrackTime() throws IndexOutOfBoundsException {
        String string = playlistTimeArray.get(playlist_position);
        long time;
        try{
            time = Long.parseLong(string);
        } catch (Exception e){
            e.printStackTrace();
            time = 0;
        }
        return time;
    }
}
