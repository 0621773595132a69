/*
 * Robolectric tests of how the login screen reacts when a card goes in or out, or the reader
 * vanishes. Setup pairs a simulated reader, installs the central app with it and starts the
 * activity until connected. Each test drives the reader, then polls the UI with runUntil and
 * checks toasts, the PIN hint, the login button and the activity's private csp field by
 * reflection.
 */
package de.lanbera.airid.howto.pinlogin;

import static de.lanbera.airid.howto.pinlogin.AppStart.READER;
import static de.lanbera.airid.howto.pinlogin.AppStart.READER_ADDRESS;
import static de.lanbera.airid.howto.pinlogin.AppStart.runUntil;
import static de.lanbera.airid.howto.pinlogin.AppStart.stateImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import de.lanbera.airid.central.CentralApp;
import de.lanbera.airid.device.ReaderDevice;
import de.lanbera.airid.device.SmartCard;
import de.lanbera.airid.howto.pinlogin.keychain.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CardInsertTest {
    private ReaderDevice reader;
    private ActivityController<LoginActivity> controller;
    private LoginActivity activity;

    @Before
    public void connect() throws Exception {
        reader = ReaderDevice.pair(READER_ADDRESS, READER);
        CentralApp.install(READER);
        controller = AppStart.startUntilConnected();
        activity = controller.get();
        // Every test starts from state image 2, and the tests below expect the screen to return to
        // it after a removal or a failed initialization.
        assertEquals(2, stateImage(activity));
    }

    @After
    public void stop() {
        // The activity is paused, stopped and destroyed in lifecycle order before the simulated
        // reader is shut down.
        controller.pause().stop().destroy();
        reader.shutdown();
    }

    private String hint() {
        return ((TextView) activity.findViewById(R.id.pin_view)).getHint().toString();
    }

    @Test
    public void insertInitializesThenRemoveResets() throws Exception {
        reader.insert(AppStart.testCard());
        // Initialization is not finished when insert returns, so the test polls up to 30 s for
        // state image 3 instead of asserting at once.
        assertTrue(runUntil(() -> stateImage(activity) == 3, 30000));
        assertEquals("Card initialized", ShadowToast.getTextOfLatestToast());
        assertEquals("PIN (3 tries left)", hint());
        assertTrue(activity.findViewById(R.id.log_in_button).isEnabled());
        // csp is set only while an initialized card is present, and removal must clear it again.
        assertNotNull(ReflectionHelpers.getField(activity, "csp"));

        reader.remove();
        assertTrue(runUntil(() -> "Card removed".equals(ShadowToast.getTextOfLatestToast()), 30000));
        assertEquals(2, stateImage(activity));
        assertEquals("PIN", hint());
        assertFalse(activity.findViewById(R.id.log_in_button).isEnabled());
        assertNull(ReflectionHelpers.getField(activity, "csp"));
    }

    @Test
    public void unsupportedCardFailsToInitialize() throws Exception {
        reader.insert(SmartCard.unsupported());
        // An unsupported card leaves the screen in its connected state with login disabled; only
        // the toast reports the failure.
        assertTrue(runUntil(() -> "Card could not be initialized".equals(ShadowToast.getTextOfLatestToast()), 30000));
        assertEquals(2, stateImage(activity));
        assertFalse(activity.findViewById(R.id.log_in_button).isEnabled());
    }

    @Test
    public void readerGoingAwayLosesTheConnection() throws Exception {
        reader.goAway();
        assertTrue(runUntil(() -> "Connection lost".equals(ShadowToast.getTextOfLatestToast()), 30000));
        // The loss is checked in two steps: first the toast, then within 5 s the state image
        // falling to 1.
        assertTrue(runUntil(() -> stateImage(activity) == 1, 5000));
    }
}
