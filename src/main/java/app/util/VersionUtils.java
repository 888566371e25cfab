/*
 * Static parsing of dotted version strings into integer arrays.
 */
package app.util;

/**
 * Version strings of the form "3.1.1.1825".
 */
public final class VersionUtils {

    private VersionUtils() {
    }

    /**
     * Splits a dotted version into its numeric fields, so "3.1.1.1825" gives {3, 1, 1, 1825}.
     * Returns null for a null version or one with a field that is not a number.
     */
    public static int[] parseVersion(String version) {
        if (version == null) {
            return null;
        }
        // The string is trimmed first, and split drops trailing empty fields, so "3.1." gives {3,
        // 1}. "3..1" or an empty string has an empty field and gives null.
        String[] parts = version.trim().split("\\.");
        int[] fields = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                fields[i] = Integer.parseInt(parts[i]);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return fields;
    }
}
