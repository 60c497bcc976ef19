package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

/**
 * Target range for a family, cell and location. targetMax is boxed and may be null, while a
 * missing targetMin reads 0.
 */
public class QuotaTargetDefnition {
    @SerializedName("cell_id")
    public long cellId;
    @SerializedName("fam_id")
    public long familyId;
    @SerializedName("loc_id")
    public long locationId;
    @SerializedName("t_min")
    public long targetMin;
    @SerializedName("t_max")
    public Long targetMax;

}
