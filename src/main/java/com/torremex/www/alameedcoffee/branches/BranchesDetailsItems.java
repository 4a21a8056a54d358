/*
 * Gson model of one branch's details, with each field filled from the JSON key named in its
 * annotation. Keys missing from the JSON leave the strings and the image list null and the
 * coordinates at 0.0.
 */
package com.torremex.www.alameedcoffee.branches;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** One branch with its images, hours, address and position. */
public class BranchesDetailsItems {

    @SerializedName("Name")
    @Expose
    private String name;
    @SerializedName("Description")
    @Expose
    private String description;
    @SerializedName("OpeningHours")
    @Expose
    private String openingHours;
    @SerializedName("Address")
    @Expose
    private String address;
    /**
     * Latitude and longitude are primitive doubles, so a branch without coordinates reads as 0.0,
     * 0.0 rather than null.
     */
    @SerializedName("Latitude")
    @Expose
    private double latitude;
    @SerializedName("Longitude")
    @Expose
    private double longitude;
    @SerializedName("Mobile")
    @Expose
    private String mobile;
    /**
     * One entry per image of the branch; the list is null when the key is absent.
     */
    @SerializedName("BranchImageModel")
    @Expose
    private List<BranchImageModel> branchImageModel;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getOpeningHours() {
        return openingHours;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getMobile() {
        return mobile;
    }

    public List<BranchImageModel> getBranchImageModel() {
        return branchImageModel;
    }

    /** An image of the branch. */
    public static class BranchImageModel {

        /**
         * Only the image address is mapped; any other keys of each image are ignored.
         */
        @SerializedName("ImageUrl")
        @Expose
        private String imageUrl;

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
