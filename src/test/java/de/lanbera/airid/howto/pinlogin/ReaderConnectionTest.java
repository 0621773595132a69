/*
 * Robolectric tests of how the app obtains, keeps and forgets its reader: asking the central app
 * for a default reader, storing it in the app's config, connecting, and exchanging a key that is
 * kept per reader address in the AirIdKeys preferences. Setup only pairs the simulated reader;
 * each test installs the central app as it needs and starts the activity itself, and teardown
 * destroys the activity only if one was started.
 */
package de.lanbera.airid.howto.pinlogin;

import static de.lanbera.airid.howto.pinlogin.AppStart.READER;
import static de.lanbera.airid.howto.pinlogin.AppStart.READER_ADDRESS;
import static de.lanbera.airid.howto.pinlogin.AppStart.runUntil;
import static de.lanbera.airid.howto.pinlogin.AppStart.stateImage;
import static de.lanbera.airid.howto.pinlogin.LoginJobsTest.clickDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import de.lanbera.airid.central.CentralApp;
import de.lanbera.airid.device.ReaderDevice;
import de.lanbera.airid.howto.pinlogin.keychain.R;
import de.lanbera.airiddriverandroid.DeviceInfo;
import de.lanbera.airiddriverandroid.interapp.AirIDConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReaderConnectionTest {
    private ReaderDevice reader;
    private ActivityController<LoginActivity> controller;

    @Before
    public void pairReader() {
        reader = ReaderDevice.pair(READER_ADDRESS, READER);
    }

    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        reader.shutdown();
    }

    private LoginActivity startConnected() throws Exception {
        controller = AppStart.startUntilConnected();
        LoginActivity activity = controller.get();
        assertEquals(2, stateImage(activity));
        return activity;
    }

    /**
     * Looks the key up under the reader's address; null means no key is kept.
     */
    private static String keyStored() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AirIdKeys", Context.MODE_PRIVATE).getString(READER_ADDRESS, null);
    }

    /**
     * Counts shown dialogs titled Exchanging keys, dismissed ones included; the shadow list keeps
     * dialogs of earlier activities in the same test, so the count grows across restarts.
     */
    private static int exchangeDialogs() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if ("Exchanging keys".equals(String.valueOf(shadowOf(dialog).getTitle()))) count++;
        }
        return count;
    }

    private static String text(LoginActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void getNewAirIdFromTheCentralAppThenForgetIt() throws Exception {
        // A clean install without the central app: the tap asks to install it.
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        assertEquals("No Air ID", text(activity, R.id.state_view));
        assertEquals("Get new Air ID", text(activity, R.id.forget_air_id_button_text));
        activity.findViewById(R.id.forget_air_id_button_frame).performClick();
        // Without the central app the tap toasts and opens a dialog whose positive button starts
        // the store page for it.
        assertEquals("Please install the central app", ShadowToast.getTextOfLatestToast());
        assertEquals("Central app missing", String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.example.central", shadowOf(activity).getNextStartedActivity().getDataString());

        // The central app without a default reader.
        CentralApp.install(null);
        activity.findViewById(R.id.forget_air_id_button_frame).performClick();
        // With no default reader in the central app, the answer yields a toast and no config is
        // stored.
        assertTrue(CentralApp.answer(activity));
        assertEquals("Choose your Air ID in the central app", ShadowToast.getTextOfLatestToast());
        assertNull(AirIDConfig.loadSharedPreferencesInternal(activity));

        // The user chose the reader in the central app: the tap gets it, stores it and connects.
        CentralApp.preferences().edit().putString("DEFAULT_AIRID_PREFERENCE", READER).commit();
        activity.findViewById(R.id.forget_air_id_button_frame).performClick();
        assertTrue(CentralApp.answer(activity));
        // Once the central app names a default reader, the answer makes the app store it and
        // connect, reaching state image 2.
        assertTrue(runUntil(() -> stateImage(activity) == 2, 30000));
        assertEquals(READER, AirIDConfig.loadSharedPreferencesInternal(activity).getDevice());
        assertEquals(READER, text(activity, R.id.state_view));
        assertEquals("Forget Air ID", text(activity, R.id.forget_air_id_button_text));
        Object terminal = ReflectionHelpers.getField(activity, "airIdDevice");
        // The device descriptor is polled separately because it is set after the connection; the
        // reader also receives the phone's name.
        assertTrue(runUntil(() -> ReflectionHelpers.getField(terminal, "descriptor") != null, 5000));
        assertEquals("7123456789", ((DeviceInfo) ReflectionHelpers.getField(terminal, "descriptor")).getSerial());
        assertEquals(80, (byte) ReflectionHelpers.getField(terminal, "batteryLevel"));
        assertEquals("robolectric", reader.getPhoneName());

        // Forget: "No" keeps the reader, "Yes" forgets it.
        activity.findViewById(R.id.forget_air_id_button_frame).performClick();
        // The forget dialog's negative button keeps the reader; only the positive one clears the
        // config and returns to state image 0.
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(READER, text(activity, R.id.state_view));
        assertEquals(READER, AirIDConfig.loadSharedPreferencesInternal(activity).getDevice());
        activity.findViewById(R.id.forget_air_id_button_frame).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("No Air ID", text(activity, R.id.state_view));
        assertEquals("Get new Air ID", text(activity, R.id.forget_air_id_button_text));
        assertNull(AirIDConfig.loadSharedPreferencesInternal(activity));
        assertEquals(0, stateImage(activity));
    }

    @Test
    public void keyExchangeOnceThenStoredKeyThenNewExchangeWhenReaderLostIt() throws Exception {
        CentralApp.install(READER);
        startConnected();
        // The first start runs one key exchange, whose dialog is closed afterwards, and stores a
        // key.
        assertEquals(1, exchangeDialogs());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        String key = keyStored();
        assertNotNull(key);
        controller.pause().stop().destroy();

        // The second start reuses the stored key, so no new exchange dialog appears and the key is
        // unchanged.
        startConnected();
        assertEquals(1, exchangeDialogs());
        assertEquals(key, keyStored());
        controller.pause().stop().destroy();

        // The reader answers KeyNotSet to the encrypted command: the app exchanges a new key.
        reader.forgetKeys();
        // The new exchange raises the dialog count to 2 and replaces the stored key with a
        // different one.
        startConnected();
        assertEquals(2, exchangeDialogs());
        assertNotEquals(key, keyStored());
    }
}
