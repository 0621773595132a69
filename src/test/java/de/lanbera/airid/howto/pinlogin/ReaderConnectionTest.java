package de.lanbera.airid.howto.pinlogin;

import static de.lanbera.airid.howto.pinlogin.AppStart.READER;
import static de.lanbera.airid.howto.pinlogin.AppStart.READER_ADDRESS;
import static de.lanbera.airid.howto.pinlogin.AppStart.runUntil;
import static de.lanbera.airid.howto.pinlogin.AppStart.stateImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import de.lanbera.airid.central.CentralApp;
import de.lanbera.airid.device.ReaderDevice;
import de.lanbera.airid.howto.pinlogin.keychain.R;
import de.lanbera.airiddriverandroid.DeviceInfo;
import de.lanbera.airiddriverandroid.interapp.AirIDConfig;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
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

    private static String keyStored() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AirIdKeys", Context.MODE_PRIVATE).getString(READER_ADDRESS, null);
    }

    private static int exchangeDialogs() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if ("Exchanging keys".equals(String.valueOf(shadowOf(dialog).getTitle()))) count++;
        }
        return count;
    }

    @Test
    public void readerNameFromCentralPreferencesConnects() throws Exception {
        CentralApp.install(READER);
        LoginActivity activity = startConnected();

        assertEquals(READER, ((TextView) activity.findViewById(R.id.state_view)).getText().toString());
        Object terminal = ReflectionHelpers.getField(activity, "airIdDevice");
        assertTrue(runUntil(() -> ReflectionHelpers.getField(terminal, "descriptor") != null, 5000));
        assertEquals("7123456789", ((DeviceInfo) ReflectionHelpers.getField(terminal, "descriptor")).getSerial());
        assertEquals(80, (byte) ReflectionHelpers.getField(terminal, "batteryLevel"));
        assertEquals("robolectric", reader.getPhoneName());
    }

    @Test
    public void getNewAirIdAfterForgetAsksTheCentralApp() throws Exception {
        CentralApp.install(READER);
        AirIDConfig.saveSharedPreferencesInternal(RuntimeEnvironment.getApplication(), AirIDConfig.create(READER));
        LoginActivity activity = startConnected();

        activity.findViewById(R.id.forget_air_id_button_frame).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Get new Air ID", ((TextView) activity.findViewById(R.id.forget_air_id_button_text)).getText().toString());
        assertEquals("No Air ID", ((TextView) activity.findViewById(R.id.state_view)).getText().toString());
        assertEquals(null, AirIDConfig.loadSharedPreferencesInternal(activity));

        activity.findViewById(R.id.forget_air_id_button_frame).performClick();
        assertTrue(CentralApp.answer(activity));
        assertEquals(READER, AirIDConfig.loadSharedPreferencesInternal(activity).getDevice());
        assertTrue(runUntil(() -> stateImage(activity) == 2, 30000));
    }

    @Test
    public void keyExchangeOnceThenStoredKeyThenNewExchangeWhenReaderLostIt() throws Exception {
        CentralApp.install(READER);
        startConnected();
        assertEquals(1, exchangeDialogs());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        String key = keyStored();
        assertNotNull(key);
        controller.pause().stop().destroy();

        startConnected();
        assertEquals(1, exchangeDialogs());
        assertEquals(key, keyStored());
        controller.pause().stop().destroy();

        // The reader answers KeyNotSet to the encrypted command: the app exchanges a new key.
        reader.forgetKeys();
        startConnected();
        assertEquals(2, exchangeDialogs());
        assertNotEquals(key, keyStored());
    }
}
