/*
 * Lets a command type build its RpcInputData from raw input bytes; RpcMethod implements it.
 */
package app.protocol;

import androidx.annotation.NonNull;

public interface RpcCommand {
    @NonNull
    RpcInputData createInput(@NonNull byte... inputs);
}
