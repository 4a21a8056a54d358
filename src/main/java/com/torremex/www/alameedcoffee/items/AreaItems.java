/*
 * Holds the areas of a city as Gson reads them: one list of id and name pairs under AreasList.
 */
package com.torremex.www.alameedcoffee.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A list of areas of a city. */
public class AreaItems {

    /**
     * Null when AreasList is absent from the JSON.
     */
    @SerializedName("AreasList")
    @Expose
    private List<AreasList> areasList;

    public List<AreasList> getAreasList() {
        return areasList;
    }

    /** One area. */
    public static class AreasList {

        /**
         * Boxed Integer, so a missing Id stays null.
         */
        @SerializedName("Id")
        @Expose
        private Integer id;
        @SerializedName("Name")
        @Expose
        private String name;

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
