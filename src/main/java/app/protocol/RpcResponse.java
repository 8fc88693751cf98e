/*
 * Mutable holder that pairs a decoded status with the response bytes; both fields stay null until
 * they are set.
 */
package app.protocol;

public class RpcResponse {
    public RpcStatus status;

    public byte[] data;
}
