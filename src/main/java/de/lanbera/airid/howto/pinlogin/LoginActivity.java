/*
 * Runs a login screen for a Bluetooth smart card reader and its inserted card. onCreate restores a
 * saved certificate, onStart rebuilds the views, and onResume registers for reader events, resets
 * state and loads the reader config, which starts the connection. ReaderConnector callbacks then
 * drive the flow: a CSP is built for each inserted card, certificates are read when personalized
 * mode is on, and login checks the PIN, or the PIN plus a signed random challenge verified against
 * the saved certificate. Background work runs as AsyncTasks on one single-thread executor, and the
 * shared flags (readerReady, personalizedMode, certificateValid, hasStoredCertificate, loggedIn)
 * are drawn by refreshUi.
 */
package de.lanbera.airid.howto.pinlogin;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import de.lanbera.airid.howto.pinlogin.ui.AirIdPagerAdapter;
import de.lanbera.airid.howto.pinlogin.ui.CardState;
import de.lanbera.airid.howto.pinlogin.ui.CertificateListAdapter;
import de.lanbera.airid.howto.pinlogin.ui.DialogHelper;
import de.lanbera.airid.howto.pinlogin.ui.HelpPagerAdapter;
import de.lanbera.airid.howto.pinlogin.ui.LoginAction;
import de.lanbera.airid.howto.pinlogin.ui.LoginAnimator;
import de.lanbera.airid.howto.pinlogin.keychain.R;
import de.lanbera.airidcspandroid.CSP;
import de.lanbera.airidcspandroid.CSPCertificateStore;
import de.lanbera.airidcspandroid.CSPException;
import de.lanbera.airiddriverandroid.AirIdTerminal;
import de.lanbera.airiddriverandroid.CardOsType;
import de.lanbera.airiddriverandroid.CardStatus;
import de.lanbera.airiddriverandroid.CardTerminalListener;
import de.lanbera.airiddriverandroid.DeviceInfo;
import de.lanbera.airiddriverandroid.c.ConnectorListener;
import de.lanbera.airiddriverandroid.c.ReaderConnector;
import de.lanbera.airiddriverandroid.SettingsManager.EncryptionSetting;
import de.lanbera.airiddriverandroid.interapp.AirIDConfig;
import de.lanbera.airiddriverandroid.smartcardio.Card;
import de.lanbera.airiddriverandroid.smartcardio.CardException;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

/**
 * A login screen that offers login via pin for non-personalized access / basic usage of the sdk,
 * or via pin and a certificate on the card for personalized access / advanced usage of the sdk.
 * <p/>
 * This activity shows the following features of the sdk:
 * <ul>
 * <li>Library initialization (see {@link #onCardConnected(AirIdTerminal, Card)}), done each time a card is inserted</li>
 * <li>Pin verification (see {@link #login()})</li>
 * <li>Signing a challenge with the card (see {@link #login()})</li>
 * <li>Verifying the signature with the public key of the stored certificate (see {@link #login()})</li>
 * </ul>
 * <p/>
 * This activity implements the <code>ConnectorListener</code> and sets a <code>CardTerminalListener</code> on found terminals:
 * <ul>
 * <li>The <code>ReaderConnector</code> connects to the Air ID</li>
 * <li>The <code>CardTerminalListener</code> presents the dialogs during key exchange</li>
 * </ul>
 * <p/>
 * In addition, this activity shows usage of the AirIDConfig class, which loads the Air ID config
 * from shared preferences, from the central app or from an intent.
 */
public class LoginActivity extends Activity implements ConnectorListener {

    // UI references
    private TextView stateView;
    /**
     * Its tag records the connection stage that refreshUi shows: 0 for no reader configured, 1 for
     * configured, 2 for connected without a ready card and 3 for a ready card. The click listener
     * uses the tag as the starting page of the help pager.
     */
    private ImageView airIdImage;
    /**
     * Its hint shows the remaining tries that updatePinHint reads; login() empties the field as
     * soon as it has read the PIN.
     */
    private EditText pinInput;
    /**
     * Shown and hidden by setPersonalizedVisible through an alpha change, so it keeps its space in
     * the layout.
     */
    private View personalizedView;
    private Button loginButton;
    /**
     * Switches personalized mode on and off; its listener also starts a certificate read when a
     * card is ready.
     */
    private SwitchCompat lockSwitch;
    private ImageView refreshCertsButton;
    /**
     * Shows the common name of the certificate selected on the inserted card, in red unless that
     * certificate matches the saved one.
     */
    private TextView currentCertOwner;
    /**
     * Shows the common name of the saved certificate.
     */
    private TextView lockedCertOwner;
    private TextView forgetAirIdButtonText;
    private Button infoButton;
    /**
     * A click on this frame either forgets the configured reader or, with no device name, fetches
     * a config; loadConfig may remove its background and click handler.
     */
    private View forgetAirIdButtonFrame;
    private ImageView avatarSymbol;

    // UI member variables
    private SharedPreferences preferences;
    /**
     * Animates the login gate; the callback given to it in initScreen sets loggedIn back to false.
     */
    private LoginAnimator pinPageController;
    /**
     * Kept so that onStop can dismiss an open help popup.
     */
    private PopupWindow helpPopup = null;
    /**
     * Fills the view shown after a successful login, with either the reader or the certificate.
     */
    private LoginViewController loginViewController;
    /**
     * Shows toasts, progress dialogs and alert dialogs; onStop and releaseCard dismiss all of
     * them.
     */
    private DialogHelper statusMessenger;

    // AirId API member variables
    private ExecutorService executor;
    /**
     * Name of the configured reader taken from AirIDConfig; null means none is configured, and
     * refreshUi and the forget frame treat that as "get a new reader".
     */
    private String deviceName = null;
    /**
     * Created once in onCreate; onResume adds this activity as listener, and onStop clears the
     * listeners and stops it.
     */
    private ReaderConnector airIdReaderManager = null;
    /**
     * Set on connection and cleared on disconnect, stop or forget; refreshUi reads it to pick the
     * connected images.
     */
    private AirIdTerminal airIdDevice = null;
    /**
     * Built for each inserted card in onCardConnected and released in releaseCard. Every PIN,
     * certificate and signing call goes through it, so it is used only while readerReady is true.
     */
    private CSP csp = null;
    /**
     * The certificate chosen on the current card by selectCertificate, used for
     * certificate-specific PIN checks and signing; releaseCard and resetState clear it.
     */
    private CSPCertificateStore certificateStore = null;
    /**
     * The last card handed over by onCardConnected; only forgetAirId disconnects it.
     */
    private Card card = null;
    /**
     * Kept so that releaseCard can close an open chooser when the card goes away.
     */
    private AlertDialog certDialog = null;

