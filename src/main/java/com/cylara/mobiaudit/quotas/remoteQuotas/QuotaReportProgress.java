package com.cylara.mobiaudit.quotas.remoteQuotas;

/**
 * Progress figures for one family in a quota report. The boxed Long fields can be null, while the
 * primitive long fields default to 0.
 */
public class QuotaReportProgress {
    public String family;
    public long comp_by_you;
    public long comp_sp;
    public long comp_by_you_proj;
    public Long completedMobi;
    public Long completedMobiSuspened;
    public Long hlTarget;
    public Long hlCompletes;

    public long target;
}
