/*
 * Character filters for names and user input. One method replaces anything outside ASCII letters,
 * digits, dot and hyphen. The other two test against ASCII letters, digits, dot and Latin-1
 * letters.
 */
package com.milalia.eptt.jcommon;

public class Internationalization {

    private static char[] validCharacters;

    public static String getHomologatedStr(String sname, String replace) {
        if (sname != null) {
            // replaceAll reads replace as a regex replacement, so a dollar sign or backslash in it
            // is special. For example, "Jo Ann!" with "_" gives "Jo_Ann_".
            sname = sname.replaceAll("[^A-Za-z0-9.-]", replace);
        }
        return sname;
    }

    public static char[] getValidUserInputCharacters() {
        if (validCharacters == null) {
            // Filled once and cached. The 125 valid characters come first in ascending order, and
            // the remaining 131 slots stay zero.
            validCharacters = new char[256];
            int i = 0;
            for (int c = 0; c < 256; ++c) {
                if (isValidUserInputChar((char) c)) {
                    validCharacters[i++] = (char) c;
                }
            }
        }
        return validCharacters;
    }

    public static boolean isStringValidUserInput(String s) {
        // s must not be null, and an empty string counts as valid; hyphen is rejected here
        // although getHomologatedStr keeps it.
        for (int i = 0; i < s.length(); ++i) {
            if (!isValidUserInputChar(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isValidUserInputChar(char c) {
        return (c >= 0x41 && c <= 0x5A) // A-Z
                || (c >= 0x61 && c <= 0x7A) // a-z
                || (c >= 0x30 && c <= 0x39) // 0-9
                || c == '.'
                || (c >= 0xC0 && c <= 0xD6) // Various
                || (c >= 0xD8 && c <= 0xDF)
                || (c >= 0xE0 && c <= 0xF6)
                || (c >= 0xF8 && c <= 0xFF);
    }

}