    // State member variables
    private boolean certificateValid = false;
    /**
     * True while a certificate JSON is saved under "Certificate"; it decides between offering to
     * personalize a new certificate and checking against the saved one.
     */
    private boolean hasStoredCertificate = false;
    private boolean personalizedMode = false;
    /**
     * Common name of the certificate selected on the inserted card, shown by refreshUi.
     */
    private String ownerName = null;
    private String storedOwnerName = null;
    /**
     * True only after a CSP was built for the inserted card; it gates login, the PIN hint and the
     * card image. Background tasks write it and the UI thread reads it.
     */
    private boolean readerReady = false;
    /**
     * True after a successful login until the gate callback resets it; it decides what back does
     * and whether refreshUi closes the gate.
     */
    private boolean loggedIn = false;
    /**
     * Read from boolean resources in onCreate; it enables the intent route in loadConfigOrInstall
     * and onActivityResult.
     */
    private boolean configureWithIntent = false;
    /**
     * Read from boolean resources in onCreate; it lets loadConfig fall back to another app's
     * shared preferences.
     */
    private boolean configureWithSharedPreferences = false;

    // Activity Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Disable screenshots and screencasts
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // Init member and check if device has a certificate stored already
        executor = Executors.newSingleThreadExecutor();
        // These private preferences hold the saved certificate JSON under "Certificate", which
        // isStoredCertificate, storeCertificate, deleteCertificate and login all read or write.
        preferences = getSharedPreferences("AirIdStorage", Context.MODE_PRIVATE);

        // The saved certificate is restored at creation, so its owner's name and the personalized
        // branch are known before any card is inserted.
        String storedCertJson = preferences.getString("Certificate", null);
        if (storedCertJson != null) {
            hasStoredCertificate = true;
            CSPCertificateStore certStore = new CSPCertificateStore(storedCertJson);
            X500Principal x500Principal = certStore.getCertificate().getSubjectX500Principal();
            storedOwnerName = commonNameOf(x500Principal);
        }

        // Evaluate settings for behaviour with other apps
        configureWithIntent = getResources().getBoolean(R.bool.configureWithIntent);
        configureWithSharedPreferences = getResources().getBoolean(R.bool.configureWithSharedPreferences);

        // Init reader manager
        airIdReaderManager = new ReaderConnector(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // initScreen runs on every start, so setContentView rebuilds the views, and every view
        // field and listener is bound again before checkBluetooth and onResume use them.
        initScreen();
        checkBluetooth();
        // loadConfig needs the views bound by initScreen because it changes the forget button.
        // onResume, which always follows, registers the listener and runs it once.
    }

    /**
     * Initializes the sample app screen by
     * <ul>
     * <li>setting the default layout</li>
     * <li>Initializing some helpers and state objects</li>
     * <li>Binding the view objects from the layout</li>
     * <li>Setting listeners</li>
     * <li>Setting default values</li>
     * </ul>
     */
    private void initScreen() {
        // Init layout
        setContentView(R.layout.activity_login);

        // Init state objects
        readerReady = false;
        // Apart from initScreen itself, this callback is the only code that sets loggedIn back to
        // false.
        pinPageController = new LoginAnimator(this, new Runnable() {
            @Override
            public void run() {
                loggedIn = false;
            }
        });
        loggedIn = false;
        loginViewController = new LoginViewController(this);
        statusMessenger = new DialogHelper(this);

        // Display the version name without the part after "-"
        TextView versionView = (TextView) findViewById(R.id.version_name);

        // Everything from the first hyphen on is cut off, so only the part before it is shown, and
        // a name without a hyphen is shown unchanged. If the package lookup fails, the view keeps
        // its layout text.
        String version = null;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
            if (version.contains("-")) {
                version = version.substring(0, version.indexOf("-"));
            }
            versionView.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("AirID Sample", "Unable to get package info...");
        }

        // Init views and listeners
        bindViews();
        // setListeners needs the fields bound just before it. refreshUi then enables login only if
        // readerReady is set, which is still false at this point.
        setListeners();
        setLoginEnabled(false);
        refreshUi();

        // The listeners are already attached, so if this changes the switch state, its listener
        // runs and personalized mode is applied again through setPersonalized. An unchanged state
        // fires nothing.
        lockSwitch.setChecked(personalizedMode);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register to reader events
        airIdReaderManager.addListener(this);
        // Runs after the listener is added and clears the device name and certificate selection,
        // so loadConfig starts from a blank reader state and reconnects from the stored config.
        resetState();

