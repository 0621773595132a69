/*
 * Holds one device string and moves it between apps. It implements Parcelable so it can ride in an
 * Intent extra, and it is stored under one key of the SHARED_CONFIGURATION preferences file.
 * "External" reads reach that file through a package context for SHARED_NAMESPACE, while
 * "internal" reads and writes use the caller's own context. A second path swaps the value through
 * activities: loadFromIntent starts a request, the answering side uses handleIntent and
 * sendIntent, and receiveIntent stores the reply. register and unregister turn preference-change
 * callbacks into ConfigListener calls, tracked in one static map.
 */
package de.lanbera.airiddriverandroid.interapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AirIDConfig implements Parcelable {
    /**
     * Called with a freshly loaded external value, which is null if the package context can't be
     * created or the key is gone.
     */
    public interface ConfigListener {
        void onConfigChanged(AirIDConfig airid);
    }

    /**
     * The same code is passed to startActivityForResult in loadFromIntent and checked in
     * receiveIntent, so results for other requests are ignored.
     */
    private static final int INTENT_REQUEST_CODE = 0x42424242;
    private static final String INTENT_ACTION = "de.lanbera.airid.central.GET_DEFAULT";
    private static final String INTENT_ACTION_RESULT = "de.lanbera.airid.central.GET_DEFAULT_RESULT";
    private static final String INTENT_TYPE = "device/airid";
    private static final String INTENT_EXTRA = "airid";

    /**
     * Used as a package name for createPackageContext, so external reads see that package's copy
     * of SHARED_CONFIGURATION rather than this app's.
     */
    private static final String SHARED_NAMESPACE = "de.lanbera.airid.central";
    private static final String SHARED_CONFIGURATION = "AIRID_CENTRAL_CONFIGURATION";
    private static final String SHARED_PREFERENCE_DEVICE = "DEFAULT_AIRID_PREFERENCE";

    /**
     * createFromParcel must read fields in the order writeToParcel writes them, which here is just
     * the one device string.
     */
    public static final Parcelable.Creator<AirIDConfig> CREATOR = new Creator<AirIDConfig>() {
        public AirIDConfig createFromParcel(Parcel source) {
            return parseConfig(source);
        }

        public AirIDConfig[] newArray(int size) {
            return createConfigArray(size);
        }

        public AirIDConfig parseConfig(Parcel source) {
            return new AirIDConfig(source);
        }

        public AirIDConfig[] createConfigArray(int size) {
            return new AirIDConfig[size];
        }
    };

    /**
     * Keeps each wrapper so unregister can hand the very same object back to SharedPreferences,
     * which holds listeners only weakly. The map is static, so it is shared by every caller in the
     * process.
     */
    private static Map<ConfigListener, SharedPreferences.OnSharedPreferenceChangeListener> listeners = new HashMap<>();

    private final String device;

    private AirIDConfig(String device) {
        this.device = device;
    }

    /**
     * Only this factory rejects null; the Parcel and preference paths build instances without that
     * check.
     */
    public static AirIDConfig create(String device) {
        if (device == null) {
            return null;
        }

        return new AirIDConfig(device);
    }

    public String getDevice() {
        return this.device;
    }

    private AirIDConfig(Parcel source) {
        this.device = source.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.device);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Returns false for a null or unknown listener, and also when the package context lookup
     * fails, in which case the map entry is kept.
     */
    public static boolean unregister(final Context context, final ConfigListener listener) {
        if ((listener == null) || !listeners.containsKey(listener)) {
            return false;
        }

        try {
            SharedPreferences sp = context.createPackageContext(SHARED_NAMESPACE, 0).getSharedPreferences(SHARED_CONFIGURATION, Context.MODE_PRIVATE);
            sp.unregisterOnSharedPreferenceChangeListener(listeners.get(listener));
            listeners.remove(listener);
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }

        return true;
    }

    /**
     * The wrapper is put into the map only after createPackageContext succeeds, so a missing
     * package leaves the map unchanged and returns false.
     */
    public static boolean register(final Context context, final ConfigListener listener) {
        if ((listener == null) || listeners.containsKey(listener)) {
            return false;
        }

        try {
            SharedPreferences sp = context.createPackageContext(SHARED_NAMESPACE, 0).getSharedPreferences(SHARED_CONFIGURATION, Context.MODE_PRIVATE);
            listeners.put(listener, new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // Other keys are ignored; the value is reloaded from the external file instead
                    // of being read from the sharedPreferences argument.
                    switch (key) {
                        case SHARED_PREFERENCE_DEVICE:
                            listener.onConfigChanged(loadSharedPreferencesExternal(context));
                            break;
                    }
                }
            });
            sp.registerOnSharedPreferenceChangeListener(listeners.get(listener));
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }

        return true;
    }

    /**
     * True as soon as the package exists; otherwise true only if some activity resolves the action
     * and type that loadFromIntent sends.
     */
    public static boolean isProviderAccessible(Activity context) {
        try {
            context.createPackageContext(SHARED_NAMESPACE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        Intent intent = new Intent(Intent.CATEGORY_DEFAULT);
        intent.setAction(INTENT_ACTION);
        intent.setType(INTENT_TYPE);

        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }

        return true;
    }

    public static AirIDConfig loadSharedPreferencesExternal(Context context) {
        try {
            return loadSharedPreferencesFromContext(context.createPackageContext(SHARED_NAMESPACE, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * If an external value exists, it is copied into the app's own file and returned. Otherwise
     * the last internal copy is returned, or null if none was ever saved. That lets a later read
     * work while the other package is missing.
     */
    public static AirIDConfig loadSharedPreferences(Context context) {
        AirIDConfig airid = loadSharedPreferencesExternal(context);

        if (airid != null) {
            Log.v("AirIDConfig", "loadSharedPreferencesExternal OKAY");
            saveSharedPreferencesInternal(context, airid);
        } else {
            Log.v("AirIDConfig", "loadSharedPreferencesExternal FAIL");
            airid = loadSharedPreferencesInternal(context);
        }

        return airid;
    }

    public static AirIDConfig loadSharedPreferencesInternal(Context context) {
        return loadSharedPreferencesFromContext(context);
    }

    private static AirIDConfig loadSharedPreferencesFromContext(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_CONFIGURATION, Context.MODE_PRIVATE);
        // The contains check makes an absent key give null instead of an instance holding null.
        return sp.contains(SHARED_PREFERENCE_DEVICE) ? new AirIDConfig(sp.getString(SHARED_PREFERENCE_DEVICE, null)) : null;
    }

    public static void removeSharedPreferencesInternal(Context context) {
        saveSharedPreferencesInternal(context, null);
    }

    public static void saveSharedPreferencesInternal(Context context, AirIDConfig airid) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_CONFIGURATION, Context.MODE_PRIVATE).edit();
        if (airid != null) {
            editor.putString(SHARED_PREFERENCE_DEVICE, airid.getDevice());

            Log.v("AirIDConfig", "saveSharedPreferencesInternal");
        } else {
            editor.remove(SHARED_PREFERENCE_DEVICE);

            Log.v("AirIDConfig", "removeSharedPreferencesInternal");
        }

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after in this process already sees the change.
        editor.apply();
    }

    /**
     * Returns false without starting anything if no activity resolves. Otherwise the reply arrives
     * in the caller's onActivityResult, which should pass it on to receiveIntent.
     */
    public static boolean loadFromIntent(Activity caller) {
        Intent intent = new Intent(Intent.CATEGORY_DEFAULT);
        intent.setAction(INTENT_ACTION);
        intent.setType(INTENT_TYPE);

        if (intent.resolveActivity(caller.getPackageManager()) == null) {
            return false;
        }

        caller.startActivityForResult(intent, INTENT_REQUEST_CODE);

        return true;
    }

    /**
     * Used on the answering side: true means the intent was this request and has been dealt with.
     * With no internal value, it replies at once without a config and finishes. Otherwise it runs
     * onSuccess, which must then be non-null.
     */
    public static boolean handleIntent(Activity caller, Intent intent, Runnable onSuccess) {
        if ((intent != null) && INTENT_ACTION.equals(intent.getAction()) && INTENT_TYPE.equals(intent.getType())) {
            if (loadSharedPreferencesInternal(caller) == null) {
                sendIntent(caller, false);
            } else {
                onSuccess.run();
            }

            return true;
        }

        return false;
    }

    /**
     * The result is always RESULT_OK, even without a config. When attachConfig is false the extra
     * is missing, so receiveIntent returns null.
     */
    public static void sendIntent(Activity caller, boolean attachConfig) {
        Intent result = new Intent(INTENT_ACTION_RESULT);
        if (attachConfig) {
            result.putExtra(INTENT_EXTRA, loadSharedPreferences(caller));
        }

        caller.setResult(Activity.RESULT_OK, result);
        caller.finish();
    }

    public static AirIDConfig receiveIntent(Activity caller, int requestCode, int resultCode, Intent intent) {
        if (requestCode == INTENT_REQUEST_CODE) {
            if ((intent == null) || (resultCode != Activity.RESULT_OK)) {
                // A cancelled result or a null intent starts the request again and returns null.
                loadFromIntent(caller);
            } else if (intent.hasExtra(INTENT_EXTRA)) {
                // If the sender attached a null config, this is null, and the save below removes
                // the stored device.
                AirIDConfig airid = intent.getParcelableExtra(INTENT_EXTRA);
                saveSharedPreferencesInternal(caller, airid);

                return airid;
            }
        }

        return null;
    }
}
