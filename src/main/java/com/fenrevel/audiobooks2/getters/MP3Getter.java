/*
 * Downloads every track of a book's playlist into a new folder under the public Music directory,
 * one ".mp3" file per track named by its title. For each index it starts a thread that records the
 * track in the playlist table, streams the file over HTTP to disk, and publishes the index so the
 * linked SaveBookDialogFragment shows progress. Execute with the user agent as the only argument;
 * doInBackground returns the number of tracks saved, or -1 when the folder cannot be made, a track
 * path leaves it, a download yields no bytes, or the task is cancelled. Connection and write
 * failures are also reported through the optional OnErrorListener.
 */
package com.fenrevel.audiobooks2.getters;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.fenrevel.audiobooks2.Book;
import com.fenrevel.audiobooks2.MainActivity;
import com.fenrevel.audiobooks2.R;
import com.fenrevel.audiobooks2.UrlParser;
import com.fenrevel.audiobooks2.database.AddTrackToPlaylistTableThread;
import com.fenrevel.audiobooks2.fragments.SaveBookDialogFragment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

public class MP3Getter extends AsyncTask<String, Integer, Integer> {

    private static final int BUFFER_SIZE = 4096;

    private MainActivity activity;
    private Book book;
    private SaveBookDialogFragment dialog;

    /**
     * Its methods are invoked from the worker thread inside doInBackground, not on the UI thread.
     */
    private OnErrorListener onErrorListener;

    public interface OnErrorListener {
        void onConnectionError();

        void onWriteError();
    }

    public void setOnErrorListener(OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
    }

    public MP3Getter(Book book) {
        this.book = book;
    }

    public void link(MainActivity activity, SaveBookDialogFragment dialog) {
        this.activity = activity;
        this.dialog = dialog;
        Log.d("AudioBooks", "link MP3Getter ");
    }

