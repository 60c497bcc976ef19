/*
 * Carries a survey id, a profile id, a parameter string and a run-sync flag. The constructor takes
 * id, profileId and then param, an order that differs from the fields, so callers must match it.
 * Every field can still be changed through its setter.
 */
package com.cylara.mobiaudit.sync.dao;

public class StartSurveyCommand {
	private String id;
	private String param;
	private String profileId;
	private boolean runSync;
	
	public StartSurveyCommand(String id, String profileId, String param, boolean runSync) {
		super();
		this.id = id;
		this.param = param;
		this.profileId = profileId;
		this.runSync = runSync;
	}
	
	public String getId() {
		return id;
	}
	public String getParam() {
		return param;
	}
	public String getProfileId() {
		return profileId;
	}
	public boolean isRunSync() {
		return runSync;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setParam(String param) {
		this.param = param;
	}
	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}
	public void setRunSync(boolean runSync) {
		this.runSync = runSync;
	}
}
