/*
 * Holds one page of the user's orders as Gson reads them, each with an id, a status number and a
 * creation date.
 */
package com.torremex.www.alameedcoffee.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** One page of the user's orders. */
public class OrderHistoryItems {

    /**
     * Null when UserOrderModel is absent.
     */
    @SerializedName("UserOrderModel")
    @Expose
    private List<UserOrderModel> userOrderModel;

    public List<UserOrderModel> getUserOrderModel() {
        return userOrderModel;
    }

    /** One order. */
    public static class UserOrderModel {

        @SerializedName("Id")
        @Expose
        private int id;
        /**
         * The key is StatusID with a capital ID and must match exactly; it is an int, 0 when
         * absent.
         */
        @SerializedName("StatusID")
        @Expose
        private int statusID;
        /**
         * The date is kept as the JSON string.
         */
        @SerializedName("CreationDate")
        @Expose
        private String creationDate;

        public int getId() {
            return id;
        }

        public int getStatusID() {
            return statusID;
        }

        public String getCreationDate() {
            return creationDate;
        }
    }
}
