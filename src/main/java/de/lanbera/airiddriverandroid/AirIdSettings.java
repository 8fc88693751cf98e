/*
 * Keeps a per-terminal cache of settings, each modelled as an enum constant that encodes to and
 * decodes from a single value byte, and writes changes to the terminal. Public setters call set,
 * which sends the value through sendSetting on a background thread and, on success, caches it and
 * notifies the listener. Values handed in through accept take the same path without being sent.
 * Getters read the cache through get, which seeds it with the enum's Unknown constant when no
 * value is known. SettingType ties each wire type code to its enum class, and parseSetting with
 * parseValue turns a type byte and a value byte into the matching constant.
 */
package de.lanbera.airiddriverandroid;

import app.protocol.ControlCommand;
import app.protocol.RpcMethod;
import app.protocol.RpcResponse;
import app.protocol.RpcStatus;

import de.lanbera.airiddriverandroid.logger.LogUtil;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class AirIdSettings {

    private static final String TAG = "AirIdSettings";

    /**
     * Callbacks run on the worker thread started by set, not on the caller's thread, and only
     * after the new value is already stored in the cache.
     */
    public interface Listener {
        @Deprecated
        void onSignalStrengthChanged(SignalStrength setting);

        @Deprecated
        void onAdvertisingModeChanged(AdvertisingMode setting);

        void onDisplaySettingChanged(DisplaySetting setting);

        void onBacklightSettingChanged(BacklightSetting setting);

        @Deprecated
        void onContrastLevelChanged(ContrastLevel setting);

        void onBuzzerSettingChanged(BuzzerSetting setting);

        @Deprecated
        void onEncryptionChanged(Encryption setting);

        void onCoverageChanged(Coverage setting);

        void onLEDsSettingChanged(LEDsSetting setting);

        void onUSBSettingChanged(USBSetting setting);
    }

    /**
     * Supplies the connection used by sendSetting; getConnection is called again on every send.
     */
    private final AirIdCardTerminal terminal;

    /**
     * Holds the last value accepted or successfully sent for each type; before any value is known,
     * get fills the entry with the type's Unknown constant so getters return Unknown rather than
     * null.
     */
    private final Map<SettingType, Setting> settings;

    /**
     * Null means no callbacks; the field is read on the worker thread when a change lands, so a
     * listener set later still hears changes that complete after it is set.
     */
    private Listener listener = null;

    protected AirIdSettings(final AirIdCardTerminal terminal) {
        this.terminal = terminal;
        this.settings = new ConcurrentHashMap<>();
    }

    /**
     * Setter path: the value is written to the terminal before it is cached.
     */
    private boolean set(final Setting value) {
        return set(value, true);
    }

    /**
     * Returns false for null or any constant named Unknown, and true otherwise, even when the
     * value is already cached or the background send has not finished; true therefore does not
     * mean the terminal accepted the change. With send false, as from accept, the value is cached
     * and announced without any write.
     */
    private boolean set(final Setting value, final boolean send) {
        if (value != null) {
            // Unknown constants are filtered by name, which covers UnknownSetting.Unknown and each
            // setting enum's own Unknown; for most of them toByte cannot produce a byte, so they
            // must not reach sendSetting.
            if (!value.toString().equals("Unknown")) {
                // Identity check against the cache: setting the constant already stored skips the
                // thread, the send and the callback. Example: calling setBuzzerSetting(Enabled) a
                // second time after the first write has completed and been cached sends nothing.
                if (settings.get(value.getType()) != value) {
                    // The write and the callback run off the calling thread, so the caller does
                    // not wait for sendSetting.
                    new Thread(() -> {
                        // The cache changes only when no send was requested or sendSetting reports
                        // success; a failed write keeps the old value and fires no callback.
                        if (!send || sendSetting(value)) {
                            settings.put(value.getType(), value);
                            if (listener != null) {
                                // The listener method is chosen from the value's type, and the
                                // cast holds because every setting enum's getType returns its own
                                // SettingType, for instance Coverage returns CoverageRssiMinValue.
                                switch (value.getType()) {
                                    case SignalStrength:
                                        listener.onSignalStrengthChanged((SignalStrength) value);
                                        break;
                                    case AdvertisingMode:
                                        listener.onAdvertisingModeChanged((AdvertisingMode) value);
                                        break;
                                    case BacklightSetting:
                                        listener.onBacklightSettingChanged((BacklightSetting) value);
                                        break;
                                    case BuzzerSetting:
                                        listener.onBuzzerSettingChanged((BuzzerSetting) value);
                                        break;
                                    case ContrastLevel:
                                        listener.onContrastLevelChanged((ContrastLevel) value);
                                        break;
                                    case CoverageRssiMinValue:
                                        listener.onCoverageChanged((Coverage) value);
                                        break;
                                    case DisplaySetting:
                                        listener.onDisplaySettingChanged((DisplaySetting) value);
                                        break;
                                    case Encryption:
                                        listener.onEncryptionChanged((Encryption) value);
                                        break;
                                    case USBSetting:
                                        listener.onUSBSettingChanged((USBSetting) value);
                                        break;
                                    case LEDsSetting:
                                        listener.onLEDsSettingChanged((LEDsSetting) value);
                                        break;
                                    // UnknownSetting has only the Unknown constant, which the name
                                    // check above already rejects.
                                    case UndefinedSetting:
                                        break;
                                    default:
                                        LogUtil.logger.error(TAG, "parse", "N/A", "N/A", "unhandled type: " + value.getType());
                                }
                            }
                        }
                    }).start();
                    return true;
                }
                // The value equals the cached one, so nothing is sent, yet the call still reports
                // true.
                return true;
            }
        }
        // Reached for null or an Unknown constant, for instance when accept gets a type code
        // outside 1 to 15.
        return false;
    }

    /**
     * Finds the SettingType paired with the enum class and returns the cached constant.
     * Enum.valueOf throws IllegalArgumentException for a class without a constant named Unknown,
     * and every public setting enum here defines one.
     */
    private <T extends Enum & Setting> T get(final Class<T> setting) {
        final SettingType type = SettingType.typeOf(setting);
        if (!settings.containsKey(type) || settings.get(type) == null) {
            // The seed is neither sent nor announced; it only makes reads return Unknown until a
            // real value arrives.
            final Setting defaultValue = (Setting) Enum.valueOf(setting, "Unknown");
            settings.putIfAbsent(type, defaultValue);
        }
        // The cast matches because set stores each value under the key from its own getType.
        return (T) settings.get(type);
    }

    /**
     * Writes one setting as its type code plus value byte using RPC SetSetting and returns true
     * only on RpcStatus.Success; a null response counts as failure. If the terminal answers
     * UnknownMethod, the same pair is resent as a ControlCommand and that call's boolean result is
     * returned.
     */
    private boolean sendSetting(final Setting value) {
        if (value != null) {
            if (!value.toString().equals("Unknown")) {
                RpcResponse response = terminal.getConnection().transmitCommand(RpcMethod.SetSetting, value.getType().getCode(), value.toByte());
                if (response != null) {
                    if (response.status == RpcStatus.UnknownMethod) {
                        // Widening a byte to short keeps its sign: Coverage.Far sends min 0x81,
                        // which widens to -127, not 129.
                        return terminal.getConnection().indicate(ControlCommand.SetSetting, value.getType().getCode(), value.toByte());
                    }
                    return response.status == RpcStatus.Success;
                }
                return false;
            }
        }
        // Only null or Unknown values get here, and set rejects both before calling, so this
        // branch logs and returns false.
        LogUtil.logger.error(TAG, "parse", "N/A", "N/A", "unable to set setting");
        return  false;
    }

    /**
     * Replaces any earlier listener; passing null stops callbacks for changes that complete
     * afterwards.
     */
    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    @Deprecated
    public boolean setSignalStrength(final SignalStrength value) {
        return set(value);
    }

    /**
     * Each public setter forwards to set with sending enabled, so its result follows the rules
     * described on set.
     */
    public boolean setBuzzerSetting(final BuzzerSetting value) {
        return set(value);
    }

    public boolean setBacklightSetting(final BacklightSetting value) {
        return set(value);
    }

    @Deprecated
    public boolean setAdvertisingMode(final AdvertisingMode value) {
        return set(value);
    }

    public boolean setDisplaySetting(final DisplaySetting value) {
        return set(value);
    }

    @Deprecated
    public boolean setEncryption(final Encryption value) {
        return set(value);
    }

    public boolean setUSBSetting(final USBSetting value) {
        return set(value);
    }

    public boolean setLEDsSetting(final LEDsSetting value) {
        return set(value);
    }

    /**
     * Decodes a raw type and value pair through SettingType.parseSetting and caches it without
     * writing it back. Example: type 6 with value 0x01 picks values()[6], BuzzerSetting, decodes
     * to BuzzerSetting.Enabled, and the listener gets onBuzzerSettingChanged. A value byte with no
     * matching constant decodes to that enum's Unknown, so accept returns false.
     */
    boolean accept(final byte type, final byte value) {
        return set(SettingType.parseSetting(type, value), false);
    }

    /**
     * Getters read the cache only; none of them queries the terminal.
     */
    public Coverage getCoverage() {
        return get(Coverage.class);
    }

    public Encryption getEncryption() {
        return get(Encryption.class);
    }

    public BuzzerSetting getBuzzerSetting() {
        return get(BuzzerSetting.class);
    }

    public ContrastLevel getContrastLevel() {
        return get(ContrastLevel.class);
    }

    public BacklightSetting getBacklightSetting() {
        return get(BacklightSetting.class);
    }

    public DisplaySetting getDisplaySetting() {
        return get(DisplaySetting.class);
    }

    public SignalStrength getSignalStrength() {
        return get(SignalStrength.class);
    }

    public AdvertisingMode getAdvertisingMode() {
        return get(AdvertisingMode.class);
    }

    public USBSetting getUSBSetting() {
        return get(USBSetting.class);
    }

    public LEDsSetting getLEDsSetting() {
        return get(LEDsSetting.class);
    }

    /**
     * Each constant pairs a wire type code with the enum class for its values. parseSetting
     * indexes values() by the type byte, so the declaration order has to keep each code equal to
     * its ordinal, 0 through 15.
     */
    enum SettingType {

        UndefinedSetting(0, UnknownSetting.class),
        @Deprecated
        SignalStrength(1, SignalStrength.class),
        @Deprecated
        AdvertisingMode(2, AdvertisingMode.class),
        DisplaySetting(3, DisplaySetting.class),
        BacklightSetting(4, BacklightSetting.class),
        @Deprecated
        ContrastLevel(5, ContrastLevel.class),
        BuzzerSetting(6, BuzzerSetting.class),
        @Deprecated
        Encryption(7, Encryption.class),
        CoverageRssiMinValue(8, Coverage.class),
        USBSetting(9, USBSetting.class),
        @Deprecated
        LEDsSetting(10, LEDsSetting.class),
        BLEPrivary(11, BLEPrivary.class),
        BLENightMode(12, BLENightMode.class),
        USBMode(13, USBMode.class),
        FidoAutoUserPresence(14, FidoAutoUserPresence.class),
        BleFidoServiceRevision(15, BleFidoServiceRevision.class);

        /**
         * Matched by typeOf to find the type for a getter's enum class.
         */
        private final Class<? extends Enum> setting;

        /**
         * Narrowed from int in the constructor; the codes 0 to 15 fit unchanged.
         */
        private final byte code;

        <T extends Enum & Setting> SettingType(final int code, final Class<T> setting) {
            this.setting = setting;
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        private static Setting parseSetting(final byte type, final byte value) {
            // With 16 constants this admits type bytes 1 to 15. Zero and negative bytes, which are
            // 0x80 and above read as signed, are logged and give UnknownSetting.Unknown.
            if (type > 0 && type < values().length) {
                return values()[type].parseValue(value);
            }
            LogUtil.logger.error(TAG, "parse", "N/A", "N/A", "Undefined type " + type);
            return UnknownSetting.Unknown;
        }

        /**
         * Linear search by class equality; a class paired with no type yields UndefinedSetting.
         */
        private static <T extends Enum & Setting> SettingType typeOf(final Class<T> setting) {
            for (SettingType type: values()) {
                if (Objects.equals(type.setting, setting)) {
                    return type;
                }
            }
            return UndefinedSetting;
        }

        /**
         * Delegates to the parse method of the enum paired with this type, and each of those maps
         * an unmatched byte to its own Unknown.
         */
        private Setting parseValue(final byte value) {
            switch (this) {
                case SignalStrength:
                    return AirIdSettings.SignalStrength.parse(value);

                case AdvertisingMode:
                    return AirIdSettings.AdvertisingMode.parse(value);

                case DisplaySetting:
                    return AirIdSettings.DisplaySetting.parse(value);

                case BacklightSetting:
                    return AirIdSettings.BacklightSetting.parse(value);

                case ContrastLevel:
                    return AirIdSettings.ContrastLevel.parse(value);

                case BuzzerSetting:
                    return AirIdSettings.BuzzerSetting.parse(value);

                case Encryption:
                    return AirIdSettings.Encryption.parse(value);

                case CoverageRssiMinValue:
                    return AirIdSettings.Coverage.parse(value);

                case LEDsSetting:
                    return AirIdSettings.LEDsSetting.parse(value);

                case USBSetting:
                    return AirIdSettings.USBSetting.parse(value);

                case BLEPrivary:
                    return AirIdSettings.BLEPrivary.parse(value);

                case BLENightMode:
                    return AirIdSettings.BLENightMode.parse(value);

                case USBMode:
                    return AirIdSettings.USBMode.parse(value);

                case FidoAutoUserPresence:
                    return AirIdSettings.FidoAutoUserPresence.parse(value);

                case BleFidoServiceRevision:
                    return AirIdSettings.BleFidoServiceRevision.parse(value);

                // parseSetting never reaches this case, since it skips index 0.
                case UndefinedSetting:
                    return UnknownSetting.Unknown;

                default:
                    LogUtil.logger.error(TAG, "parse", "N/A", "N/A", "Unhandled setting in parseValue " + this);
                    return null;
            }
        }
    }

    /**
     * toByte gives the value byte that sendSetting writes together with the code of getType.
     */
    private interface Setting {
        byte toByte();
        SettingType getType();
    }

    /**
     * Returned when a type code is undefined; it cannot be encoded, because toByte throws.
     */
    private enum UnknownSetting implements Setting {

        Unknown;

        @Override
        public byte toByte() {
            throw new UnsupportedOperationException();
        }

        @Override
        public SettingType getType() {
            return SettingType.UndefinedSetting;
        }
    }

    /**
     * Same pattern as most setting enums below: a nullable Byte per constant, null only for
     * Unknown, and a parse that scans the constants for an exact byte match.
     */
    @Deprecated
    public enum AdvertisingMode implements Setting {
        Unknown(null),
        Limited(0x01),
        General(0x02);

        /**
         * toByte unboxes this, so Unknown.toByte throws NullPointerException; set and sendSetting
         * reject Unknown by name before it is ever called.
         */
        private final Byte value;

        AdvertisingMode(final Integer value) {
            this.value = value != null ? value.byteValue() : null;
        }

        /**
         * Each non-null value is unboxed and compared, and a byte that matches no constant gives
         * Unknown rather than null.
         */
        public static AdvertisingMode parse(final byte value) {
            for (AdvertisingMode setting: values()) {
                if (setting.value != null && setting.value == value) return setting;
            }
            return Unknown;
        }

        @Override
        public byte toByte() {
            return value;
        }

        @Override
        public SettingType getType() {
            return SettingType.AdvertisingMode;
        }
    }

    @Deprecated
    public enum SignalStrength implements Setting {
        Unknown(null),
        /**
         * Low is coded 0x00, so a zero value byte decodes to Low, not Unknown.
         */
        Low(0x00),
        Medium(0x01),
        High(0x02),
        @Deprecated
        Highest(0x03);

        private final Byte value;

        SignalStrength(final Integer value) {
            this.value = value != null ? value.byteValue() : null;
        }

        public static SignalStrength parse(final byte value) {
            for (SignalStrength setting: values()) {
                if (setting.value != null && setting.value == value) return setting;
            }
            return Unknown;
        }

        @Override
        public byte toByte() {
            return value;
        }

        @Override
        public SettingType getType() {
            return SettingType.SignalStrength;
        }
    }

    /**
     * Decoded from type code 3 and sent under the same code.
     */
    public enum DisplaySetting implements Setting {
        Unknown(null),
        EnableOnAction(0x00),
        AlwaysEnabled(0x01);

        private final Byte value;

        DisplaySetting(final Integer value) {
            this.value = value != null ? value.byteValue() : null;
        }

        public static DisplaySetting parse(final byte value) {
            for (DisplaySetting setting: values()) {
                if (setting.value != null && setting.value == value) return setting;
            }
            return Unknown;
        }

        @Override
        public byte toByte() {
            return value;
        }

        @Override
        public SettingType getType() {
            return SettingType.DisplaySetting;
        }
    }

    public enum BacklightSetting implements Setting {
        Unknown(null),
        Disabled(0x00),
        EnabledOnAction(0x01);

        private final Byte value;

        BacklightSetting(final Integer value) {
            this.value = value != null ? value.byteValue() : null;
        }

        public static BacklightSetting parse(final byte value) {
            for (BacklightSetting setting: values()) {
                if (setting.value != null && setting.value == value) return setting;
            }
            return Unknown;
        }

        @Override
        public byte toByte() {
            return value;
        }

        @Override
        public SettingType getType() {
            return SettingType.BacklightSetting;
        }
    }

    @Deprecated
    public enum ContrastLevel implements Setting {
        Unknown(null),
        Lowest(0x00),
        Low(0x01),
        Medium(0x02),
        High(0x03);

        private final Byte value;

        ContrastLevel(final Integer value) {
            this.value = value != null ? value.byteValue() : null;
        }

        public static ContrastLevel parse(final byte value) {
            for (ContrastLevel setting: values()) {
                if (setting.value != null && setting.value == value) return setting;
            }
            return Unknown;
        }

        @Override
        public byte toByte() {
            return value;
        }

        @Override
        public SettingType getType() {
            return SettingType.ContrastLevel;
        }
    }

    /**
     * Disabled is 0x00 and Enabled is 0x01; any other byte, such as 0x02, parses to Unknown.
     */
    public enum BuzzerSetting implements Setting {
        Unknown(null),
        Disabled(0x00),
        Enabled(0x01);

        private final Byte value;

        BuzzerSetting(final Integer value) {
            this.value = value != null ? value.byteValue() : null;
        }

        public static BuzzerSetting parse(final byte value) {
            for (BuzzerSetting setting: values()) {
                if (setting.value != null && setting.value == value) return setting;
            }
            return Unknown;
        }

        @Override
        public byte toByte() {
            return value;
        }

        @Override
        public SettingType getType() {
            return SettingType.BuzzerSetting;
        }
    }

    @Deprecated
    public enum Encryption implements Setting {
        Unknown(null),
        AES128(0x00),
        AES256(0x01);

        private final Byte value;

        Encryption(final Integer value) {
            this.value = value != null ? value.byteValue() : null;
        }

        public static Encryption parse(final byte value) {
            for (Encryption setting: values()) {
                if (setting.value != null && setting.value == value) return setting;
            }
            return Unknown;
        }

        @Override
        public byte toByte() {
            return value;
        }

        @Override
        public SettingType getType() {
            return SettingType.Encryption;
        }
    }

    /**
     * Unlike the other settings, each constant spans an inclusive range of signed bytes and
     * encodes as its min. Read as signed, Far covers -127 to -76, Mid -75 to -66, Near -65 to 125,
     * Unknown 126 and Disabled 127.
     */
    public enum Coverage implements Setting {
        Far(0x81, 0xB4),
        Mid(0xB5, 0xBE),
        Near(0xBF, 0x7D),
        Unknown(0x7E, 0x7E),
        Disabled(0x7F, 0x7F);

        private final byte min, max;

        Coverage(final int min, final int max) {
            this.min = (byte) min;
            this.max = (byte) max;
        }

        /**
         * Constants are tried in declaration order, and only -128 (0x80) lies outside every range,
         * giving Unknown. Example: 0xB8 is -72, which falls in Mid's -75 to -66.
         */
        public static Coverage parse(final byte value) {
            for (Coverage setting: values()) {
                if (setting.min <= value && value <= setting.max) return setting;
            }
            return Unknown;
        }

        @Override
        public byte toByte() {
            // Round trip: Mid encodes as 0xB5, which is -75, and parse maps that back to Mid.
            // Unknown encodes as 0x7E, but set refuses to send it.
            return min;
        }

        @Override
        public SettingType getType() {
            return SettingType.CoverageRssiMinValue;
        }
    }

    public enum USBSetting implements Setting {
        Unknown(null),
        Manual(0x00),
        Auto(0x01);

        private final Byte value;

        USBSetting(final Integer value) {
            this.value = value != null ? value.byteValue() : null;
        }

        public static USBSetting parse(final byte value) {
            for (USBSetting setting: values()) {
                if (setting.value != null && setting.value == value) return setting;
            }
            return Unknown;
        }

        @Override
        public byte toByte() {
            return value;
        }

        @Override
        public SettingType getType() {
            return SettingType.USBSetting;
        }
    }

    /**
     * This and the next four enums have no public setter or getter here; their values enter the
     * cache only through accept. Parse matches exactly, so 0x60 gives Unknown here.
     */
    public enum BleFidoServiceRevision implements Setting {
        Unknown(null),
        FIDO2(0x20),
        U2F(0x40);

        private final Byte value;

        BleFidoServiceRevision(final Integer value) {
            this.value = value != null ? value.byteValue() : null;
        }

        public static BleFidoServiceRevision parse(final byte value) {
            for (BleFidoServiceRevision setting: values()) {
                if (setting.value != null && setting.value == value) return setting;
            }
            return Unknown;
        }

        @Override
        public byte toByte() {
            return value;
        }

        @Override
        public SettingType getType() {
            return SettingType.BleFidoServiceRevision;
        }
    }

    /**
     * Disabled is 0x00 and Enabled is 0x01, decoded from type code 14.
     */
    public enum FidoAutoUserPresence implements Setting {
        Unknown(null),
        Disabled(0x00),
        Enabled(0x01);

        private final Byte value;

        FidoAutoUserPresence(final Integer value) {
            this.value = value != null ? value.byteValue() : null;
        }

        public static FidoAutoUserPresence parse(final byte value) {
            for (FidoAutoUserPresence setting: values()) {
                if (setting.value != null && setting.value == value) return setting;
            }
            return Unknown;
        }

        @Override
        public byte toByte() {
            return value;
        }

        @Override
        public SettingType getType() {
            return SettingType.FidoAutoUserPresence;
        }
    }

    /**
     * Four modes coded 0x00 to 0x03; any other byte parses to Unknown.
     */
    public enum USBMode implements Setting {
        Unknown(null),
        Falsh(0x00),
        Card(0x01),
        FIDO2(0x02),
        Charge(0x03);

        private final Byte value;

        USBMode(final Integer value) {
            this.value = value != null ? value.byteValue() : null;
        }

        public static USBMode parse(final byte value) {
            for (USBMode setting: values()) {
                if (setting.value != null && setting.value == value) return setting;
            }
            return Unknown;
        }

        @Override
        public byte toByte() {
            return value;
        }

        @Override
        public SettingType getType() {
            return SettingType.USBMode;
        }
    }

    /**
     * Decoded from type code 12 and stored under SettingType.BLENightMode.
     */
    public enum BLENightMode implements Setting {
        Unknown(null),
        Disabled(0x00),
        Enabled(0x01);

        private final Byte value;

        BLENightMode(final Integer value) {
            this.value = value != null ? value.byteValue() : null;
        }

        public static BLENightMode parse(final byte value) {
            for (BLENightMode setting: values()) {
                if (setting.value != null && setting.value == value) return setting;
            }
            return Unknown;
        }

        @Override
        public byte toByte() {
            return value;
        }

        @Override
        public SettingType getType() {
            return SettingType.BLENightMode;
        }
    }

    /**
     * All is 0xFF, which byteValue stores as -1; since parse compares signed bytes, a received
     * 0xFF still matches All.
     */
    public enum BLEPrivary implements Setting {
        Unknown(null),
        Off(0x00),
        RandomMac(0x01),
        AnonymousAdvertising(0x02),
        All(0xFF);

        private final Byte value;

        BLEPrivary(final Integer value) {
            this.value = value != null ? value.byteValue() : null;
        }

        public static BLEPrivary parse(final byte value) {
            for (BLEPrivary setting: values()) {
                if (setting.value != null && setting.value == value) return setting;
            }
            return Unknown;
        }

        @Override
        public byte toByte() {
            return value;
        }

        @Override
        public SettingType getType() {
            return SettingType.BLEPrivary;
        }
    }

    /**
     * Decoded from type code 10 by parseValue and sent under that same code by sendSetting.
     */
    @Deprecated
    public enum LEDsSetting implements Setting {
        Unknown(null),
        Disabled(0x00),
        Enabled(0x01);

        private final Byte value;

        LEDsSetting(final Integer value) {
            this.value = value != null ? value.byteValue() : null;
        }

        public static LEDsSetting parse(final byte value) {
            for (LEDsSetting setting: values()) {
                if (setting.value != null && setting.value == value) return setting;
            }
            return Unknown;
        }

        @Override
        public byte toByte() {
            return value;
        }

        @Override
        public SettingType getType() {
            return SettingType.LEDsSetting;
        }
    }

}
