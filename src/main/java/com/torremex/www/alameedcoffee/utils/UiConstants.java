/*
 * Colour ints held as constants; parseColor turns each #RRGGBB string into an opaque ARGB int when
 * Colors is first loaded.
 */
package com.torremex.www.alameedcoffee.utils;

import android.graphics.Color;

/** Colours that the code sets on dialogs, menu icons and widgets. */
public class UiConstants {
    /**
     * Nested, so callers write UiConstants.Colors.gray and the like.
     */
    public static class Colors {
        public static final int colorBlack = Color.parseColor("#212121");
        public static final int colorWhite = Color.WHITE;
        public static final int gray = Color.parseColor("#9e9e9e");
        public static final int colorAccent = Color.parseColor("#cf0a2c");
        public static final int colorContact = Color.parseColor("#cf0a2c");
        public static final int colorCountries = Color.parseColor("#bdbdbd");
    }
}
