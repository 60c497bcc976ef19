package com.cylara.mobiaudit.permission;

/**
 * Simple listener to detect when all permissions have been granted
 */
public interface PermissionGrantedListener {
    void onGranted();
}
