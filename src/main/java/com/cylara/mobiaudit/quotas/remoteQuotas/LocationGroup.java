package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

/**
 * Location group whose members arrive as one comma-separated id string.
 */
public class LocationGroup {
    @SerializedName("idx")
    public long idx;
    @SerializedName("loc_csv")
    public String locationCSV;
}
