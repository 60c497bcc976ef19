package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Quota report payload. typeId maps from "type_id", and the other fields bind by their own names.
 * ihl is a boxed Boolean, so it stays null when absent.
 */
public class QuotaReportResult {
    @SerializedName("type_id")
    public String typeId;
    public String sp_id;
    public String sp_name;
    public String project;
    public List<QuotaReportTargets> targets;
    public List<QuotaReportProgress> progress;
    public Boolean ihl;


    public List<CellStructure> structure;

}
