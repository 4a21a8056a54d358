package com.torremex.www.alameedcoffee.utils;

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
}
