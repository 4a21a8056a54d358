package com.torremex.www.alameedcoffee.stepertouch;

/** Told each time the stepper's value changes; positive when it went up. */
public interface OnStepCallback {
    void onStep(int value, boolean positive);
}
