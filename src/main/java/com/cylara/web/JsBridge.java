package com.cylara.web;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.LocalizationManager;
import com.cylara.mobiaudit.sync.SurveyTransfer;
import com.cylara.mobiaudit.util.HttpFileClient;
import com.cylara.mobiaudit.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provide's the html app a communications gateway to communicate events, datetime pickers, share between HTML and native. 
 *
 */
public class JsBridge {
	
	/** Meta Counter for Requests. Ensures a unique ID per HTML request */
	private static long requestCounter = 0L;
	
	/** The web view to execute Javascript on */
	private final WebView webView;
	
	/** The activity context */
	private MobiAudit activity;
	
	/** The web app controller */
	private final WebAppFragment host;
	
	/** The browser's person location history store */
	private String locationHistory;
	
	/** The browser's pop up close URL */
	private String popupCloseUrl;
	
	/**
	 * Simple constructor
	 * @param activity The hosting activity
	 * @param webView The web view this bridge governs
	 * @param host The web app controller
	 */
	public JsBridge(MobiAudit activity, WebView webView, WebAppFragment host) {
		this.webView = webView;
		this.activity = activity;
		this.host = host;
	
	}
	
	/**
	 * Generate a new unique request ID
	 * @return A new unique request ID
	 */
	public static synchronized long nextRequestId() {
		return ++requestCounter;
	}

	/**
	 * Detach the Javascript bridge form the activity. Invoked during activity destruction to prevent leaks
	 */
	public void detach() {
		this.activity = null;
	}
	
