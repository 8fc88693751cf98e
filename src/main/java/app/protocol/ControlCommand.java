/*
 * Control command codes, each stored as one byte; SaveEncryptionKey (0x07) and PostDisconnection
 * (0x08) are the only values not deprecated.
 */
package app.protocol;

public enum ControlCommand {
    @Deprecated
    RepeatCardStatus(0x01),

    @Deprecated
    StopMobDeviceSearching(0x02),

    @Deprecated
    RepeatEncryptionStatus(0x03),

    @Deprecated
    ForceBootMode(0x04),

    @Deprecated
    SetSetting(0x05),

    @Deprecated
    RepeatUsbCableStatus(0x06),

    SaveEncryptionKey(0x07),

    PostDisconnection(0x08),
    ;


    private final byte code;

    ControlCommand(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return this.code;
    }
}
