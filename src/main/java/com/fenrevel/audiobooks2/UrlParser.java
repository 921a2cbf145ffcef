package com.fenrevel.audiobooks2;

public class UrlParser {

    /**
     * For "a/b/c.mp3" getDir returns "a/b" and getFile returns "c.mp3". A name without
     * a slash has no directory, so getDir returns null.
     */
    public static String getDir(String url){
        if (url == null) return null;
        int pos = url.lastIndexOf("/" );
        if (pos < 0) return null;
        return url.substring(0, pos);
    }

    public static String getFile(String url){
        if (url == null) return null;
        int pos = url.lastIndexOf("/" );
        return url.substring(pos + 1, url.length());
    }

}
