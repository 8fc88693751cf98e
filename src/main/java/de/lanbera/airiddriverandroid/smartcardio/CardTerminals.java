/*
 * The set of card terminals that a TerminalFactory offers.
 */
package de.lanbera.airiddriverandroid.smartcardio;

import java.util.List;

public abstract class CardTerminals {
    /**
     * Filters passed to list(State); the no-argument list uses ALL.
     */
    public enum State {
        ALL,
        CARD_PRESENT,
        CARD_ABSENT,
        CARD_INSERTION,
        CARD_REMOVAL
    }

    protected CardTerminals() {
    }

    /**
     * Only the filtered form is abstract, so a subclass implements list(State) and gets this
     * shorthand with it.
     */
    public List<CardTerminal> list() throws CardException {
        return list(State.ALL);
    }

    public abstract List<CardTerminal> list(State state) throws CardException;

    public abstract boolean waitForChange(long timeout) throws CardException;
}
