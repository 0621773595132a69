/*
 * Robolectric tests of the login screen's jobs once a simulated reader is connected and a test
 * card is initialized: PIN login with its retry counter, personalizing with a card certificate
 * kept in shared preferences, login checked against that certificate, logging out, deleting and
 * refreshing certificates, intent extras, help popups and keyboard handling. Setup pairs the
 * reader, starts the app until connected and inserts the card. Helpers fill the PIN field, read
 * private activity fields by reflection and poll with runUntil, because card work finishes after
 * the triggering call returns.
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
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import de.lanbera.airid.central.CentralApp;
import de.lanbera.airid.device.ReaderDevice;
import de.lanbera.airid.device.SmartCard;
import de.lanbera.airid.howto.pinlogin.keychain.R;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * One day in milliseconds, used to place certificate validity windows around the current time.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private ReaderDevice reader;
    private ActivityController<LoginActivity> controller;
    private LoginActivity activity;

    @Before
    public void connectWithCard() throws Exception {
        reader = ReaderDevice.pair(READER_ADDRESS, READER);
        CentralApp.install(READER);
        controller = AppStart.startUntilConnected();
        activity = controller.get();
        assertEquals(2, stateImage(activity));
        insert(AppStart.testCard());
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        reader.shutdown();
    }

    private void insert(ReaderDevice.Card card) throws Exception {
        reader.insert(card);
        // Waits for both the state image and the init toast, then resets the toasts so later
        // checks see only new ones.
        assertTrue(runUntil(() -> stateImage(activity) == 3 && ShadowToast.showedToast("Card initialized"), 30000));
        ShadowToast.reset();
    }

    private void swapCard(ReaderDevice.Card card) throws Exception {
        reader.remove();
        // Waits for the screen to fall back to state image 2 before inserting, so the new card's
        // initialization is not confused with the old card's state.
        assertTrue(runUntil(() -> stateImage(activity) == 2, 30000));
        insert(card);
    }

    private static SmartCard.Certificate certificate(String name, Boolean signing, long from, long to) {
        // from and to are offsets from now; for example -3 * DAY and -DAY give a certificate that
        // expired a day ago. signing may be null, which the tests below use for a certificate
        // without key usage.
        return new SmartCard.Certificate(name, signing, new Date(System.currentTimeMillis() + from), new Date(System.currentTimeMillis() + to));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean loggedIn() {
        // Reads the activity's private loggedIn field by reflection.
        return ReflectionHelpers.getField(activity, "loggedIn");
    }

    private void tryLogin(String pin) {
        ((EditText) activity.findViewById(R.id.pin_view)).setText(pin);
        // The click starts the login; its outcome arrives later as toasts, labels or the loggedIn
        // field.
        activity.findViewById(R.id.log_in_button).performClick();
    }

    private boolean toast(String text) throws Exception {
        // Compares only the latest toast, polling up to 20 s, so a newer toast hides an earlier
        // matching one.
        return runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 20000);
    }

    static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling the main looper runs the work the click posted, so callers see its effects right
        // away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null unless the latest dialog is still showing, so a dismissed dialog's title
        // never matches.
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getTitle()) : null;
    }

    private void personalize() throws Exception {
        ((SwitchCompat) activity.findViewById(R.id.lock_switch)).setChecked(true);
        // Turning the lock switch on leads to the Personalize dialog; accepting it stores the
        // certificate and shows a toast.
        assertTrue(runUntil(() -> "Personalize".equals(dialogTitle()), 20000));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(toast("Certificate stored"));
    }

    private String storedCertificate() {
        // The stored certificate sits under key Certificate in the AirIdStorage preferences; null
        // means none is stored.
        return activity.getSharedPreferences("AirIdStorage", Context.MODE_PRIVATE).getString("Certificate", null);
    }

    @Test
    public void pinLoginShowsReaderDetails() throws Exception {
        tryLogin("123456");
        // Waits for login and the serial together; a plain PIN login fills the four content labels
        // with reader name, serial, address and cipher and leaves the heading empty.
        assertTrue(runUntil(() -> loggedIn() && text(R.id.label_content_2).equals("7123456789"), 20000));
        assertEquals(READER, text(R.id.label_content_1));
        assertEquals(READER_ADDRESS, text(R.id.label_content_3));
        assertEquals("AES 256", text(R.id.label_content_4));
        assertEquals("", text(R.id.label_heading));
    }

    @Test
    public void pinLoginRules() throws Exception {
        // An empty PIN is refused at once without card work, so the toast is checked without
        // polling.
        tryLogin("");
        assertEquals("Please enter your PIN", ShadowToast.getTextOfLatestToast());
        // Each wrong PIN lowers the count by one, from 3 to 0, in both the toast and the hint;
        // after 0 even the right PIN only gives Card locked.
        tryLogin("111111");
        assertTrue(toast("Incorrect PIN, 2 tries left"));
        assertEquals("PIN (2 tries left)", ((TextView) activity.findViewById(R.id.pin_view)).getHint().toString());
        tryLogin("111111");
        assertTrue(toast("Incorrect PIN, 1 tries left"));
        tryLogin("111111");
        assertTrue(toast("Incorrect PIN, 0 tries left"));
        tryLogin("123456");
        assertTrue(toast("Card locked"));
        assertFalse(loggedIn());
        // Once the card is removed no initialized card remains, so a login attempt is refused at
        // once with a toast.
        reader.remove();
        assertTrue(runUntil(() -> stateImage(activity) == 2, 20000));
        tryLogin("123456");
        assertEquals("Card not yet initialized", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void personalizeStoresTheCertificate() throws Exception {
        personalize();
        // Personalizing saves the certificate and shows its owner in the locked-certificate view.
        assertNotNull(storedCertificate());
        assertEquals("Test User", text(R.id.locked_cert_owner));
    }

    @Test
    public void personalizeRules() throws Exception {
        // declined: the switch goes off
        ((SwitchCompat) activity.findViewById(R.id.lock_switch)).setChecked(true);
        assertTrue(runUntil(() -> "Personalize".equals(dialogTitle()), 20000));
        // Declining turns the switch back off and stores nothing.
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(((SwitchCompat) activity.findViewById(R.id.lock_switch)).isChecked());
        assertNull(storedCertificate());

        // only signing certificates valid now count; none gives a toast
        swapCard(new SmartCard("123456", "12345678", "8027600001", certificate("Old User", true, -3 * DAY, -DAY),
                certificate("Crypt User", false, -DAY, DAY)));
        ((SwitchCompat) activity.findViewById(R.id.lock_switch)).setChecked(true);
        // The first certificate expired a day ago and the second is current but not for signing,
        // so none qualifies and only the toast appears.
        assertTrue(toast("No valid certificates on the card"));

        // several give the chooser, one entry each; one without key usage is skipped
        ((SwitchCompat) activity.findViewById(R.id.lock_switch)).setChecked(false);
        // The certificate with null signing is skipped, leaving two entries; the second entry is
        // the one valid for two more days.
        swapCard(new SmartCard("123456", "12345678", "8027600002", certificate("Plain User", null, -DAY, DAY), certificate("Anna", true, -DAY, DAY),
                certificate("Bert", true, -DAY, 2 * DAY)));
        ((SwitchCompat) activity.findViewById(R.id.lock_switch)).setChecked(true);
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.certs_list) != null, 20000));
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.certs_list);
        assertEquals(2, list.getAdapter().getCount());
        View entry = list.getAdapter().getView(1, null, list);
        assertEquals("Bert", ((TextView) entry.findViewById(R.id.cert_list_entry_name)).getText().toString());
        // Each entry shows its expiry as text beginning with Expires.
        assertTrue(((TextView) entry.findViewById(R.id.cert_list_entry_expires)).getText().toString().startsWith("Expires "));
        // Choosing an entry leads on to the same Personalize dialog as the single-certificate
        // path.
        list.performItemClick(entry, 1, 1);
        assertTrue(runUntil(() -> "Personalize".equals(dialogTitle()), 20000));
    }

    @Test
    public void personalizedLoginChecksTheSignature() throws Exception {
        personalize();
        tryLogin("123456");
        // After personalizing, login fills the labels from the certificate instead: owner, a --
        // placeholder and two timestamps in dd.MM.yyyy HH:mm:ss form.
        assertTrue(runUntil(() -> loggedIn() && "Test User".equals(text(R.id.label_content_1)), 20000));
        assertEquals("Certificate", text(R.id.label_heading));
        assertEquals("--", text(R.id.label_content_2));
        assertTrue(text(R.id.label_content_3).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(text(R.id.label_content_4).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void personalizedLoginRefusesAnotherCard() throws Exception {
        personalize();
        swapCard(new SmartCard("123456", "12345678", "8027600003", certificate("Test User", true, -DAY, DAY)));
        // Waits for the private certificateStore to be loaded for the new card; a different card
        // whose certificate carries the same owner name is still refused with Wrong user.
        assertTrue(runUntil(() -> ReflectionHelpers.getField(activity, "certificateStore") != null, 20000));
        tryLogin("123456");
        assertEquals("Wrong user", ShadowToast.getTextOfLatestToast());
        assertFalse(loggedIn());
    }

    @Test
    public void refreshReadsTheCertificatesAgain() throws Exception {
        personalize();
        Context context = activity;
        // Personalizing also fills the SHARED_PREFERENCES_CERTIFICATES preferences.
        assertFalse(context.getSharedPreferences("SHARED_PREFERENCES_CERTIFICATES", 0).getAll().isEmpty());
        // The dialog count before the click locates the new dialogs: index dialogs is the
        // confirmation and index dialogs + 1 the progress dialog, which must be shown and then
        // dismissed.
        int dialogs = ShadowDialog.getShownDialogs().size();
        activity.findViewById(R.id.refresh_certs_button).performClick();
        assertEquals("Refresh certificates", dialogTitle());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(runUntil(() -> ShadowDialog.getShownDialogs().size() > dialogs + 1
                && !ShadowDialog.getLatestDialog().isShowing(), 20000));
        assertEquals("Reading card", String.valueOf(shadowOf(ShadowDialog.getShownDialogs().get(dialogs + 1)).getTitle()));
        // After the refresh the preferences hold exactly two entries.
        assertEquals(2, context.getSharedPreferences("SHARED_PREFERENCES_CERTIFICATES", 0).getAll().size());
    }

    @Test
    public void logOutByButtonAndBack() throws Exception {
        tryLogin("123456");
        assertTrue(runUntil(this::loggedIn, 20000));
        assertTrue(runUntil(() -> activity.findViewById(R.id.log_out_button).isEnabled(), 20000));
        activity.findViewById(R.id.log_out_button).performClick();
        assertTrue(runUntil(() -> !loggedIn(), 20000));
        // Logging out must enable the login button again within 5 s.
        assertTrue(runUntil(() -> activity.findViewById(R.id.log_in_button).isEnabled(), 5000));

        tryLogin("123456");
        assertTrue(runUntil(this::loggedIn, 20000));
        // The back key also logs out, but the activity keeps running.
        activity.onBackPressed();
        assertTrue(runUntil(() -> !loggedIn(), 20000));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deleteStoredCertificateByButtonAndIntent() throws Exception {
        personalize();
        tryLogin("123456");
        // The unpersonalize button is enabled only after a login that follows personalizing.
        assertTrue(runUntil(() -> loggedIn() && activity.findViewById(R.id.unpersonalze_button).isEnabled(), 20000));
        activity.findViewById(R.id.unpersonalze_button).performClick();
        assertEquals("Delete certificate", dialogTitle());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Confirming deletes at once: certificate gone, switch off and toast shown, all without
        // polling.
        assertNull(storedCertificate());
        assertFalse(((SwitchCompat) activity.findViewById(R.id.lock_switch)).isChecked());
        assertEquals("Certificate deleted", ShadowToast.getTextOfLatestToast());

        personalize();
        // An intent with the unpersonalize extra deletes the stored certificate before newIntent
        // returns.
        controller.newIntent(new Intent().putExtra("unpersonalize", "yes"));
        assertNull(storedCertificate());
    }

    @Test
    public void stopDoesNotWaitForCardWorkBlockedOnTheReader() throws Exception {
        // The wrapped card delegates to the test card, but while stalled is set each transmit
        // waits up to 30 s on the latch, imitating a reader that does not answer.
        SmartCard smartCard = AppStart.testCard();
        CountDownLatch answer = new CountDownLatch(1);
        AtomicBoolean stalled = new AtomicBoolean();
        swapCard(new ReaderDevice.Card() {
            @Override public byte[] getAtr() { return smartCard.getAtr(); }
            @Override public short getOsType() { return smartCard.getOsType(); }
            @Override public byte[] transmit(byte[] apdu) {
                try {
                    if (stalled.get()) answer.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                return smartCard.transmit(apdu);
            }
        });
        // Stalling starts only after the swap, so the card's initialization runs unblocked and
        // only the login blocks.
        stalled.set(true);
        tryLogin("123456");
        // The pause gives the login time to reach the blocked transmit.
        Thread.sleep(500);
        long start = System.currentTimeMillis();
        controller.pause().stop();
        // onStop must return within 10 s although the card work is still waiting for the reader.
        long took = System.currentTimeMillis() - start;
        // Releasing the latch lets the stalled transmit finish, so the connector can leave its
        // loop.
        answer.countDown();
        assertTrue("onStop took " + took + " ms", took < 10000);
        // the card work ends once the reader answers, and the connector's loop after it
        Object connector = ReflectionHelpers.getField(activity, "airIdReaderManager");
        assertTrue(runUntil(() -> !(Boolean) ReflectionHelpers.getField(connector, "connecting"), 30000));
    }

    @Test
    public void forgetByIntent() throws Exception {
        // The forget extra drops the stored reader at once, so the start texts and state image 0
        // return without polling.
        controller.newIntent(new Intent().putExtra("forget", "yes"));
        assertEquals("Get new Air ID", text(R.id.forget_air_id_button_text));
        assertEquals("No Air ID", text(R.id.state_view));
        assertEquals(0, stateImage(activity));
    }

    @Test
    public void helpPopups() throws Exception {
        activity.findViewById(R.id.info_button).performClick();
        PopupWindow popup = ReflectionHelpers.getField(activity, "helpPopup");
        ViewPager pager = popup.getContentView().findViewById(R.id.viewpager);
        TextView counter = popup.getContentView().findViewById(R.id.page_counter);
        // The help pager has four pages and the counter counts from 1, so item 2 shows 3 / 4.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("1 / 4", counter.getText().toString());
        pager.setCurrentItem(2);
        assertEquals("3 / 4", counter.getText().toString());
        popup.dismiss();

        // The reader image opens the help popup on its last page.
        activity.findViewById(R.id.air_id_image).performClick();
        popup = ReflectionHelpers.getField(activity, "helpPopup");
        assertEquals("4 / 4", ((TextView) popup.getContentView().findViewById(R.id.page_counter)).getText().toString());
        popup.dismiss();

        activity.findViewById(R.id.version_name).performClick();
        popup = ReflectionHelpers.getField(activity, "helpPopup");
        View edge = popup.getContentView();
        shadowOf(activity).clearNextStartedActivities();
        // With no activity for mailto intents sendMail only toasts; once a mail app with an
        // ACTION_SENDTO mailto filter is registered it starts a mailto intent with a subject.
        activity.sendMail(edge);
        assertEquals("Please configure mail client...", ShadowToast.getTextOfLatestToast());
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mailApp);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
        activity.sendMail(edge);
        assertEquals("mailto:support@vendor.example?subject=PIN login", shadowOf(activity).getNextStartedActivity().getDataString());
        // showStoreApps starts a market developer link.
        activity.showStoreApps(edge);
        assertEquals("market://developer?id=Example+Vendor", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void touchOutsideThePinFieldHidesTheKeyboard() throws Exception {
        EditText pin = activity.findViewById(R.id.pin_view);
        pin.requestFocus();
        shadowOf(activity).setCurrentFocus(pin);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(pin, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        long now = SystemClock.uptimeMillis();
        // A full touch, down then up at (1, 1) outside the PIN field, must hide the soft keyboard.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
