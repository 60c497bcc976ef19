package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Quota definition with its nested cell structures. id is the key the importer uses to replace or
 * remove the whole structure. hlq and type bind by field name.
 */
public class QuotaDefinition {
    @SerializedName("client_id")
    public long                 clientId;
    @SerializedName("structure")
    public List<CellStructure>  cellStructures;
    public long id;
    public boolean hlq;
    public char type;


}
