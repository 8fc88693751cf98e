/*
 * A card connected through a CardTerminal.
 */
package de.lanbera.airiddriverandroid.smartcardio;

/**
 * Abstract: each terminal back end supplies the card that its CardTerminal.connect returns,
 * together with the channels through which APDUs are exchanged.
 */
public abstract class Card {
    protected Card() {
    }

    public abstract ATR getATR();

    public abstract String getProtocol();

    public abstract CardChannel getBasicChannel();

    /**
     * Unlike getBasicChannel, opening another channel may fail with CardException.
     */
    public abstract CardChannel openLogicalChannel() throws CardException;

    public abstract void beginExclusive() throws CardException;

    public abstract void endExclusive() throws CardException;

    public abstract byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException;

    public abstract void disconnect(boolean reset) throws CardException;
}
