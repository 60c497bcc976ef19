/*
 * Gson-bound cell definition row; each JSON key comes from its @SerializedName. The primitive long
 * fields read 0 when their key is absent. The importer stores each row under its quota id and cell
 * id.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

public class CellDefinition {
    @SerializedName("a_name")
    public String answerName;
    @SerializedName("a_text")
    public String answerText;
    @SerializedName("fam_id")
    public long   familyId;
    @SerializedName("hor_idx")
    public long   horizontalIndex;
    @SerializedName("ord_idx")
    public long   orderIndex;
    @SerializedName("q_name")
    public String questionName;
    @SerializedName("q_text")
    public String questionText;
}
