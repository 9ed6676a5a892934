/*
 * Keeps booleans and strings in a single private SharedPreferences file named by PREFERENCES_KEY,
 * through a lazily created singleton. init(Context) must run before any store or retrieve call,
 * because every call resolves the file through getPreferences, which reads the stored context.
 * Writes use apply(), so they reach disk in the background while later reads through the same
 * preferences already see the new value.
 */
package valvadex.ai_google.almando_control.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;
import java.util.Set;

public class Persistency {
    private static final String TAG = "Persistency";
    public static final String PREFERENCES_KEY = "AlmandoPreferences";

    private Context context;

    private static Persistency persistency;
    public static Persistency getInstance() {
        if (persistency == null) {
            persistency = new Persistency();
        }
        return persistency;
    }

    private Persistency() {
    }

    /**
     * Must be called before any other method; until then, reads return placeholder values instead
     * of stored ones.
     */
    public void init(Context ctx) {
        this.context = ctx;
    }

    /**
     * Requires init to have run; the pre-init placeholder's edit() returns null.
     */
    public void storeBoolean(String key, boolean v) {
        SharedPreferences sharedPreferences =
                getPreferences();
        sharedPreferences.edit().putBoolean(key, v).apply();
    }

    /**
     * Before init, this returns false whatever defaultValue is, because the placeholder's
     * getBoolean ignores its default.
     */
    public Boolean retrieveBoolean(String key, boolean defaultValue) {
        SharedPreferences sharedPreferences =
                getPreferences();
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    /**
     * Like storeBoolean, this depends on init having supplied a context.
     */
    public void storeString(String key, String v) {
        SharedPreferences sharedPreferences =
                getPreferences();
        sharedPreferences.edit().putString(key, v).apply();
    }

    /**
     * Before init, this returns null instead of defaultValue.
     */
    public String retrieveString(String key, String defaultValue) {
        SharedPreferences sharedPreferences =
                getPreferences();
        return sharedPreferences.getString(key, defaultValue);
    }

    /**
     * A new SharedPreferences object is resolved on each call, so an init call made later takes
     * effect on the next access.
     */
    @NonNull
    private SharedPreferences getPreferences() {
        SharedPreferences sharedPreferences;
        if (context == null) {
            AppLog.e(TAG, "getPreferences", "Accessing objects before initialization with init()");
            // The placeholder ignores all keys and defaults: getters return null, zero or false,
            // contains is false, and listener registration does nothing.
            sharedPreferences = new SharedPreferences() {
                @Override
                public Map<String, ?> getAll() {
                    return null;
                }

                @Override
                @Nullable
                public String getString(String key, @Nullable String defValue) {
                    return null;
                }

                @Nullable
                @Override
                public Set<String> getStringSet(String key, @Nullable Set<String> defValues) {
                    return null;
                }

                @Override
                public int getInt(String key, int defValue) {
                    return 0;
                }

                @Override
                public long getLong(String key, long defValue) {
                    return 0;
                }

                @Override
                public float getFloat(String key, float defValue) {
                    return 0;
                }

                @Override
                public boolean getBoolean(String key, boolean defValue) {
                    return false;
                }

                @Override
                public boolean contains(String key) {
                    return false;
                }

                @Override
                public Editor edit() {
                    return null;
                }

                @Override
                public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {

                }

                @Override
                public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {

                }
            };
        } else {
            sharedPreferences = context.getSharedPreferences(
                    PREFERENCES_KEY, Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }
}
