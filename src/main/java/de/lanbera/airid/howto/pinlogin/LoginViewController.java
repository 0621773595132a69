/*
 * Fills one shared heading and four label/value rows on the login screen, either with facts about
 * the connected AirID or with details of a certificate. The caller must call setAirId before
 * updateView(false) and setCertificate before updateView(true), since each branch dereferences its
 * field. Views are looked up once in the constructor, so the activity layout must already be set.
 * The delete-certificate button's visibility depends on shared preferences, and both buttons pass
 * their result back through the activity's handleAction.
 */
package de.lanbera.airid.howto.pinlogin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.lanbera.airid.howto.pinlogin.keychain.R;
import de.lanbera.airid.howto.pinlogin.ui.LoginAction;
import de.lanbera.airiddriverandroid.AirIdTerminal;
import de.lanbera.airiddriverandroid.CardOsType;
import de.lanbera.airiddriverandroid.CardStatus;
import de.lanbera.airiddriverandroid.CardTerminalListener;
import de.lanbera.airiddriverandroid.DeviceInfo;
import de.lanbera.airiddriverandroid.SettingsManager;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * <p>Updates the {@link LoginActivity}'s views for the AirID page and the certificate page.</p>
 * @see LoginActivity
 */
class LoginViewController {

    /**
     * Looked up once in findViews; updateView reattaches their click listeners on every call.
     */
    private Button
            logOutButton,
            unpersonalizeButton;

    /**
     * Rows one to four are reused by both pages: on the AirID page they hold name, serial, MAC
     * address and encryption instead of owner, mail and validity dates.
     */
    private TextView headingLabel,
            ownerLabel,
            mailLabel,
            beginsLabel,
            expiresLabel,
            ownerValue,
            mailValue,
            beginsValue,
            expiresValue;

    /**
     * Read only by the personalised branch of updateView.
     */
    private X509Certificate certificate;
    private LoginActivity activity;
    /**
     * Read only by the non-personalised branch, whose listener replaces any earlier one on this
     * terminal.
     */
    private AirIdTerminal airId;

    LoginViewController(LoginActivity activity) {

        this.activity = activity;
        // Needs activity assigned first, since every lookup goes through it.
        findViews();

    }

    void setAirId(AirIdTerminal airId) {
        this.airId = airId;
    }

    void setCertificate(X509Certificate cert) {
        this.certificate = cert;
    }

    void updateView(boolean personalised) {

        if(!personalised){

            headingLabel.setText("");

            ownerLabel.setText(R.string.label_air_id);
            ownerValue.setText(this.airId.getName());

            // The serial value is left as is here and filled in asynchronously by
            // onDescriptorChanged below.
            mailLabel.setText(R.string.label_sn);

            beginsLabel.setText(R.string.label_mac);
            beginsValue.setText(this.airId.getAddress());

            expiresLabel.setText(R.string.label_enc_stat);
            // Any setting other than AES128 is shown as 256; AES128 shows the aes string followed
            // by " 128".
            int keyLength = this.airId.getSettings().getEncryption()
                    == SettingsManager.EncryptionSetting.AES128 ? 128 : 256;
            expiresValue.setText(activity.getString(R.string.aes) + " " + keyLength);

            // Only descriptor changes update the view; every other callback is deliberately empty.
            airId.setListener(new CardTerminalListener() {
                @Override
                public void onBatteryLevelChanged(short battery) {

                }

                @Override
                public void onUsbCableStatusChanged(short usbConnected) {

                }

                @Override
                public void onDescriptorChanged(final DeviceInfo descriptor) {
                    // TextViews may only be touched on the UI thread, so the update is posted
                    // there; runOnUiThread runs it at once if already on it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mailValue.setText(descriptor.getSerial());
                        }
                    });
                }

                @Override
                public void onCardInfoChanged(CardOsType cardInfo) {

                }

                @Override
                public void onSignalStrengthChanged(short signalStrength) {

                }

                @Override
                public void onCardStatusChanged(CardStatus status) {

                }

                @Override
                public void onError(String error) {

                }

                @Override
                public void onKeyExchangeStarted() {

                }

                @Override
                public void onKeyExchangeFinished(boolean success) {

                }

                @Override
                public void onBondedDevicesChanged(SparseArray<String> deviceList, int pairedDeviceMax) {

                }

                @Override
                public void onEncryptionChanged(SettingsManager.EncryptionSetting setting) {

                }
            });
        }
        else{

            headingLabel.setText(activity.getString(R.string.certificate));

            ownerLabel.setText(activity.getString(R.string.owner));
            // The owner cell shows the subject principal as reduced by LoginActivity.commonNameOf.
            ownerValue.setText(LoginActivity.commonNameOf(certificate.getSubjectX500Principal()));

            mailLabel.setText(activity.getString(R.string.mail));
            // No mail address is read from the certificate; a placeholder is shown instead.
            mailValue.setText("--");

            beginsLabel.setText(activity.getString(R.string.cert_begins));
            Date begins = certificate.getNotBefore();
            // Day.month.year with 24-hour time, formatted in the device's default locale and time
            // zone; reused for the expiry below.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
            beginsValue.setText(dateFormat.format(begins));

            expiresLabel.setText(activity.getString(R.string.cert_expires));
            Date expiry = certificate.getNotAfter();
            expiresValue.setText(dateFormat.format(expiry));

        }


        // Whether the delete button shows depends on a stored "Certificate" entry, not on the
        // personalised flag; INVISIBLE keeps its layout space.
        final SharedPreferences settings = activity.getSharedPreferences("AirIdStorage", Context.MODE_PRIVATE);
        String storedCertificate = settings.getString("Certificate", null);
        if(storedCertificate == null){
            unpersonalizeButton.setVisibility(View.INVISIBLE);
        }
        else{
            unpersonalizeButton.setVisibility(View.VISIBLE);
        }

        // This button only asks for confirmation; DELETE_CERTIFICATE reaches handleAction only if
        // the user confirms.
        unpersonalizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDialog(activity.getString(R.string.delete_certificate),
                        activity.getString(R.string.delete_certificate_request),
                        LoginAction.DELETE_CERTIFICATE);
            }
        });

        // Logging out hands NORMAL to the activity without any confirmation.
        logOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.handleAction(LoginAction.NORMAL);
            }
        });

    }

    /**
     * Each cast assumes the id refers to a Button or TextView in the activity's current layout.
     */
    private void findViews(){
        this.logOutButton = (Button) activity.findViewById(R.id.log_out_button);

        this.headingLabel = (TextView) activity.findViewById(R.id.label_heading);
        this.ownerLabel = (TextView) activity.findViewById(R.id.label_1);
        this.mailLabel = (TextView) activity.findViewById(R.id.label_2);
        this.beginsLabel = (TextView) activity.findViewById(R.id.label_3);
        this.expiresLabel = (TextView) activity.findViewById(R.id.label_4);

        this.ownerValue = (TextView) activity.findViewById(R.id.label_content_1);
        this.mailValue = (TextView) activity.findViewById(R.id.label_content_2);
        this.beginsValue = (TextView) activity.findViewById(R.id.label_content_3);
        this.expiresValue = (TextView) activity.findViewById(R.id.label_content_4);

        this.unpersonalizeButton = (Button) activity.findViewById(R.id.unpersonalze_button);
    }

    private void showConfirmDialog(String title, String message, final LoginAction action) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        // Back press or an outside tap closes the dialog with no action, the same as choosing no.
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The action is captured as final so the listener can forward it after the dialog
                // has closed.
                activity.handleAction(action);
            }
        });

        dialogBuilder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }
}
