/*
 * Holds a reply whose payload is one string, along with a success flag and any errors, as Gson
 * reads it.
 */
package com.torremex.www.alameedcoffee.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Response whose payload is one string in Data. */
public class DataResponse {

    @SerializedName("IsSucceeded")
    @Expose
    private boolean isSucceeded;
    /**
     * Null if Data is absent; what the string holds depends on the call that returned it.
     */
    @SerializedName("Data")
    @Expose
    private String data;
    @SerializedName("Errors")
    @Expose
    private List<Errors> errors;

    public boolean getIsSucceeded() {
        return isSucceeded;
    }

    public String getData() {
        return data;
    }

    public List<Errors> getErrors() {
        return errors;
    }
}
