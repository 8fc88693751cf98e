/*
 * Maps the status byte of an RPC response to an enum value.
 */
package app.protocol;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum RpcStatus {
    Undefined(null),
    Success(0x00),
    NoMethodSpecified(0x01),
    UnknownMethod(0x02),
    MethodFailure(0x03),
    DecryptFailure(0x04),
    EncryptFailure(0x05),
    KeyNotSet(0x06),
    IncorrectEncryptionFormat(0x07),
    EncryptedMethodNotSpecified(0x08);

    @Nullable
    private final Byte code;

    RpcStatus(@Nullable Integer code) {
        this.code = null != code ? code.byteValue() : null;
    }

    /**
     * Scans all values and skips Undefined, whose code is null; 0x03 gives MethodFailure, and any
     * code without a match, such as 0x09, gives Undefined.
     */
    @NonNull
    public static RpcStatus fromCode(byte code) {
        for (final RpcStatus rpcStatus : RpcStatus.values()) {
            if (null != rpcStatus.code && rpcStatus.code == code) {
                return rpcStatus;
            }
        }
        return Undefined;
    }
}