        // This may be called due to returning from central app
        // or coming back from other background states.
        loadConfig();
    }

    /**
     * Resets the state, so that objects don't stay around when going through the lifecycle.
     */
    private void resetState() {
        // Only reader and selection state is reset here; csp and card stay as they are until
        // releaseCard or forgetAirId handles them.
        this.readerReady = false;
        this.airIdDevice = null;
        this.deviceName = null;
        this.certificateStore = null;
        this.certificateValid = false;
    }

    @Override
    public void onBackPressed() {
        // While logged in, back returns to the login gate by handling a NORMAL action instead of
        // leaving the activity.
        if (loggedIn) {
            handleAction(LoginAction.NORMAL);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Dismiss possible dialogs
        statusMessenger.dismissAll();

        // Shut down without waiting on the main thread: the reader manager's stop below ends card
        // work that is blocked in I/O
        shutdownExecutor(false);

        // Clean up reader manager
        if (airIdReaderManager != null) {
            // The listeners are removed here, and onResume adds this activity back before
            // loadConfig starts the connection again.
            airIdReaderManager.clearListeners();
            airIdReaderManager.stop();
        }

        // Clean
        if (helpPopup != null) {
            // Dismissing the popup also runs its dismiss listener, which removes the background
            // dim.
            helpPopup.dismiss();
            helpPopup = null;
        }
    }

    /**
     * Stops the ExecutorService of the sample app and, if waitForExit is set, waits for exit a
     * pre-defined timeout.
     */
    private void shutdownExecutor(boolean waitForExit) {
        if (executor != null) {
            // shutdownNow interrupts the running task and drops queued ones. Later work gets a
            // fresh executor, because onCardConnected, readCertificates and login each create one
            // when the field is null.
            executor.shutdownNow();
            try {
                // With waitForExit this blocks the calling thread for up to 20000 ms, which is 20
                // seconds, while in-flight card work finishes. After that the reference is dropped
                // whether or not termination succeeded.
                if (waitForExit && !executor.awaitTermination(20000, TimeUnit.MILLISECONDS)) {
                    Log.w("AirID Sample", "Failed to stop ExecutorService");
                }
            } catch (InterruptedException e) {
                Log.w("AirID Sample", "Failed to wait for ExecutorService to shutdown");
            }
            executor = null;
        }
    }

    // Config management

    /**
     * Loads the AirIDConfig from the app's own shared preferences. If none is stored and the
     * shared preferences option is enabled, the config is loaded from the shared preferences of
     * another app; if that fails, the user is told to delegate to or install the central app.
     */
    private void loadConfig() {
        // Sources are tried in order: this app's stored config first, then, only with
        // configureWithSharedPreferences, another app's, then a hint to delegate to or install the
        // central app.
        AirIDConfig config = AirIDConfig.loadSharedPreferencesInternal(this);
        if (config != null) {
            applyConfig(config);
        } else if (configureWithSharedPreferences) {
            // Turn display mode into acquire airid mode
            forgetAirIdButtonText.setVisibility(View.GONE);
            forgetAirIdButtonFrame.setBackground(null);
            forgetAirIdButtonFrame.setOnClickListener(null);

            // Config might be available in shared preferences from another app
            config = AirIDConfig.loadSharedPreferencesExternal(this);
            if (config != null) {
                applyConfig(config);
            } else if (AirIDConfig.isProviderAccessible(this)) {
                statusMessenger.showToast(R.string.delegate_to_central_app);
            } else {
                statusMessenger.showToast(R.string.install_central_app);
                showInstallCentralDialog();
            }
        } else {
            Log.i("AirID Sample", "No Air ID stored");
        }
        // Runs on every path, even when applyConfig has already redrawn, so the "no reader" state
        // is shown when nothing was found.
        refreshUi();
    }

    /**
     * Called from the forget frame when no device name is known. Unlike loadConfig, it skips other
     * apps' preferences and tries the intent route, and it shows the install prompt when that
     * route is disabled or loadFromIntent returns false.
     */
    private void loadConfigOrInstall() {
        AirIDConfig config = AirIDConfig.loadSharedPreferencesInternal(this);
        if (config != null) {
            applyConfig(config);
        } else {
            if (!configureWithIntent || !AirIDConfig.loadFromIntent(this)) {
                statusMessenger.showToast(R.string.install_central_app);
                showInstallCentralDialog();
            }
        }
    }

    private void showInstallCentralDialog() {
        statusMessenger.showAlertDialog(R.string.dialog_install_central_title, R.string.dialog_install_central_message,
                R.string.button_yes, new Runnable() {
                    @Override
                    public void run() {
                        // The store app scheme is tried first; if no app handles it,
                        // ActivityNotFoundException falls back to the web page of the same
                        // listing.
                        try {
                            // Guide to App store
                            startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.example.central")));
                        } catch (android.content.ActivityNotFoundException e) {
                            // Guide to web page
                            startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.example.central")));
                        }
                    }
                }, R.string.button_no);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are read only when configureWithIntent is set; the request and result codes go
        // unchanged to receiveIntent, and a null config leads to the delegation hint.
        if (configureWithIntent) {
            AirIDConfig config = AirIDConfig.receiveIntent(this, requestCode, resultCode, data);
            if (config != null) {
                applyConfig(config);
            } else {
                statusMessenger.showToast(R.string.delegate_to_central_app);
            }
        }
    }

    /**
     * Records the device name, switches the frame to forget mode, redraws and starts the
     * connection; the outcome arrives later through the ConnectorListener callbacks.
     */
    private void applyConfig(AirIDConfig config) {
        deviceName = config.getDevice();
        forgetAirIdButtonText.setText(R.string.forget_air_id);
        stateView.setText(config.getDevice());
        refreshUi();

        connectDevice();
    }

    // State management

    private void setPersonalized(boolean personalized) {
        // The button is changed only when a card is ready, and personalized mode without a saved
        // certificate leaves it as it is. The refreshUi call at the end then sets it again from
        // readerReady, and attemptLogin checks mode and validity whatever the button state.
        personalizedMode = personalized;
        if (this.readerReady) {
            if (!personalizedMode) {
                setLoginEnabled(true);
            } else if (hasStoredCertificate) {
                if (certificateValid) {
                    setLoginEnabled(true);
                } else {
                    setLoginEnabled(false);
                }
            }
        }
        refreshUi();
    }

    private void connectDevice() {
        // Connect to AirId with stored settings
        airIdReaderManager.setTerminalName(deviceName);
        airIdReaderManager.start();
    }

    /**
     * These connector callbacks have no effect on this screen.
     */
    @Override
    public void onDisposed() {

    }

    @Override
    public void onScanning(String s) {

    }

    @Override
    public void onError(String s) {

    }

    @Override
    public void onLost(AirIdTerminal airIdTerminal) {

    }

    @Override
    public void onFound(AirIdTerminal airIdTerminal) {
        // Each found terminal gets its own listener. Only the start and end of key exchange change
        // the UI, shown as a progress dialog on the UI thread; the success flag is not checked, so
        // the dialog closes either way.
        airIdTerminal.setListener(new CardTerminalListener() {

            @Override
            public void onKeyExchangeStarted() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusMessenger.showProgressDialogWithMessage(R.string.exchanging_keys_title, R.string.exchanging_keys_message);
                    }
                });
            }

            @Override
            public void onKeyExchangeFinished(boolean success) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusMessenger.dismissProgressDialog();
                    }
                });
            }

            @Override
            public void onError(String s) {

            }

            @Override
            public void onBondedDevicesChanged(SparseArray<String> sparseArray, int i) {

            }

            @Override
            public void onDescriptorChanged(DeviceInfo deviceInfo) {

            }

            @Override
            public void onEncryptionChanged(EncryptionSetting encryptionSetting) {

            }

            @Override
            public void onSignalStrengthChanged(short i) {

            }

            @Override
            public void onUsbCableStatusChanged(short i) {

            }

            @Override
            public void onBatteryLevelChanged(short i) {

            }

            @Override
            public void onCardInfoChanged(CardOsType cardOsType) {

            }

            @Override
            public void onCardStatusChanged(CardStatus cardStatus) {

            }
        });
    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onConnected(AirIdTerminal terminal) {
        // Set before the UI update is posted, so refreshUi already sees the terminal and shows a
        // connected image.
        airIdDevice = terminal;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusMessenger.showToast(R.string.connection_established);
                refreshUi();
            }
        });
    }

    @Override
    public void onCardConnected(AirIdTerminal terminal, final Card c) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusMessenger.showToast(R.string.card_inserted);
            }
        });
        Log.i("AirID Sample", terminal.getAddress());
        // Kept for forgetAirId; the CSP below is built from the parameter itself.
        card = c;

        // One thread runs CSP creation, certificate reading and login one after another in the
        // order they are submitted, so these CSP calls never overlap. The executor is created
        // again here if onStop or releaseCard dropped it.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Cleared while the CSP is built, so a login started during setup ends as
                // NOT_INITIALIZED.
                readerReady = false;
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Any exception while building the CSP leaves readerReady false and is only
                    // logged, so the UI reports failed initialization.
                    csp = new CSP(c, LoginActivity.this);
                readerReady = true;
                } catch (Exception e) {
                    readerReady = false;
                    Log.w("AirID Sample", "Exception:", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                super.onPostExecute(unused);
                // Skips all UI work if the activity was destroyed while the CSP was being built.
                if (!isDestroyed()) {
                    if (readerReady) {
                        statusMessenger.showToast(R.string.initialize_success);
                    } else {
                        statusMessenger.showToast(R.string.initialize_failed);
                    }
                    refreshUi();

                    // Read the certificates in personalized mode
                    if (personalizedMode) {
                        // In personalized mode the certificates are read at once, so a selection
                        // or a validity check follows card insertion without the user touching the
                        // switch.
                        readCertificates(false);
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    @Override
    public void onCardRemoved(AirIdTerminal airIdTerminal) {
        // releaseCard runs on the callback's thread and gives pending card work time to end before
        // the CSP is released; the toast and redraw follow on the UI thread.
        releaseCard();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusMessenger.showToast(R.string.card_removed);
                refreshUi();
            }
        });
    }

    @Override
    public void onDisconnected(AirIdTerminal airIdTerminal) {
        // Only the terminal reference is cleared; readerReady and csp are left to releaseCard.
        airIdDevice = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusMessenger.showToast(R.string.connection_lost);
                refreshUi();
            }
        });
    }

    @Override
    public void onStopped(boolean reconnect) {
        airIdDevice = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshUi();
            }
        });
    }

    /**
     * Releases the CSP and resets the card related state.
     */
    private synchronized void releaseCard() {
        // Waiting here gives running card work up to 20 seconds to end before csp.release, and it
        // blocks the calling thread for that long.
        shutdownExecutor(true);

        if (this.csp != null) {
            try {
                csp.release();
                // csp is cleared only if release succeeds. After a CSPException the old instance
                // stays referenced, but readerReady is still cleared below, so login and the PIN
                // hint treat the card as absent.
                csp = null;
            } catch (CSPException e) {
                Log.w("AirID Sample", "Exception releasing CSP...", e);
            }
        }

        certificateStore = null;
        ownerName = null;
        certificateValid = false;
        readerReady = false;
        // View changes go through runOnUiThread, which runs them at once on the UI thread or
        // queues them from any other thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (certDialog != null && certDialog.isShowing()) {
                    certDialog.dismiss();
                    certDialog = null;
                }
                statusMessenger.dismissAll();
                pinInput.setText("");
                setLoginEnabled(false);
            }
        });
    }

    // UI management

    private void refreshUi() {
        // Pin retry hint
        updatePinHint();

        // Certificate owner and login button state
        if (readerReady) {
            // Here the login button follows readerReady alone.
            currentCertOwner.setText(ownerName);
            setLoginEnabled(true);
        } else {
            currentCertOwner.setText(null);
            setLoginEnabled(false);
        }
        lockedCertOwner.setText(storedOwnerName);

        // Name color depending on validity of currently inserted card
        if (certificateValid) {
            // Red marks a selected certificate that does not match the saved one, and also the
            // state with no card or nothing checked yet.
            currentCertOwner.setTextColor(ContextCompat.getColor(this, R.color.black));
        } else {
            currentCertOwner.setTextColor(ContextCompat.getColor(this, R.color.red));
        }

        // Personalized mode selection UI
        if (personalizedMode && !loggedIn) {
            // Personalized controls are shown only before login; the avatar stays generic until a
            // certificate is saved.
            setPersonalizedVisible(true);
            if (!hasStoredCertificate) {
                avatarSymbol.setImageResource(R.drawable.avatar_symbol);
            } else {
                avatarSymbol.setImageResource(R.drawable.avatar_personalized);
            }
        } else {
            setPersonalizedVisible(false);
        }

        // AirID preview UI
        if (deviceName != null) {
            // The image is set in steps, each later step overwriting the earlier one. A configured
            // name with a connected terminal and a ready card ends at tag 3; name and terminal
            // without a ready card end at tag 2.
            airIdImage.setImageResource(R.drawable.airid_build_connection);
            airIdImage.setTag(1);
            stateView.setText(deviceName);
            if (airIdDevice != null) {
                airIdImage.setImageResource(R.drawable.airid_connected_no_card);
                airIdImage.setTag(2);
                if (readerReady) {
                    airIdImage.setImageResource(R.drawable.airid_connected_with_card);
                    airIdImage.setTag(3);
                }
            }
        } else {
            airIdImage.setImageResource(R.drawable.airid_not_connected_no_airid);
            airIdImage.setTag(0);
            stateView.setText(R.string.no_air_id);
        }

        // Close the gate if logged in but the card is no longer ready
        if (loggedIn && !readerReady) {
            // If the card stops being ready while logged in, as after releaseCard, the gate closes
            // again in the current mode.
            pinPageController.closeGates(personalizedMode);
        }
    }

    private void updatePinHint() {
        if (readerReady) {
            try {
                int retries;
                // The certificate-specific counter is used only when a certificate is saved and
                // one is selected on the card; otherwise the card's general counter is used.
                if (hasStoredCertificate && certificateStore != null) {
                    retries = csp.getPinRetryCount(certificateStore);
                } else {
                    retries = csp.getPinRetryCount();
                }
                // For example, 1 gives the last-try text and 3 formats the remaining-tries text
                // with 3. Any exception falls back to the plain hint.
                if (retries == 1) {
                    pinInput.setHint(R.string.pin_last_try);
                } else {
                    pinInput.setHint(String.format(getString(R.string.pin_remaining_tries), retries));
                }
            } catch (Exception e) {
                Log.i("AirID Sample", "Failed to get pin retry count");
                pinInput.setHint(R.string.pin_hint);
            }
        } else {
            pinInput.setHint(R.string.pin_hint);
        }
    }

    private void setLoginEnabled(boolean enabled) {
        loginButton.setEnabled(enabled);
        if (enabled) {
            loginButton.setTextColor(ContextCompat.getColor(this, R.color.red));
        } else {
            loginButton.setTextColor(ContextCompat.getColor(this, R.color.gray));
        }
    }

    private boolean isStoredCertificate(String certificateJson) {
        // An exact string comparison of the JSON; it returns false when nothing is saved.
        // certificateJson must not be null, because equals is called on it.
        String storedCertJson = preferences.getString("Certificate", null);
        return storedCertJson != null && certificateJson.equals(storedCertJson);
    }

    /**
     * Takes care of removing all stored information and states from the sample app.
     */
    private void forgetAirId() {
        // Cleanup
        airIdReaderManager.stop();
        if (card != null) {
            try {
                // card is cleared only if disconnect succeeds; a CardException is just logged.
                card.disconnect(true);
                card = null;
            } catch (CardException e) {
                Log.i("AirID Sample", "Failed to disconnect card...");
            }
        }
        // With deviceName cleared below, the frame's click handler turns to loadConfigOrInstall,
        // and removing the stored config keeps loadConfig from reconnecting on the next resume.
        airIdDevice = null;
        stateView.setText(R.string.no_air_id);
        setLoginEnabled(false);

        // Delete AirID Config
        AirIDConfig.removeSharedPreferencesInternal(this);

        // Delete local access information
        deviceName = null;
        // refreshUi below shows these controls again if personalized mode is still on and the user
        // is not logged in.
        setPersonalizedVisible(false);

        // AirID ui
        forgetAirIdButtonText.setText(R.string.get_new_air_id);

        refreshUi();
    }

    private void showRefreshCertsDialog() {
        // On manual request the certificates are read again with a cleared cache
        statusMessenger.showAlertDialog(R.string.certs_dialog_title, getString(R.string.certs_dialog_massage),
                R.string.button_yes, new Runnable() {
                    @Override
                    public void run() {
                        // Only this manual refresh passes true; card insertion and the switch pass
                        // false.
                        readCertificates(true);
                    }
                }, R.string.button_no);
    }

    // CSP functions

    /**
     * Enumerates all certificates on the inserted card and checks if each certificate is eligible for digital signing.
     *
     * @param clearCache if true, the CSP cache is cleared before the certificates are read.
     */
    private void readCertificates(final boolean clearCache) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                statusMessenger.showProgressDialogWithMessage(R.string.reading_card_process, R.string.fetching_certificates);
            }

            // The list and storeCount belong to this task. storeCount is written in the background
            // before the first publishProgress, so progress messages read a set value.
            List<CSPCertificateStore> certificates = new ArrayList<>();
            int storeCount = 0;

            @Override
            protected void onProgressUpdate(Integer... values) {
                if (!isDestroyed()) {
                    super.onProgressUpdate(values);
                    // For example, with 4 stores the second one publishes 2, and the message is
                    // formatted with 2 and 4.
                    statusMessenger.setProgressMessage(String.format(getString(R.string.reading_certificates_progress), values[0], storeCount));
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (clearCache) {
                        csp.clearCache();
                    }

                    storeCount = csp.getCertificateStoreCount();
                    for (int i = 0; i < storeCount; i++) {

                        // Update progress display
                        publishProgress(i + 1);

                        // This local certificateStore hides the field of the same name. The field
                        // is set only later, by selectCertificate, and the catch block below
                        // clears the field.
                        CSPCertificateStore certificateStore = csp.getCertificateStore(i);

                        // Check certificate for usage (must be usable for signing) and dates
                        boolean[] keyUsage = certificateStore.getCertificate().getKeyUsage();
                        // The certificate counts as valid only strictly between notBefore and
                        // notAfter, measured against the current time.
                        boolean validDays = certificateStore.getCertificate().getNotBefore().before(new Date()) &&
                                certificateStore.getCertificate().getNotAfter().after(new Date());

                        // Index 0 of the X.509 key usage array is the digitalSignature bit. Only
                        // certificates that allow signing and are inside their validity period
                        // become candidates; one without the key usage extension is skipped.
                        if (keyUsage != null && keyUsage[0] && validDays) {
                            Log.i("AirID Sample", "Found valid certificate for signing.");

                            // Add certificate to possible certificates...
                            certificates.add(certificateStore);

                            // ...unless this is the currently stored certificate, which is then the only one
                            if (isStoredCertificate(certificateStore.getJson())) {
                                // A match ends the loop and drops the other candidates, so a card
                                // holding the saved certificate never brings up the chooser.
                                certificates.clear();
                                certificates.add(certificateStore);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("AirID Sample", "Exception reading certificate(s)", e);
                    // After an exception the field selection and owner name are cleared, but
                    // candidates collected before the failure are still handled in onPostExecute.
                    ownerName = null;
                    certificateStore = null;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (!isDestroyed()) {
                    // No candidate gives a toast, exactly one is selected directly, and two or
                    // more open the chooser.
                    switch (certificates.size()) {
                        case 0:
                            // No valid certificates
                            statusMessenger.showToast(R.string.no_valid_certificates);
                            break;
                        case 1:
                            // One valid certificate found
                            selectCertificate(certificates.get(0));
                            break;
                        default:
                            // Multiple valid certifications found
                            Log.i("AirID Sample", "Multiple valid certificates. Showing certificates list...");
                            // Here is the right place to implement your appropriate method of selection.
                            showCertificateChooser(certificates);
                    }
                    // Only the progress dialog closes here; a chooser or personalize dialog opened
                    // above stays open.
                    statusMessenger.dismissProgressDialog();
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * The sample app uses a simple dialog to choose the valid certificates returned on the inserted card.
     *
     * @param certificates the valid certificates to choose from
     */
    private void showCertificateChooser(List<CSPCertificateStore> certificates) {
        // Kept in certDialog so releaseCard can close it when the card is removed.
        certDialog = new AlertDialog.Builder(this).create();
        View view = View.inflate(this, R.layout.dialog_valid_certs, null);
        certDialog.setView(view);
        // It cannot be cancelled, so it closes only when an entry is picked or releaseCard
        // dismisses it.
        certDialog.setCancelable(false);

        // Select from valid certificates (which can be used to sign)
        ListView listView = (ListView) view.findViewById(R.id.certs_list);
        CSPCertificateStore[] certificateStores = certificates.toArray(new CSPCertificateStore[certificates.size()]);
        CertificateListAdapter adapter = new CertificateListAdapter(this, R.layout.cert_list_entry, certificateStores);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("AirID Sample", "" + position);
                CSPCertificateStore selectedCertificate = (CSPCertificateStore) parent.getItemAtPosition(position);
                // The chosen certificate goes through the same selection path as a single
                // candidate.
                selectCertificate(selectedCertificate);
                certDialog.dismiss();
            }
        });
        certDialog.show();
    }

    /**
     * Sets the passed certificateStore for further usage of cryptographic functions.
     *
     * @param certStore     is the valid certificate to be used for digital signing.
     */
    private void selectCertificate(CSPCertificateStore certStore) {
        // Remember the owner name and the selected certificate
        X500Principal x500Principal = certStore.getCertificate().getSubjectX500Principal();
        ownerName = commonNameOf(x500Principal);
        certificateStore = certStore;

        // With a saved certificate, validity is an exact JSON match; a different certificate keeps
        // its owner name shown in red.
        if (hasStoredCertificate) {
            certificateValid = isStoredCertificate(certStore.getJson());
        } else {
            // With no saved certificate, the user is asked to personalize; certificateValid stays
            // unchanged until the user agrees and storeCertificate sets it.
            showPersonalizeDialog();
        }

        refreshUi();
    }

    /**
     * Performs the authentication.
     * <p>
     * The sample app implements two different authentication methods:
     * </p>
     * <ul>
     * <li>Just pin (no personalized login)</li>
     * <li>Pin plus personalized certificate (validated by a signature)</li>
     * </ul>
     * <p>
     * In the first case, <code>csp.verifyPin(pin)</code> to authenticate the user is done. In the
     * <code>personalized</code> case,
     * </p>
     * <ol>
     * <li>the user is authenticated with <code>csp.verifyPin(certainStore, pin)</code></li>
     * <li>a long challenge is created without the usage of the sdk</li>
     * <li>the challenge will be signed with <code>csp.signWithSha256(certainStore, bytesToSign)</code></li>
     * <li>the signature is validated against the public key of the certificate stored in the sample app</li>
     * </ol>
     */
    private void login() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        new AsyncTask<Void, Integer, CardState>() {
            String pin;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // The PIN is read and the field cleared on the UI thread before the background
                // step, which works only with this copy.
                pin = pinInput.getText().toString();
                pinInput.setText("");

                statusMessenger.showProgressDialog(R.string.logging_in);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                if (!isDestroyed()) {
                    super.onProgressUpdate(values);
                    statusMessenger.setProgressMessageRes(values[0]);
                }
            }

            @Override
            protected CardState doInBackground(Void... unused) {
                CardState result;

                // Checked again because the card may have gone between the click and the start of
                // this task.
                if (!readerReady) {
                    result = CardState.NOT_INITIALIZED;
                } else if (personalizedMode) {
                    // Personalized mode
                    if (certificateValid) {
                        try {
                            publishProgress(R.string.pin_verify);
                            // A counter of zero is reported as CARD_LOCKED without calling
                            // verifyPin.
                            if (csp.getPinRetryCount(certificateStore) == 0) {
                                result = CardState.CARD_LOCKED;
                            } else {
                                if (!csp.verifyPin(certificateStore, pin)) {
                                    result = CardState.INCORRECT_PIN;
                                } else {
                                    // 300 characters, each picked by SecureRandom from validChars,
                                    // give a fresh challenge on every login.
                                    StringBuilder randomStringBuilder = new StringBuilder("");
                                    String validChars = "!\u00a7%&/&()=?`#'+*0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
                                    SecureRandom random = new SecureRandom();
                                    for (int i = 0; i < 300; i++) {
                                        randomStringBuilder.append(validChars.charAt(random.nextInt(validChars.length())));
                                    }
                                    String challenge = randomStringBuilder.toString();
                                    Log.i("AirID Sample", "Generated signing challenge:" + challenge);
                                    publishProgress(R.string.verify_challenge);

                                    // signInit prepares the certificate store before
                                    // signWithSha256 signs the challenge bytes with it.
                                    csp.signInit(certificateStore);
                                    byte[] signedHash = csp.signWithSha256(certificateStore, challenge.getBytes());

                                    // The verifying key comes from the saved certificate, not from
                                    // the card, so success shows that the card's key matches the
                                    // certificate saved at personalization.
                                    String cert = preferences.getString("Certificate", null);
                                    if (cert == null) {
                                        result = CardState.NO_PUBLIC_KEY_FOUND;
                                    } else {
                                        PublicKey pubKey = new CSPCertificateStore(cert).getCertificate().getPublicKey();
                                        // SHA256withRSA needs an RSA key; with another key type
                                        // initVerify throws, which is reported as
                                        // SECURITY_EXCEPTION.
                                        Signature verifier = Signature.getInstance("SHA256withRSA");
                                        verifier.initVerify(pubKey);
                                        // The same getBytes call is used for signing and
                                        // verifying, so both see identical bytes.
                                        verifier.update(challenge.getBytes());
                                        result = verifier.verify(signedHash) ? CardState.PERSONALIZED_AUTH_CORRECTLY : CardState.PERSONALIZED_AUTH_FAILED;
                                    }
                                }
                            }
                        } catch (GeneralSecurityException e) {
                            Log.w("AirID Sample", "Exception: ", e);
                            result = CardState.SECURITY_EXCEPTION;
                        } catch (CardException e) {
                            Log.w("AirID Sample", "Exception: ", e);
                            result = CardState.CARD_EXCEPTION;
                        } catch (CSPException e) {
                            Log.w("AirID Sample", "Exception: ", e);
                            result = CardState.CSP_EXCEPTION;
                        }
                    } else {
                        // Reached when the selected certificate does not match the saved one, or
                        // when none was selected.
                        result = CardState.WRONG_USER;
                    }
                } else {
                    // Non-personalized mode
                    publishProgress(R.string.pin_verify);
                    try {
                        if (csp.getPinRetryCount() == 0) {
                            result = CardState.CARD_LOCKED;
                        } else if (!csp.verifyPin(pin)) {
                            result = CardState.INCORRECT_PIN;
                        } else {
                            result = CardState.NON_PERSONALIZED;
                        }
                    } catch (CardException e) {
                        Log.w("AirID Sample", "Exception: ", e);
                        result = CardState.CARD_EXCEPTION;
                    } catch (CSPException e) {
                        Log.w("AirID Sample", "Exception: ", e);
                        result = CardState.CSP_EXCEPTION;
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(CardState result) {
                if (!isDestroyed()) {
                    // Refreshed first, so the hint already counts the try this attempt used.
                    updatePinHint();
                    statusMessenger.dismissProgressDialog();
                    switch (result) {
                        case WRONG_USER:
                            statusMessenger.showToast(R.string.wrong_user);
                            // Falls through: the remaining tries are shown as well
                        case INCORRECT_PIN:
                            try {
                                int retries;
                                // The counter is chosen the same way as in the personalized branch
                                // above.
                                if (personalizedMode && certificateStore != null) {
                                    retries = csp.getPinRetryCount(certificateStore);
                                } else {
                                    retries = csp.getPinRetryCount();
                                }
                                statusMessenger.showToast(String.format(getString(R.string.incorrect_pin_with_remaining_tries), retries));
                            } catch (Exception e) {
                                Log.w("AirID Sample", e);
                            }
                            break;
                        case NON_PERSONALIZED:
                            // Each success branch fills the post-login view, with the reader here
                            // and the certificate below, then hides the login UI and sets
                            // loggedIn.
                            loginViewController.setAirId(airIdDevice);
                            loginViewController.updateView(false);
                            pinPageController.hideLoginUi(personalizedMode);
                            loggedIn = true;
                            break;
                        case PERSONALIZED_AUTH_CORRECTLY:
                            loginViewController.setCertificate(certificateStore.getCertificate());
                            loginViewController.updateView(true);
                            pinPageController.hideLoginUi(personalizedMode);
                            loggedIn = true;
                            break;
                        case PERSONALIZED_AUTH_FAILED:
                            statusMessenger.showToast(R.string.personalized_auth_failed);
                            break;
                        case CARD_EXCEPTION:
                            statusMessenger.showToast(R.string.internal_card_error);
                            break;
                        case CSP_EXCEPTION:
                            statusMessenger.showToast(R.string.internal_cps_error);
                            break;
                        case CARD_LOCKED:
                            statusMessenger.showToast(R.string.card_locked);
                            break;
                        case SECURITY_EXCEPTION:
                            statusMessenger.showToast(R.string.internal_security_error);
                            break;
                        case NO_PUBLIC_KEY_FOUND:
                            statusMessenger.showToast(R.string.no_public_key_found);
                            break;
                        case NOT_INITIALIZED:
                            statusMessenger.showToast(R.string.not_yet_initialized);
                            break;
                    }
                }
            }
        }.executeOnExecutor(executor);
    }

    public void onVariantInfo(View view) {
        // A null adapter makes showHelpPopup show the single default page.
        showHelpPopup(null, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Each key acts when its value is any non-null string; if an intent carries both, the
            // reader is forgotten before the certificate is deleted.
            if (extras.getString("forget") != null) {
                forgetAirId();
            }
            if (extras.getString("unpersonalize") != null) {
                deleteCertificate();
            }
        }
    }


    /**
     * Asks the user to enable Bluetooth if it is not available or not enabled.
     */
    private void checkBluetooth() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // starts the appropriate activity.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            // The enable request is started without waiting for its result; the connection started
            // in onResume does not depend on it.
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
    }

    private void showPersonalizeDialog() {
        // Yes saves the selected certificate; no leaves personalized mode.
        statusMessenger.showAlertDialog(R.string.personalize_dialog_title, String.format(getString(R.string.personalize_dialog_message), ownerName),
                R.string.button_yes, new Runnable() {
                    @Override
                    public void run() {
                        storeCertificate();
                        refreshUi();
                    }
                }, R.string.button_no, new Runnable() {
                    @Override
                    public void run() {
                        // The field is set before the switch, and setChecked(false) then runs the
                        // listener, which applies non-personalized mode through setPersonalized.
                        personalizedMode = false;
                        lockSwitch.setChecked(false);
                        refreshUi();
                    }
                });
    }

    private void storeCertificate() {
        if (certificateStore != null) {
            String json = certificateStore.getJson();
            // apply writes in the background, while the in-memory flags below change at once, so
            // the UI does not wait for the write.
            preferences.edit().putString("Certificate", json).apply();
            hasStoredCertificate = true;
            // The certificate just saved is the selected one, so it counts as valid straight away.
            certificateValid = true;
            X500Principal x500Principal = certificateStore.getCertificate().getSubjectX500Principal();
            storedOwnerName = commonNameOf(x500Principal);
            refreshUi();
            statusMessenger.showToast(R.string.storing_certificate_success);
        } else {
            statusMessenger.showToast(R.string.storing_certificate_failure);
        }
    }

    private void deleteCertificate() {
        preferences.edit().remove("Certificate").apply();
        hasStoredCertificate = false;
        certificateValid = false;
        // Unchecking the switch runs its listener if it was on; personalizedMode is also set
        // directly for the case where it was already off.
        lockSwitch.setChecked(false);
        personalizedMode = false;
        storedOwnerName = null;
        refreshUi();
        statusMessenger.showToast(R.string.delete_certificate_success);
    }

    private void showForgetDialog() {
        statusMessenger.showAlertDialog(R.string.forget_air_id, R.string.forget_air_id_message,
                R.string.button_yes, new Runnable() {
                    @Override
                    public void run() {
                        forgetAirId();
                    }
                }, R.string.button_no);
    }

    private void bindViews() {
        stateView = (TextView) findViewById(R.id.state_view);
        pinInput = (EditText) findViewById(R.id.pin_view);
        loginButton = (Button) findViewById(R.id.log_in_button);
        refreshCertsButton = (ImageView) findViewById(R.id.refresh_certs_button);
        infoButton = (Button) findViewById(R.id.info_button);
        forgetAirIdButtonFrame = findViewById(R.id.forget_air_id_button_frame);
        forgetAirIdButtonText = (TextView) findViewById(R.id.forget_air_id_button_text);
        airIdImage = (ImageView) findViewById(R.id.air_id_image);
        lockSwitch = (SwitchCompat) findViewById(R.id.lock_switch);
        currentCertOwner = (TextView) findViewById(R.id.current_cert_owner);
        lockedCertOwner = (TextView) findViewById(R.id.locked_cert_owner);
        personalizedView = findViewById(R.id.personalized_view);
        avatarSymbol = (ImageView) findViewById(R.id.avatar_symbol);
    }

    private void setListeners() {
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        lockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Personalized mode starts a certificate read only when a card is ready; otherwise
                // onCardConnected reads them once the CSP exists.
                if (lockSwitch.isChecked()) {
                    setPersonalized(true);
                    if (readerReady) {
                        readCertificates(false);
                    }
                } else {
                    setPersonalized(false);
                }
            }
        });

        forgetAirIdButtonFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a configured reader the frame fetches a config; with one it asks before
                // forgetting it.
                if (deviceName == null) {
                    loadConfigOrInstall();
                } else {
                    showForgetDialog();
                }
            }
        });

        pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                }
                // Returning false leaves the editor's default handling of the action in place.
                return false;
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpPopup(new HelpPagerAdapter(LoginActivity.this), 0);
            }
        });

        airIdImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image tag set by refreshUi becomes the first page; tag 2, for example, opens
                // the third page.
                showHelpPopup(new AirIdPagerAdapter(LoginActivity.this), (int) airIdImage.getTag());
            }
        });

        refreshCertsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRefreshCertsDialog();
            }
        });
    }

    /**
     * Collects the key event from UI listeners and starts the authentication, if ready.
     */
    private void attemptLogin() {
        if (!readerReady) {
            statusMessenger.showToast(R.string.not_yet_initialized);
        } else {
            if (pinInput.getText().toString().equals("")) {
                statusMessenger.showToast(R.string.enter_pin);
            } else {
                // Login runs in non-personalized mode, or in personalized mode only with a
                // certificate that matches the saved one.
                if ((personalizedMode && certificateValid) || (!personalizedMode)) {
                    login();
                } else {
                    statusMessenger.showToast(R.string.wrong_user);
                }
            }
        }
    }

    /**
     * Returns the common name of the distinguished name, as {@link CSP#extractPrincipalCN} reads it.
     * For "CN=Test User,O=Org,C=DE" the result is "Test User", for "CN=Doe\, John,O=Org" it is
     * "Doe, John". Without a common name it returns an empty string, never null, so callers can pass
     * the result straight to setText.
     */
    public static String commonNameOf(X500Principal x500Principal) {
        return CSP.extractPrincipalCN(x500Principal);
    }

    /**
     * Whatever the action, NORMAL included, the method ends by closing the gate for the current
     * mode.
     */
    public void handleAction(LoginAction action) {
        switch (action) {
            case FORGET_AIRID:
                forgetAirId();
                break;
            case DELETE_CERTIFICATE:
                deleteCertificate();
                break;
            case NORMAL:
            default:
                // Do nothing
        }

        // Restore the gate
        pinPageController.closeGates(personalizedMode);
    }

    private void setPersonalizedVisible(boolean on) {
        Animation animation;
        if (on) {
            animation = new AlphaAnimation(0.0f, 1.0f);
        } else {
            animation = new AlphaAnimation(1.0f, 0.0f);
        }
        // A zero-length animation with fillAfter keeps the final alpha, so the view appears or
        // vanishes at once while keeping its layout space.
        animation.setFillAfter(true);
        animation.setDuration(0);
        personalizedView.startAnimation(animation);

        // The refresh button works only while the personalized controls are shown.
        refreshCertsButton.setEnabled(on);
    }

    private void showHelpPopup(PagerAdapter adapter, int position) {
        View contentView;

        if (adapter != null) {
            // Help popup
            contentView = View.inflate(this, R.layout.dialog_help, null);
            ViewPager viewPager = (ViewPager) contentView.findViewById(R.id.viewpager);
            viewPager.setAdapter(adapter);

            final TextView pageCounter = (TextView) contentView.findViewById(R.id.page_counter);
            // The counter is 1-based: position 2 of 5 pages shows "3 / 5". pageCount is read once,
            // when the popup opens.
            final int pageCount = viewPager.getAdapter().getCount();
            viewPager.setCurrentItem(position);
            pageCounter.setText((position + 1) + " / " + pageCount);

            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    pageCounter.setText((position + 1) + " / " + pageCount);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } else {
            // Default popup
            contentView = View.inflate(this, R.layout.edge_page, null);
        }

        // Measured with UNSPECIFIED, so the popup takes the size of its content.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        helpPopup = new PopupWindow(contentView, contentView.getMeasuredWidth(), contentView.getMeasuredHeight(), true);
        // The popup gets a background drawable, can be touched outside and is focusable, so
        // touches outside it reach its dismiss handling.
        helpPopup.setBackgroundDrawable(new ColorDrawable());
        helpPopup.setOutsideTouchable(true);
        helpPopup.setBackgroundDrawable(new ColorDrawable());
        helpPopup.setFocusable(true);
        helpPopup.showAtLocation(contentView, Gravity.CENTER, 0, 0);
        // The dim layer is added after the popup is shown, and the dismiss listener below removes
        // it again.
        dimBackground();

        helpPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clearing the whole overlay of the content view removes the dim drawable that
                // dimBackground added.
                findViewById(android.R.id.content).getOverlay().clear();
            }
        });
    }

    /**
     * The View parameter matches the form Android needs for a handler named in a layout's onClick
     * attribute.
     */
    public void sendMail(View view) {
        String uriText = "mailto:" + "support@vendor.example" +
                "?subject=" + getString(R.string.mail_subject);

        Uri uri = Uri.parse(uriText);

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setType("text/html");
        emailIntent.setData(uri);

        // resolveActivity returns null when no app handles the mailto intent, and a toast is shown
        // instead.
        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(emailIntent);
        } else {
            Toast.makeText(this, "Please configure mail client...", Toast.LENGTH_LONG).show();
        }
    }

    public void showStoreApps(View view) {
        // As with the central app prompt, the store scheme is tried first and the web page is the
        // fallback.
        try {
            // Guide to App store
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://developer?id=Example+Vendor")));
        } catch (android.content.ActivityNotFoundException e) {
            // Guide to web page
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/developer?id=Example+Vendor")));
        }
    }

    private void dimBackground() {
        // ColorDrawable reads the value as ARGB: alpha 0x80 over black gives a half-transparent
        // dark layer.
        Drawable dim = new ColorDrawable(0x80000000);
        View main = findViewById(android.R.id.content);
        // The layer covers the measured size of the content view, so the whole screen behind the
        // popup is dimmed.
        dim.setBounds(0, 0, main.getMeasuredWidth(), main.getMeasuredHeight());
        main.getOverlay().add(dim); // View.getOverlay() requires API >=18
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Hide keyboard on touch outside of EditText
        View view = getCurrentFocus();
        // The event is delivered first, so the touched view still gets it; the focus is looked up
        // before and after.
        boolean ret = super.dispatchTouchEvent(event);

        if (view instanceof EditText) {
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Raw screen coordinates are moved into the focused view's parent space. For a view at
            // screen x 100 with left 20, a touch at raw x 50 gives x = 50 + 20 - 100 = -30, which
            // lies left of it.
            float x = event.getRawX() + w.getLeft() - scrcoords[0];
            float y = event.getRawY() + w.getTop() - scrcoords[1];

            // Only a finger lifted outside the focused field hides the keyboard; presses and moves
            // leave it open.
            if (event.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
            }
        }
        return ret;
    }
}
