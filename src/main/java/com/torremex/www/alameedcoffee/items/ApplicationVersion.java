package com.torremex.www.alameedcoffee.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** Current version of the app on the server, and whether the update is forced. */
public class ApplicationVersion {

    @SerializedName("VersionNumber")
    @Expose
    private String versionNumber;
    @SerializedName("ForceUpdate")
    @Expose
    private boolean forceUpdate;
    @SerializedName("LastDateToUpdate")
    @Expose
    private String lastDateToUpdate;

    public String getVersionNumber() {
        return versionNumber;
    }

    public boolean getForceUpdate() {
        return forceUpdate;
    }

    public String getLastDateToUpdate() {
        return lastDateToUpdate;
    }
}
