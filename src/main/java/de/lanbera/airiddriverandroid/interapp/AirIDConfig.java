/*
 * Stores a single device string and moves it between apps. It reads the device from the
 * preferences file of another installed package, caches it in this app's own file of the same
 * name, and can watch the other package's file for changes. It can also ask an activity answering
 * a custom action and type for the device, and takes the answer back from the activity result.
 * Loading prefers the other package's copy and falls back to the local cache. The object is
 * Parcelable, so it can travel as an intent extra from the provider side (handleIntent,
 * sendIntent) to the requesting side (loadFromIntent, receiveIntent).
 */
package de.lanbera.airiddriverandroid.interapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import de.lanbera.airiddriverandroid.logger.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class AirIDConfig implements Parcelable {

    private static final String TAG = AirIDConfig.class.getName();

    public interface ConfigListener {
        void onConfigChanged(AirIDConfig config);
    }

    private AirIDConfig(@NonNull String device) {
        this.device = device;
    }

    /**
     * Returns null for a null device instead of building an object, so callers must check the
     * result before use.
     */
    public static AirIDConfig create(String device) {
        if (device == null) {
            return null;
        }
        else {
            return new AirIDConfig(device);
        }
    }

    /**
     * Rebuilds the object from a parcel filled by writeToParcel; the one string is read back in
     * the order it was written.
     */
    private AirIDConfig(Parcel in) {
        device = in.readString();
    }

    public static final Parcelable.Creator<AirIDConfig> CREATOR = new Parcelable.Creator<AirIDConfig>() {
        @Override
        public AirIDConfig createFromParcel(Parcel in) {
            return new AirIDConfig(in);
        }

        @Override
        public AirIDConfig[] newArray(int size) {
            return new AirIDConfig[size];
        }
    };

    private static final String SHARED_NAMESPACE = "de.lanbera.airid.central";
    private static final String SHARED_CONFIGURATION = "AIRID_CENTRAL_CONFIGURATION";
    private static final String SHARED_PREFERENCE_DEVICE = "DEFAULT_AIRID_PREFERENCE";
    /**
     * Keeps each caller's listener paired with the preferences listener that wraps it. This lets
     * unregister hand over the very same wrapper instance, and lets register refuse a listener it
     * already holds; the map is static, so it is shared across every context in the process.
     */
    private static Map<ConfigListener, SharedPreferences.OnSharedPreferenceChangeListener> listeners = new HashMap<>();

    /**
     * Request code passed to startActivityForResult in loadFromIntent; receiveIntent ignores
     * results that carry any other code.
     */
    private static final int INTENT_REQUEST_CODE = 0x42424242;
    private static final String INTENT_ACTION = SHARED_NAMESPACE + ".GET_DEFAULT";
    private static final String INTENT_ACTION_RESULT = SHARED_NAMESPACE + ".GET_DEFAULT_RESULT";
    private static final String INTENT_TYPE = "device/airid";
    private static final String INTENT_EXTRA = "airid";

    @NonNull final private String device;

    /**
     * Returns false for a null or never-registered listener and when the other package cannot be
     * opened.
     */
    public static boolean unregister(Context context, ConfigListener listener) {
        if (listener != null && listeners.containsKey(listener)) {

            try {
                // Opens the other package's context so that its preferences file, not this app's,
                // is the one addressed.
                Context providerContext = context.createPackageContext(SHARED_NAMESPACE, 0);

                SharedPreferences preferences = providerContext.getSharedPreferences( SHARED_CONFIGURATION, Context.MODE_PRIVATE);
                preferences.unregisterOnSharedPreferenceChangeListener(listeners.remove(listener));
                return true;

            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Returns false for a null or already-registered listener and when the other package is
     * missing; in that last case the exception comes before put, so no wrapper is stored.
     */
    public static boolean register(Context context, ConfigListener listener) {
        if (listener != null && listeners.containsKey(listener) == false) {

            try {
                Context providerContext = context.createPackageContext(SHARED_NAMESPACE, 0);

                SharedPreferences preferences = providerContext.getSharedPreferences( SHARED_CONFIGURATION, Context.MODE_PRIVATE);
                listeners.put(listener, new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                        // Only a change of the device key triggers a reload. The reload goes
                        // through the captured context to the other package's file, so the
                        // listener receives null if that package is no longer installed or the key
                        // is gone.
                        switch (key) {
                            case SHARED_PREFERENCE_DEVICE:
                                listener.onConfigChanged(loadSharedPreferencesExternal(context));
                        }
                    }
                });
                preferences.registerOnSharedPreferenceChangeListener(listeners.get(listener));
                return true;

            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * True when the other package is installed, or otherwise when some activity resolves a picker
     * intent built exactly as in loadFromIntent.
     */
    public static boolean isProviderAccessible(Activity activity) {
        try {
            activity.createPackageContext(SHARED_NAMESPACE, 0);
            return true;

        } catch (PackageManager.NameNotFoundException e) {
            final Intent pickerIntent = new Intent(Intent.CATEGORY_DEFAULT);
            pickerIntent.setAction(INTENT_ACTION);
            pickerIntent.setType(INTENT_TYPE);

            ResolveInfo resolvedActivity = activity.getPackageManager().resolveActivity(pickerIntent, 0);
            return resolvedActivity != null;
        }
    }

    public static AirIDConfig loadSharedPreferencesExternal(Context context) {
        try {
            Context providerContext = context.createPackageContext(SHARED_NAMESPACE, 0);

            return loadSharedPreferencesFromContext(providerContext);

        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * A value found in the other package is copied into the local file as a cache. If that package
     * is missing or has no device key, the last cached local value is returned, which may itself
     * be null.
     */
    public static AirIDConfig loadSharedPreferences(Context context) {
        AirIDConfig config = loadSharedPreferencesExternal(context);
        if (config != null) {
            LogUtil.logger.verbose(TAG, "AirIDConfig", "N/A", "N/A", "loadSharedPreferencesExternal OKAY");
            saveSharedPreferencesInternal(context, config);
            return config;
        }
        else {
            LogUtil.logger.verbose(TAG, "AirIDConfig", "N/A", "N/A", "loadSharedPreferencesExternal FAILED");
            return loadSharedPreferencesInternal(context);
        }
    }

    public static AirIDConfig loadSharedPreferencesInternal(Context context) {
        return loadSharedPreferencesFromContext(context);
    }

    private static AirIDConfig loadSharedPreferencesFromContext(@NonNull Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_CONFIGURATION, Context.MODE_PRIVATE);
        // A missing key gives null rather than an object, so null means that no device is
        // configured.
        if (preferences.contains(SHARED_PREFERENCE_DEVICE)) {
            return new AirIDConfig(preferences.getString(SHARED_PREFERENCE_DEVICE, null));
        }
        else {
            return null;
        }
    }

    public static void removeSharedPreferencesInternal(@NonNull Context context) {
        saveSharedPreferencesInternal(context, null);
    }

    /**
     * A null config removes the key, which is how removeSharedPreferencesInternal clears the
     * cache; apply writes the change asynchronously.
     */
    public static void saveSharedPreferencesInternal(@NonNull Context context, AirIDConfig config) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_CONFIGURATION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (config != null) {
            editor.putString(SHARED_PREFERENCE_DEVICE, config.getDevice());
            LogUtil.logger.verbose(TAG, "AirIDConfig:saveSharedPreferencesInternal", "N/A", "N/A", "saveSharedPreferencesInternal");
        }
        else {
            editor.remove(SHARED_PREFERENCE_DEVICE);
            LogUtil.logger.verbose(TAG, "AirIDConfig:saveSharedPreferencesInternal", "N/A", "N/A", "removeSharedPreferencesInternal");
        }
        editor.apply();
    }

    /**
     * Returns false without starting anything when no activity answers this action and type.
     * Otherwise the answer arrives in onActivityResult and is meant to be passed to receiveIntent.
     */
    public static boolean loadFromIntent(Activity activity) {
        final Intent pickerIntent = new Intent(Intent.CATEGORY_DEFAULT);
        pickerIntent.setAction(INTENT_ACTION);
        pickerIntent.setType(INTENT_TYPE);

        ResolveInfo resolvedActivity = activity.getPackageManager().resolveActivity(pickerIntent, 0);
        if (resolvedActivity == null) {
            return false;
        }
        else {
            activity.startActivityForResult(pickerIntent, INTENT_REQUEST_CODE); // result: check @receiveIntent
            return true;
        }
    }

    /**
     * Recognizes a request by its action and type and returns whether the intent was one. With no
     * local device it replies at once with an empty result; with one it only runs react and leaves
     * the reply to the caller.
     */
    public static boolean handleIntent(Activity activity, Intent intent, Runnable react) {
        if (intent != null && INTENT_ACTION.equals(intent.getAction()) && INTENT_TYPE.equals(intent.getType())) {
            AirIDConfig config = loadSharedPreferencesInternal(activity);
            if (config == null) {
                sendIntent(activity, false);
            }
            else {
                react.run();
            }
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Always replies RESULT_OK and finishes the activity. The extra is attached only on success,
     * so a false reply reaches receiveIntent without the extra, which yields null and no retry.
     */
    public static void sendIntent(Activity activity, boolean success) {
        Intent result = new Intent(INTENT_ACTION_RESULT);
        if (success) {
            // loadSharedPreferences can return null. The extra key is then present but holds null,
            // so receiveIntent reads null and removes its own cached device.
            result.putExtra(INTENT_EXTRA, AirIDConfig.loadSharedPreferences(activity));
        }
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }

    public static AirIDConfig receiveIntent(Activity activity, int requestCode, int resultCode, Intent intent) {
        AirIDConfig result = null;
        if (requestCode == INTENT_REQUEST_CODE) {
            if (intent != null && resultCode == Activity.RESULT_OK) {
                if (intent.hasExtra(INTENT_EXTRA)) {
                    result = intent.getParcelableExtra(INTENT_EXTRA);
                    saveSharedPreferencesInternal(activity, result);
                }
            }
            else {
                // A cancelled or empty result starts the picker again at once. If nothing
                // resolves, loadFromIntent just returns false and null is returned here.
                loadFromIntent(activity); // immediate retry
            }
        }
        return result; // can be null
    }

    @NonNull
    public String getDevice() {
        return device;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(device);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
