/*
 * Mutable carrier for one sync progress update: display texts, a current/total counter, and the
 * surveys involved in a version conflict. Setters return this so an update can be built in one
 * chained expression. A null field means the value was not set: SyncManager copies only non-null
 * texts into its cached state. It sends the counter only when both values are present, and treats
 * a non-null conflict survey as a conflict prompt rather than a progress update.
 */
package com.cylara.mobiaudit.sync;

import com.cylara.mobiaudit.dao.Survey;

public class ProgressState {

    String profiles, line1, line2;
    /**
     * Boxed Long rather than long, so null can mark the counter as absent.
     */
    Long currentProgress, totalProgress;
    Survey survey;
    Survey conflictSurvey;

    public ProgressState(){

    }

    public ProgressState(String profiles) {
        this.profiles = profiles;
    }

    public Survey getSurvey() {
        return survey;
    }

    public ProgressState setSurvey(Survey s) {
        this.survey = s;
        return this;
    }

    public ProgressState setCurrentProgress(Long currentProgress) {
        this.currentProgress = currentProgress;
        return this;
    }

    public ProgressState setProfiles(String profiles) {
        this.profiles = profiles;
        return this;
    }

    public Survey getConflictSurvey() {
        return conflictSurvey;
    }

    public ProgressState setConflictSurvey(Survey cs) {
        this.conflictSurvey = cs;
        return this;
    }

    public ProgressState setTotalProgress(Long totalProgress) {
        this.totalProgress = totalProgress;
        return this;
    }

    public ProgressState setLine1(String line1) {
        this.line1 = line1;
        return this;
    }

    public ProgressState setLine2(String line2) {
        this.line2 = line2;
        return this;
    }

    public String getProfiles() {
        return profiles;
    }

    public String getLine1() {
        return line1;
    }

    public String getLine2() {
        return line2;
    }

    public Long getCurrentProgress() {
        return currentProgress;
    }

    public Long getTotalProgress() {
        return totalProgress;
    }

}
