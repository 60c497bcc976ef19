/*
 * Root object Gson builds from a quota sync payload. Each field maps a snake_case JSON key to one
 * section of the import. A section missing from the JSON stays null, and the importer then leaves
 * that section's stored data unchanged. quotaStructures is a single object, not a list, and is
 * merged by id rather than replaced.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QuotasResponse {
    @SerializedName("comp_targets_def")
    public List<CompTargetsDef>        compTargetsDefs;
    @SerializedName("comp_targets")
    public List<CompletionTarget>      completionTargets;
    @SerializedName("quota_families")
    public List<QuotaFamilie>          quotaFamilies;
    @SerializedName("quota_targets_def")
    public List<QuotaTargetDefnition>  quotaTargetsDef;
    /**
     * Carries lastSynced, the full id list and the definitions in one object.
     */
    @SerializedName("quota_structures")
    public QuotaStructures             quotaStructures;
    @SerializedName("quota_targets")
    public List<QuotaTarget>           quotaTargets;
    @SerializedName("objects_full_text")
    public List<ObjectsFullText>       objectsFullText;
    @SerializedName("suspended_targets")
    public List<QuotaSuspendedInstance>suspendedTargets;
    @SerializedName("location_groups")
    public List<LocationGroup>locationGroups;
    @SerializedName("location_groups_targets")
    public List<LocationGroupTarget>locationGroupsTargets;
}
