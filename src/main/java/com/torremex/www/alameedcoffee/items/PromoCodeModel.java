package com.torremex.www.alameedcoffee.items;

/** Response of Order/CheckPromotionCode, which the app does not call. */
public class PromoCodeModel {
}
