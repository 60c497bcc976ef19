package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

/**
 * Completion-target definition; id and name bind by field name, since they have no annotation.
 */
public class CompTargetsDef {
    @SerializedName("client_id")
    public long   clientId;
    @SerializedName("fam_id")
    public long   familyId;
    public long   id;
    public String name;
}
