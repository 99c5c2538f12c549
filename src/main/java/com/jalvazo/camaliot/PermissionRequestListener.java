/*
 * Click listener that re-issues the permission request for the given activity and permissions,
 * using MainActivity's request code so the answer reaches its result handler.
 */
package com.jalvazo.camaliot;

import android.view.View;

import androidx.core.app.ActivityCompat;

class PermissionRequestListener implements View.OnClickListener {
    final MainActivity activity;
    final String[] permissions;

    PermissionRequestListener(MainActivity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override
    public void onClick(View view) {
        ActivityCompat.requestPermissions(activity, permissions, MainActivity.REQUEST_PERMISSIONS_REQUEST_CODE);
    }

}
