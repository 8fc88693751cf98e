/*
 * Builds the byte payload for one RPC call: the method code comes first, followed by every
 * appended input in call order. For example, SetKey with inputs 0xAA and 0xBB gives 07 AA BB.
 */
package app.protocol;

import androidx.annotation.NonNull;

import de.lanbera.airiddriverandroid.logger.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class RpcInputData {
    @NonNull
    private static final String TAG = "RpcInputData";

    @NonNull
    private final ByteArrayOutputStream buffer;
    @NonNull
    public final RpcMethod method;

    public RpcInputData(@NonNull RpcMethod method, @NonNull byte... inputs) {
        this.buffer = new ByteArrayOutputStream();
        this.method = method;

        append(method.getCode());

        append(inputs);
    }

    /**
     * Returns this so that calls can be chained; an IOException is logged and those bytes are left
     * out instead of the exception being thrown.
     */
    @NonNull
    public RpcInputData append(@NonNull byte... inputs) {
        try {
            buffer.write(inputs);
        } catch (IOException e) {
            LogUtil.logger.errorThrowable(TAG, "RPCInputData:append", "N/A", "N/A", "IOException", e);
        }
        return this;
    }

    @NonNull
    public RpcInputData appendAll(@NonNull byte[]... inputs) {
        for (byte[] bytes : inputs) {
            append(bytes);
        }
        return this;
    }

    /**
     * Package-private; returns a new copy of all bytes written so far.
     */
    @NonNull
    byte[] toByteArray() {
        return this.buffer.toByteArray();
    }

    public boolean requiresEncryption() {
        return this.method.requiresEncryption();
    }
}
