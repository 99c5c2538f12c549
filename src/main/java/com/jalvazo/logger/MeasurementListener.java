package com.jalvazo.logger;

import android.location.GnssMeasurementsEvent;
import android.location.GnssNavigationMessage;
import android.location.GnssStatus;
import android.location.Location;
import android.os.Bundle;

/**
 * Receives what LoggingUnit gets from the LocationManager: GNSS measurements, GPS locations,
 * navigation messages, GNSS status and NMEA, plus the outcome of each registration.
 */
public interface MeasurementListener {

    /** listener names the registration; result is false when the LocationManager refused it. */
    void onListenerRegistration(String listener, boolean result);

    void onProviderEnabled(String provider);

    void onProviderDisabled(String provider);

    void onLocationChanged(Location location);

    void onLocationStatusChanged(String provider, int status, Bundle extras);

    void onGnssMeasurementsReceived(GnssMeasurementsEvent event);

    void onGnssMeasurementsStatusChanged(int status);

    void onGnssNavigationMessageReceived(GnssNavigationMessage event);

    void onGnssNavigationMessageStatusChanged(int status);

    void onGnssStatusChanged(GnssStatus status);

    /** Time to first fix in milliseconds. */
    void onTTFFReceived(long ttffMillis);

    /** timestamp in milliseconds, message the NMEA sentence. */
    void onNmeaReceived(long timestamp, String message);
}
