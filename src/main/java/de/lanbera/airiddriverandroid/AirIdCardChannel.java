/*
 * Sends command APDUs as SCard APDU commands over the card's terminal connection and always
 * reports channel 0. Both transmit forms first check, in order, that the channel is open, the card
 * is connected and the terminal is not released. A missing response becomes
 * CardNotPresentException when no card is present, otherwise CardException, and a non-success
 * status becomes CardException. close only sets a flag; the card drops its own reference on reset
 * or shutdown.
 */
package de.lanbera.airiddriverandroid;

import app.protocol.RpcInputData;
import app.protocol.RpcResponse;
import app.protocol.RpcStatus;

import de.lanbera.airiddriverandroid.smartcardio.Card;
import de.lanbera.airiddriverandroid.smartcardio.CardChannel;
import de.lanbera.airiddriverandroid.smartcardio.CardException;
import de.lanbera.airiddriverandroid.smartcardio.CardNotPresentException;
import de.lanbera.airiddriverandroid.smartcardio.CommandAPDU;
import de.lanbera.airiddriverandroid.smartcardio.ResponseAPDU;
import de.lanbera.airiddriverandroid.utility.ByteBufferUtils;

import java.nio.ByteBuffer;

class AirIdCardChannel extends CardChannel {
	private final AirIdCard card;
	/**
	 * Once set, every transmit throws IllegalStateException; nothing clears it.
	 */
	private boolean closed;

	protected AirIdCardChannel(AirIdCard card) {
		this.card = card;
	}

	@Override
	public Card getCard() {
		return card;
	}

	@Override
	public int getChannelNumber() {
		return 0;
	}

	@Override
	public synchronized ResponseAPDU transmit(CommandAPDU command) throws CardException {
		if (closed) {
			throw new IllegalStateException("Channel closed");
		}
		if (card.isDisconnected()) {
			throw new IllegalStateException("Card disconnected");
		}
		if (card.getTerminal().getConnection().isClosed()) {
			throw new CardException("Terminal released");
		}
		// The reply data becomes the ResponseAPDU unchanged.
		RpcResponse response = card.getTerminal().getConnection().transmitCommand(TerminalCommand.APDU, command.getBytes());
		if (response == null) {
			if (!card.getTerminal().getConnection().isCardPresent()) {
				throw new CardNotPresentException("No card");
			}
			throw new CardException("Transmit APDU failed");
		}
		if (response.status != RpcStatus.Success) {
			throw new CardException("Transmit APDU failed with status " + response.status);
		}
		return new ResponseAPDU(response.data);
	}

	@Override
	public synchronized int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
		if (closed) {
			throw new IllegalStateException("Channel closed");
		}
		if (card.isDisconnected()) {
			throw new IllegalStateException("Card disconnected");
		}
		if (card.getTerminal().getConnection().isClosed()) {
			throw new CardException("Terminal released");
		}

		// The same buffer for both is rejected before anything is sent.
		if (command == response) {
			throw new IllegalArgumentException("Command and response can not be same object");
		}

		RpcInputData data = TerminalCommand.APDU.createInput(ByteBufferUtils.getBytes(command));
		RpcResponse result = card.getTerminal().getConnection().transmit(data);
		if (result == null) {
			if (!card.getTerminal().getConnection().isCardPresent()) {
				throw new CardNotPresentException("No card");
			}
			throw new CardException("Transmit APDU failed");
		}
		if (result.status != RpcStatus.Success) {
			throw new CardException("Transmit APDU failed with status " + result.status);
		} else {
			// The whole reply must fit in the remaining space. For example, a 2-byte reply with 1
			// byte remaining throws IllegalArgumentException after the command was already sent,
			// and nothing is written. On success the response position advances by the returned
			// length.
			if (response.remaining() >= result.data.length) {
				response.put(result.data, 0, result.data.length);
				return result.data.length;
			} else {
				throw new IllegalArgumentException("Insufficient space (" + response.remaining() + " bytes) to receive the response APDU (" + result.data.length + " bytes)");
			}
		}
	}

	@Override
	public synchronized void close() throws CardException {
		closed = true;
	}

}
