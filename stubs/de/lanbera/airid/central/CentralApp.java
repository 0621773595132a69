// Stand-in for the AirID central app, installed in Robolectric's package manager.
package de.lanbera.airid.central;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import de.lanbera.airiddriverandroid.interapp.AirIDConfig;

import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the AirID central app, which manages the user's readers and tells other apps the
 * default one. It is installed in Robolectric's package manager with its own data folder, keeps
 * the default reader's name in its preferences AIRID_CENTRAL_CONFIGURATION /
 * DEFAULT_AIRID_PREFERENCE, and has an activity that answers GET_DEFAULT through AirIDConfig.
 */
public class CentralApp {
    public static final String PACKAGE = "de.lanbera.airid.central";

    /** Installs the app; with a name, that reader is its default. */
    public static void install(String defaultReader) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.dataDir = Files.createTempDirectory("central").toString();
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).installPackage(info);
        ComponentName activity = new ComponentName(PACKAGE, GetDefaultActivity.class.getName());
        shadowOf(packageManager).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter("de.lanbera.airid.central.GET_DEFAULT");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("device/airid");
        shadowOf(packageManager).addIntentFilterForActivity(activity, filter);
        if (defaultReader != null) {
            preferences().edit().putString("DEFAULT_AIRID_PREFERENCE", defaultReader).commit();
        }
    }

    public static SharedPreferences preferences() throws Exception {
        return RuntimeEnvironment.getApplication().createPackageContext(PACKAGE, 0)
                .getSharedPreferences("AIRID_CENTRAL_CONFIGURATION", Context.MODE_PRIVATE);
    }

    /**
     * The system's part: runs the GET_DEFAULT request the caller started for a result and hands
     * the answer back to it. Returns false when the caller started none.
     */
    public static boolean answer(Activity caller) {
        ShadowActivity shadow = shadowOf(caller);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        if (request == null) return false;
        GetDefaultActivity central = Robolectric.buildActivity(GetDefaultActivity.class, new Intent(request.intent)).setup().get();
        Intent result = shadowOf(central).getResultIntent();
        AirIDConfig config = result == null ? null : result.getParcelableExtra("airid");
        System.out.println("central app answers: " + (config == null ? "no default reader" : config.getDevice()));
        shadow.receiveResult(request.intent, shadowOf(central).getResultCode(), result);
        return true;
    }

    /** Answers GET_DEFAULT with the default reader, from the central app's own preferences. */
    public static class GetDefaultActivity extends Activity {
        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            AirIDConfig.handleIntent(this, getIntent(), () -> AirIDConfig.sendIntent(this, true));
        }

        @Override
        public SharedPreferences getSharedPreferences(String name, int mode) {
            try {
                return createPackageContext(PACKAGE, 0).getSharedPreferences(name, mode);
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
