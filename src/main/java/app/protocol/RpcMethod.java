/*
 * Maps each RPC method to its one-byte code and builds the input payload for that method.
 */
package app.protocol;

import androidx.annotation.NonNull;

public enum RpcMethod implements RpcCommand {
    GetDeviceDescriptor(0x01),

    SCard(0x02),

    ExchangeKey(0x03),

    SetMobDeviceName(0x04),

    GetBatteryLevel(0x05),

    SetKey(0x07),

    GetSettings(0x08),

    SetSetting(0x09),

    SetLocalTime(0x0A),

    GetWorkingTimeRanges(0x0B),

    SetWorkingTimeRanges(0x0C),

    DeviceState(0x0D),

    GetBondedDevices(0x0E),

    RemoveBondedDeviceByIndex(0x0F),

    ExchangeSessionKey(0xA0),

    GetRandomBytes(0xF0),

    GetMaxBufferSize(0x10),

    GetBatteryState(0x11),

    WriteExternalFlash(0x14),

    ReadExternalFlash(0x15),

    GotoBootloaderMode(0x16),

    EncryptionMarker(0xFF),
    ;

    private final byte code;

    RpcMethod(int code) {
        // Codes above 0x7F wrap to negative bytes: 0xA0 becomes -96 and 0xFF becomes -1, and
        // getCode returns these wrapped values.
        this.code = (byte) code;
    }

    public byte getCode() {
        return this.code;
    }

    @Override
    @NonNull
    public RpcInputData createInput(@NonNull byte... inputs) {
        return new RpcInputData(this, inputs);
    }

    /**
     * Concatenates several arrays after the method code; on GetSettings, createInputs({1}, {2, 3})
     * gives 08 01 02 03.
     */
    @NonNull
    public RpcInputData createInputs(@NonNull byte[]... inputs) {
        return new RpcInputData(this).appendAll(inputs);
    }

    /**
     * Only the two key exchange methods return false; every other method, EncryptionMarker
     * included, returns true.
     */
    public boolean requiresEncryption() {
        switch (this) {
            case ExchangeKey:
            case ExchangeSessionKey:
                return false;
            default:
                return true;
        }
    }
}
