/*
 * Back end of a TerminalFactory, which supplies its CardTerminals.
 */
package de.lanbera.airiddriverandroid.smartcardio;

public abstract class TerminalFactorySpi {
    protected TerminalFactorySpi() {
    }

    protected abstract CardTerminals getTerminals();
}
