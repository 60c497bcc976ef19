/*
 * One cell of a quota structure, parsed by Gson. cellId keys the nested cell definitions when they
 * are stored. A missing "definition" array leaves cellDefinitions null, and the importer then
 * skips it.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CellStructure {
    @SerializedName("cell_id")
    public long                   cellId;
    @SerializedName("definition")
    public List<CellDefinition>   cellDefinitions;
    @SerializedName("name_min")
    public String                 name;
    @SerializedName("name_max")
    public String                 nameMax;
    @SerializedName("gr_idx")
    public long groupIndex;

}
