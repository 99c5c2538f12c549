/*
 * Launcher activity that gates startup on fine-location permission, then binds the location
 * service through a ServiceManager and, once bound, hands control to UnityMainActivity. onCreate
 * checks permission first: if it is already granted the service is bound at once, otherwise the
 * system dialog's answer arrives in onRequestPermissionsResult. The activity finishes when the
 * Unity activity returns a result, when a new intent carries doQuit, or when permission is denied.
 * Its public getters forward logging state from the ServiceManager, and onDestroy unbinds the
 * service.
 */
package com.jalvazo.camaliot;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;

public class MainActivity extends AppCompatActivity {

    /**
     * Also used by PermissionRequestListener, so re-requests land in the same branch of
     * onRequestPermissionsResult.
     */
    static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    private static final String TAG = "AlexsMainActivity";

    // UI elements.
    private Button mRequestLocationUpdatesButton;
    private Button mRemoveLocationUpdatesButton;
    private Button mButton_Quit;
    /**
     * Set by the permission outcome and read by isLoggingAvailable.
     */
    private boolean mPermissionsGranted = false;

    /**
     * Service callbacks: a completed bind launches the Unity activity, so binding must succeed
     * before anything else is shown.
     */
    private ServiceManager mServiceManager = new ServiceManager("MainActivity") {
        @Override
        protected void onServiceBound() {
            startUnityPlugin();
        }
        @Override
        protected void onClientRegistered(String clientName) {
            if(clientName != "MainActivity")
                finish();
        }
        @Override
        protected void onServiceUnbound() {
        }
    };

    private void startService() {
        // BIND_AUTO_CREATE creates the service if it is not running; binding goes through the
        // application context rather than the activity.
        mServiceManager.bindService(getApplicationContext(), LocationUpdatesService.class, Context.BIND_AUTO_CREATE);
    }

    private void stopService() {
        mServiceManager.unbindService();
    }
    public boolean isLogging() {
        return mServiceManager.isLogging();
    }
    private void stopLogging() {
        mServiceManager.stopLogging();
    }
    public double getElapsedLoggingTime() { return mServiceManager.getElapsedLoggingTime(); }
    public long getNumLinesWritten_Raw() { return mServiceManager.getNumLinesWritten_Raw(); }
    public long getNumLinesWritten_Gps() { return mServiceManager.getNumLinesWritten_Gps(); }

    public boolean isServiceRunning() {
        return mServiceManager.isServiceRunning();
    }

    public boolean isLoggingAvailable() {
        // A stopped service makes logging unavailable whatever the permission state.
        if(isServiceRunning() == false)
            return false;

        return mPermissionsGranted;
    }

    public void quit()
    {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so when permission is already held the
        // service is bound before the layout exists.
        checkPermissions();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    /**
     * Reached either directly from checkPermissions or from the permission result; startService
     * leads to onServiceBound and the Unity launch.
     */
    private void onPermissionsGranted()
    {
        mPermissionsGranted = true;

        if(!checkBatteryOptimization()) {
            finish();
            return;
        }

        startService();
    }

    private void onPermissionsDenied()
    {
        mPermissionsGranted = false;
        finish();   // finish and do not start service, when no location permissions are allowed at all
    }

    private void startUnityPlugin()
    {
        Context context = getApplicationContext();
        Intent toUnity = new Intent(context, UnityMainActivity.class);
        // REORDER_TO_FRONT brings an existing Unity activity forward instead of creating another,
        // and SINGLE_TOP avoids a duplicate when it is already on top.
        toUnity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1 is matched in onActivityResult.
        startActivityForResult(toUnity, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result code from the Unity activity unbinds the service and closes this activity.
        if(requestCode == 1)
        {
            stopService();
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents delivered to an already running instance are checked; onCreate does not
        // pass its launch intent here.
        handleIntent(intent);
    }

    /**
     * Returns false after quitting. The presence of the doQuit key is enough and its value is
     * ignored; a null intent or one without extras returns true.
     */
    boolean handleIntent(Intent intent) {
        if(intent != null)
            if(intent.getExtras() != null)
                if(intent.getExtras().containsKey("doQuit")) {
                    stopService();
                    finish();
                    return false;
                }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopService();
    }

    private void checkPermissions() {
        if (isLocationPermissionGranted()) {
            onPermissionsGranted();
        } else {
            requestPermissions();
        }
    }

    private boolean isLocationPermissionGranted() {
        // Only fine location decides the outcome, although requestPermissions asks for coarse
        // location as well.
        int permissionState = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    // Battery optimization is not checked; starting the service is always allowed
    private boolean checkBatteryOptimization() {
        return true;
    }

    private void requestPermissions() {
        // Asks for both location permissions; the answer comes back through
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(MainActivity.this, new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        }, REQUEST_PERMISSIONS_REQUEST_CODE);
    }

    /**
     * Every entry must be granted, so a coarse-only grant counts as denied. An empty array returns
     * true, but the caller handles that case first.
     */
    private boolean arePermissionsGranted(int[] grantResults) {
        for (int r : grantResults)
            if (r != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult");
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            // A cancelled request neither grants nor denies, so the activity stays open without
            // binding the service.
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
            } else if (arePermissionsGranted(grantResults)) {
                onPermissionsGranted();
            }

            else {
                // Permission denied.
                Snackbar.make(findViewById(R.id.activity_main), R.string.permission_denied_explanation, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Build intent that displays the App settings screen.
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // The settings screen is opened for this fixed package name.
                                Uri uri = Uri.fromParts("package",
                                        "com.jalvazo.camaliot", null);
                                intent.setData(uri);
                                // Settings open as a new task of their own.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        })
                        .show();

                // The activity finishes right after the Snackbar is shown.
                onPermissionsDenied();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
