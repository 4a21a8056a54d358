package com.torremex.www.alameedcoffee.utils;

import com.torremex.www.alameedcoffee.database.DataBaseAdapter;

/**
 * The session state shared by every screen. AccessToken holds the whole Authorization value
 * ("bearer " + token); UserLanguage is "ar" or "en" and UserLanguageValue the matching "1" or "2".
 */
public class GlobalConstants {
    public static String AccessToken;
    public static String SessionToken;
    public static String TempSessionToken;
    public static String UserLanguage;
    public static String UserLanguageValue;
    public static String UserDevicePlatform;
    public static int openAppCount;
    /** The local store that the screens share. */
    public static DataBaseAdapter db = new DataBaseAdapter();
}