    public void unlink() {
        this.activity = null;
        this.dialog = null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(String... params) {
        String userAgent = params[0];

        String bookDir = getPath();
        // -1 marks failure; onPostExecute shows no toast for it.
        if (bookDir == null) return -1;

        int i;
        // The three playlist arrays are read in parallel by index, so the title and time arrays
        // need at least as many entries as the URL array.
        for (i = 0; i < book.playlistMp3Array.size(); i++) {
            if (isCancelled()) {
                handleOnCancelled(-1);
                return -1;
            }

            String trackTitle = book.playlistTitleArray.get(i);
            String trackUrl = book.playlistMp3Array.get(i);
            String trackDuration = book.playlistTimeArray.get(i);
            String trackPath = bookDir + "/" + trackTitle + ".mp3";
            // A title whose canonical path leads out of the book folder stops the whole download.
            if (!isInside(new File(bookDir), new File(trackPath))) return -1;

            // The playlist row is started before the download, so it is launched even when that
            // download then fails.
            new AddTrackToPlaylistTableThread(activity, book.url_hash, i, trackTitle, trackPath,
                    trackDuration).start();

            int numBytes = downloadFile(trackUrl, trackPath, userAgent);
            // Zero bytes counts as failure, as does -1 from cancellation.
            if (numBytes > 0) {
                publishProgress(i);
            } else {
                return -1;
            }
        }
        // After the loop i equals the playlist size; an empty playlist returns 0, which
        // onPostExecute reports with the no_result toast.
        return i;
    }

    // Creates the first free directory "<title>_<n>" in the public music folder
    private String getPath() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // Suffixes are tried in order: if "Title_0" and "Title_1" exist, "Title_2" is created; a
        // failing mkdirs returns null instead of trying the next suffix.
        for (int i = 0; i < Integer.MAX_VALUE; i++) {
            File bookDir = new File(dir.getAbsolutePath() + "/" + book.title + "_" + i);
            // A title containing path separators could otherwise place the folder outside Music.
            if (!isInside(dir, bookDir)) return null;
            if (!bookDir.exists()) {
                if (bookDir.mkdirs()) {
                    return bookDir.getAbsolutePath();
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Compares canonical paths and requires base plus a separator as prefix, so base itself fails,
     * and with base "/x/Music" a file "/x/MusicOther/a" fails while "/x/Music/a" passes; an
     * IOException also counts as outside.
     */
    private static boolean isInside(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private int downloadFile(String url, String savePath, String userAgent) {
        HttpURLConnection conn = getConnection(url, userAgent);
        if (conn == null && onErrorListener != null) {
            onErrorListener.onConnectionError();
        }
        // A null connection still goes to saveStreamData, where the failed read is caught and 0 is
        // returned.
        int result = saveStreamData(conn, savePath);
        // A connection that could not be opened is reported once, as a connection error.
        if (result == 0 && conn != null && onErrorListener != null) onErrorListener.onWriteError();
        if (conn != null) conn.disconnect();
        return result;
    }

    /**
     * Returns the bytes written before the stream ended or an exception was caught, so a transfer
     * cut short after some data still counts as saved; -1 means cancelled.
     */
    private int saveStreamData(HttpURLConnection conn, String savePath) {
        int totalBytes = 0;

        FileOutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(conn.getInputStream());
            outputStream = new FileOutputStream(savePath);

            int bytesRead = -1;
            byte[] buffer = new byte[BUFFER_SIZE];
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                // Cancellation is checked per buffer and runs the cancel cleanup directly on this
                // worker thread.
                if (isCancelled()) {
                    handleOnCancelled(-1);
                    return -1;
                }
                Log.d("AudioBooks", "bytesRead " + bytesRead);
                outputStream.write(buffer, 0, bytesRead);
                buffer = new byte[BUFFER_SIZE];
                totalBytes += bytesRead;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Log.d("AudioBooks", "Saved " + totalBytes + " bytes in " + savePath);
        return totalBytes;
    }

    private void pause() {
        try {
            TimeUnit.SECONDS.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the file name is percent-encoded; URLEncoder turns spaces into "+", which is replaced
     * with "%20" for a path, so "dir/My Track.mp3" becomes "dir/My%20Track.mp3".
     */
    private HttpURLConnection getConnection(String url, String userAgent) {
        HttpURLConnection conn = null;
        try {
            String dirPart = UrlParser.getDir(url), filePart = UrlParser.getFile(url);
            String urlExt = URLEncoder.encode(filePart, "UTF-8");
            urlExt = urlExt.replace("+", "%20");
            URL encodedUrl = new URL(dirPart + "/" + urlExt);
            Log.d("AudioBooks", "getConnection to " + encodedUrl.toString());
            conn = (HttpURLConnection) encodedUrl.openConnection();
            conn.setRequestProperty("User-Agent", userAgent);
            // Reading the content length sends the request; a length of exactly 0 drops the
            // connection, while an unknown length of -1 keeps it.
            if (conn.getContentLength() == 0) {
                Log.d("AudioBooks", "No content available.");
                conn.disconnect();
                conn = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return conn;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (values[0] != null) setProgressBar(values[0]);
    }

    public void setProgressBar(int i) {
        // The zero-based index becomes a count, so index 0 of a ten-track playlist shows 1 of 10.
        if (dialog != null) dialog.setProgressBar(i + 1, book.playlistMp3Array.size());
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        if (activity != null) {
            // Only a result of 0 triggers the toast; the dialog is notified whenever the task is
            // still linked.
            if (integer == 0) activity.createToast(activity.getString(R.string.no_result));
            if (dialog != null) dialog.onGetterPostExecute();
        }
        SaveBookDialogFragment.setGetter(null);
        unlink();

        Log.d("AudioBooks", "MP3Getter tracksNumber " + integer);
    }

    @Override
    protected void onCancelled() {
        // Both cancel callbacks route to the same cleanup, which may already have run on the
        // worker thread when a cancelled loop returned.
        handleOnCancelled(null);
    }

    @Override
    protected void onCancelled(Integer integer) {
        handleOnCancelled(integer);
    }

    private void handleOnCancelled(Integer integer) {
        SaveBookDialogFragment.setGetter(null);
        unlink();
        Log.d("AudioBooks", "MP3Getter onCancelled ");
    }
}
