/*
 * Ties a FileLogger's session to LocationManager registrations. startLogging opens the file first
 * and registers listeners only when it opened, and stopLogging and close remove the listeners
 * before the logger ends. Each adapter field only turns one platform callback into the matching
 * MeasurementListener call, and mListener is the same object as m_FileLogger, so every forwarded
 * event reaches that logger. mRegistered guards both registerListeners and unregisterListeners, so
 * repeated starts, stops or closes neither register twice nor remove what was never added.
 */
package com.jalvazo.logger;

import android.content.Context;
import android.location.GnssMeasurementsEvent;
import android.location.GnssNavigationMessage;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Owns one FileLogger and feeds it from the LocationManager: GNSS measurements, GPS locations,
 * navigation messages, GNSS status and NMEA. All callbacks arrive on the main looper. The
 * listeners are registered while a log runs and removed when it stops.
 */
public class LoggingUnit {
    private static final String TAG = "LoggingUnit";
    /**
     * Minimum interval passed to requestLocationUpdates; the minimum distance there is 0, so only
     * this time limit throttles GPS fixes.
     */
    private static final long MIN_TIME_MILLIS = 1000;

    private final LocationManager mLocationManager;
    /**
     * The GNSS, navigation message, status and NMEA registrations all pass this main-looper
     * handler, so their callbacks run on the main thread like the location updates.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final FileLogger m_FileLogger;
    /**
     * Holds the same object as m_FileLogger, typed as the interface that every adapter below
     * calls.
     */
    private final MeasurementListener mListener;
    /**
     * Set before any registration runs, so it stays true even when some registrations are refused;
     * unregisterListeners then still removes all five.
     */
    private boolean mRegistered = false;

    /**
     * Each method passes its arguments unchanged to the matching MeasurementListener method.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mListener.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            mListener.onLocationStatusChanged(provider, status, extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            mListener.onProviderEnabled(provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            mListener.onProviderDisabled(provider);
        }
    };

    /**
     * The status int from the platform is passed on as is, without interpretation.
     */
    private final GnssMeasurementsEvent.Callback mGnssMeasurementsCallback = new GnssMeasurementsEvent.Callback() {
        @Override
        public void onGnssMeasurementsReceived(GnssMeasurementsEvent event) {
            mListener.onGnssMeasurementsReceived(event);
        }

        @Override
        public void onStatusChanged(int status) {
            mListener.onGnssMeasurementsStatusChanged(status);
        }
    };

    private final GnssNavigationMessage.Callback mGnssNavigationMessageCallback = new GnssNavigationMessage.Callback() {
        @Override
        public void onGnssNavigationMessageReceived(GnssNavigationMessage event) {
            mListener.onGnssNavigationMessageReceived(event);
        }

        @Override
        public void onStatusChanged(int status) {
            mListener.onGnssNavigationMessageStatusChanged(status);
        }
    };

