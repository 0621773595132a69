/*
 * Checks the login screen's first state after a fresh start with no reader configured: version
 * name, PIN hint, switch and login button off, the no-reader texts, no toast or dialog, and one
 * log entry for the missing config.
 */
package de.lanbera.airid.howto.pinlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import android.support.v7.widget.SwitchCompat;

import de.lanbera.airid.howto.pinlogin.keychain.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Test
    public void startShowsLoginScreenWithGetNewAirId() {
        // setup drives the activity through create, start and resume, so every check sees the
        // resumed screen.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();

        assertEquals("1.0.0", ((TextView) activity.findViewById(R.id.version_name)).getText().toString());
        assertEquals("PIN", ((EditText) activity.findViewById(R.id.pin_view)).getHint().toString());
        assertFalse(((SwitchCompat) activity.findViewById(R.id.lock_switch)).isChecked());
        assertFalse(((Button) activity.findViewById(R.id.log_in_button)).isEnabled());
        assertEquals("No Air ID", ((TextView) activity.findViewById(R.id.state_view)).getText().toString());
        assertEquals("Get new Air ID", ((TextView) activity.findViewById(R.id.forget_air_id_button_text)).getText().toString());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // the config is loaded once, in onResume
        assertEquals(1, ShadowLog.getLogsForTag("AirID Sample").stream().filter(log -> log.msg.equals("No Air ID stored")).count());
        // Only pause and stop are called here, leaving the activity undestroyed.
        controller.pause().stop();
    }
}
