/*
 * Numeric view-type codes "0" to "13" held as strings, so they are compared with equals against
 * string values, not as integers.
 */
package com.dalnorix.senwei.app.config;

public class ViewType {
    public static final String VIEW_TYPE_MOVIE = "0";
    public static final String VIEW_TYPE_TVSERIES = "1";
    public static final String VIEW_TYPE_VARIETY = "2";
    public static final String VIEW_TYPE_ANIMATION = "3";
    public static final String VIEW_TYPE_MUSIC = "4";
    public static final String VIEW_TYPE_DOCUMENTARY = "5";
    public static final String VIEW_TYPE_EDU = "6";
    public static final String VIEW_TYPE_SPORT = "7";
    public static final String VIEW_TYPE_LIFE = "8";
    public static final String VIEW_TYPE_FINANCE = "9";
    /**
     * From here the codes have two characters, so sorting them as strings would put "10" before
     * "2".
     */
    public static final String VIEW_TYPE_MICROFILM = "10";
    public static final String VIEW_TYPE_BRAND = "11";
    public static final String VIEW_TYPE_AD = "12";
    public static final String VIEW_TYPE_NEWS = "13";
}
