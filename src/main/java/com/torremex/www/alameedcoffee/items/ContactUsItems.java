/*
 * Holds the contact numbers as Gson reads them, along with a success flag.
 */
package com.torremex.www.alameedcoffee.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** The numbers to call and to text. */
public class ContactUsItems {

    /**
     * Primitive, so a missing IsSucceeded reads as false.
     */
    @SerializedName("IsSucceeded")
    @Expose
    private boolean isSucceeded;
    /**
     * Both numbers are strings and stay null when their keys are absent.
     */
    @SerializedName("ContactCallNumber")
    @Expose
    private String contactCallNumber;
    @SerializedName("ContactSmsNumber")
    @Expose
    private String contactSmsNumber;

    public boolean getIsSucceeded() {
        return isSucceeded;
    }

    public String getContactCallNumber() {
        return contactCallNumber;
    }

    public String getContactSmsNumber() {
        return contactSmsNumber;
    }
}
