package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

/**
 * Per-location completion counts for one target, read from short JSON keys; any absent key yields
 * 0.
 */
public class CompletionTarget {
    @SerializedName("comp_me_proj")
    public long countCompletedByMeProject;
    @SerializedName("comp_me")
    public long countCompletedMe;
    @SerializedName("comp_o")
    public long countCompletedOveral;
    @SerializedName("loc_id")
    public long locationId;
    @SerializedName("t_id")
    public long targetId;
    /**
     * Bound from the JSON key "target" by field name.
     */
    public long target;
}
