package com.cylara.mobiaudit.dao;

import java.util.HashSet;
import java.util.UUID;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * The Class Profile.
 */
public class Profile {

    /** Whether geo-tracking has been stopped for this profile */
    private boolean geoTrackingIsStoped=false;

    /**
     * This flag indicates encryption format version for the geo-tracking file:
     * false: old v1 format.
     * true: v2 format.
     */
    private boolean encrytedFileFormatV2=false;

    /** CookiesStore */
    private transient CookieStore cookieStore;

    /** Set of discarded survey ids for this profile */
    private HashSet<String> discardedSurvey;

    /** The id. */
    private String id;

    /** The password. */
    private String password;

    /** The active. */
    private Boolean active;

    /** The is tour. */
    private boolean isTour;

    /** The was active. */
    private Boolean wasActive;

	public transient boolean isFirstSync = true;

	public transient boolean opposRefreshOnLoad = false;
	
	private String username;

    private String url;

    private String mspName;

    private String mspId;

    private String mspEmail;

    private String mspPhone;



    private String GCMRegistrationId;

	/**
     * Instantiates a new profile.
     */
	public Profile() {
	}

    /**
     * Copies only username, password, url, active and id; every other field, including the
     * geo-tracking password, format flag, discarded set and cookie store, starts at its default.
     */
    public Profile(Profile o) {
        super();
        this.username = o.username;
        this.password = o.password;
        this.url = o.url;
        this.active = o.active;
        this.id = o.id;
    }


    /**
     * New profiles get a fresh random geo-tracking password and are marked as using the v2 file
     * format, unlike the other constructors.
     */
    public Profile(String username, String password, String url) {
        super();
        this.username = username;
        this.password = password;
        this.url = url;
        this.active = true;
        initGeoTrackingDBPassword();

        encrytedFileFormatV2=true;
    }

	/**
	 * Unlike the three-argument constructor, this leaves the geo-tracking password null and the
	 * format flag false.
	 */
	public Profile(String username, String password, String url, Boolean active) {
		super();
		this.username = username;
		this.password = password;
		this.url = url;
		this.active = active;
	}


    /**
     * Discarded add survey
     *
     * @param surveyId
     */
    public void discardedAdd(String surveyId)
    {
        // The set is created lazily, so a profile that never discarded a survey keeps it null.
        if (discardedSurvey== null)
        {
            discardedSurvey=new HashSet<String>();
        }

        discardedSurvey.add(surveyId);
    }

    /**
     * Discarded remove survey
     *
     * @param surveyId
     */
    public void discardedRemove(String surveyId)
    {
        // Creating the set here means getDiscardedSurvey returns an empty set, not null, after any
        // remove call.
        if (discardedSurvey== null)
        {
            discardedSurvey=new HashSet<String>();
        }

        discardedSurvey.remove(surveyId);
    }


    /**
	 * Gets the active.
	 *
	 * @return the active
	 */
	public Boolean getActive() {
		return active;
	}

    public transient String cachedIdentityAlias;

    public String getCachedIdentityAlias() {
        return cachedIdentityAlias;
    }

    public void setCachedIdentityAlias(String cachedIdentityAlias) {
        this.cachedIdentityAlias = cachedIdentityAlias;
    }

    /**
     * Get cookie store
     * @return
     */
    public CookieStore getCookieStore()
    {
        // Transient, so it is null after deserialization; a new empty store is made on first use
        // and cookies do not survive a reload.
        if (cookieStore==null)
        {
            cookieStore=new BasicCookieStore();
        }

        return cookieStore;
    }

    /**
     *Get set of discarded survey of this profile
     *
     * @return
     */
    public HashSet<String> getDiscardedSurvey() {
        // May return null if no survey was ever added or removed; callers must check.
        return discardedSurvey;
    }


	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public String getId() {
		return id;
	}


    private String identityAlias;
    public String getIdentityAlias() {
        return identityAlias;
    }

    public void setIdentityAlias(String identityAlias) {
        this.identityAlias = identityAlias;
    }

    private boolean isMAJ;

    public void setMAJ(boolean status) {
        this.isMAJ=status;
    }

    public boolean isMAJ() {
        return this.isMAJ;
    }

    public static enum LockReason
    {
        AUTH_ERROR,
        FAILED_ATTEMPTS
    }

    boolean locked;

