package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in under the imported name: the served PhotoView library (1.2.4) has the zoomable image
 * view as uk.co.senab.photoview.PhotoView, and this hands on to it.
 */
public class PhotoView extends uk.co.senab.photoview.PhotoView {
    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