	/**
	 * Invoked by JavaScript when it chooses not to handle a "back" button press
	 */
	@JavascriptInterface
	public void backNotHandled() {
		if ( activity == null ) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				if ( activity != null ) 
				{
					host.onBackNotHandled();
				}		
			}
		});
	}
	
	/**
	 * Invoked by JavaScript when the user has changed the password
	 * @param newPassword The new password
	 */
	@JavascriptInterface
	public void changePassword(String newPassword) {
		ProfileManager profMan = ProfileManager.getInstance();
		Profile activeProfile = profMan.getActiveProfile();
		if (activeProfile == null) {
			return;
		}
		activeProfile.setCookieStore(null);
		activeProfile.setIdentityAlias(null);
		activeProfile.setPassword(newPassword);
		profMan.replaceProfile(activeProfile.getId(), activeProfile);
		ArrayList<Profile> profiles = profMan.getActiveProfiles();
		for (Profile prof : profiles) {
			prof.setPassword(newPassword);
			prof.setCookieStore(null);
			profMan.replaceProfile(prof.getId(), prof);
		}
	}
	
	/**
	 * Indicates a profile was created NEW or UPDATED successfully
	 */
	@JavascriptInterface
	public void createProfileSuccess() {
		if ( activity == null ) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( activity == null ) {
					return;
				}
			
				activity.onProfileCreated(true);
			}
		});
	}
	
	/**
	 * Retrieve all active profiles
	 * @return All active profiles
	 */
	@JavascriptInterface
	public String getActiveProfiles() {
		ArrayList<Profile> profiles = ProfileManager.getInstance().getActiveProfiles();
		Gson gson = new GsonBuilder().create();
		return gson.toJson(profiles);
	}
	
	/**
	 * Retrieve a associative array of certification IDs
	 * @param guid The secure GUID
	 * @return The certification IDs
	 */
	@JavascriptInterface
	public String getCertificationIds(String guid) {
		if (!"EXAMPLE_APP_GUID_00000".equals(guid)) {
			return null;
		}
		
		Bundle args = this.host.getArguments();
		
		try {
			JSONObject certs = new JSONObject();
			certs.put("MspID", args.getString("ARG_CERT_MSP"));
			certs.put("getInboxCertificationsRequired", args.getString("ARG_CERT_IDS"));
			return certs.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Retrieves the apps current locale.
	 * @return the current locale.
	 */
	@JavascriptInterface
	public String getCurrentAppLanguage() {
		try {
			return LocalizationManager.getInstance().getCurrentLanguage().getCode();
		} catch (Exception e) {
			// Suppress this exception, return null
			return null;
		}
	}
	
	/**
	 * Retrieve the location history
	 * @return The location history 
	 */
	@JavascriptInterface
	public String getLocationHistory() {
		return this.locationHistory;
	}
	
	/**
	 * Retrieve the MAJ server
	 * @return The MAJ server
	 */
	@JavascriptInterface
	public String getMAJServer() {
		final Profile profile = this.host.getCurrentProfile();
		
		if (profile == null || profile.isMAJ()) {
			return "";
		}
		
		return profile.getUrl();
	}
	
	/**
	 * Return the current platform
	 */
	@JavascriptInterface
	public String getPlatform() {
		return "ANDROID_APP";
	}
	
	/**
	 * Get the SDK int
	 */
	@JavascriptInterface
	public int getSDKInt(){
		return android.os.Build.VERSION.SDK_INT;
	}
	
	/**
	 * Get the version number
	 */
	@JavascriptInterface
	public int getVersion(){
		return MobiAuditApplication.getVersionCode();
	}
	
	/**
	 * Get the version text
	 */
	@JavascriptInterface
	public String getVersionText() {
		return MobiAuditApplication.getVersionName();
	}
	
	/**
	 * Request a switch to the inbox
	 */
	@JavascriptInterface
	public void goInbox(){
		if ( activity == null ) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( activity == null ) {
					return;
				}
			
				activity.showInbox(false);
			}
		});
	}
	
	/**
	 * Request a switch to the jobboard
	 */
	@JavascriptInterface
	public void goJobBoard(){
		if ( activity == null ) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( activity == null ) {
					return;
				}
				
				activity.showJobBoard();
			}
		});
	}
	
	/**
	 * Request a switch to the login
	 */
	@JavascriptInterface
	public void goLogin(){
		if ( activity == null ) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( activity == null ) {
					return;
				}
				
				activity.showLogin();
			}
		});
	}
	
	/**
	 * Request to hide loading mask
	 */
	@JavascriptInterface
	public void hideLoading() {
		if ( activity == null ) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( activity == null ) {
					return;
				}
			
				host.hideLoading();
			}
		});
	}
	
	/**
	 * Execute an HTTP POST request and <strong>wait</strong> for the response
	 * @param subUrl The sub URL (/home.asp)
	 * @param data The data to post
	 * @return The response HTML
	 */
	@JavascriptInterface
	public String httpRequestPOST(String subUrl, String data) {
		if ("/open/errorHandler.asp".equals(subUrl)) {
			return "";
		}
		
		// Retrieve the current profile
		Profile profile = this.host.getCurrentProfile();	
		
		// Make the HTTP request 
		HttpFileClient httpClient = new HttpFileClient();
		httpClient.setUrl(fullUrl(subUrl));
		httpClient.setPostData(data);
		
		if (profile != null) {
			httpClient.setCookieStore(profile.getCookieStore());
		}
		
		String response = httpClient.execute();
		
		// Response was null, network issue has caused this.
		if (response == null && activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					if ( activity == null ) {
						return;
					}
				
					host.cancelLoading();
					host.showNetworkError();
				}
			});
			response = "";
		}
		
		return (response != null ? response : "");
	}
	
	/**
	 * The URL of a request: a sub URL is taken on the profile's server (getMAJServer)
	 * @param subUrl The sub URL (/home.asp, home.asp) or a full URL
	 * @return The full URL
	 */
	private String fullUrl(String subUrl) {
		String fullUrl = subUrl;
		
		// Generate the full URL
		if (fullUrl != null) {
			if (fullUrl.startsWith("/")) {
				// Use current domain
				fullUrl = getMAJServer() + fullUrl;
			} else if (!fullUrl.contains("://") && !fullUrl.startsWith("http")) {
				// Use current domain
				fullUrl = getMAJServer() + "/" + fullUrl;
			}
		}
		return fullUrl;
	}
	
	/**
	 * Execute an HTTP POST request and execute a Javascript callback when the response has been completed
	 * @param subUrl The sub URL (/home.asp)
	 * @param data The data to post
	 * @return The request ID of the request
	 */
	@JavascriptInterface
	public String httpRequestPOSTAsync(String subUrl, String data) {
		// Generate a new request ID to pass back
		final String requestId = nextRequestId() + "";
		
		// Save the AJS url as final
		final String ajaxUrl = fullUrl(subUrl);
		final String formData = data;
		
		AsyncTask<Void, Void, String> postTask = new AsyncTask<Void, Void, String>() {
			
			HttpFileClient httpClient = null;
			
			private String fetch(Profile profile, String url, String data) {
				httpClient = new HttpFileClient();
				httpClient.setUrl(url);
				httpClient.setPostData(data);
				
				if (profile != null) {
					httpClient.setCookieStore(profile.getCookieStore());
				}
				
				return httpClient.execute();
			}
			
			@Override
			protected String doInBackground(Void... params) {
				try {
					
					// Retrieve the profile
					Profile profile = host.getCurrentProfile();
					
					// Perform the first attempt to perform the call. 
					String response = fetch(profile, ajaxUrl, formData);
					
					if (httpClient.getStatusCode() == 401 && "Unauthorized".equals(httpClient.getStatusMessage())) {
						// If a new session could be established, retry the call
						if (SurveyTransfer.createSession(profile) != null) {
							response = fetch(profile, ajaxUrl, formData);
						}
					} 
					
					return response;
					
				} catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}	
			}
			
			protected void onPostExecute(final String result) {
				if ( activity == null ) {
					return;
				}
				
				if (httpClient.getStatusCode() == 401 && "Unauthorized".equals(httpClient.getStatusMessage())) {
					// User is logged out. Try to create a new session in the background
					retryWithNewSession();
				} else {
					if (result == null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if ( activity == null ) {
									return;
								}
								
								host.cancelLoading();
								host.showNetworkError();
							}
						});
					} else {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if ( activity == null ) {
									return;
								}
							
								String response = result;
								// Ensure the response is good
								if (response == null) {
									response = "";
								}
								// Because of encoding issues we will escape the content.
								host.executeJavascript("httpRequestCallBack('" + requestId + "', unescape('" + StringUtils.escapeNonAlphanumeric(response) + "'));");
							}
						});
					}
				}
			}
		};
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			postTask.execute();
		}
		
		// Return the request ID
		return requestId;
	}
	
	/**
	 * Get whether the WebView is in debug mode or not
	 */
	@JavascriptInterface
	public boolean isWebViewDebug(){
		return MobiAuditApplication.isWebViewDebug();
	}
	
	
	/**
	 * Request to logout
	 */
	@JavascriptInterface
	public void logout(){
		if ( activity == null ) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( activity == null ) {
					return;
				}
			
				host.logout();
			}
		});
	}
	
	/**
	 * Request to open a URL in the phone's web browser
	 * @param url The URL to navigate to
	 */
	@JavascriptInterface
	public void openInBrowser(final String url) {
		if ( activity == null ) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( activity == null ) {
					return;
				}
			
				host.openInBrowser(url);
			}
		});
	}
	
	/**
	 * Requst to open a URL in the main webView
	 * @param url The URL to navigate to
	 */
	@JavascriptInterface
	public void openInWebView(final String url) {
		if ( activity == null ) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( activity == null ) {
					return;
				}
			
				webView.loadUrl(url);
			}
		});
	}
	
	/**
	 * Request to perform a pop up close action
	 */
	@JavascriptInterface
	public void popupClose() {
		if (this.popupCloseUrl != null && activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ( activity == null ) {
						return;
					}
				
					webView.loadUrl(popupCloseUrl);
				}
			});
		}
	}
	
	/**
	 * Request to render attachments in survey
	 */
	@JavascriptInterface
	public void renderSurveyAttachments(final String attachmentJSON) {
		if ( activity == null ) {
			return;
		}
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( activity == null ) {
					return;
				}
			
				host.executeJavascript(
					"var popUp = SmSurveyAttachmentsUploadPopUp; if( popUp && popUp.renderAttachments ){ " +
					" popUp.renderAttachments( unescape('" + StringUtils.escapeNonAlphanumeric(attachmentJSON) + "') ); " +
					" }"
				);	
			}
		});
	}
	
	/**
	 * Request a retry with a new session
	 */
	@JavascriptInterface
	public void retryWithNewSession() {
		if ( activity == null ) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( activity == null ) {
					return;
				}
			
				host.retryWithNewSession();
			}
		});
	}
	
	/**
	 * Requst to set the visibility of the back button
	 * @param isVisible Whether or not the back button should be visible
	 */
	@JavascriptInterface
	public void setBackVisible(final boolean isVisible){
		if ( activity == null ) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( activity == null ) {
					return;
				}
			
				activity.setBackVisible(isVisible);
			}
		});
	}
	
	/**
	 * Request to set the visibility of the close button
	 * 
	 * @param isVisible Whether or not the close button shoudl be visisble
	 */
	@JavascriptInterface
	public void setCloseButtonVisible(final boolean isVisible) {
		if ( activity == null ) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( activity != null && host != null ) { 
					host.setCloseButtonVisible(isVisible);
				}
			}
		});
	}
	
	/**
	 * Request to set the visibility of the header logo
	 * @param isVisible Whether or not the headerlogo should be visisble
	 */
	@JavascriptInterface
	public void setHeaderLogoVisible(final boolean isVisible){
		if ( activity == null ) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( activity == null ) {
					return;
				}
			
				activity.setHeaderLogoVisible(isVisible);
			}
		});
	}
	
	/**
	 * Set the header title text
	 * @param newText The text to set
	 */
	@JavascriptInterface
	public void setHeaderTitle(final String newText){
		if ( activity == null ) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( activity == null ) {
					return;
				}
			
				activity.setHeaderTitle(newText);
			}
		});
	}
	
	/**
	 * Request to set the visibility of the header 
	 * @param isVisible Whether or not the header ishuld be visisble
	 */
	@JavascriptInterface
	public void setHeaderVisible(final boolean isVisible){
		if ( activity == null ) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( activity == null ) {
					return;
				}
			
				activity.setHeaderVisible(isVisible);
			}
		});
	}
	
	/**
	 * Set the location history
	 * @param history The location history
	 */
	@JavascriptInterface
	public void setLocationHistory(String history) {
		this.locationHistory = history;
	}
	
	/**
	 * Request to set the visibility of the navigation bar 
	 * @param isVisible Whether or not the navigation shoudl be visisble
	 */
	@JavascriptInterface
	public void setNavigationVisible(final boolean isVisible){
		if ( activity == null ) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( activity == null ) {
					return;
				}
			
				activity.setNavigationVisible(isVisible);
			}
		});
	}
	
	/**
	 * Set the URL to close pop ups with
	 * @param url The URL to close pop ups with
	 */
	@JavascriptInterface
	public void setPopupCloseURL(String url) {
		this.popupCloseUrl = url;
	}
	
	/**
	 * Show a native date picker
	 * @param message The message to display on the date picker
	 */
	@JavascriptInterface
	public void showDatePicker(final String message) {
		Calendar cal = Calendar.getInstance();
		showDatePicker(message, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Show a native date picker
	 * @param message The message to display on the date picker
	 * @param year The year of the date to display
	 * @param month The (0 based) month of the date to display
	 * @param day The day of month of the date to display
	 */
	@JavascriptInterface
	public void showDatePicker(final String message, final int year, final int month, final int day) {
		if ( activity == null ) {
			return;
		}
		this.host.showDatePicker(message, year, month, day);
	}
	
	/**
	 * Request to show loading message
	 */
	@JavascriptInterface
	public void showLoading(){
		if ( activity == null ) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( activity == null ) {
					return;
				}
			
				host.showLoading();
			}
		});
	}
	
	/**
	 * Request to display the network error
	 */
	@JavascriptInterface
	public void showNetworkError(){
		if ( activity == null ) {
			return;
		}
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {					
				if ( activity == null ) {
					return;
				}
				
				host.showNetworkError();
			}
		});
	}
	
	/**
	 * Display a time picker
	 * @param title The title of the time picker
	 */
	@JavascriptInterface
	public void showTimePicker(final String title) {
		Calendar cal = Calendar.getInstance();
		showTimePicker(title, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
	}
	
	/**
	 * Display a time picker
	 * @param title The title of the time picker
	 * @param hours The hours of the time to display
	 * @param minutes The minutes of the time to display
	 */
	@JavascriptInterface
	public void showTimePicker(final String title, final int hours, final int minutes) {
		if ( activity == null ) {
			return;
		}
		this.host.showTimePicker(title, hours, minutes);
	}
	
	/**
	 * Request to sync MSPs
	 */
	@JavascriptInterface
	public void syncMSPs(){
		if ( activity == null ) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( activity == null ) {
					return;
				}
				
				host.syncMsps();
			}
		});
	}
	
	/**
	 * Request to sync on my jobs
	 */
	@JavascriptInterface
	public void syncOnMyJobs(){
		if ( activity == null ) {
			return;
		}
		
		activity.pendingMyJobsSync = true;
	}
	
	/**
	 * Request to test killing a session
	 */
	@JavascriptInterface
	public void testKillSession() {
		this.host.getCurrentProfile().setCookieStore(null);
	}
}
