/*
 * Numbers each GATT characteristic the manager uses and turns that number into a full UUID.
 */
package app.protocol;

import androidx.annotation.NonNull;

import java.util.UUID;

enum CharacteristicId {
    Prepare(0x01),
    Input(0x02),
    Process2(0x03),
    Output2(0x04),
    Repeat(0x05),
    Receive(0x06),
    Transmit(0x07),
    Notification(0x08),
    Indication(0x09),
    Transmit2(0x0A);

    private final short value;

    CharacteristicId(int value) {
        this.value = (short) value;
    }

    @NonNull
    public UUID toUuid() {
        // The value fills the first eight hex digits with zero padding: Transmit2 (0x0A) becomes
        // 0000000A-0000-1000-8000-00805F9B34FB.
        return UUID.fromString(String.format("%08X-0000-1000-8000-00805F9B34FB", this.value));
    }
}
