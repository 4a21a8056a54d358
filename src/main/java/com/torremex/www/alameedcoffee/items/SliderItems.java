package com.torremex.www.alameedcoffee.items;

/** Response of Product/GetSliderItems, which the app does not call. */
public class SliderItems {
}
