/*
 * Lower-case content category names kept as constants; as plain strings they must match compared
 * values exactly, including case.
 */
package com.dalnorix.senwei.app.config;

public class ContentType {
    public static final String CONTENT_TYPE_MOVIE = "movie";
    public static final String CONTENT_TYPE_SPECIAL = "special";
    public static final String CONTENT_TYPE_VARIETY = "variety";
    public static final String CONTENT_TYPE_MUSIC = "music";
    public static final String CONTENT_TYPE_DOCUMENTARY = "documentary";
    public static final String CONTENT_TYPE_FOOD = "food";
    public static final String CONTENT_TYPE_TV = "tv";
    public static final String CONTENT_TYPE_CHANNEL = "channel";
    public static final String CONTENT_TYPE_RECOM = "recom";
}
