/*
 * Callbacks through which the scanning and connection code reports a reader's life cycle to its
 * user. The events cover scan start and progress, finding, pairing and connecting a reader, card
 * insertion and removal, disconnection and loss, and stopping. Errors and scan progress arrive as
 * text messages. Each callback that concerns a specific reader passes the AirIdCardTerminal
 * describing it, so one listener can serve several readers.
 */
package de.lanbera.airiddriverandroid.utility;

import de.lanbera.airiddriverandroid.AirIdCardTerminal;
import de.lanbera.airiddriverandroid.smartcardio.Card;

/**
 * Listener for AirId-Devices.
 */
public interface DeviceListener {

    /**
     * Signals that the BLE-Scan has started successfully
     */
    void onStarted();

    void onScanning(String message);

    /**
     * Signals that a reader was found during a BLE-Scan
     * @param terminal the AirIdCardTerminal that describes the found reader
     */
    void onFound(AirIdCardTerminal terminal);

    void onPairing(AirIdCardTerminal terminal);

    /**
     * Signals that a reader was paired
     * @param terminal the AirIdCardTerminal that describes the paired reader
     */
    void onPaired(AirIdCardTerminal terminal, boolean success);

    /**
     * Signals that a reader was connected during the scanning process
     * @param terminal the AirIdCardTerminal that describes the connected reader
     */
    void onConnected(AirIdCardTerminal terminal);

    /**
     * Signals that a card was inserted in a reader
     * @param terminal the AirIdCardTerminal that describes the reader
     * @param card the newly inserted card
     */
    void onCardInserted(AirIdCardTerminal terminal, Card card);

    /**
     * Signals that a card was removed from a reader
     * @param terminal the AirIdCardTerminal that describes the reader
     */
    void onCardRemoved(AirIdCardTerminal terminal);

    /**
     * Signals that a reader disconnected itself
     * @param terminal the AirIdCardTerminal that describes the reader
     */
    void onDisconnected(AirIdCardTerminal terminal);

    /**
     * Signals that the active reader was lost
     * @param terminal the AirIdCardTerminal that describes the reader
     */
    void onLost(AirIdCardTerminal terminal);

    /**
     * Signals that a connection to a reader was closed
     *
     * @param lost if a connection was lost before a reader-instance is closed
     */
    void onStopped(boolean lost);

    void onDetached();

    void onError(String message);

}
