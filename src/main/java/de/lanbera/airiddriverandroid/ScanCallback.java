/*
 * Receives terminals from a scan started by AirIdCardTerminals.startScan, with onDeviceFound
 * called on every sighting, including repeats.
 */
package de.lanbera.airiddriverandroid;

public interface ScanCallback
{
    void onDeviceFound(AirIdTerminal terminal);

    void onScanFinished();

    void onScanFailed(int errorCode);
}
