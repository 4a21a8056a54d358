package com.shashank.sony.fancygifdialoglib;

/** Stand-in for the FancyGifDialog library's button listener, which no registry serves. */
public interface FancyGifDialogListener {
    void OnClick();
}
