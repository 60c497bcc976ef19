package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

/**
 * Completion count and target for one location group, joined by idx.
 */
public class LocationGroupTarget {
    @SerializedName("comp")
    public long completes;
    @SerializedName("idx")
    public long idx;
    @SerializedName("target")
    public long target;
    @SerializedName("t_id")
    public long targetId;

}
