/*
 * SCard subcommands with their one-byte codes. createInput builds an SCard RPC input whose first
 * byte is the code, followed by the given data bytes.
 */
package de.lanbera.airiddriverandroid;

import androidx.annotation.NonNull;

import app.protocol.RpcCommand;
import app.protocol.RpcInputData;
import app.protocol.RpcMethod;

public enum TerminalCommand implements RpcCommand {

	Reset(1),
	TPDU_LS(2),
	TPDU_HS(3),
	Shutdown(4),
	APDU(5),
	Protocol(6),
	;

	private final byte code;

	TerminalCommand(int code) {
		this.code = (byte) code;
	}

	public byte getCode() {
		return code;
	}

	@NonNull
	@Override
	public RpcInputData createInput(@NonNull byte... data) {
		return RpcMethod.SCard.createInput(new byte[]{getCode()}).appendAll(data);
	}

}
