/*
 * Parses an EAS id and keeps only its business-object type suffix. read validates both halves
 * before constructing, so every instance holds exactly eight upper-case hex digits.
 */
package kd.imsc.dmw.helper.bostype.bos;

import java.util.UUID;

/**
 * An EAS id: a UUID in its 36-character text form followed by the 8 hex digits of the
 * business-object type, e.g. 00000000-0000-0000-0000-000000000000CCE7AED4 (type CCE7AED4).
 */
public class BOSUuid {
    private static final int UUID_LENGTH = 36;

    private static final int TYPE_LENGTH = 8;

    private final String type;

    private BOSUuid(String type) {
        this.type = type;
    }

    /**
     * Reads an EAS id; throws IllegalArgumentException when it is not of that form.
     */
    public static BOSUuid read(String easId) {
        // The total length must be 44 and the last 8 characters must be hex; checking the length
        // first keeps substring(36) from failing on short input.
        if (easId == null || easId.length() != UUID_LENGTH + TYPE_LENGTH
            || !easId.substring(UUID_LENGTH).matches("[0-9A-Fa-f]{8}")) {
            throw new IllegalArgumentException("not an EAS id: " + easId);
        }
        String uuidText = easId.substring(0, UUID_LENGTH);
        // Round-tripping through UUID.fromString rejects text that parses but is not in canonical
        // 8-4-4-4-12 form, such as groups with fewer digits. Case is ignored because toString is
        // lower-case, and unparseable text throws the same IllegalArgumentException.
        if (!UUID.fromString(uuidText).toString().equalsIgnoreCase(uuidText)) {
            throw new IllegalArgumentException("not an EAS id: " + easId);
        }
        // The type is upper-cased so that equal types compare equal whatever the case of the
        // input.
        return new BOSUuid(easId.substring(UUID_LENGTH).toUpperCase());
    }

    /**
     * The business-object type carried in the id, as 8 upper-case hex digits.
     */
    public String getType() {
        return type;
    }
}
