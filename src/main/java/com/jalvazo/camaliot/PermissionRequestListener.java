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
        // 34 must equal MainActivity's REQUEST_PERMISSIONS_REQUEST_CODE, or the result is ignored
        // there.
        ActivityCompat.requestPermissions(activity, permissions, 34);
    }

}
