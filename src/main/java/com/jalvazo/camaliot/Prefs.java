/*
 * Typed wrappers over one private SharedPreferences file named "Service", each bound to one key,
 * plus static instances for the app's persisted counters, IDs, flags and paths. init must run
 * before any get, set or hasKey, because every wrapper reads the single static SharedPreferences
 * that init fills. Every write uses commit, so it returns only after the value is stored. Missing
 * keys read as 0, false or an empty string, depending on the wrapper type.
 */
package com.jalvazo.camaliot;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    private static final String TAG = "AlexsPrefs";
    private static final String LAST_LOG = "LastLog";

    /**
     * These are created when the class loads, possibly before init. That works only because the
     * key-only constructors never touch storage.
     */
    public static SharedPreferenceLong      NumMeasurementsUploaded = new SharedPreferenceLong("NumMeasurementsUploaded");
    public static SharedPreferenceLong      LogMillisTotal = new SharedPreferenceLong("LogMillisTotal");
    public static SharedPreferenceLong      SessionsHash = new SharedPreferenceLong("SessionsHash");
    public static SharedPreferenceInt       CurrentSessionID = new SharedPreferenceInt("CurrentSessionID");
    public static SharedPreferenceBool      LogFinishedSilently = new SharedPreferenceBool("LogFinishedSilently");
    public static SharedPreferenceInt       RinexNotificationID = new SharedPreferenceInt("RinexNotificationID");
    public static SharedPreferenceString    DeviceID = new SharedPreferenceString("DeviceID");
    public static SharedPreferenceString    LastLogFilePath = new SharedPreferenceString("LastLogFilePath");
    public static SharedPreferenceLong      LastLogStartTime = new SharedPreferenceLong("LastLogStartTime");
    public static SharedPreferenceLong      LastDeleteOrphanedLogFiles = new SharedPreferenceLong("LastDeleteOrphanedLogFiles");

    public static void init(Context context) {
        SharedPreference.init(context);
    }

    public static class SharedPreference {
        /**
         * Shared by every wrapper; null until init runs.
         */
        protected static SharedPreferences m_SharedPreferences = null;
        protected final String key;
        private static SharedPreferences getSharedPreferences(Context context)
        {
            return context.getSharedPreferences("Service", Context.MODE_PRIVATE);
        }
        public static void init(Context context) {
            // The first context passed wins, and later calls do nothing.
            if(m_SharedPreferences == null)
                m_SharedPreferences = SharedPreference.getSharedPreferences(context);
        }
        protected SharedPreference(String key) { this.key = key; }
        /**
         * Throws if init has not run, because the static field is still null.
         */
        public boolean hasKey() { return m_SharedPreferences.contains(key); }
        public void remove() {
            // commit writes synchronously rather than in the background.
            m_SharedPreferences.edit().remove(key).commit();
        }
    }

    public static class SharedPreferenceInt extends SharedPreference {
        protected SharedPreferenceInt(String key) { super(key);}
        /**
         * Stores initialValue only when the key is absent, so a value already saved survives. This
         * needs init to have run first.
         */
        protected SharedPreferenceInt(String key, int initialValue) { super(key); if(!hasKey()) set(initialValue); }
        public int get() {
                return m_SharedPreferences.getInt(key, 0);
        }
        public int set(int value) {
            m_SharedPreferences.edit().putInt(key, value).commit();
            return value;
        }
        public int add(int value) {
            // Reads and then writes as two separate commits. Example: with 4 stored, add(1) stores
            // and returns 5.
            return set(get() + value);
        }
        public int inc() {
            // With no stored key the first call returns 1, because the missing value reads as 0.
            return add(1);
        }
    }

    public static class SharedPreferenceLong extends SharedPreference {
        protected SharedPreferenceLong(String key) { super(key); }
        protected SharedPreferenceLong(String key, long initialValue) { super(key); if(!hasKey()) set(initialValue);}
        public long get() {
            return m_SharedPreferences.getLong(key, 0L);
        }
        public long set(long value) {
            m_SharedPreferences.edit().putLong(key, value).commit();
            return value;
        }
        /**
         * Returns 0 for a missing key, and the key is deleted either way.
         */
        public long get_remove() {
            final long value = get();
            remove();
            return value;
        }
        public long add(long value) {
            return set(get() + value);
        }
        public long inc() {
            return add(1);
        }
    }

    public static class SharedPreferenceString extends SharedPreference {
        public SharedPreferenceString(String key) { super(key);}
        public SharedPreferenceString(String key, String initialValue) { super(key); if(!hasKey()) set(initialValue);}
        public String get() {
            return m_SharedPreferences.getString(key, "");
        }
        public String set(String value) {
            m_SharedPreferences.edit().putString(key, value).commit();
            return value;
        }
        public String get_remove() {
            final String value = get();
            remove();
            return value;
        }
    }
    public static class SharedPreferenceBool extends SharedPreference {
        public SharedPreferenceBool(String key) { super(key);}
        public SharedPreferenceBool(String key, boolean initialValue) { super(key); if(!hasKey()) set(initialValue);}
        public boolean get() {
            return m_SharedPreferences.getBoolean(key, false);
        }
        public boolean set(boolean value) {
            m_SharedPreferences.edit().putBoolean(key, value).commit();
            return value;
        }
        public boolean  get_remove() {
            final boolean value = get();
            remove();
            return value;
        }
    }

        public static class SharedPreferenceFloat extends SharedPreference {
        public SharedPreferenceFloat(String key) { super(key);}
        public SharedPreferenceFloat(String key, float initialValue) { super(key); if(!hasKey()) set(initialValue);}
        public float get() {
            return m_SharedPreferences.getFloat(key, 0f);
        }
        public float set(float value) {
            m_SharedPreferences.edit().putFloat(key, value).commit();
            return value;
        }
    }
    public static class SharedPreferenceDouble extends SharedPreference {
        public SharedPreferenceDouble(String key) {super(key);}
        public SharedPreferenceDouble(String key, double initialValue) { super(key); if(!hasKey()) set(initialValue);}
        public double get() {
            // Doubles are stored as their raw bit pattern in a long because SharedPreferences has
            // no double type; a missing key gives bits 0, which is 0.0.
            return Double.longBitsToDouble(m_SharedPreferences.getLong(key, 0));
        }
        public double set(double value) {
            // doubleToRawLongBits keeps the exact bits, so a stored value reads back unchanged.
            m_SharedPreferences.edit().putLong(key, Double.doubleToRawLongBits(value)).commit();
            return value;
        }
    }
}
