/*
 * Holds one page of points history as Gson reads it; each entry records its dates as strings,
 * along with the trigger, source, points and status. Only the three date fields have setters, so
 * they can be rewritten in place after parsing while the numbers stay as they were parsed.
 */
package com.torremex.www.alameedcoffee.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** One page of the user's points history. */
public class MyPointsItems {

    @SerializedName("UserBalanceHistoryModel")
    @Expose
    private List<UserBalanceHistoryModel> userBalanceHistoryModel;

    public List<UserBalanceHistoryModel> getUserBalanceHistoryModel() {
        return userBalanceHistoryModel;
    }

    /** One change of the balance. */
    public static class UserBalanceHistoryModel {

        /**
         * All three dates stay strings in whatever format the JSON carries; nothing here parses
         * them.
         */
        @SerializedName("CreationDate")
        @Expose
        private String creationDate;
        @SerializedName("ActivationDate")
        @Expose
        private String activationDate;
        @SerializedName("ExpiryDate")
        @Expose
        private String expiryDate;
        /**
         * A bare int with no meaning attached here; a missing key gives 0, and the same goes for
         * CurrentStatus.
         */
        @SerializedName("TriggerType")
        @Expose
        private int triggerType;
        @SerializedName("Source")
        @Expose
        private String source;
        /**
         * Primitive int, so an absent NumberOfPoints gives 0.
         */
        @SerializedName("NumberOfPoints")
        @Expose
        private int numberOfPoints;
        @SerializedName("CurrentStatus")
        @Expose
        private int currentStatus;

        public String getCreationDate() {
            return creationDate;
        }

        /**
         * Replaces the parsed string in this shared object, so every holder of the entry sees the
         * new text; the other two setters work the same way.
         */
        public void setCreationDate(String creationDate) {
            this.creationDate = creationDate;
        }

        public String getActivationDate() {
            return activationDate;
        }

        public void setActivationDate(String activationDate) {
            this.activationDate = activationDate;
        }

        public String getExpiryDate() {
            return expiryDate;
        }

        public void setExpiryDate(String expiryDate) {
            this.expiryDate = expiryDate;
        }

        public int getTriggerType() {
            return triggerType;
        }

        public String getSource() {
            return source;
        }

        public int getNumberOfPoints() {
            return numberOfPoints;
        }

        public int getCurrentStatus() {
            return currentStatus;
        }
    }
}
