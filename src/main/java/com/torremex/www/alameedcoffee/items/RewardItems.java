/*
 * Gson model of one page of the user's rewards: the RewardModel array becomes a list of entries,
 * each with a title, description and expiry date.
 */
package com.torremex.www.alameedcoffee.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** One page of the user's rewards. */
public class RewardItems {

    @SerializedName("RewardModel")
    @Expose
    private List<RewardModel> rewardModel;

    public List<RewardModel> getRewardModel() {
        return rewardModel;
    }

    /** One reward. */
    public static class RewardModel {

        @SerializedName("Title")
        @Expose
        private String title;
        @SerializedName("Description")
        @Expose
        private String description;
        /**
         * The expiry date stays a raw string, and it is the only field with a setter, so callers
         * can replace the parsed text after parsing.
         */
        @SerializedName("ExpiryDate")
        @Expose
        private String expiryDate;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getExpiryDate() {
            return expiryDate;
        }

        public void setExpiryDate(String expiryDate) {
            this.expiryDate = expiryDate;
        }
    }
}
