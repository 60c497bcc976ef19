/*
 * Loads a quota-sync JSON payload into a local QuotaStore. Gson parses the text into a
 * QuotasResponse, and importQuotasJson then writes each section to the store in a fixed order, all
 * inside a single store transaction. Most sections replace their table whenever the section is
 * present. Quota structures are merged by id instead: stale ids are dropped, and each sent
 * definition replaces its old rows. Any exception rolls the transaction back and is rethrown to
 * the caller.
 */
package com.cylara.mobiaudit.quotas;

import com.google.gson.Gson;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.quotas.remoteQuotas.CellDefinition;
import com.cylara.mobiaudit.quotas.remoteQuotas.CellStructure;
import com.cylara.mobiaudit.quotas.remoteQuotas.CompTargetsDef;
import com.cylara.mobiaudit.quotas.remoteQuotas.CompletionTarget;
import com.cylara.mobiaudit.quotas.remoteQuotas.LocationGroup;
import com.cylara.mobiaudit.quotas.remoteQuotas.LocationGroupTarget;
import com.cylara.mobiaudit.quotas.remoteQuotas.ObjectsFullText;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaDefinition;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaFamilie;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaSuspendedInstance;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaTarget;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaTargetDefnition;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotasResponse;

import java.util.HashSet;
import java.util.List;

public class QuotasImporter {

    private final Profile    profile;
    /**
     * Receives every write; all of them happen between beginTransaction and commitTransaction or
     * rollbackTransaction in importQuotasJson.
     */
    private final QuotaStore store;

    public QuotasImporter(Profile profile, QuotaStore store) {
        this.profile = profile;
        this.store = store;
    }

    /**
     * Deletes a quota definition together with its cell structures and cell definitions, all keyed
     * by the same quota id, so that neither a reinsert nor a stale removal leaves orphaned cells
     * behind.
     */
    private void removeStructure(long quotaId){
        store.deleteQuotaDefinition(quotaId);
        store.deleteCellStructures(quotaId);
        store.deleteCellDefinitions(quotaId);
    }
    private void importLocationGroupTargets(QuotasResponse response) {
        // A null list, meaning the key is absent from the JSON, leaves the stored rows untouched;
        // a non-null list, even an empty one, clears them and replaces them wholesale.
        if (response.locationGroupsTargets != null) {
            store.clearLocationGroupTargets();
            for (LocationGroupTarget target : response.locationGroupsTargets) {
                store.insertLocationGroupTarget(target);
            }
        }
    }

    private void importLocationGroups(QuotasResponse response) {
        if (response.locationGroups != null) {
            store.clearLocationGroups();
            for(LocationGroup group : response.locationGroups){
                // One row is stored per location id in the comma-separated text, so group idx 2
                // with "4,9" inserts (2,4) and (2,9). Pieces are not trimmed: " 9" or an empty
                // leading piece makes parseLong throw, and a null CSV throws too, rolling back the
                // whole import.
                String[] ids = group.locationCSV.split(",");
                for(String idStr : ids){
                    long id = Long.parseLong(idStr);
                    store.insertLocationGroupLocation(group.idx, id);
                }
            }
        }
    }

    private void saveLastSynced(String lastSynced) {
            store.setLastSynced(lastSynced);
    }

    private void importSuspendedTargets(QuotasResponse response) {
        // Same keep-if-null, replace-if-present rule as the other list sections.
        if (response.suspendedTargets != null) {
            store.clearSuspendedTargets();
            for (QuotaSuspendedInstance instance : response.suspendedTargets) {
                store.insertSuspendedTarget(instance);
            }
        }
    }

    private void importObjectsFullText(QuotasResponse response) {
        if (response.objectsFullText != null) {
            store.clearObjectsFullText();
            for (ObjectsFullText text : response.objectsFullText) {
                store.insertObjectsFullText(text);
            }
        }
    }

    private void importQuotaTargets(QuotasResponse response) {
        if (response.quotaTargets != null) {
            store.clearQuotaTargets();
            for (QuotaTarget target : response.quotaTargets) {
                store.insertQuotaTarget(target);
            }
        }
    }

