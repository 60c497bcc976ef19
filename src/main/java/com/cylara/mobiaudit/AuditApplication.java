/*
 * Android Application subclass that sets up process-wide state in onCreate and exposes most of it
 * through static fields and getters. onCreate sets the encryption flag, then records appContext
 * and the instance, which the static helpers need. It then derives the data paths and content
 * authority, initializes localization and caches, migrates and watches preferences, copies skip
 * scripts from assets and creates the geo brokers. Device id, user agent, version info and the
 * tour flag are computed lazily and cached in static fields for the life of the process.
 */
package com.cylara.mobiaudit;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewConfiguration;

import com.NEWmobiAudit.R;
import com.facebook.soloader.SoLoader;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.geolocation.GeoBroker;
import com.cylara.mobiaudit.model.LanguageStore;
import com.cylara.mobiaudit.model.LocalizationManager;
import com.cylara.mobiaudit.model.Translations.ModelCache;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;
import com.cylara.mobiaudit.opportunities.geofencing.GeoFencingService;
import com.cylara.mobiaudit.survey.SurveyActivity;
import com.cylara.mobiaudit.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.io.IOUtils;

public class AuditApplication extends Application {

    /**
     * Process-wide value; it is null until setResultCode runs, and the getter returns it boxed as
     * it is.
     */
    public static Integer resultCode;

    public static Integer getResultCode() {
        return resultCode;
    }

    /**
     * Set only through setLocaleTag, in the two-character ("es") or five-character ("es_MX") form
     * that parseLocale accepts; null or empty makes applyStoredLocale do nothing.
     */
    private String localeTag;
    /**
     * Last system locale string seen by applyStoredLocale, kept so that a later call can detect
     * that the device locale changed.
     */
    private Object lastLocale;

    /**
     * Chooses the form by length alone and needs a non-null tag. Two characters give a
     * language-only Locale; five characters take characters 0-1 as the language and 3-4 as the
     * country, skipping whatever separator sits at index 2, so "es_MX" and "es-MX" both give
     * es/MX. Any other length returns null.
     */
    public static Locale parseLocale(String localeTag) {
        if(localeTag.length() == 2) {
            return new Locale(localeTag);
        }else if(localeTag.length() == 5) {
            String language = localeTag.substring(0, 2);
            String country = localeTag.substring(3);
            return new Locale(language, country);
        }else {
            return null;
        }
    }

    /**
     * Mutates the application's resources configuration in place and sets the JVM default locale,
     * then pushes the same configuration to the given context's resources so that both resolve
     * strings in the new locale.
     */
    private void applyLocale(Context context, Locale locale) {
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        conf.locale = locale;
        Locale.setDefault(locale);
        resources.updateConfiguration(conf, dm);

        context.getResources().updateConfiguration(conf, context.getResources().getDisplayMetrics());
    }

    public static void setResultCode(Integer resultCode_) {
        resultCode = resultCode_;
    }

    /**
     * Updates the cached flag and persists it with a synchronous commit, so isTourShown gives the
     * same answer after a restart.
     */
    public static void setTourShown(boolean tourShown_) {
        tourShown =  tourShown_;
        PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit().putBoolean("PREFERENCE_TOUR", tourShown_).commit();
    }




    public static int  connectTimeout = 1000;  //1 sec
    public static int  readTimeout  = 3000;   //3 sec

    /**
     * Null until onCreate runs. getUserAgent, getVersionCode, getVersionName, isTourShown and
     * setTourShown all dereference it.
     */
    protected static Context appContext;

    /**
     * Stays empty unless loadContentAuthority finds the matching provider.
     */
    protected static String contentAuthorityUri = "";
    /**
     * Relative path "Android/data/<package>/" set in onCreate. The skip-script copies are stored
     * under this prefix.
     */
    protected static String dataDirPath ="";
    protected static String deviceIdFileName = "";

    public static MailboxRow mailboxRow;

