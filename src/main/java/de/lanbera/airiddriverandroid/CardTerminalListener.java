/*
 * Receives AirIdTerminal state changes, error messages and key exchange progress. Most state
 * callbacks fire only when a value changes, and setListener replays most of them at registration.
 */
package de.lanbera.airiddriverandroid;

import android.util.SparseArray;

public interface CardTerminalListener
{
    void onKeyExchangeStarted();
    void onBondedDevicesChanged(SparseArray<String> bondedDeviceNames, int bondedCount);
    void onEncryptionChanged(SettingsManager.EncryptionSetting encryption);
    void onCardStatusChanged(CardStatus cardStatus);
    void onCardInfoChanged(CardOsType cardInfo);
    void onDescriptorChanged(DeviceInfo descriptor);
    /**
     * Also receives the string from ProtocolListener.onError.
     */
    void onError(String message);
    /**
     * Receives the terminal's signed battery byte widened to short. It is -1 before the first
     * read.
     */
    void onBatteryLevelChanged(short batteryLevel);
    void onKeyExchangeFinished(boolean success);
    void onUsbCableStatusChanged(short usbCableStatus);
    void onSignalStrengthChanged(short signalStrength);
}
