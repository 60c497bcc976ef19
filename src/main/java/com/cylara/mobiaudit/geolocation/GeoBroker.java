/*
 * Supplies device locations to a WebView-hosted survey and to Java listeners. It builds a Play
 * services client for the fused location API: start() connects it, and onConnected requests
 * high-accuracy updates delivered by broadcast PendingIntent, whose receiver hands each fix to the
 * application's broker through onLocationChanged. If connecting throws, or the connection fails,
 * it falls back to a single GeoListener that uses the platform LocationManager and reports back
 * through success and fail. success drops invalid fixes, stores latestLocation and passes it to up
 * to three change listeners. getCurrentLocation only answers once setWebView and setActivity have
 * been called.
 */
package com.cylara.mobiaudit.geolocation;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.survey.SurveyActivity;

import java.util.HashMap;

/*
* Entry point for getting geolocation information.  Uses Google Services
* and falls back to the old Android Location Manager when they are not available.
* 
* In some cases this could ask for the current location (if it has one).
* In other cases it could want to learn when our location changes
*  (for example during shopper surveys).
* This currently allows for both situations.
*
* Used for both Javascript calling (from Survey) and calling 
* from inside Java (during survey while listening for location changes).
*
*/
public class GeoBroker implements GoogleApiClient.ConnectionCallbacks,
                                                GoogleApiClient.OnConnectionFailedListener,
                                                LocationListener  {

	
	/**
	 * Target of getCurrentLocation's JavaScript callback; while it is null that method returns
	 * without answering.
	 */
	private WebView mWebView;
   private static final String TAG = GeoBroker.class.getName();
   /**
    * The only key ever stored in geoListeners, so there is at most one legacy listener, shared by
    * startLegacy, stop and both location lookups.
    */
   private static final String V_LISTENER = "vListener";
  
	
	public GeoBroker(Context ctx)
	{
		this.mCtx = ctx;
		 geoListeners = new HashMap<String, GeoListener>();
		 // If building the client fails verification, mGoogleApiClient stays null: start() then
		 // does nothing, and both location lookups go straight to the legacy listener.
		 try {
             mGoogleApiClient = new GoogleApiClient.Builder(ctx)
                     .addApi(LocationServices.API)
                     .addConnectionCallbacks(this)
                     .addOnConnectionFailedListener(this)
                     .build();

             // Fused updates arrive by broadcast to this receiver, not through this object's
             // LocationListener callback; FLAG_UPDATE_CURRENT reuses a matching PendingIntent and
             // replaces its extras.
             Intent mIntent = new Intent(MobiAuditApplication.getAppContext(), LocatuionBroadcastReceiver.class);
             pendingIntent = PendingIntent.getBroadcast(MobiAuditApplication.getAppContext(), 3456346, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

             Intent mIntentSurveyProcess = new Intent(MobiAuditApplication.getAppContext(), LocationBroadcastReceiverSurveyProcess.class);
             pendingIntentSurveyProcess = PendingIntent.getBroadcast(MobiAuditApplication.getAppContext(), 3456344, mIntentSurveyProcess, PendingIntent.FLAG_UPDATE_CURRENT);



         } catch (java.lang.VerifyError ve){
             ve.printStackTrace();
         }
	}

   /**
    * The three optional listeners that success notifies, in the order declared; any of them may be
    * null.
    */
   private LocationSource.OnLocationChangedListener changeListener;
   private LocationSource.OnLocationChangedListener serviceChangeListener;

   private LocationSource.OnLocationChangedListener changeListenerLocationFixDialog;

	public Context mCtx;
	private HashMap<String, GeoListener> geoListeners;
	private GoogleApiClient mGoogleApiClient = null;
	private SurveyActivity surveyActivity = null;
	/**
	 * Last fix accepted by success; null until one arrives.
	 */
	public Location latestLocation;
	private boolean inSurvey;

   PendingIntent pendingIntent;
   private PendingIntent pendingIntentSurveyProcess;

	public void setWebView(WebView w)
	{
		this.mWebView = w;
	}

	
	
	/**
	 * When already connected, removes the current updates and re-runs onConnected, so the present
	 * mLocationRequest is applied again. Otherwise connect() returns at once and onConnected or
	 * onConnectionFailed follow later; the legacy path starts here only if connect() itself
	 * throws.
	 */
	@JavascriptInterface
	public void start() {
        Log.e(TAG, "GS: start-l");
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                Log.e(TAG, "GS: onConnected-mycall");
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, pendingIntent);
                onConnected(null);
            }else {
                try {
                    Log.e(TAG, "GS: connect()");
                    mGoogleApiClient.connect();
                    return;
                } catch (java.lang.ExceptionInInitializerError ex) {
                    ex.printStackTrace();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                startLegacy();
            }
        }
	}
	
	 
	
	/**
	 * Stops the fused updates and tears down the legacy listener, but leaves the client connected.
	 */
	@JavascriptInterface
	public void stop() {
        Log.e(TAG, "GS: stop-l");
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, pendingIntent);
        }
		stop(V_LISTENER);
	}
	
	
	/**
	 * Called from JavaScript; the reply is built on the activity's UI thread because the WebView
	 * must be touched there.
	 */
	@JavascriptInterface
	public void getCurrentLocation() {
		
		if (mWebView == null) return;
		if (mCtx == null) return;
		if (surveyActivity == null) return;
		
		surveyActivity.runOnUiThread(new Runnable() {
    		public void run() {
    	    
    	    	Location l=null;
    	    	
                // Source order: connected gives the fused last location, which may be null;
                // connecting gives null; otherwise the legacy listener, created on demand.
                if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                    l = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                }else if (mGoogleApiClient != null && mGoogleApiClient.isConnecting()) {
                    // still connecting, no location yet
                }else {
                    GeoListener pl = geoListeners.get(V_LISTENER);
                    if(pl == null) {
                        startLegacy();
                        pl = geoListeners.get(V_LISTENER);
                    }
                    // The legacy lookup never returns null; without a fix it is an empty location
                    // at 0,0, which is sent as is.
                    l = pl.getLocation();
                }
    	        
    	        // Arguments are latitude, longitude, altitude, accuracy, bearing, speed and time;
    	        // with no location, six nulls and the current time are sent. A fix whose time is 0
    	        // is stamped with the current time instead.
    	        String gotPosArgs = "null,null,null,null,null,null," + System.currentTimeMillis();
    	        if (l != null) {
    	        	gotPosArgs = l.getLatitude() 
    	        			+ "," + l.getLongitude() 
    	        			+ ", " + l.getAltitude() 
    	        			+ "," + l.getAccuracy() 
    	        			+ "," + l.getBearing() 
    	        			+ "," + l.getSpeed() 
    	        			+ "," + (l.getTime() == 0 ? System.currentTimeMillis() : l.getTime());
    	        }
    	        
    	        mWebView.loadUrl("javascript:geo.gotCurrentPosition(" + gotPosArgs + ")");
    		}
    	});
	}


	/**
	 * Same source order as getCurrentLocation, but synchronous, on the caller's thread and without
	 * a WebView. It returns null both for no fix and for exactly 0,0, so the legacy empty location
	 * counts as no fix.
	 */
	public Location getCurrentLocationN() {

		if (mCtx == null) return null;

		Location l=null;

		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			l = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		}else if (mGoogleApiClient != null && mGoogleApiClient.isConnecting()) {
			// still connecting, no location yet
		} else {
			GeoListener pl = geoListeners.get(V_LISTENER);
			if(pl == null) {
				startLegacy();
				pl = geoListeners.get(V_LISTENER);
			}
			l = pl.getLocation();
		}

		if(l == null) return null;
		if(l.getLatitude() == 0d && l.getLongitude() == 0d) return null;

		return l;
	}


	/**
	 * Idempotent: creates the legacy listener with a 3000 ms minimum interval only when none
	 * exists, so repeated calls reuse it.
	 */
	@JavascriptInterface
	public void startLegacy() {
        GeoListener pl = geoListeners.get(V_LISTENER);
        if (pl == null) {
            pl = new GeoListener(V_LISTENER, mCtx, 3000, this);
            geoListeners.put(V_LISTENER, pl);
        }
		
	}

	public void setActivity(SurveyActivity surveyActivity) {
		this.surveyActivity = surveyActivity;
	}
	
	public void setInSurvey(boolean b) {
		this.inSurvey = b;
		
	}
	
	public boolean isInSurvey() {
		return	this.inSurvey;
		
	}

	/**
	 * Failure reports from the legacy providers end here with no effect.
	 */
	public void fail() {
	}

	
	/**
	 * Removing the entry lets the next startLegacy build a fresh listener; an unknown id does
	 * nothing.
	 */
	private void stop (String listenerId)
	{
		GeoListener pl = geoListeners.get(listenerId);
        if (pl != null) {
            pl.stop();
            geoListeners.remove(listenerId);
        }
		
	}




	/**
	 * Null fixes and coordinates outside ±90 latitude or ±180 longitude are dropped silently, so
	 * latitude 91 is rejected while exactly 90 passes.
	 */
	public void success(Location l)
	{
			
		if (l == null)
		{
			return;
		}
		
		//Make sure that Location values are valid						
		if ((l.getLatitude()>90)||(l.getLatitude()<-90)||
			(l.getLongitude()>180)||(l.getLongitude()<-180) || l == null)
		{
			return;
		}
		
		latestLocation = l;
		
		if (changeListener != null)
		{
			changeListener.onLocationChanged(l);
		}
		
		if (serviceChangeListener != null)
		{
			serviceChangeListener.onLocationChanged(l);
		}

		if (changeListenerLocationFixDialog != null)
		{
			changeListenerLocationFixDialog.onLocationChanged(l);
		}
		
	}
	
	public void setChangeListener(LocationSource.OnLocationChangedListener listener)
	{
		Log.e(TAG, "GS: setChangeListener-l:" + listener);
		this.changeListener = listener;
	}
	
	
	public void setServiceChangeListener(LocationSource.OnLocationChangedListener listener)
	{
		this.serviceChangeListener = listener;
	}

	public void setChangeListenerLocationFixDialog(
			LocationSource.OnLocationChangedListener listener)
	{
		this.changeListenerLocationFixDialog = listener;
	}

	public LocationSource.OnLocationChangedListener getChangeListener()
	{
		return this.changeListener;
	}


    /**
     * Null until onConnected builds the default or a caller sets one; once set it is reused on
     * every reconnect and restart.
     */
    LocationRequest mLocationRequest;



    public LocationRequest getmLocationRequest() {
        return mLocationRequest;
    }

    public void setmLocationRequest(LocationRequest mLocationRequest) {
        this.mLocationRequest = mLocationRequest;
    }


    @Override
    public void onConnectionSuspended(int cause) {
		Log.e(TAG, "GS: onConnectionSuspended(");
	}

	/**
	 * Default request: high accuracy, every 3000 ms, no faster than 1000 ms, any displacement.
	 * start() also calls this directly with a null bundle.
	 */
	@Override
    public void onConnected(Bundle connectionHint) {
        Log.e(TAG, "GS: onConnected: " + connectionHint);
        if(mLocationRequest == null) {
            LocationRequest lReq = LocationRequest.create();
            lReq.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            lReq.setInterval(3000L);
            lReq.setFastestInterval(1000L);
            lReq.setSmallestDisplacement(0.0f);
            mLocationRequest =lReq;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, pendingIntent);
	}

	/**
	 * Entry point for fixes forwarded by the broadcast receivers.
	 */
	@Override
	public void onLocationChanged(Location location) {
        success(location);
	}

	/**
	 * Falls back to the legacy listener; the fused client is not retried here.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {

        Log.e(TAG, "GS: onConnectionFailed:" + result);


        startLegacy();

	}

}
