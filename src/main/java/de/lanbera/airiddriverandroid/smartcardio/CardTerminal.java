/*
 * A card reader, in which a card can be present.
 */
package de.lanbera.airiddriverandroid.smartcardio;

public abstract class CardTerminal {
    protected CardTerminal() {
    }

    public abstract String getName();

    /**
     * protocol is "T=0", "T=1", "T=CL" or "*" for any.
     */
    public abstract Card connect(String protocol) throws CardException;

    public abstract boolean isCardPresent() throws CardException;

    public abstract boolean waitForCardPresent(long timeout) throws CardException;

    public abstract boolean waitForCardAbsent(long timeout) throws CardException;
}
