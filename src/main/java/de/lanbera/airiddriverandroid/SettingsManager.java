/*
 * Tracks the reader's device settings as one enum value per setting type and reports changes to an
 * optional listener. Raw attribute and value bytes from the device go through SettingType.parse to
 * a typed enum constant. applySetting then stores that constant in the map and calls the matching
 * listener overload. When applySetting is asked to apply, it first sends the value to the device
 * through writeSetting. getSetting reads the map by enum class and fills a missing entry with that
 * enum's Unknown constant.
 */
package de.lanbera.airiddriverandroid;

import android.util.Log;

import de.lanbera.airiddriverandroid.protocol.MobDeviceCommand;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SettingsManager {
    private static final String TAG = SettingsManager.class.getSimpleName();
    private final AirIdTerminal reader;
    /**
     * Keyed by SettingType, with at most one value per type: the last value received or written
     * for that type.
     */
    private final Map<SettingType, Setting> settings;
    /**
     * While this is null, changes are stored without any notification.
     */
    private SettingsListener listener = null;

    protected SettingsManager(AirIdTerminal reader) {
        this.reader = reader;
        this.settings = new HashMap<>();
    }

    /**
     * Gets one call for each stored change, with the overload chosen by the setting's type. A
     * value identical to the stored one produces no call.
     */
    public interface SettingsListener {
        void onSetting(AdvertisingMode setting);
        void onSetting(CoverageRssiMinValue setting);
        void onSetting(SignalStrength setting);
        void onSetting(BacklightSetting setting);
        void onSetting(BuzzerSetting setting);
        void onSetting(ContrastLevel setting);
        void onSetting(DisplaySetting setting);
        void onSetting(EncryptionSetting setting);
    }

    /**
     * Values reported by the device are only recorded, never written back, because apply is false.
     * For example, attribute 4 with value 1 stores BacklightSetting.EnabledOnAction; an unknown
     * attribute or value returns false.
     */
    boolean applyRaw(byte attribute, byte value) {
        Setting setting = SettingType.parse(attribute, value);
        return applySetting(setting, false);
    }

    /**
     * Returns Unknown rather than null while no encryption value has been stored.
     */
    public EncryptionSetting getEncryption() {
        return getSetting(EncryptionSetting.class);
    }

    /**
     * Each setting enum pairs a wire code with its SettingType. Unknown has no code, and fromCode
     * returns it for any byte that no other constant carries.
     */
    public enum AdvertisingMode implements Setting {
        Unknown(null),
        Limited(0x01),
        General(0x02);

        /**
         * Boxed so that Unknown can hold null and never equal a real code.
         */
        private final Byte code;

        AdvertisingMode(Integer code) {
            this.code = code != null ? code.byteValue() : null;
        }
        @Override
        public byte getCode() {
            return code;
        }

        public static AdvertisingMode fromCode(byte code) {
            for (AdvertisingMode mode : AdvertisingMode.values()) {
                if (mode.code != null && mode.code == code) return mode;
            }
            return Unknown;
        }

        @Override
        public SettingType getType() {
            return SettingType.AdvertisingMode;
        }
    }

    /**
     * Buckets a signed RSSI byte into ranges, e.g. -70 falls in Mid (-75 to -66). The code sent
     * for a constant is its range minimum, so Near sends -65 and Disabled sends 127. The value
     * 126, and -128, which no range covers, both map to Unknown.
     */
    public enum CoverageRssiMinValue implements Setting {
        Far(-127, -76),
        Mid(-75, -66),
        Near(-65, 125),
        Unknown(126, 126),
        Disabled(127, 127);

        private final byte minValue;
        private final byte maxValue;

        CoverageRssiMinValue(int minValue, int maxValue) {
            this.minValue = (byte) minValue;
            this.maxValue = (byte) maxValue;
        }

        /**
         * Ranges are checked in declared order; they do not overlap, so the first match is the
         * only one.
         */
        public static CoverageRssiMinValue fromRssi(byte rssi) {
            for (CoverageRssiMinValue status : CoverageRssiMinValue.values()) {
                if (status.minValue <= rssi && rssi <= status.maxValue) return status;
            }
            return Unknown;
        }

        @Override
        public byte getCode() {
            return minValue;
        }

        @Override
        public SettingType getType() {
            return SettingType.CoverageRssiMinValue;
        }
    }

    public enum SignalStrength implements Setting {
        Unknown(null),
        Low(0x00),
        Medium(0x01),
        High(0x02),
        /**
         * Code 0x03 still decodes to Highest even though the constant is marked deprecated.
         */
        @Deprecated Highest(0x03);

        private final Byte code;

        SignalStrength(Integer code) {
            this.code = code != null ? code.byteValue() : null;
        }

        @Override
        public byte getCode() {
            return code;
        }

        public static SignalStrength fromCode(byte code) {
            for (SignalStrength mode : SignalStrength.values()) {
                if (mode.code != null && mode.code == code) return mode;
            }
            return Unknown;
        }

        @Override
        public SettingType getType() {
            return SettingType.SignalStrength;
        }
    }

    public enum BacklightSetting implements Setting {
        Unknown(null),
        Disabled(0x00),
        EnabledOnAction(0x01);

        private final Byte code;

        BacklightSetting(Integer code) {
            this.code = code != null ? code.byteValue() : null;
        }

        @Override
        public byte getCode() { return code; }

        public static BacklightSetting fromCode(byte code) {
            for (BacklightSetting setting : BacklightSetting.values()) {
                if (setting.code != null && setting.code == code) return setting;
            }
            return Unknown;
        }

        @Override
        public SettingType getType() {
            return SettingType.BacklightSetting;
        }
    }

    public enum BuzzerSetting implements Setting {
        Unknown(null),
        Disabled(0x00),
        Enabled(0x01);

        private final Byte code;

        BuzzerSetting(Integer code) {
            this.code = code != null ? code.byteValue() : null;
        }

        @Override
        public byte getCode() { return code; }

        public static BuzzerSetting fromCode(byte code) {
            for (BuzzerSetting setting : BuzzerSetting.values()) {
                if (setting.code != null && setting.code == code) return setting;
            }
            return Unknown;
        }

        @Override
        public SettingType getType() {
            return SettingType.BuzzerSetting;
        }
    }

    public enum ContrastLevel implements Setting {
        Unknown(null),
        Lowest(0x00),
        Low(0x01),
        Medium(0x02),
        High(0x03);

        private final Byte code;

        ContrastLevel(Integer code) {
            this.code = code != null ? code.byteValue() : null;
        }

        @Override
        public byte getCode() { return code; }

        public static ContrastLevel fromCode(byte code) {
            for (ContrastLevel setting : ContrastLevel.values()) {
                if (setting.code != null && setting.code == code) return setting;
            }
            return Unknown;
        }

        @Override
        public SettingType getType() {
            return SettingType.ContrastLevel;
        }
    }

    public enum DisplaySetting implements Setting {
        Unknown(null),
        EnableOnAction(0x00),
        AlwaysEnabled(0x01);

        private final Byte code;

        DisplaySetting(Integer code) {
            this.code = code != null ? code.byteValue() : null;
        }

        @Override
        public byte getCode() { return code; }

        public static DisplaySetting fromCode(byte code) {
            for (DisplaySetting setting : DisplaySetting.values()) {
                if (setting.code != null && setting.code == code) return setting;
            }
            return Unknown;
        }

        @Override
        public SettingType getType() {
            return SettingType.DisplaySetting;
        }
    }

    public enum EncryptionSetting implements Setting {
        Unknown(null),
        AES128(0x00),
        AES256(0x01);

        private final Byte code;

        EncryptionSetting(Integer code) {
            this.code = code != null ? code.byteValue() : null;
        }

        @Override
        public byte getCode() { return code; }

        public static EncryptionSetting fromCode(byte code) {
            for (EncryptionSetting setting : EncryptionSetting.values()) {
                if (setting.code != null && setting.code == code) return setting;
            }
            return Unknown;
        }

        @Override
        public SettingType getType() {
            return SettingType.Encryption;
        }
    }

    /**
     * Stands for attribute bytes outside the known types. It has no wire code, so getCode throws.
     */
    private enum UnknownSetting implements Setting {
        Unknown;

        @Override
        public byte getCode() {
            throw new UnsupportedOperationException();
        }

        @Override
        public SettingType getType() {
            return SettingType.UndefinedSetting;
        }
    }

    /**
     * Common view of every setting enum: the byte sent to the device, and the type that keys the
     * settings map.
     */
    private interface Setting {
        byte getCode();
        SettingType getType();
    }

    /**
     * Each constant's code is the attribute byte on the wire and equals its ordinal; parse relies
     * on this to index values() directly. valueClass links a type back to its value enum for
     * getSetting.
     */
    private enum SettingType {
        UndefinedSetting(0, UnknownSetting.class),
        SignalStrength(1, de.lanbera.airiddriverandroid.SettingsManager.SignalStrength.class),
        AdvertisingMode(2, de.lanbera.airiddriverandroid.SettingsManager.AdvertisingMode.class),
        DisplaySetting(3, de.lanbera.airiddriverandroid.SettingsManager.DisplaySetting.class),
        BacklightSetting(4, de.lanbera.airiddriverandroid.SettingsManager.BacklightSetting.class),
        ContrastLevel(5, de.lanbera.airiddriverandroid.SettingsManager.ContrastLevel.class),
        BuzzerSetting(6, de.lanbera.airiddriverandroid.SettingsManager.BuzzerSetting.class),
        Encryption(7, EncryptionSetting.class),
        CoverageRssiMinValue(8, de.lanbera.airiddriverandroid.SettingsManager.CoverageRssiMinValue.class);

        private final byte code;
        private final Class<? extends Enum> valueClass;

        private <T extends Enum & Setting> SettingType(int code, Class<T> valueClass) {
            this.valueClass = valueClass;
            this.code = (byte)code;
        }

        public byte getCode() { return code; }

        /**
         * Only bytes 1 to 8 are indexed. Zero, negative bytes and any byte of 9 or more log an
         * error and give UnknownSetting.Unknown, which applySetting rejects.
         */
        private static Setting parse(byte type, byte value) {
            if (type > SettingType.UndefinedSetting.code && type < de.lanbera.airiddriverandroid.SettingsManager.SettingType.values().length)
                return de.lanbera.airiddriverandroid.SettingsManager.SettingType.values()[type].parseValue(value);
            Log.e(SettingsManager.TAG, "Undefined type " + type);
            return UnknownSetting.Unknown;
        }

        /**
         * Matches the exact enum class; a class with no entry maps to UndefinedSetting.
         */
        private static <T extends Enum & Setting> SettingType fromClass(Class<T> valueClass) {
            for (SettingType setting : SettingType.values()) {
                if (Objects.equals(setting.valueClass, valueClass))
                    return setting;
            }
            return UndefinedSetting;
        }

        /**
         * Sends the value byte to the decoder of this type's enum. CoverageRssiMinValue matches
         * the byte against a range instead of an exact code.
         */
        private Setting parseValue(byte value) {
            switch (this) {
            case AdvertisingMode:
                return de.lanbera.airiddriverandroid.SettingsManager.AdvertisingMode.fromCode(value);
            case BacklightSetting:
                return de.lanbera.airiddriverandroid.SettingsManager.BacklightSetting.fromCode(value);
            case BuzzerSetting:
                return de.lanbera.airiddriverandroid.SettingsManager.BuzzerSetting.fromCode(value);
            case ContrastLevel:
                return de.lanbera.airiddriverandroid.SettingsManager.ContrastLevel.fromCode(value);
            case CoverageRssiMinValue:
                return de.lanbera.airiddriverandroid.SettingsManager.CoverageRssiMinValue.fromRssi(value);
            case DisplaySetting:
                return de.lanbera.airiddriverandroid.SettingsManager.DisplaySetting.fromCode(value);
            case Encryption:
                return EncryptionSetting.fromCode(value);
            case SignalStrength:
                return de.lanbera.airiddriverandroid.SettingsManager.SignalStrength.fromCode(value);
            case UndefinedSetting:
                return UnknownSetting.Unknown;
            }
            Log.e(SettingsManager.TAG, "Unhandled setting in parseValue " + this);
            return null;
        }
    }

    /**
     * Rejects null and any constant whose name is Unknown, so Unknown values are never stored or
     * sent. A value identical to the stored one returns true at once, with no write and no
     * listener call. With apply set, a failed write returns false and leaves both the map and the
     * listener untouched. Otherwise the map is updated before the listener is told.
     */
    private boolean applySetting(Setting setting, boolean apply) {
        if (setting == null || setting.toString().equals("Unknown")) return false;

        // check if setting is already applied
        if (settings.get(setting.getType()) == setting) {
            return true;
        }
        if (apply && !writeSetting(setting)) {
            return false;
        }
        settings.put(setting.getType(), setting);

        if (listener != null) {
            switch(setting.getType()) {
                case AdvertisingMode:
                    listener.onSetting((AdvertisingMode)setting); break;
                case CoverageRssiMinValue:
                    listener.onSetting((CoverageRssiMinValue)setting); break;
                case SignalStrength:
                    listener.onSetting((SignalStrength)setting); break;
                case DisplaySetting:
                    listener.onSetting((DisplaySetting)setting); break;
                case ContrastLevel:
                    listener.onSetting((ContrastLevel)setting); break;
                case BacklightSetting:
                    listener.onSetting((BacklightSetting)setting); break;
                case BuzzerSetting:
                    listener.onSetting((BuzzerSetting)setting); break;
                case Encryption:
                    listener.onSetting((EncryptionSetting)setting); break;
                case UndefinedSetting:
                    break;
                default:
                    Log.e(TAG, "unhandled type: " + setting.getType());
            }
        }
        return true;
    }

    /**
     * The cast holds because applySetting keys each value by its own getType, and that type's
     * valueClass is the value's enum.
     */
    @SuppressWarnings("unchecked")
    private <T extends Enum & Setting> T getSetting(Class<T> enumClass) {
        SettingType settingType = SettingType.fromClass(enumClass);
        // A missing entry is filled with the enum's constant named Unknown, so the result is never
        // null. Enum.valueOf would throw IllegalArgumentException for an enum without such a
        // constant.
        if (!this.settings.containsKey(settingType) || this.settings.get(settingType) == null) {
            this.settings.put(settingType, (Setting) Enum.valueOf(enumClass, "Unknown"));
        }
        return (T) this.settings.get(settingType);
    }

    /**
     * Sends the type byte and the value byte as one SetSetting indication and returns whatever the
     * connection reports. For example, BuzzerSetting.Enabled sends type 6 with value 1.
     */
    private boolean writeSetting(Setting setting) {
        if (setting == null || setting.toString().equals("Unknown")) {
            Log.e(TAG, "unable to set setting");
            return false;
        }
        return reader.getConnection().sendIndication(MobDeviceCommand.SetSetting, setting.getType().getCode(), setting.getCode());
    }
}