    public static FileWriter logWriter;
    /**
     * In this class it is read only in onCreate, so it must be true before onCreate runs to start
     * logcat capture.
     */
    public static boolean loggingEnabled;
    public static boolean featureEnabled = false;
    private static String deviceId;
    /**
     * Null means the preference has not been read yet. isTourShown loads it once and then serves
     * the cached value.
     */
    private static Boolean tourShown;
    /**
     * Returns null below KitKat. Any exception from the Play services lookup also yields null;
     * this includes the one the library throws when called on the main thread, because the lookup
     * blocks.
     */
    public static synchronized String getAdvertisingId(Context context) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return null;
        }

        String adInfoStr;
        try {
            adInfoStr = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            e.printStackTrace();
            adInfoStr = null;
        }

        return adInfoStr;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Prefers the advertising id and falls back to the id kept in the device-id file. The first
     * non-null result is cached, so later changes to the advertising id are not seen. Both this
     * method and loadOrCreateDeviceId lock the class, so concurrent first calls cannot create two
     * ids.
     */
    public static synchronized String getDeviceId(final Context context) {
        if(deviceId == null){
            deviceId = getAdvertisingId(context);
        }
        if(deviceId == null){
            deviceId = loadOrCreateDeviceId();
        }
        return deviceId;
    }



    /**
     * Returns the instance recorded in onCreate, so it is null before then; the cast throws if the
     * running application is not a MobiAuditApplication.
     */
    public static MobiAuditApplication getInstance() {
        return (MobiAuditApplication)instance;
    }

    public static String getDataDirPath() {
        return dataDirPath;
    }

    /**
     * Built once and cached, in the form
     * flavor/MobiAudit/Android/versionCode/manufacturer/model/release/fingerprint with an optional
     * WebView suffix. For example, versionCode 57, maker "acme", model "X1", release "9",
     * fingerprint F and WebView "80.0" give "divemobile/MobiAudit/Android/57/acme/X1/9/F/WV80.0".
     */
    public static String getUserAgent() {
        if(userAgent != null){
            return userAgent;
        }
        String flavorName = "divemobile";
        int versionCode = getVersionCode();
        String androidVersion = Build.VERSION.RELEASE;
        String manufacturer = Build.MANUFACTURER;
        String buildParams = Build.FINGERPRINT;
        String modelName = Build.MODEL;
        String webViewVersion = null;
        try {
            // If the WebView package is not installed, NameNotFoundException leaves webViewVersion
            // null and the "/WV" suffix is left out.
            PackageInfo webViewPackageInfo = getAppContext().getPackageManager().getPackageInfo("com.google.android.webview", 0);
            if(webViewPackageInfo != null) {
                webViewVersion = webViewPackageInfo.versionName;
            }
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String result = "";
        String delimiter = "/";

        //an empty flavor name gets no delimiter after it
        result += flavorName;
        if("".equals(flavorName)){
            delimiter = "";
        }

        result += delimiter + "MobiAudit" + "/Android/";
        result += versionCode + "/";
        result += manufacturer+ "/";
        result += modelName + "/";
        result += androidVersion + "/";
        result += buildParams;

        if(webViewVersion != null){
            result  += "/" + "WV" + webViewVersion;
        }

        userAgent = result;
        return result;
    }

    private static String userAgent;
    private static Integer versionCode;
    private static String versionName;

    /**
     * Returns 0 if the package lookup failed, because loadVersionInfo stores 0 in that case.
     */
    public static int getVersionCode(){
        loadVersionInfo();
        return versionCode;
    }

    /**
     * May return null: a failed lookup sets only versionCode.
     */
    public static String getVersionName(){
        loadVersionInfo();
        return versionName;
    }
    public static boolean isTourShown(){
        if(tourShown == null){
            tourShown = PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean("PREFERENCE_TOUR", false);
        }
        return tourShown;
    }

    public static String getContentAuthority() {
        return contentAuthorityUri;
    }

    public static boolean isDebugMode() {
        return false;
    }

    /**
     * MultiDex.install has to run here, before onCreate, so that classes in secondary dex files
     * can be loaded by everything that starts afterwards.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // multidex support
        android.support.multidex.MultiDex.install(this);
    }

    private static Long sessionStartTime;

    public static void markSessionStart() {
        sessionStartTime =  new Date().getTime();
    }

    public static void clearSessionStart() {
        sessionStartTime = null;
    }

    private void loadContentAuthority() {
        try {
            PackageManager packageManager = getAppContext().getPackageManager();
            String name = getAppContext().getPackageName();
            Log.d("", "PV: pack - " + name);
            PackageInfo packageInfo = packageManager.getPackageInfo(name, PackageManager.GET_PROVIDERS);
            for (ProviderInfo p : packageInfo.providers) {
                if ("com.cylara.mobiaudit.survey.LocalFileContentProvider".equals(p.name)) {
                    contentAuthorityUri = "content://" + p.authority;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static boolean sqlCipherLoaded = false;

    /**
     * Loads the SQLCipher native libraries at most once per process. The flag is set only after
     * loadLibs returns, so if it throws, a later call tries again.
     */
    public static synchronized void loadSqlCipher(Context context){
        if(!sqlCipherLoaded) {
            SQLiteDatabase.loadLibs(context);
            sqlCipherLoaded = true;
        }
    }

    /**
     * If either copy is missing, both files are rewritten from assets. Once both exist, nothing is
     * copied, so later changes to the assets do not reach the stored files.
     */
    private void copySkipScripts() throws IOException {
        boolean manifestExists = FileUtil.fileExists(getDataDirPath() + AppConfig.SKIP_SCRIPT_MANIFEST_FILE_NAME);
        boolean scriptExists = FileUtil.fileExists(getDataDirPath() + AppConfig.SKIP_SCRIPT_FILE_NAME);
        if(!manifestExists || !scriptExists) {
            InputStream manifestStream = getAssets().open(AppConfig.SKIP_SCRIPT_MANIFEST_PATH);
            FileUtil.writeToFile(getDataDirPath() + AppConfig.SKIP_SCRIPT_MANIFEST_FILE_NAME, IOUtils.toString(manifestStream), false);
            manifestStream.close();

            InputStream scriptStream = getAssets().open(AppConfig.SKIP_SCRIPT_LIB_PATH);
            FileUtil.writeToFile(getDataDirPath() + AppConfig.SKIP_SCRIPT_FILE_NAME, IOUtils.toString(scriptStream), false);
            scriptStream.close();
        }
    }

    /**
     * Performs the PackageManager lookup only once. On failure versionCode becomes 0 and
     * versionName stays null, and because versionCode is then non-null the lookup is not retried.
     */
    private static void loadVersionInfo() {
        if(versionCode == null){
            try {
                PackageManager pm = getAppContext().getPackageManager();
                PackageInfo pi = pm.getPackageInfo(getAppContext().getPackageName(), 0);
                versionCode = pi.versionCode;
                versionName = pi.versionName;
            }catch (Exception e){
                e.printStackTrace();
                versionCode = 0;
            }
        }
    }

    /**
     * Null until initEncryptionFlag runs; onCreate calls it first thing.
     */
    Boolean encrypted = null;

    /**
     * A stored PREF_ENCRYPTED value always wins. Without one, the flag is false if a private
     * "profiles" file exists and true if it does not. The result is committed so the choice stays
     * fixed on later launches; an IOException other than not-found keeps it false.
     */
    private void initEncryptionFlag() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean encryptionEnabled;
        if(sharedPref.contains(PREF_ENCRYPTED)) {
            encryptionEnabled = sharedPref.getBoolean(PREF_ENCRYPTED , true);
        }else {
            encryptionEnabled = false;
            try {
                FileInputStream inputSteam = openFileInput("profiles");
                inputSteam.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                encryptionEnabled = true;
            }catch (IOException e){
                e.printStackTrace();
            }
            sharedPref.edit().putBoolean(PREF_ENCRYPTED , encryptionEnabled).commit();
        }
        this.encrypted = encryptionEnabled;
    }

    /**
     * onCreate normally sets the flag already; this lazy call covers the case where it has not
     * been set.
     */
    public boolean isEncrypted(){
        if(encrypted == null) {
            Log.e("","WTF!!!! Should have never happened! But it's OK. ");
            initEncryptionFlag();
        }
        return encrypted;
    }

    public static boolean firstRunFlag = true;

    public static boolean sessionActive = false;
    public static boolean syncing = false;
    private static AuditApplication instance;

    /**
     * Random UUID committed to preferences on the first launch and reused afterwards, so it stays
     * stable until the app's data is cleared.
     */
    private String tempSurveyAppId;
    public GeoBroker geoBroker;
    /** The brokers of geofencing (and the location fix dialog) and of geo tracking: each service sets and stops its own. */
    public GeoBroker locationManager;
    public GeoBroker locationTracker;
    /**
     * Held in a field because SharedPreferences keeps only weak references to its listeners; a
     * listener referenced only locally could be garbage-collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    public String getTempSurveyAppId(){
        return  tempSurveyAppId;
    }

    /**
     * Applies the tag to the base context if it parses. It then compares the device's system
     * locale with the one seen last: the first call only records it, and a later call with a
     * different value reloads LocalizationManager. For example, "en_US" is seen first, the device
     * switches to "es_ES", and the next call reloads.
     */
    public void applyStoredLocale() {
        if(localeTag == null || localeTag.equals("")){
            return;
        }

        Context context = getBaseContext();
        Locale locale = parseLocale(localeTag);
        if(locale == null) {
            return;
        }
        applyLocale(context, locale);
        String systemLocale = Resources.getSystem().getConfiguration().locale.toString();
        if(lastLocale == null) {
            lastLocale = systemLocale;
        }else if(!lastLocale.equals(systemLocale)) {
            lastLocale = systemLocale;
            LocalizationManager.getInstance().reload();
        }
    }

    /**
     * Only stores the tag; it has no effect until applyStoredLocale runs.
     */
    public void setLocaleTag(String localeTag_){
        localeTag = localeTag_;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // SoLoader must be initialized before any code that loads native libraries through it.
        SoLoader.init(this, false);
        initEncryptionFlag();
        applyStoredLocale();
        // From here on getAppContext and getInstance return values. loadContentAuthority, called
        // next, depends on this.
        appContext = getApplicationContext();
        instance = this;

        loadContentAuthority();
        dataDirPath = "Android/data/" + getPackageName() + "/";
        // Must be set before getDeviceId falls back to loadOrCreateDeviceId, which reads and
        // writes this path.
        deviceIdFileName = "Android/data/" + getPackageName() + "files/" + DEVICE_ID_FILE_NAME;

        LanguageStore.getInstance().initialize();
        ModelCache.getInstance().initialize();
        LocalizationManager.getInstance().reload();
        LocalizationManager.getInstance().initialize();

        // Soft-valued caches: the collector may drop entries under memory pressure, so callers
        // have to handle misses.
        bitmapCache = CacheBuilder.newBuilder().softValues().build();
        thumbnailCache = CacheBuilder.newBuilder().softValues().build();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Stores false on the first launch. The default of true applies only while the key is
        // absent.
        if(sp.getBoolean(PREFERENCE_FIRST_RUN, true)){
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(PREFERENCE_FIRST_RUN, false);
            editor.commit();
        }

        // One-time migration from the old string preference to the boolean one; removing the old
        // key stops it from running again.
        if(sp.contains(AppConfig.NAVIGATION_TYPE_PREFERENCE)){
            String pref = sp.getString(AppConfig.NAVIGATION_TYPE_PREFERENCE, AppConfig.NAVIGATION_TYPE_SWIPES);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(AppConfig.PREFERENCE_SWIPES, AppConfig.NAVIGATION_TYPE_SWIPES.equals(pref));
            editor.remove(AppConfig.NAVIGATION_TYPE_PREFERENCE);
            editor.commit();
        }

        // Reacts only to the geofencing key and starts or stops GeoFencingService when it changes.
        // Changes made before registration are not seen, which is why the current value is checked
        // again at the end of onCreate.
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if(AppConfig.PREF_OO_GEOFENCING.equals(key)){
                    String pref = prefs.getString (AppConfig.PREF_OO_GEOFENCING, getString(R.string.pref_oo_geofencing_default) );
                    if(AppConfig.PREF_OO_GEOFENCING_ON.equals(pref)){
                        Intent intent = new Intent (getAppContext() , GeoFencingService.class);
                        // From Android O on, a service started while the app may be in the
                        // background has to be started as a foreground service.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                            getAppContext().startForegroundService(intent);
                        }else{
                            getAppContext().startService(intent);
                        }
                    }else{
                        Intent intent = new Intent (getAppContext() , GeoFencingService.class);
                        stopService(intent);
                    }
                }
            }
        };
        sp.registerOnSharedPreferenceChangeListener(preferenceListener);

        tempSurveyAppId = sp.getString(APP_IDENTIFIRE, null);
        if(tempSurveyAppId == null){
            SharedPreferences.Editor editor = sp.edit();
            tempSurveyAppId = UUID.randomUUID().toString();
            editor.putString(APP_IDENTIFIRE, tempSurveyAppId);
            editor.commit();
        }

        // A failed copy is printed and startup continues without the scripts.
        try {
            copySkipScripts();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // clear the permanent menu key flag so the overflow menu is always shown
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // The field is private platform state. If it is absent or inaccessible, the exception
            // is swallowed and the menu behaves as it does by default.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }catch (Exception ex) {
        }

        // The null guard creates all three brokers together, and only once.
        if(geoBroker == null){
            geoBroker = new GeoBroker(this);
            locationManager = new GeoBroker(this);
            locationTracker = new GeoBroker(this);
        }

        // Background thread that pipes logcat into an append-mode file at the external storage
        // root. Each line is prefixed with a GMT timestamp, and the thread sleeps 200 ms whenever
        // no line is ready. It ends only when an exception is thrown.
        if(AuditApplication.loggingEnabled) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Process logcat = Runtime.getRuntime().exec("logcat");
                        BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(logcat.getInputStream()));
                        String fileName = "MobiAuditLog";
                        fileName += (new Date()).toGMTString() + ".txt";
                        File file = new File(Environment.getExternalStorageDirectory(), fileName);
                        AuditApplication.logWriter = new FileWriter(file, true);
                        while (true) {
                            String line = bufferedReader.readLine();
                            if (line != null) {
                                line = new Date().toGMTString() + line + "\n";
                                AuditApplication.logWriter.append(line);
                            } else {
                                Thread.sleep(200);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        // Starts the geofencing service at launch if the stored value is "on", because the
        // listener above fires only on later changes.
        String pref = PreferenceManager.getDefaultSharedPreferences(this).getString (AppConfig.PREF_OO_GEOFENCING, getString(R.string.pref_oo_geofencing_default) );
        if(AppConfig.PREF_OO_GEOFENCING_ON.equals(pref)){
            Intent intent = new Intent (getAppContext() , GeoFencingService.class);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                getAppContext().startForegroundService(intent);
            }else{
                getAppContext().startService(intent);
            }
        }
    }

    private static final String DEVICE_ID_FILE_NAME = "11cb952d76c3";
    private static final String PREF_ENCRYPTED = "PREF_ENCRYPTED";
    private static final String APP_IDENTIFIRE = "PREF_TEMP_SURVEY_APP_IDENTIFIRE";
    public static final String PREFERENCE_FIRST_RUN = "PREFERENCE_FIRST_RUN";
    public static SurveyActivity currentSurveyActivity;
    public static Cache<String, Bitmap> bitmapCache;
    public static Cache<String, Bitmap> thumbnailCache;
    public static ArrayList<com.cylara.mobiaudit.dao.Survey> surveys;

    /**
     * A non-empty stored value is Base64-decoded into the id. Otherwise a new UUID is created and
     * written Base64-encoded, so that the next launch reads the same id back.
     */
    private static synchronized String loadOrCreateDeviceId(){
        String storedId = FileUtil.readFile(deviceIdFileName);
        String deviceId;
        if(storedId != null && !storedId.equals("")){
            deviceId = new String(Base64.decode(storedId, Base64.DEFAULT));
        }else{
            deviceId = UUID.randomUUID().toString();
            FileUtil.writeBytes(deviceIdFileName, Base64.encode(deviceId.getBytes(), Base64.DEFAULT));
        }

        return deviceId;
    }

}
