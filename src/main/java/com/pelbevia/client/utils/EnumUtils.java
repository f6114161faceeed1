package com.pelbevia.client.utils;

/**
 * Enum lookup by name for configuration values.
 */
public class EnumUtils {

    /**
     * The constant with this name (surrounding blanks ignored, exact case first, then any case);
     * null for a null name.
     *
     * @throws IllegalArgumentException when no constant has the name
     */
    public static <E extends Enum<E>> E getEnum(Class<E> enumClass, String name) {
        if (name == null) {
            return null;
        }
        String trimmed = name.trim();
        // The exact pass comes first, so when two constants differ only in case, the exact
        // spelling wins.
        for (E constant : enumClass.getEnumConstants()) {
            if (constant.name().equals(trimmed)) {
                return constant;
            }
        }
        // Only reached when no constant matches exactly, e.g. "produce" finds PRODUCE.
        for (E constant : enumClass.getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(trimmed)) {
                return constant;
            }
        }
        // The message shows the name as given, before trimming.
        throw new IllegalArgumentException("No " + enumClass.getSimpleName() + " named [" + name + "]");
    }
}
