package com.torremex.www.alameedcoffee.database;

/**
 * Answers of DataBaseAdapter, always on the main thread. The key is the one asked for, a value
 * never written is null, and the int is the request code that the caller passed in.
 */
public interface DataBaseAble {
    void GetApp_db(String key, String value, int requestCode);

    void SetApp_db(String key, int requestCode);

    void GetCache_db(String requestURL, String value, int requestCode);

    void SetCache_db(String requestURL, int requestCode);
}
