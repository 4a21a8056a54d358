package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' status codes. The maps library needs the Google Play services
 * program on the device, which these machines lack, so the app's map runs on a plain stand-in.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
}
