/*
 * Plain public-field holder for the inbox header that Inbox reads under GetInboxReponse. Every
 * value is a string except versionAtSync and the nested onboarding response, so quotasSupport here
 * is text while Inbox keeps a boolean.
 */
package com.cylara.mobiaudit.dao;

/**
 * Inbox Details section
 *
 */

public class InboxDetails {

	
	public int versionAtSync; // version at sync time
	
	public String login;
	
	public String timeZone;
	
	public String lat;
	
	public String lon;
	
	public String currentTime;
	
	public String fName;
	
	public String lName;
	
	public String email;
	
	public String dateReasonablyPastCriteria;
	
	public String language;
	
	public OnboardingResponse onboarding;
	
	public String quotasSupport;
	
	public String verliteral;
	
	public String versionCheckResult;
	
	public String versionCheckMessage;
	
	public String  timeDiff;
	
	public String speedKeysVer;

	
}
