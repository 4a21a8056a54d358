/*
 * Holds a reply that carries only a success flag and any errors, as Gson reads it.
 */
package com.torremex.www.alameedcoffee.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Response that only says whether the call succeeded. */
public class DefaultResponse {

    @SerializedName("IsSucceeded")
    @Expose
    private boolean isSucceeded;
    /**
     * Null rather than empty when no Errors key comes back.
     */
    @SerializedName("Errors")
    @Expose
    private List<Errors> errors;

    public boolean getIsSucceeded() {
        return isSucceeded;
    }

    public List<Errors> getErrors() {
        return errors;
    }
}
