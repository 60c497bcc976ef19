package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

/**
 * Count for one family, cell and location combination.
 */
public class QuotaTarget {
    @SerializedName("cell_id")
    public long cellId;
    @SerializedName("cnt")
    public long count;
    @SerializedName("fam_id")
    public long familyId;
    @SerializedName("loc_id")
    public long locationId;
    
}
