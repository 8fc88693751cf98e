/*
 * Maps notification codes from the device to enum values, with Undefined for any code that is not
 * listed.
 */
package app.protocol;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum NotificationType {
    Undefined(null),
    CardStatus(0x01),
    MobFinder(0x02),
    EncryptionSwitched(0x03),
    BatteryAlert(0x04),
    SettingChanged(0x05),
    UsbCableStatus(0x06),
    BatteryLevelChanged(0x07);

    @Nullable
    private final Byte code;

    NotificationType(@Nullable Integer code) {
        this.code = null != code ? code.byteValue() : null;
    }

    /**
     * Linear scan that skips Undefined because its code is null; 0x04 gives BatteryAlert and 0x09
     * gives Undefined.
     */
    @NonNull
    public static NotificationType fromCode(byte code) {
        for (NotificationType notificationType : NotificationType.values()) {
            if (null != notificationType.code && notificationType.code == code) {
                return notificationType;
            }
        }
        return Undefined;
    }

    /**
     * Undefined reports 0xFF, which wraps to -1 as a byte.
     */
    public byte getCode() {
        return null != this.code ? this.code : (byte) 0xFF;
    }
}
