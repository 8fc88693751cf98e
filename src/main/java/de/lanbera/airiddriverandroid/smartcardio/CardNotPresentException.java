/*
 * Thrown when an operation needs a card and none is in the terminal.
 */
package de.lanbera.airiddriverandroid.smartcardio;

public class CardNotPresentException extends CardException {
    public CardNotPresentException(String message) {
        super(message);
    }
}
