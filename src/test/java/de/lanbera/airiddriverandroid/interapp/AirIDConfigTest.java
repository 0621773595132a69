/*
 * Tests how this app and the central app exchange the default reader's name; CentralApp installs
 * the central app into Robolectric's package manager with its own preferences. The tests cover the
 * GET_DEFAULT answer with and without a reader, the change listener on the central preferences,
 * the Parcelable round trip, and the local copy that loadSharedPreferences falls back on.
 */
package de.lanbera.airiddriverandroid.interapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import de.lanbera.airid.central.CentralApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AirIDConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The action and MIME type match the intent filter that CentralApp.install registers.
     */
    private static Intent getDefault() {
        return new Intent("de.lanbera.airid.central.GET_DEFAULT").setType("device/airid");
    }

    @Test
    public void centralAppAnswersGetDefault() throws Exception {
        CentralApp.install("AirID 7123456789");
        // setup runs onCreate, which answers through handleIntent; the result carries the config
        // under "airid", and the activity finishes.
        Activity central = Robolectric.buildActivity(CentralApp.GetDefaultActivity.class, getDefault()).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(central).getResultCode());
        AirIDConfig answer = shadowOf(central).getResultIntent().getParcelableExtra("airid");
        assertEquals("AirID 7123456789", answer.getDevice());
        assertTrue(central.isFinishing());

        // For a different action, handleIntent returns false.
        assertFalse(AirIDConfig.handleIntent(central, new Intent("other").setType("device/airid"), null));
    }

    @Test
    public void centralAppWithoutReaderAnswersWithoutConfig() throws Exception {
        CentralApp.install(null);
        Activity central = Robolectric.buildActivity(CentralApp.GetDefaultActivity.class, getDefault()).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(central).getResultCode());
        // Without a default reader the answer is still RESULT_OK, only without the extra.
        assertFalse(shadowOf(central).getResultIntent().hasExtra("airid"));
    }

    @Test
    public void listenerFiresOnCentralChangesUntilUnregistered() throws Exception {
        CentralApp.install("AirID 7123456789");
        List<String> seen = new ArrayList<>();
        AirIDConfig.ConfigListener listener = config -> seen.add(config.getDevice());
        // Registering the same listener a second time returns false. The listener has already run
        // when commit on the central preferences returns.
        assertTrue(AirIDConfig.register(context, listener));
        assertFalse(AirIDConfig.register(context, listener));
        CentralApp.preferences().edit().putString("DEFAULT_AIRID_PREFERENCE", "AirID 8000000001").commit();
        assertEquals(List.of("AirID 8000000001"), seen);
        // After unregistering, a second unregister returns false, and later changes are no longer
        // seen.
        assertTrue(AirIDConfig.unregister(context, listener));
        assertFalse(AirIDConfig.unregister(context, listener));
        CentralApp.preferences().edit().putString("DEFAULT_AIRID_PREFERENCE", "AirID 8000000002").commit();
        assertEquals(1, seen.size());
    }

    @Test
    public void parcelRoundTrip() {
        Parcel parcel = Parcel.obtain();
        AirIDConfig.create("AirID 7123456789").writeToParcel(parcel, 0);
        // The parcel is rewound before reading back what was written.
        parcel.setDataPosition(0);
        assertEquals("AirID 7123456789", AirIDConfig.CREATOR.createFromParcel(parcel).getDevice());
        // create returns null for a null name.
        assertNull(AirIDConfig.create(null));
    }

    @Test
    public void loadSharedPreferencesCopiesCentralValueAndFallsBack() throws Exception {
        // Without the central app installed there is no config.
        assertNull(AirIDConfig.loadSharedPreferences(context));
        CentralApp.install("AirID 7123456789");
        assertEquals("AirID 7123456789", AirIDConfig.loadSharedPreferences(context).getDevice());
        // Loading also keeps a local copy, which loadSharedPreferencesInternal reads and which is
        // still returned after the central preferences are cleared.
        assertEquals("AirID 7123456789", AirIDConfig.loadSharedPreferencesInternal(context).getDevice());
        CentralApp.preferences().edit().clear().commit();
        assertEquals("AirID 7123456789", AirIDConfig.loadSharedPreferences(context).getDevice());
    }
}
