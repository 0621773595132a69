// The start: the host's part under Robolectric (the launcher, Bluetooth, the user at the reader).
package de.lanbera.airid.howto.pinlogin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import de.lanbera.airid.central.CentralApp;
import de.lanbera.airid.device.ReaderDevice;
import de.lanbera.airid.device.SmartCard;
import de.lanbera.airid.howto.pinlogin.keychain.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the host's part under Robolectric. It switches Bluetooth on, pairs the reader
 * stand-in, installs the central app stand-in with that reader as its default, starts
 * LoginActivity as the launcher would, taps "Get new Air ID", lets the central app answer and runs
 * its main looper until the reader is connected, then
 * inserts the card stand-in and runs until the CSP is initialized. It prints what the screen shows
 * and saves a screenshot under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    public static final String READER = "AirID 7123456789";
    public static final String READER_ADDRESS = "D4:8C:71:23:45:67";

    private static String lastToast;
    private static int dialogsSeen;
    private static Dialog openDialog;

    @Test
    public void start() throws Exception {
        ReaderDevice reader = ReaderDevice.pair(READER_ADDRESS, READER);
        CentralApp.install(READER);
        ActivityController<LoginActivity> controller = startUntilConnected();
        LoginActivity activity = controller.get();
        reader.insert(testCard());
        runUntil(() -> stateImage(activity) == 3, 30000);
        System.out.println("state: " + ((TextView) activity.findViewById(R.id.state_view)).getText()
                + " (image " + stateImage(activity) + ")");
        System.out.println("PIN hint: " + ((TextView) activity.findViewById(R.id.pin_view)).getHint());
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("open dialog: " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle() : "none"));
        System.out.println("frame: " + ((TextView) activity.findViewById(R.id.forget_air_id_button_text)).getText());
        screenshot(activity.getWindow().getDecorView(), new File("target/start-screen.png"));
        controller.pause().stop().destroy();
        reader.shutdown();
    }

    /**
     * Starts LoginActivity as the launcher does and runs until the reader is connected (or 30 s).
     * When no reader is stored, the user taps "Get new Air ID" and the central app answers.
     */
    public static ActivityController<LoginActivity> startUntilConnected() throws InterruptedException {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        TextView frameText = activity.findViewById(R.id.forget_air_id_button_text);
        if (activity.getString(R.string.no_air_id).equals(((TextView) activity.findViewById(R.id.state_view)).getText().toString())) {
            System.out.println("tap: " + frameText.getText());
            activity.findViewById(R.id.forget_air_id_button_frame).performClick();
            CentralApp.answer(activity);
        }
        runUntil(() -> stateImage(activity) >= 2, 30000);
        return controller;
    }

    /** The user's card: PIN 123456, PUK 12345678, one signing certificate of Test User, valid now. */
    public static SmartCard testCard() throws Exception {
        long day = 24L * 60 * 60 * 1000;
        return new SmartCard("123456", "12345678", "8027612345",
                new SmartCard.Certificate("Test User", true, new Date(System.currentTimeMillis() - day), new Date(System.currentTimeMillis() + 365 * day)));
    }

    /** The state the reader image shows: 0 no reader, 1 connecting, 2 connected, 3 with a card. */
    public static int stateImage(LoginActivity activity) {
        return (int) activity.findViewById(R.id.air_id_image).getTag();
    }

    /**
     * Runs the main looper, its clock keeping pace, until the condition holds or the time is up;
     * prints each new toast and dialog on the way.
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            report();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
    }

    private static void report() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        if (dialogs.size() < dialogsSeen) dialogsSeen = 0;
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            Dialog dialog = dialogs.get(dialogsSeen);
            System.out.println("dialog shown: " + shadowOf(dialog).getTitle() + (dialog.isShowing() ? "" : ", dismissed"));
        }
        if (openDialog != null && !openDialog.isShowing()) {
            System.out.println("dialog dismissed: " + shadowOf(openDialog).getTitle());
        }
        openDialog = dialogs.isEmpty() || !dialogs.get(dialogs.size() - 1).isShowing() ? null : dialogs.get(dialogs.size() - 1);
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("toast: " + toast);
        }
        lastToast = toast;
    }

    static void screenshot(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
