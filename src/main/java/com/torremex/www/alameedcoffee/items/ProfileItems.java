/*
 * Holds a user profile parsed by Gson: each field takes the JSON key named in its SerializedName
 * annotation, and the class has getters only, so values are set only by parsing.
 */
package com.torremex.www.alameedcoffee.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** The user's profile. */
public class ProfileItems {

    /**
     * Gender and marital status are ints, so a missing key reads as 0; the country, city and area
     * ids below are Integer and stay null when absent, which lets callers tell "no value" from id
     * 0.
     */
    @SerializedName("GenderType")
    @Expose
    private int genderType;
    @SerializedName("MeritalStatusType")
    @Expose
    private int meritalStatusType;
    @SerializedName("FirstName")
    @Expose
    private String firstName;
    @SerializedName("LastName")
    @Expose
    private String lastName;
    /**
     * The birth date stays the raw JSON string; no date parsing happens here.
     */
    @SerializedName("BirthDate")
    @Expose
    private String birthDate;
    @SerializedName("CountryName")
    @Expose
    private String countryName;
    /**
     * Country, city and area each come as a display name paired with an id.
     */
    @SerializedName("CountryId")
    @Expose
    private Integer countryId;
    @SerializedName("CityName")
    @Expose
    private String cityName;
    @SerializedName("CityId")
    @Expose
    private Integer cityId;
    @SerializedName("AreaName")
    @Expose
    private String areaName;
    @SerializedName("AreaId")
    @Expose
    private Integer areaId;

    public int getGenderType() {
        return genderType;
    }

    public int getMeritalStatusType() {
        return meritalStatusType;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getCountryName() {
        return countryName;
    }

    public Integer getCountryId() {
        return countryId;
    }

    public String getCityName() {
        return cityName;
    }

    public Integer getCityId() {
        return cityId;
    }

    public String getAreaName() {
        return areaName;
    }

    public Integer getAreaId() {
        return areaId;
    }
}
