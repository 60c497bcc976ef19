package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

/**
 * Quota family, bound by Gson; id and name use field names as JSON keys.
 */
public class QuotaFamilie {
    @SerializedName("client_id")
    public long   clientId;
    public long   id;
    public String name;
}
