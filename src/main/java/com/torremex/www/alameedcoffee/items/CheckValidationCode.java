/*
 * Holds the server's reply to a verification code as Gson reads it: the success flag, any errors,
 * the two tokens and the profile-complete flag.
 */
package com.torremex.www.alameedcoffee.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Answer to a verification code: the session and access tokens, and whether the profile is complete. */
public class CheckValidationCode {

    /**
     * Primitive, so a missing IsSucceeded reads as false; the same holds for IsCompleted.
     */
    @SerializedName("IsSucceeded")
    @Expose
    private boolean isSucceeded;
    @SerializedName("Errors")
    @Expose
    private List<Errors> errors;
    /**
     * Both token strings stay null when their keys are absent, so check them before storing or
     * sending them.
     */
    @SerializedName("SessionToken")
    @Expose
    private String sessionToken;
    @SerializedName("AccessToken")
    @Expose
    private String accessToken;
    @SerializedName("IsCompleted")
    @Expose
    private boolean isCompleted;

    public boolean getIsSucceeded() {
        return isSucceeded;
    }

    public List<Errors> getErrors() {
        return errors;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean getIsCompleted() {
        return isCompleted;
    }
}
