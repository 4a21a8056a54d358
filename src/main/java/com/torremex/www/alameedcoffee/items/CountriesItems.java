/*
 * Holds a list of countries as Gson reads them, each with an id, a calling code and a name.
 */
package com.torremex.www.alameedcoffee.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A list of countries with their calling codes. */
public class CountriesItems {

    /**
     * Null when CountriesList is absent from the JSON.
     */
    @SerializedName("CountriesList")
    @Expose
    private List<CountriesList> countriesList;

    public List<CountriesList> getCountriesList() {
        return countriesList;
    }

    /** One country. */
    public static class CountriesList {

        /**
         * Boxed Integer, null when Id is absent.
         */
        @SerializedName("Id")
        @Expose
        private Integer id;
        /**
         * Kept as a string, so the code's text stays exactly as it was sent.
         */
        @SerializedName("CallingCode")
        @Expose
        private String callingCode;
        @SerializedName("Name")
        @Expose
        private String name;

        public Integer getId() {
            return id;
        }

        public String getCallingCode() {
            return callingCode;
        }

        public String getName() {
            return name;
        }
    }
}
