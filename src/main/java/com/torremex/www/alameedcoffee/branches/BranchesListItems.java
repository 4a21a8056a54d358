/*
 * Gson model of a page of branches: the BranchModel array, where each entry gives an id, a name
 * and an image URL. An absent key leaves the list null.
 */
package com.torremex.www.alameedcoffee.branches;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** One page of branches. */
public class BranchesListItems {

    @SerializedName("BranchModel")
    @Expose
    private List<BranchModel> branchModel;

    public List<BranchModel> getBranchModel() {
        return branchModel;
    }

    /** One branch. */
    public static class BranchModel {

        /**
         * A primitive int, so a missing Id reads as 0 rather than null.
         */
        @SerializedName("Id")
        @Expose
        private int id;
        @SerializedName("Name")
        @Expose
        private String name;
        @SerializedName("ImageUrl")
        @Expose
        private String imageUrl;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