    private boolean MAJLogedOut;

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean status)
    {
        this.locked=status;
    }

    public boolean isMAJLogedOut() {
        return MAJLogedOut;
    }

    public void setMAJLogedOut(boolean status)
    {
        this.MAJLogedOut=status;
    }


    LockReason lockReason;

    public LockReason getLockReason() {
        return lockReason;
    }

    public void setLockReason(LockReason lockReason) {
        this.lockReason = lockReason;
    }

    /**
	 * Gets the is tour.
	 *
	 * @return the checks if is tour
	 */
	public Boolean getIsTour() {
		// Auto-boxes the primitive field, so this never returns null.
		return isTour;
	}


	/**
	 * Gets the password.
	 *
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}


	/**
	 * Gets the profile string.
	 *
	 * @return the profile string
	 */
	public String getProfileString() {
		String urlShort = getUrlShort();
		return getUsername() + "@" + urlShort;
	}

    /**
     * Profile string for inbox
     * @return
     */
    public String getProfileStringInbox() {
        String urlShort = getUrlShort();
        return getUsername() + " (" + urlShort + ")";
    }

	/**
	 * Gets the profile string for sync.
	 *
	 * @return the profile string for sync
	 */
	public String getProfileStringSync() {
		String urlShort = getUrlShort();
		return getUsername() + "<br/>" + urlShort;
	}

    /**
     * Gets the Profile String to display in Sync Errors
     *
     * @return
     */
    public String getProfileStringSyncError() {
        String urlShort = getUrlShort();
        return "<font  size='16sp'>" + getUsername() + "</font><br/><font color='#9F9F9F' size='14sp'>" + urlShort + "<br/>&nbsp;</font>";
    }

	/**
	 * Gets the url.
	 *
	 * @return the url
	 */
	public String getUrl() {
        // MAJ profiles report an empty url, so getUrlShort and the profile strings show only the
        // username and separator.
        if(isMAJ){
            return "";
        }
		return url;
	}


    /**
     * Gets the MSP_NAME
     *
     *
     * @return The MSP_NAME
     */
    public String getMspName()
    {
        // Hidden for MAJ profiles in the same way as the url.
        if(isMAJ){
            return "";
        }
        return mspName;
    }



    /**
     * Gets the MSP_ID
     *
     *
     * @return The MSP_ID
     */
    public String getMspId()
    {
        return mspId;
    }

    /**
     * Gets the MSP_EMAIL
     *
     * @return The MSP_EMAIL
     */
    public String getMspEmail()
    {
        return mspEmail;
    }

    /**
     * Gets the MSP_PHONE
     *
     *
     * @return The MSP_PHONE
     */
    public String getMspPhone()
    {
        return mspPhone;
    }

    public void setMspName(String mspName)
    {
        this.mspName = mspName;
    }

    public void setMspId(String mspId)
    {
        this.mspId = mspId;
    }

    public void setMspEmail(String mspEmail)
    {
        this.mspEmail = mspEmail;
    }

    public void setMspPhone(String mspPhone)
    {
        this.mspPhone = mspPhone;
    }

	/**
	 * Gets the url short.
	 *
	 * @return the url short
	 */
	public String getUrlShort() {
		String url = getUrl();
		int shave = 0;
		if (url.startsWith("https://"))
            shave = 8;
		else if (url.startsWith("http://"))
            shave = 7;
		if (shave > 0)
            url = url.substring(shave);
		return url;
	}


	/**
	 * Gets the username.
	 *
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}


	

	/**
	 * Gets the was active.
	 *
	 * @return the was active
	 */
	public Boolean getWasActive() {
		return wasActive;
	}

    /**
     * Init geo tracking DB password
     */
    public void initGeoTrackingDBPassword()
    {
        // A random UUID string, so each call replaces any earlier password.
        setGeoTrackingDBPassword(UUID.randomUUID().toString());
    }


    /**
     * Whether the geo-tracking file uses the v2 encrypted format
     * @return
     */
    public boolean isEncrytedFileFormatV2() {
        return encrytedFileFormatV2;
    }

    /**
     * Get whether geo-tracking has been stopped
     * @return
     */
    public boolean isGeoTrackingIsStoped() {
        return geoTrackingIsStoped;
    }

    /**
	 * Sets the active.
	 *
	 * @param active the new active
	 */
	public void setActive(Boolean active) {
		this.active = active;
	}

    /**
     * Set CookiesStore
     * @param cookieStore
     */
    public void setCookieStore(CookieStore cookieStore)
    {
        this.cookieStore=cookieStore;
    }


    /**
     * Set whether the geo-tracking file uses the v2 encrypted format.
     */
    public void setEncrytedFileFormatV2(boolean encrytedFileFormatV2) {
        this.encrytedFileFormatV2 = encrytedFileFormatV2;
    }

    /**
	 * Sets the id.
	 *
	 * @param id the new id
	 */
	public void setId(String id) {
		this.id = id;
	}

    /**
     * Set is tour.
     *
     * @param isTour the new is tour
     */
    public void setIsTour(Boolean isTour) {
        // Unboxing a null argument here throws NullPointerException.
        this.isTour = isTour;
    }

	/**
	 * Sets the password.
	 *
	 * @param password the new password
	 */
	public void setPassword(String password) {
		this.password = password;
	}


	/**
	 * Sets the url.
	 *
	 * @param url the new url
	 */
	public void setUrl(String url) {
		this.url = url;
	}


	/**
	 * Sets the username.
	 *
	 * @param username the new username
	 */
	public void setUsername(String username) {
		this.username = username;
	}


    /**
     * Geo tracking DB password
     */
    private String geoTrackingDBPassword;


    /**
     *
     * get the geo tracking DB password
     *
     * @return
     */
    public String getGeoTrackingDBPassword()
    {
        return geoTrackingDBPassword;
    }


    /**
     * Set Geo tracking DB password
     * @param geoTrackingDBPassword
     */
    public void setGeoTrackingDBPassword(String geoTrackingDBPassword)
    {
        this.geoTrackingDBPassword=geoTrackingDBPassword;
    }

    public void setGeoTrackingIsStoped(boolean geoTrackingIsStoped)
    {
        this.geoTrackingIsStoped=geoTrackingIsStoped;
    }

    public void setGCMRegistrationId(String regId)
    {
        GCMRegistrationId=regId;
    }

    public String getGCMRegistrationId()
    {
        return GCMRegistrationId;
    }


	/**
	 * Sets the was active.
	 *
	 * @param wasActive the new was active
	 */
	public void setWasActive(Boolean wasActive)
    {
		this.wasActive = wasActive;
	}


}
