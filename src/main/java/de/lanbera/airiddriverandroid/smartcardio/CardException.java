/*
 * Thrown when a card or terminal operation fails.
 */
package de.lanbera.airiddriverandroid.smartcardio;

public class CardException extends Exception {
    public CardException(String message) {
        super(message);
    }
}
