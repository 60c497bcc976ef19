package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

/**
 * Suspended instance for a target and location, with its completion state as text.
 */
public class QuotaSuspendedInstance {
    @SerializedName("comp_state")
    public String state;
    @SerializedName("inst_id")
    public long instanceId;
    @SerializedName("loc_id")
    public long mystLocationId;
    @SerializedName("t_id")
    public long targetId;

}
