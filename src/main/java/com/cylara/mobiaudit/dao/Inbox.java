/*
 * Gson model of the inbox response: server details, surveys, protos and resources, plus a
 * resources password and a quotas flag. Lookup helpers build a new map or set from the lists on
 * each call, so their results are snapshots and every lookup costs a full pass. removeSurvey is
 * the one method that reaches outside the object: it clears the survey's profile data and tells
 * SurveyManager and the UI.
 */
package com.cylara.mobiaudit.dao;

import com.google.gson.annotations.SerializedName;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.model.SurveyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Inbox response
 *
 */
public class Inbox {
	@SerializedName("GetInboxReponse")
	public InboxDetails inboxDetails = new InboxDetails();

	/**
	 * Surveys bind from the JSON key suvey, so the key must stay exactly as written for this list
	 * to fill.
	 */
	@SerializedName("suvey")
	public ArrayList<Survey> surveys = new ArrayList<>();
	
	public ArrayList<Proto> protos = new ArrayList<Proto>();
	
    @SerializedName("resources")
	private ArrayList<Resource> resources = new ArrayList<Resource>();
    
    /**
     * A fresh random UUID string is assigned when an Inbox is constructed; a value in the JSON or
     * a call to setDbPassResources replaces it.
     */
    @SerializedName("dbPassResources")
    private String dbPassResources = UUID.randomUUID().toString();
    
    @SerializedName("quotasSupport")
    private boolean quotasSupport;
    
    public void addResource(Resource resource){
        resources.add(resource);
    }
    
    public String getDbPassResources() {
        return dbPassResources;
    }
	
	public InboxDetails getInboxDetails() {
		return inboxDetails;
	}

	/**
	 * Keyed by getProtoSurveyID; if two protos share an id, the later one in the list wins.
	 */
	public HashMap<String,Proto> getProtoById(){
		HashMap<String,Proto> result = new HashMap<String,Proto>();
		if(protos==null)
			return result;
		for(Proto entry:protos){
			result.put(entry.getProtoSurveyID(), entry);
		}
		return result;
	}
	public Set<String> getProtoIds(){
		Set<String> result = new HashSet<String>();
		if(protos==null)
			return result;
		// Null entries are skipped, so the set holds only the ids of protos that are present.
		for(Proto entry: protos){
			if(entry==null)
				continue;
			result.add(entry.getProtoSurveyID());
		}
		return result;
	}
	public ArrayList<Proto> getProtos() {
		return protos;
	}
	
	/**
	 * Linear scan that returns the first resource whose guid equals the argument, or null when
	 * none does.
	 */
	public Resource getResource(String guid) {
        for (Resource resource:resources) {
            if (resource.getGuid().equals(guid)) {
                return resource;
            }
        }
        return null;
	}
	
	public ArrayList<Resource> getResources(){
        return resources;
	}
	
    public HashSet<String> getResourcesKeys() {
        HashSet<String> keys = new HashSet<String>();
        for (Resource res: resources) {
            keys.add(res.getGuid());
        }
        return keys;
    }
    
    /**
     * Maps guid to resource; a repeated guid keeps the last resource in list order.
     */
    public HashMap<String, Resource> getResourcesKeysWithDate() {
        HashMap<String, Resource> map = new HashMap<String, Resource>();
        for (Resource res: resources) {
            map.put(res.getGuid(),res);
        }
        return map;
    }
    
	/**
	 * Rebuilds the whole id map to answer one lookup, so misses and duplicate ids behave as in
	 * getSurveysById.
	 */
	public Survey getSurveyById(String id){
		return getSurveysById().get(id);
	}
	
	
	
	public Set<String> getSurveyIds(){
		Set<String> result = new HashSet<String>();
		if(surveys==null)
			return result;
		for(Survey entry:surveys){
			if(entry==null)
				continue;
			result.add(entry.getId());
		}	
		return result;
	}

	
	public Set<String> getSurveyServerIds(){
		Set<String> result = new HashSet<String>();
		if(surveys==null)
			return result;
		for(Survey entry:surveys){
			if(entry==null)
				continue;
			result.add(entry.getServerID());
		}	
		return result;
	}	
	
	public ArrayList<Survey> getSurveys() {
		return surveys;
	}
	public HashMap<String,Survey> getSurveysById(){
		HashMap<String,Survey> result = new HashMap<String,Survey>();
		if(surveys==null)
			return result;
		for(Survey entry: surveys){
			result.put(entry.getId(), entry);
		}
		return result;
	}

	public HashMap<String,Survey> getSurveysByServerSurveyId(){
		HashMap<String,Survey> result = new HashMap<String,Survey>();
		if(surveys==null)
			return result;
		for(Survey entry: surveys){
			result.put(entry.getServerID(), entry);
		}
		return result;
	}	
    public boolean isQuotasSupport() {
        return quotasSupport;
    }

    public void removeResource(Resource res){
        resources.remove(res);
	}
	
	public void removeSurvey(Survey survey) {
		// Order matters: drop the survey from this inbox, clear the stored profile by the survey's
		// profile id, remove it from SurveyManager, then notify the UI so it redraws only after
		// all state has changed.
		surveys.remove(survey);
		ProfileStore.getInstance().clearProfile(survey.getProfile().getId());
		SurveyManager.getInstance().removeSurvey(survey);
		SurveyManager.getInstance().notifyUi();
	}
	
    public void setDbPassResources(String dbPassResources) {
        this.dbPassResources = dbPassResources;
    }

	public void setInboxDetails(InboxDetails inboxDetails) {
		this.inboxDetails = inboxDetails;
	}

	public void setProtos(ArrayList<Proto> protos) {
		this.protos = protos;
	}
	public void setProtos(HashMap<String,Proto> protos){
		// Copies the map's values into a new list; their order is the HashMap's iteration order,
		// not insertion order.
		this.protos = new ArrayList<Proto>(protos.values());
	}
	public void setQuotasSupport(boolean quotasSupport) {
        this.quotasSupport = quotasSupport;
    }

	public void setSurveys(ArrayList<Survey> surveys) {
		this.surveys = surveys;
	}
	public void setSurveys(HashMap<String,Survey> surveys){
		this.surveys = new ArrayList<Survey>(surveys.values());
	}
}
