package com.google.android.gms.maps;

import android.content.Context;

/** Stand-in for the maps library's initialiser: the stand-in map needs nothing set up. */
public final class MapsInitializer {
    public static int initialize(Context context) {
        return 0;
    }
}
