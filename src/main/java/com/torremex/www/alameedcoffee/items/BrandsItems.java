package com.torremex.www.alameedcoffee.items;

/** Response of Brand/GetMerchantBrands, which the app does not call. */
public class BrandsItems {
}
