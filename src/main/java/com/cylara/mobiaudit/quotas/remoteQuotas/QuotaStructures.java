package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Structure section of a quota sync. allStructures lists every id the server still holds, while
 * definitions carries only the definitions being sent.
 */
public class QuotaStructures {
    @SerializedName("all_structures")
    public List<Long>         allStructures;
    @SerializedName("last_synced")
    public String lastSynced;
    @SerializedName("definitions")
    public List<QuotaDefinition> quotaDefinitions;
}
