package com.jalvazo.camaliot;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;

import com.jalvazo.plugin.OverrideUnityActivity;
import com.jalvazo.plugin.UnityPluginCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's and the phone's part around the app under Robolectric, for the start command
 * (Launcher) and the tests: process start, the launcher icon, the permission dialog, binding and
 * starting the service, starting activities from their intents, the running-services report,
 * the GNSS chip (feed) and the passing of time (waitSeconds). It holds none of the app's logic.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    /** Every UnityPluginCallback received, as "name arg arg ...". */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /** Prints each callback and started intent as it comes (the start command sets it). */
    public boolean echo = false;
    public ActivityController<MainActivity> main;
    public ActivityController<UnityMainActivity> unity;
    private int m_StartId = 0;
    private Intent m_UnityIntent;
    private ServiceConnection m_Started;

    public Host() {
        // Android creates and binds a service on bindService; Robolectric does so with this switch.
        System.setProperty("robolectric.bindRealServices", "true");
        // As at process start: the providers of the merged manifest (WorkManager's initializer).
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "com.jalvazo.camaliot.androidx-startup");
        // The phone has a file manager that opens folders, and its sensors.
        ComponentName files = new ComponentName("com.android.documentsui", "com.android.documentsui.FilesActivity");
        IntentFilter open = new IntentFilter(Intent.ACTION_GET_CONTENT);
        open.addCategory(Intent.CATEGORY_OPENABLE);
        open.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            open.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException(e);
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(files);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(files, open);
        PhoneSensors.install(app);
        // The Unity scripts register their callback through the plug-in's static setCallback.
        UnityPluginCallback callback = (UnityPluginCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {UnityPluginCallback.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class)
                        return method.invoke(this, args);
                    StringBuilder sb = new StringBuilder(method.getName());
                    for (Object a : args)
                        sb.append(' ').append(a instanceof long[] ? Arrays.toString((long[]) a)
                                : a instanceof float[] ? Arrays.toString((float[]) a) : String.valueOf(a));
                    events.add(sb.toString());
                    if (echo)
                        System.out.println("<- " + sb);
                    return null;
                });
        try {
            Method set = OverrideUnityActivity.class.getDeclaredMethod("setCallback", UnityPluginCallback.class);
            set.setAccessible(true);
            set.invoke(null, callback);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** A started app: launched, permission granted, and the Unity scripts bound to the service. */
    public static Host bound() {
        Host h = new Host();
        h.launch();
        h.answer(true);
        h.call("bindToService");
        return h;
    }

    /** The person taps the app's icon: MainActivity starts (and asks for location permission). */
    public MainActivity launch() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        pump();
        return main.get();
    }

    /** The person answers the permission dialog MainActivity opened. */
    public void answer(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        if (grant)
            shadowOf(app).grantPermissions(request.requestedPermissions);
        else
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        pump();
    }

    public UnityMainActivity unity() {
        return unity == null ? null : unity.get();
    }

    /** The live service, or null when none runs. */
    public LocationUpdatesService service() {
        try {
            Object instrumentation = org.robolectric.shadow.api.Shadow.extract(
                    androidx.test.platform.app.InstrumentationRegistry.getInstrumentation());
            Map<?, ?> records = (Map<?, ?>) field(field(instrumentation, "realBoundServices"), "records");
            for (Object record : records.values())
                if (field(record, "service") instanceof LocationUpdatesService)
                    return (LocationUpdatesService) field(record, "service");
            return null;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        Class<?> c = o.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null)
                    throw e;
            }
        }
    }

    /** Calls a method of the plug-in by name on the live UnityMainActivity, as Unity does. */
    public Object call(String name, Object... args) {
        try {
            for (Class<?> c = unity().getClass(); c != null; c = c.getSuperclass())
                for (Method m : c.getDeclaredMethods())
                    if (m.getName().equals(name) && m.getParameterCount() == args.length && fits(m.getParameterTypes(), args)) {
                        m.setAccessible(true);
                        Object result = m.invoke(unity(), args);
                        pump();
                        return result;
                    }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
        }
        throw new IllegalArgumentException("no method " + name + " taking " + args.length + " arguments");
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++)
            if (args[i] != null && !(types[i].isPrimitive() ? boxed(types[i]) : types[i]).isInstance(args[i]))
                return false;
        return true;
    }

    static Class<?> boxed(Class<?> t) {
        return t == int.class ? Integer.class : t == long.class ? Long.class : t == boolean.class ? Boolean.class
                : t == float.class ? Float.class : t == double.class ? Double.class : t;
    }

    /**
     * Android's part after each step: runs what is posted, starts the activities and services the
     * app asked for, and reports the service's foreground state to ActivityManager.
     */
    public void pump() {
        pump(false);
    }

    /** Finishing activities are destroyed only once time passes, as after Android's transition. */
    private void pump(boolean destroyFinishing) {
        for (int round = 0; round < 10; round++) {
            ShadowLooper.idleMainLooper();
            boolean more = false;
            LocationUpdatesService service = service();
            // Robolectric keeps one queue of started activities for the whole application
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                more = true;
                String cls = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                    // the permission dialog: answer() answers it
                } else if (cls.equals(UnityMainActivity.class.getName())) {
                    m_UnityIntent = intent;
                    if (unity == null || unity.get().isDestroyed())
                        unity = Robolectric.buildActivity(UnityMainActivity.class, intent).setup();
                    else
                        unity.newIntent(intent);
                } else if (cls.equals(MainActivity.class.getName()) && main != null && !main.get().isDestroyed())
                    main.newIntent(intent);
                else
                    started(intent);
            }
            if (destroyFinishing && main != null && main.get().isFinishing() && !main.get().isDestroyed()) {
                main.pause().stop().destroy();
                more = true;
            }
            if (destroyFinishing && unity != null && unity.get().isFinishing() && !unity.get().isDestroyed()) {
                unity.pause().stop().destroy();
                // MainActivity started it for result
                if (main != null && !main.get().isDestroyed())
                    shadowOf(main.get()).receiveResult(m_UnityIntent, android.app.Activity.RESULT_CANCELED, null);
                more = true;
            }
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                more = true;
                if (service != null && started.getComponent() != null
                        && LocationUpdatesService.class.getName().equals(started.getComponent().getClassName()))
                    service.onStartCommand(started, 0, ++m_StartId);
            }
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, LocationUpdatesService.class);
            info.foreground = service != null && shadowOf(service).getLastForegroundNotification() != null
                    && !shadowOf(service).isForegroundStopped();
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                    .setServices(service == null ? new ArrayList<>() : new ArrayList<>(List.of(info)));
            // A started (here: foreground) service outlives its clients' unbinding until it stops
            // itself; Robolectric destroys it at the last unbind, so Android's hold is a binding.
            if (info.foreground && m_Started == null) {
                m_Started = new ServiceConnection() {
                    public void onServiceConnected(ComponentName name, IBinder binder) {}
                    public void onServiceDisconnected(ComponentName name) {}
                };
                app.bindService(new Intent(app, LocationUpdatesService.class), m_Started, 0);
            } else if (!info.foreground && m_Started != null) {
                app.unbindService(m_Started);
                m_Started = null;
                more = true;
            }
            if (!more)
                return;
        }
    }

    private void started(Intent intent) {
        events.add("startActivity " + intent);
        if (echo)
            System.out.println("<- startActivity " + intent.toUri(0));
    }

    /** The phone's network: Wi-Fi, or mobile data. */
    public void wifi(boolean on) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, on ? ConnectivityManager.TYPE_WIFI
                        : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The service's foreground notification as last posted, or null. */
    public Notification notification() {
        LocationUpdatesService service = service();
        if (service == null || shadowOf(service).isForegroundStopped())
            return null;
        return shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(shadowOf(service).getLastForegroundNotificationId());
    }

    /**
     * Lets the time pass: the clock advances in 100 ms steps, the main looper runs what falls due
     * (the service's Ticker), the phone's sensors report. Each step also takes 100 ms of real time,
     * since the app reads the wall clock too and background threads need the time.
     */
    public void waitSeconds(double seconds) {
        for (int step = 0; step < Math.round(seconds * 10); step++) {
            long due = System.currentTimeMillis() + 100;
            PhoneSensors.tick(app);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pump(true);
            try {
                Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The GNSS chip: replays the Raw and Fix lines of a log in the app's own CSV format, one
     * GnssMeasurementsEvent per epoch (Raw rows with one TimeNanos) and one Location per Fix row,
     * letting the time between epochs pass. Empty fields are values the chip does not report.
     */
    public void feed(File log) throws IOException {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        List<GnssMeasurement> epoch = new ArrayList<>();
        GnssClock clock = null;
        String line;
        try (BufferedReader reader = new BufferedReader(new FileReader(log))) {
            while ((line = reader.readLine()) != null) {
                String[] f = line.split(",", -1);
                if (f[0].equals("Raw") && f.length >= 30) {
                    if (clock != null && clock.getTimeNanos() != Long.parseLong(f[2])) {
                        emit(lm, clock, epoch, Long.parseLong(f[2]) - clock.getTimeNanos());
                        epoch = new ArrayList<>();
                    }
                    clock = clock(f);
                    epoch.add(measurement(f));
                } else if (f[0].equals("Fix") && f.length >= 8) {
                    Location l = new Location(f[1]);
                    l.setLatitude(Double.parseDouble(f[2]));
                    l.setLongitude(Double.parseDouble(f[3]));
                    l.setAltitude(Double.parseDouble(f[4]));
                    l.setSpeed(Float.parseFloat(f[5]));
                    l.setAccuracy(Float.parseFloat(f[6]));
                    l.setTime(Long.parseLong(f[7]));
                    l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
                    shadowOf(lm).simulateLocation(l);
                    pump();
                }
            }
        }
        if (clock != null)
            emit(lm, clock, epoch, 1_000_000_000L);
    }

    private void emit(LocationManager lm, GnssClock clock, List<GnssMeasurement> epoch, long nanosToNext) {
        shadowOf(lm).simulateGnssMeasurementsEvent(
                new GnssMeasurementsEvent.Builder().setClock(clock).setMeasurements(epoch).build());
        pump();
        waitSeconds(Math.min(Math.max(nanosToNext / 1e9, 0.1), 10));
    }

    private static boolean has(String s) {
        return !s.isEmpty();
    }

    private static GnssClock clock(String[] f) {
        GnssClock c = new GnssClock();
        c.setTimeNanos(Long.parseLong(f[2]));
        if (has(f[3])) c.setLeapSecond(Integer.parseInt(f[3]));
        if (has(f[4])) c.setTimeUncertaintyNanos(Double.parseDouble(f[4]));
        if (has(f[5])) c.setFullBiasNanos(Long.parseLong(f[5]));
        if (has(f[6])) c.setBiasNanos(Double.parseDouble(f[6]));
        if (has(f[7])) c.setBiasUncertaintyNanos(Double.parseDouble(f[7]));
        if (has(f[8])) c.setDriftNanosPerSecond(Double.parseDouble(f[8]));
        if (has(f[9])) c.setDriftUncertaintyNanosPerSecond(Double.parseDouble(f[9]));
        c.setHardwareClockDiscontinuityCount(Integer.parseInt(f[10]));
        return c;
    }

    private static GnssMeasurement measurement(String[] f) {
        GnssMeasurement m = new GnssMeasurement();
        m.setSvid(Integer.parseInt(f[11]));
        m.setTimeOffsetNanos(Double.parseDouble(f[12]));
        m.setState(Integer.parseInt(f[13]));
        m.setReceivedSvTimeNanos(Long.parseLong(f[14]));
        m.setReceivedSvTimeUncertaintyNanos(Long.parseLong(f[15]));
        m.setCn0DbHz(Double.parseDouble(f[16]));
        m.setPseudorangeRateMetersPerSecond(Double.parseDouble(f[17]));
        m.setPseudorangeRateUncertaintyMetersPerSecond(Double.parseDouble(f[18]));
        m.setAccumulatedDeltaRangeState(Integer.parseInt(f[19]));
        m.setAccumulatedDeltaRangeMeters(Double.parseDouble(f[20]));
        m.setAccumulatedDeltaRangeUncertaintyMeters(Double.parseDouble(f[21]));
        if (has(f[22])) m.setCarrierFrequencyHz(Float.parseFloat(f[22]));
        if (has(f[23])) m.setCarrierCycles(Long.parseLong(f[23]));
        if (has(f[24])) m.setCarrierPhase(Double.parseDouble(f[24]));
        if (has(f[25])) m.setCarrierPhaseUncertainty(Double.parseDouble(f[25]));
        m.setMultipathIndicator(Integer.parseInt(f[26]));
        if (has(f[27])) m.setSnrInDb(Double.parseDouble(f[27]));
        m.setConstellationType(Integer.parseInt(f[28]));
        return m;
    }
}
