package com.cylara.mobiaudit.quotas.remoteQuotas;

/**
 * Per-cell report target. t_max is boxed and so may be null, unlike t_min.
 */
public class QuotaReportTargets {
    public Long t_max;
    public long t_min;
    public long completed;
    public long cell_id;
    public Long completedMobi;
}