    private void importCompletionTargets(QuotasResponse response) {
        if (response.completionTargets != null) {
            store.clearCompletionTargets();
            for (CompletionTarget target : response.completionTargets) {
                store.insertCompletionTarget(target);
            }
        }
    }

    private void importQuotaTargetDefs(QuotasResponse response) {
        if (response.quotaTargetsDef != null) {
            store.clearQuotaTargetDefs();
            for (QuotaTargetDefnition defnition : response.quotaTargetsDef) {
                store.insertQuotaTargetDef(defnition);
            }
        }
    }

    /**
     * Unlike the other sections this merges by id. For example, with stored ids {1,2,3},
     * allStructures [1,3] and definitions for id 3 only, id 2 is removed, id 3 is rewritten and id
     * 1 is kept as is.
     */
    private void importQuotaStructures(QuotasResponse response) {
        if (response.quotaStructures != null) {
            // lastSynced is saved whenever the section is present, even when no definitions come
            // with it.
            saveLastSynced(response.quotaStructures.lastSynced);
            removeStaleStructures(response);
            if (response.quotaStructures.quotaDefinitions != null) {
                for (QuotaDefinition definition : response.quotaStructures.quotaDefinitions) {
                    // Clearing this id's old rows first means a resent definition replaces its
                    // cells instead of duplicating them.
                    removeStructure(definition.id);
                    store.insertQuotaDefinition(definition);
                    if (definition.cellStructures != null) {
                        for (CellStructure structure : definition.cellStructures) {
                            store.insertCellStructure(definition.id, structure);
                            if (structure.cellDefinitions != null) {
                                for (CellDefinition cellDefinition : structure.cellDefinitions)
                                    store.insertCellDefinition(definition.id, structure.cellId, cellDefinition);
                            }
                        }
                    }
                }
            }
        }
    }

    // Removes locally stored structures that are not in the server's list of all structures.
    private void removeStaleStructures(QuotasResponse response) {
        // A missing allStructures list removes nothing, while an empty one removes every stored
        // definition.
        if(response.quotaStructures!=null && response.quotaStructures.allStructures!=null){
            List<Long> existing = store.getQuotaDefinitionIds();
            // A set gives constant-time membership checks while scanning the stored ids.
            HashSet<Long> listed = new HashSet<Long>(response.quotaStructures.allStructures);
            for(Long id : existing){
                if(!listed.contains(id)){
                    removeStructure(id);
                }
            }
        }
    }

    private void importCompTargetsDefs(QuotasResponse response) {
        if (response.compTargetsDefs != null) {
            store.clearCompTargetsDefs();
            for (CompTargetsDef def : response.compTargetsDefs)
                store.insertCompTargetsDef(def);
        }

    }

    private void importQuotaFamilies(QuotasResponse response) {
        if (response.quotaFamilies != null) {
            store.clearQuotaFamilies();
            for (QuotaFamilie familie : response.quotaFamilies) {
                store.insertQuotaFamily(familie);
            }
        }
    }

    /**
     * Parses the payload, then applies every section atomically; on failure nothing from this call
     * remains in the store and the exception propagates.
     */
    public void importQuotasJson(String quotasJson) {
        Gson gson = new Gson();
        // Parsing happens before the transaction opens, so malformed JSON throws without touching
        // the store. Gson returns null for empty input, which then fails on the first section
        // access inside the try.
        QuotasResponse quotasResponse = gson.fromJson(quotasJson, QuotasResponse.class);
        store.beginTransaction();
        try {
            // Sections are written in this fixed order, and finishImport runs before commit, so
            // its work is part of the same atomic unit.
            importQuotaFamilies(quotasResponse);
            importCompTargetsDefs(quotasResponse);
            importQuotaStructures(quotasResponse);
            importQuotaTargetDefs(quotasResponse);
            importCompletionTargets(quotasResponse);
            importQuotaTargets(quotasResponse);
            importObjectsFullText(quotasResponse);
            importSuspendedTargets(quotasResponse);
            importLocationGroups(quotasResponse);
            importLocationGroupTargets(quotasResponse);
            store.finishImport();
            store.commitTransaction();
        } catch (Exception e) {
            // A failure during rollback is swallowed so that the original exception is the one
            // rethrown.
            try {
                store.rollbackTransaction();
            } catch (Exception ignored) {
            }
            throw e;
        }
    }
}
