package com.cylara.mobiaudit;

import java.io.File;

/**
 * The Application under Robolectric, which takes a Test-prefixed subclass of the manifest's one.
 * A device's package installer always sets the native library folder that SoLoader reads;
 * Robolectric leaves it unset, so it is set here first.
 */
public class TestMobiAuditApplication extends MobiAuditApplication {

    @Override
    public void onCreate() {
        // Must come before super.onCreate(), which reads this folder.
        getApplicationInfo().nativeLibraryDir = new File(getFilesDir(), "lib").getPath();
        super.onCreate();
    }
}
