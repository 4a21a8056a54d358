/*
 * Holds a list of cities as Gson reads them: id and name pairs under CitiesList.
 */
package com.torremex.www.alameedcoffee.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A list of cities. */
public class CityItems {

    /**
     * Null when CitiesList is absent from the JSON.
     */
    @SerializedName("CitiesList")
    @Expose
    private List<CitiesList> citiesList;

    public List<CitiesList> getCitiesList() {
        return citiesList;
    }

    /** One city. */
    public static class CitiesList {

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
