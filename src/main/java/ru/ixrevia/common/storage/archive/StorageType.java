package ru.ixrevia.common.storage.archive;

/**
 * Sample formats of a record, named after their WFDB format codes. The code is what the header
 * and the JSON arrays store.
 */
public enum StorageType {
    /** 16-bit two's complement, low byte first (LittleEndian16Writer/Reader). */
    Format16("16"),
    /** 16-bit two's complement, high byte first (BigEndian16Writer/Reader). */
    Format61("61"),
    /** Two 12-bit two's complement samples in three bytes (Packed12Writer/Reader). */
    Format212("212"),
    /** Format 212 layout with unsigned samples around a bias (Unsigned12Reader). */
    Format212unsigned("212u");

    private final String code;

    StorageType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static StorageType fromCode(String code) {
        for (StorageType type : values()) {
            if (type.code.equals(code)) return type;
        }
        throw new IllegalArgumentException("unknown storage type: " + code);
    }
}
