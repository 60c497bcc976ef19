package com.cylara.mobiaudit.permission;

/**
 * Simple listener to detect a final action by PermissionHelper
 */
public interface PermissionActionListener {
    void onFinalAction();
}
