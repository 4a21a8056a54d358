/*
 * Gson model of the rewards that points can buy: the top-level Data array becomes a list of Datum
 * entries, each with an id, title, description, point cost and image address, all read through
 * getters.
 */
package com.torremex.www.alameedcoffee.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Rewards that points can buy. */
public class RedemptionRewardsModel {

    /**
     * Null when the response has no Data key, since Gson leaves absent fields unset.
     */
    @SerializedName("Data")
    @Expose
    private List<Datum> data;

    public List<Datum> getData() {
        return data;
    }

    /** One redemption reward. */
    public static class Datum {

        @SerializedName("Id")
        @Expose
        private int id;
        @SerializedName("Title")
        @Expose
        private String title;
        @SerializedName("Description")
        @Expose
        private String description;
        /**
         * Cost in points; an int, so a missing key reads as 0.
         */
        @SerializedName("NumberOfPoints")
        @Expose
        private int numberOfPoints;
        @SerializedName("ImageUrl")
        @Expose
        private String imageUrl;

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public int getNumberOfPoints() {
            return numberOfPoints;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
