package com.torremex.www.alameedcoffee.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** One error of a response; ErrorCode tells which. */
public class Errors {

    @SerializedName("ErrorCode")
    @Expose
    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }
}
