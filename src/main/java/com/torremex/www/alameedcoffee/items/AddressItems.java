/*
 * Holds the user's saved addresses as Gson reads them: a success flag and a list of Address
 * entries, each filled from the keys named in its SerializedName.
 */
package com.torremex.www.alameedcoffee.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The user's delivery addresses. */
public class AddressItems {

    /**
     * Primitive, so a missing IsSucceeded reads as false, the same as an explicit failure.
     */
    @SerializedName("IsSucceeded")
    @Expose
    private boolean isSucceeded;
    /**
     * Null, not empty, when the Addresses key is absent.
     */
    @SerializedName("Addresses")
    @Expose
    private List<Address> addresses;

    public boolean getIsSucceeded() {
        return isSucceeded;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    /** One address. */
    public static class Address {

        /**
         * Boxed Integer, null if Id is absent.
         */
        @SerializedName("Id")
        @Expose
        private Integer id;
        @SerializedName("Name")
        @Expose
        private String name;
        @SerializedName("CityName")
        @Expose
        private String cityName;
        @SerializedName("Address")
        @Expose
        private String address;

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getCityName() {
            return cityName;
        }

        public String getAddress() {
            return address;
        }
    }
}
