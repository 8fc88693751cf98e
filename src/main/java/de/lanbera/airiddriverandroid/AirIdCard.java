/*
 * Represents a card in an AirID terminal and drives it with SCard commands over the terminal's
 * connection. The constructor resets the card to get its ATR, then picks a protocol from those the
 * ATR lists. A Protocol command is sent only for an explicit T=0 or T=1 request. One basic channel
 * is created lazily and closed whenever the card is reset or shut down. disconnect either resets
 * again, or shuts down and marks the card disconnected, after which channel access throws. Logical
 * channels, exclusive access and control commands all throw UnsupportedOperationException.
 */
package de.lanbera.airiddriverandroid;

import android.util.Log;

import androidx.annotation.NonNull;

import app.protocol.RpcInputData;
import app.protocol.RpcResponse;
import app.protocol.RpcStatus;

import de.lanbera.airiddriverandroid.logger.LogUtil;
import de.lanbera.airiddriverandroid.smartcardio.ATR;
import de.lanbera.airiddriverandroid.smartcardio.Card;
import de.lanbera.airiddriverandroid.smartcardio.CardChannel;
import de.lanbera.airiddriverandroid.smartcardio.CardException;

import java.util.List;

class AirIdCard extends Card {
	private static final String TAG = "AirIdCard";
	private final AirIdCardTerminal terminal;
	private final String protocol;
	private ATR atr;
	private CardChannel channel;
	/**
	 * Set by disconnect(false) or markDisconnected and never cleared.
	 */
	private boolean disconnected;

	protected AirIdCard(@NonNull AirIdCardTerminal terminal, @NonNull String protocol) throws CardException {
		this.terminal = terminal;
		atr = resetCard();

		if (atr != null) {
			List<String> supportedProtocols = AirIdCardTerminal.readProtocols(atr.getBytes());

			// "*" or an unsupported name falls back to the first protocol the ATR lists, or "*" if
			// it lists none. No Protocol command is sent in this case.
			if (protocol.equals("*") || !supportedProtocols.contains(protocol)) {
				Log.w("AirIdCard", "Protocol '" + protocol + "' is not supported by the card. Fallback to default behavior.");
				this.protocol = supportedProtocols.size() > 0 ? supportedProtocols.get(0) : "*";
			} else {
				// A supported name other than T=0 or T=1 is stored without sending a command.
				if (protocol.equals("T=0")) setProtocol((byte) 0);
				else if (protocol.equals("T=1")) setProtocol((byte) 1);

				this.protocol = protocol;
			}
		} else {
			throw new CardException("Get ATR failed");
		}
	}

	private void setProtocol(byte protocol) throws CardException {
		RpcResponse response = getTerminal().getConnection().transmit(TerminalCommand.Protocol.createInput(protocol));
		if (response != null && RpcStatus.Success == response.status) {
			return;
		}
		// A method failure with code -31 is tolerated when T=0 was requested.
		if (response != null && response.status == RpcStatus.MethodFailure && response.data.length > 0
				&& response.data[0] == -31
				&& protocol == 0) {
			return;
		}
		// The reason reported is the first response byte, when there is one.
		throw new CardException("Failed to set Protocol '" + protocol + "' reason: " + (response == null || response.data.length < 1 ? "unknown" : response.data[0]));
	}

	private void checkConnected() throws IllegalStateException {
		if (disconnected) {
			throw new IllegalStateException("Card disconnected");
		}
	}

	private ATR resetCard() throws CardException {
		// Every failure returns null instead of throwing. The constructor and disconnect(true) turn
		// null into a CardException.
		RpcResponse response = terminal.getConnection().transmitCommand(TerminalCommand.Reset);
		if (response == null) {
			LogUtil.logger.error(TAG, "resetCard", "N/A", "N/A", "Get ATR failed");
			return null;
		}
		if (response.status != RpcStatus.Success) {
			LogUtil.logger.error(TAG, "resetCard", "N/A", "N/A", "Get ATR failed with status " + response.status);
			return null;
		}
		if (response.data == null || response.data.length == 0) {
			LogUtil.logger.error(TAG, "resetCard", "N/A", "N/A", "Empty ATR");
			return null;
		}
		// A reset invalidates the open channel, so it is closed and dropped; getBasicChannel then
		// builds a new one.
		if (this.channel != null) {
			this.channel.close();
			this.channel = null;
		}
		return new ATR(response.data);
	}

	private boolean shutdownCard() throws CardException {
		// disconnect ignores the boolean this returns, so a failed shutdown still leads to the
		// card being marked disconnected.
		RpcInputData data = TerminalCommand.Shutdown.createInput();
		RpcResponse response = terminal.getConnection().transmit(data);
		if (response == null) {
			LogUtil.logger.error(TAG, "shutdownCard", "N/A", "N/A", "Shutdown card failed");
			return false;
		}
		if (response.status != RpcStatus.Success) {
			LogUtil.logger.error(TAG, "shutdownCard", "N/A", "N/A", "Shutdown card failed with status " + response.status);
			return false;
		}
		if (this.channel != null) {
			this.channel.close();
			this.channel = null;
		}
		return true;
	}

	public boolean isDisconnected() {
		return disconnected;
	}

	@NonNull
	public AirIdCardTerminal getTerminal() {
		return terminal;
	}

	@Override
	public ATR getATR() {
		return atr;
	}

	@Override
	@NonNull
	public String getProtocol() {
		return protocol;
	}

	@Override
	@NonNull
	public synchronized CardChannel getBasicChannel() throws IllegalStateException {
		checkConnected();
		if (channel == null) {
			channel = new AirIdCardChannel(this);
		}
		return channel;
	}

	@Override
	public synchronized CardChannel openLogicalChannel() throws CardException, IllegalStateException, UnsupportedOperationException {
		checkConnected();
		// A released terminal is reported as CardException before the unsupported-operation error.
		if (terminal.getConnection().isClosed()) {
			throw new CardException("Terminal released");
		}
		throw new UnsupportedOperationException("Logical channel not supported");
	}

	@Override
	public synchronized void beginExclusive() throws CardException {
		checkConnected();
		throw new UnsupportedOperationException("Exclusive access not supported");
	}

	@Override
	public synchronized void endExclusive() throws CardException {
		checkConnected();
		throw new UnsupportedOperationException("Exclusive access not supported");
	}

	@Override
	public synchronized byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
		checkConnected();
		if (terminal.getConnection().isClosed()) {
			throw new CardException("Terminal released");
		}
		throw new UnsupportedOperationException("Transmit control command not supported");
	}

	@Override
	public synchronized void disconnect(boolean reset) throws CardException {
		if (!disconnected) {
			// With reset, the card stays connected and only its ATR and channel are renewed.
			// Without it, the card is shut down, the terminal is notified, and the card is marked
			// disconnected.
			if (reset) {
				ATR newAtr = resetCard();
				if (newAtr == null) throw new CardException("Get ATR failed");
				atr = newAtr;
			} else {
				shutdownCard();
				terminal.onCardDisconnected(this, false);
				disconnected = true;
			}
		}
	}

	/**
	 * Only sets the flag; it sends nothing to the card or the terminal.
	 */
	synchronized void markDisconnected() {
		disconnected = true;
	}

}
