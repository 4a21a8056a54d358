/*
 * Gson model of the user's loyalty figures: a success flag plus the point balance, visit count,
 * redeemed points and expired points, all read through getters.
 */
package com.torremex.www.alameedcoffee.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** The user's loyalty figures. */
public class UserLoyaltyItems {

    /**
     * Every field is a primitive, so a missing key reads as false or 0, never null.
     */
    @SerializedName("IsSucceeded")
    @Expose
    private boolean isSucceeded;
    @SerializedName("Balance")
    @Expose
    private int balance;
    @SerializedName("NumberOfVisits")
    @Expose
    private int numberOfVisits;
    @SerializedName("RedeemedPoints")
    @Expose
    private int redeemedPoints;
    @SerializedName("ExpiredPoints")
    @Expose
    private int expiredPoints;

    public boolean getIsSucceeded() {
        return isSucceeded;
    }

    public int getBalance() {
        return balance;
    }

    public int getNumberOfVisits() {
        return numberOfVisits;
    }

    public int getRedeemedPoints() {
        return redeemedPoints;
    }

    public int getExpiredPoints() {
        return expiredPoints;
    }
}