    private final GnssStatus.Callback mGnssStatusCallback = new GnssStatus.Callback() {
        @Override
        public void onFirstFix(int ttffMillis) {
            mListener.onTTFFReceived(ttffMillis);
        }

        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            mListener.onGnssStatusChanged(status);
        }
    };

    private final OnNmeaMessageListener mNmeaListener = new OnNmeaMessageListener() {
        @Override
        public void onNmeaMessage(String message, long timestamp) {
            // The argument order is swapped here: the listener takes the timestamp first and the
            // sentence second.
            mListener.onNmeaReceived(timestamp, message);
        }
    };

    public LoggingUnit(String deviceId, Context ctx) {
        mLocationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // The FileLogger is created here and held for the unit's whole life; startLogging and
        // stopLogging only open and end sessions on it.
        m_FileLogger = new FileLogger(deviceId, ctx);
        mListener = m_FileLogger;
    }

    /**
     * Starts a new log at path and registers the listeners. Returns the absolute path, or null
     * when the file could not be created (nothing is registered then).
     */
    public String startLogging(String path, boolean logSensorData) {
        // A null path means startNewLog failed, and the listeners stay unregistered so no data
        // arrives with no open file.
        String filePath = m_FileLogger.startNewLog(path, logSensorData);
        if (filePath != null) {
            registerListeners();
        }
        return filePath;
    }

    /**
     * Unregisters and ends the log; null when no log was running.
     */
    public LogSessions.LogSession stopLogging() {
        // Listeners go first, so the platform stops delivering to the logger before it ends the
        // session; with nothing registered this step does nothing.
        unregisterListeners();
        return m_FileLogger.stopLogging();
    }

    /**
     * Registers all listeners anew, which restarts a measurement stream that has stalled.
     */
    public void refreshListeners() {
        // With nothing registered the unregister step is skipped and registration still happens,
        // so this also registers listeners when no log runs.
        unregisterListeners();
        registerListeners();
    }

    public void close() {
        unregisterListeners();
        // Listeners are removed before the logger is closed, for the same reason as in
        // stopLogging.
        m_FileLogger.close();
    }

    public boolean isLogging() {
        return m_FileLogger.isLogging();
    }

    public long getNumLinesWritten_Raw() {
        return m_FileLogger.getNumLinesWritten_Raw();
    }

    public long getNumLinesWritten_Gps() {
        return m_FileLogger.getNumLinesWritten_Gps();
    }

    public long getLoggingStartTime() {
        return m_FileLogger.getLoggingStartTime();
    }

    public String getFilename() {
        return m_FileLogger.getFilename();
    }

    /**
     * Wraps one LocationManager call, so register can apply one try/catch and one report to all
     * five kinds of listener.
     */
    private interface Registration {
        boolean register();
    }

    /**
     * Each outcome goes to onListenerRegistration; without the location permission the
     * LocationManager throws a SecurityException, which counts as refused.
     */
    private void register(String name, Registration registration) {
        boolean result;
        try {
            result = registration.register();
        } catch (SecurityException e) {
            Log.e(TAG, "registering " + name + " failed", e);
            result = false;
        }
        // Every attempt is reported, so the listener sees a false result both for a refused call
        // and for a SecurityException.
        mListener.onListenerRegistration(name, result);
    }

    private void registerListeners() {
        if (mRegistered) {
            return;
        }
        mRegistered = true;
        register("GpsLocation", new Registration() {
            // requestLocationUpdates returns nothing, so reaching the return counts as success;
            // only an exception makes this registration false.
            public boolean register() {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MILLIS, 0.0f,
                        mLocationListener, Looper.getMainLooper());
                return true;
            }
        });
        register("GnssMeasurements", new Registration() {
            public boolean register() {
                // The platform's boolean result is reported as is; false means the device refused
                // this callback.
                return mLocationManager.registerGnssMeasurementsCallback(mGnssMeasurementsCallback, mHandler);
            }
        });
        register("GnssNavigationMessage", new Registration() {
            public boolean register() {
                return mLocationManager.registerGnssNavigationMessageCallback(mGnssNavigationMessageCallback, mHandler);
            }
        });
        register("GnssStatus", new Registration() {
            public boolean register() {
                return mLocationManager.registerGnssStatusCallback(mGnssStatusCallback, mHandler);
            }
        });
        register("Nmea", new Registration() {
            public boolean register() {
                return mLocationManager.addNmeaListener(mNmeaListener, mHandler);
            }
        });
    }

    private void unregisterListeners() {
        if (!mRegistered) {
            return;
        }
        mRegistered = false;
        // Every listener is removed regardless of whether its registration succeeded, since
        // mRegistered does not track each one.
        mLocationManager.removeUpdates(mLocationListener);
        mLocationManager.unregisterGnssMeasurementsCallback(mGnssMeasurementsCallback);
        mLocationManager.unregisterGnssNavigationMessageCallback(mGnssNavigationMessageCallback);
        mLocationManager.unregisterGnssStatusCallback(mGnssStatusCallback);
        mLocationManager.removeNmeaListener(mNmeaListener);
    }
}
