/*
 * Static helpers that convert between strings, hex text and bytes, and check user names, group
 * names, activation codes and OAuth settings. One shared charset, Latin-1 until setSystemEncoding
 * switches it to UTF-8, sets the encoding for the one-argument conversions, the character rules
 * and the length limits. Name checks run in a fixed order: isValidUsername or isValidGroupName
 * tests the length first, then isValidName tests whether the charset can encode the string, then
 * the per-character predicate for that charset. The charset is static, so set it before converting
 * or validating if results from different calls must agree.
 */
package com.milalia.eptt.core.common;

import java.nio.charset.Charset;

public class Helpers {
	
	private static Charset latin1Charset = Charset.forName("ISO-8859-1");
	private static Charset utf8Charset = Charset.forName("UTF-8");
	
	/**
	 * Process-wide setting read by every charset-dependent method here; only setSystemEncoding
	 * changes it, so validation rules, length limits and default conversions all switch together.
	 */
	private static Charset systemCharset = latin1Charset;
	

	/** 
	 * Converts a string of hex digit pairs to a byte array.
	 * 
	 * @param string hex digits, two per byte
	 * @return byte array, or null if the string is null
	 */
	public static byte[] toBytes(String string) {
		if (string == null) {
			return null;
		}
		
		int len = string.length();
		int splitFactor = 2;
		// One byte per two characters: for "0aFF" the loop parses "0a" to 10 and "FF" to 255,
		// which is stored as (byte) -1.
		byte[] bytes = new byte[len / splitFactor];
		for (int index = 0, bytesIndex = 0; index < len; index += splitFactor, bytesIndex++) {
			String s = string.substring(index, index + splitFactor);
			try {
				// A pair that Integer.parseInt rejects, such as "zz", is skipped and its slot
				// keeps the default 0.
				int parsed = Integer.parseInt(s, 16);
				bytes[bytesIndex] = (byte) parsed;
			} catch (NumberFormatException e) {
			}
		}
		
		return bytes;
	}
	
	/**
	 * Encodes with the current system charset, whereas the two-argument overload ignores that
	 * setting.
	 */
	public static byte[] stringToByteArray(String string) {
		return string.getBytes(systemCharset);
	}
	
	/**
	 * Only the exact string "utf8" picks UTF-8; any other value, null included, gives Latin-1
	 * whatever the system charset is.
	 */
	public static byte[] stringToByteArray(String string, String encoding) {
		byte[] bytes = null;
		
		if ("utf8".equals(encoding)) {
			bytes = string.getBytes(utf8Charset);
		} else {
			bytes = string.getBytes(latin1Charset);
		}
		
		return bytes;
	}

	/**
	 * Pads the lowercase hex of the int to eight digits: 255 gives "0x000000ff", and a negative
	 * value already has eight digits, so -1 gives "0xffffffff".
	 */
	public static String toFixedHexString(int value) {
		final String zero = "0";
		String str = Integer.toHexString(value);
		int zeroPadCount = 8;
		
		while (str.length() < zeroPadCount) {
			str = zero + str;
		}
		return "0x" + str;
	}

	public static String toHexString(byte[] bytes) {
		return toHexString(bytes, 0, bytes.length);
	}

	/**
	 * Writes two uppercase hex digits for each of length bytes starting at offset, with no prefix,
	 * so the bytes 0x0A, 0xFF give "0AFF".
	 */
	public static String toHexString(byte[] bytes, int offset, int length) {
		char [] hexChar = new char[16];
		for (int i = 0; i < 10; i++) {
			hexChar[i]= (char) ('0' + i);
		}
		for (int i = 0; i < 6; i++) {
			hexChar[10 + i]= (char) ('A' + i);
		}

		StringBuilder result = new StringBuilder();

		for (int i = offset; i < (offset + length); i++) {
			// Masking with 0xff first turns the signed byte into 0..255: byte -85 becomes 171,
			// which gives high nibble 10 ('A') and low nibble 11 ('B').
			int highNibble = (0xff & bytes[i]) / 16;
			int lowNibble = (0xff & bytes[i]) % 16;
			
			result.append(hexChar[highNibble]).append(hexChar[lowNibble]);
		}

		return result.toString();
	}
	
	/**
	 * Uses the same rule as stringToByteArray(String, String): only "utf8" decodes as UTF-8, and
	 * everything else decodes as Latin-1.
	 */
	public static String byteArrayToString(byte[] bytes, int offset, int length, String encoding) {
		String string;
		
		if ("utf8".equals(encoding)) {
			string = new String(bytes, offset, length, utf8Charset);
		} else {
			string = new String(bytes, offset, length, latin1Charset);
		}
		
		return string;
	}
	
	/**
	 * Decodes with the current system charset, so the same bytes can give a different string after
	 * setSystemEncoding.
	 */
	public static String byteArrayToString(byte[] bytes, int offset, int length) {
		return new String(bytes, offset, length, systemCharset);
	}
	
	public static String byteArrayToString(byte[] bytes) {
		return new String(bytes, systemCharset);
	}

	/**
	 * Accepts ASCII letters, digits, the period and the Latin-1 codes 192-214, 216-246 and
	 * 248-255. The two middle ranges meet at 223/224, so 215 and 247 are the only upper-half codes
	 * left out, and space and all ASCII punctuation other than the period are rejected.
	 */
	public static boolean isIsoLatin1CharacterValidUserOrGroupName(char character) {
		// TODO - centralize these checks so they can be leveraged in other areas - like password criteria
		final char lowerCaseAStart = 97;
		final char lowerCaseAEnd = 122;
		final char upperCaseAStart = 65;
		final char upperCaseAEnd = 90;
		
		final char latin1LowerGreekAStart = 224;
		final char latin1LowerGreekAEnd = 246;
		final char latin1CapGreekAStart = 192;
		final char latin1CapGreekAEnd = 214;
		
		final char zero = 48;
		final char nine = 57;
		final char latinCapeO = 216;
		final char latinEszettSmall = 223;
		final char latinSmallO = 248;
		final char latinSmallYDiaeresis = 255;
		
		boolean isValidUsernameCharacter = false;
		
		if ((character >= upperCaseAStart) && (character <= upperCaseAEnd)) {
			// is capital letter
			isValidUsernameCharacter = true;
		} else if ((character >= lowerCaseAStart) && (character <= lowerCaseAEnd)) {						
			// is lower case letter
			isValidUsernameCharacter = true;
		} else if ((character >= zero) && (character <= nine)) {									
			// is number
			isValidUsernameCharacter = true;
		} else if (character == '.') {						
			// is period
			isValidUsernameCharacter = true;
		} else if ((character >= latin1CapGreekAStart) && (character <= latin1CapGreekAEnd)) {
			isValidUsernameCharacter = true;
		} else if ((character >= latinCapeO) && (character <= latinEszettSmall)) {
			isValidUsernameCharacter = true;
		} else if ((character >= latin1LowerGreekAStart) && (character <= latin1LowerGreekAEnd)){
			isValidUsernameCharacter = true;
		} else if ((character >= latinSmallO) && (character <= latinSmallYDiaeresis)) {
			isValidUsernameCharacter = true;
		}
		return isValidUsernameCharacter;
	}
	
	/**
	 * Takes a code point. It accepts the same set as the Latin-1 check, plus the ASCII symbols / =
	 * + _ - * ~ ` ! ? & ' ^ | # $ { }. Space, double quote, percent, parentheses, comma, colon,
	 * semicolon, angle brackets, @, square brackets and backslash are still rejected.
	 */
	public static boolean isUtf8CharacterValidUserOrGroupName(int character) {
		final int upperCaseAStart = 65;
		final int upperCaseAEnd = 90;
		final int lowerCaseAStart = 97;
		final int lowerCaseAEnd = 122;
		final int zero = 48;
		final int nine = 57;
		
		final int latin1LowerGreekAStart = 224;
		final int latin1LowerGreekAEnd = 246;
		final int latin1CapGreekAStart = 192;
		final int latin1CapGreekAEnd = 214;
		
		final int latinCapeO = 216;
		final int latinEszettSmall = 223;
		final int latinSmallO = 248;
		final int latinSmallYDiaeresis = 255;
		
		final int asteriskValue = 42;
		final int plusValue = 43;
		final int tildeValue = 126;
		final int grabeValue = 96;
		final int exclamationPointValue = 33;
		final int questionMarkValue = 63;
		final int ampersandValue = 38;
		final int quoteValue = 39;
		final int carotValue = 94;
		final int equalValue = 61;
		final int underScoreValue = 95;
		final int hyphenVal = 45;
		final int poundVal = 35;
		final int vbarVal = 124;
		final int forSlashVal = 47;
		final int dollarVal = 36;
		final int openBraceVal = 123;
		final int closeBraceVal = 125;
		
		boolean isValidUsernameCharacter = false;
		
		if ((character >= upperCaseAStart) && (character <= upperCaseAEnd)) {
			 // is capital letter
			isValidUsernameCharacter = true;
		} else if ((character >= lowerCaseAStart) && (character <= lowerCaseAEnd)) {									
			// is lower case letter
			isValidUsernameCharacter = true;
		} else if ((character >= zero) && (character <= nine)) {									
			// is number
			isValidUsernameCharacter = true;
		} else if (character == '.') {				
			// is period
			isValidUsernameCharacter = true;
		} else if (character > 255) {
			// Every code point above 255 passes here, before the Latin-1 ranges are tested, so
			// scripts beyond Latin-1 are accepted in UTF-8 mode.
			isValidUsernameCharacter = true;
		} else if ((character >= latin1CapGreekAStart) && (character <= latin1CapGreekAEnd)) {
			isValidUsernameCharacter = true;
		} else if ((character >= latinCapeO) && (character <= latinEszettSmall)) {
			isValidUsernameCharacter = true;
		} else if ((character >= latin1LowerGreekAStart) && (character <= latin1LowerGreekAEnd)){
			isValidUsernameCharacter = true;
		} else if ((character >= latinSmallO) && (character <= latinSmallYDiaeresis)) {
			isValidUsernameCharacter = true;
		} else if (character == forSlashVal) {
			isValidUsernameCharacter = true;
		} else if (character == equalValue) {
			isValidUsernameCharacter = true;
		} else if (character == plusValue) {
			isValidUsernameCharacter = true;
		} else if (character == underScoreValue) {
			isValidUsernameCharacter = true;
		} else if (character == hyphenVal) {
			isValidUsernameCharacter = true;
		} else if (character == asteriskValue) {
			isValidUsernameCharacter = true;
		} else if (character == tildeValue) {
			isValidUsernameCharacter = true;
		} else if (character == grabeValue) {
			isValidUsernameCharacter = true;
		} else if (character == exclamationPointValue) {
			isValidUsernameCharacter = true;
		} else if (character == questionMarkValue) {
			isValidUsernameCharacter = true;
		} else if (character == ampersandValue) {
			isValidUsernameCharacter = true;
		} else if (character == quoteValue) {
			isValidUsernameCharacter = true;
		} else if (character == carotValue) {
			isValidUsernameCharacter = true;
		} else if (character == vbarVal) {
			isValidUsernameCharacter = true;
		} else if (character == poundVal) {
			isValidUsernameCharacter = true;
		} else if (character == dollarVal) {
			isValidUsernameCharacter = true;
		} else if (character == openBraceVal) {
			isValidUsernameCharacter = true;
		} else if (character == closeBraceVal) {
			isValidUsernameCharacter = true;
		}
		
		return isValidUsernameCharacter;
	}
	
	/**
	 * Returns false at once if the system charset cannot encode the string. Otherwise it checks
	 * each index with the predicate for that charset and stops at the first rejected character.
	 * For an empty string the loop never runs, so the result is whatever canEncode gave.
	 */
	private static boolean isValidName(String string) {
		boolean isValid = false;
		
		if (systemCharset.newEncoder().canEncode(string)) {
			isValid = true;

			for (int index = 0; index < string.length(); index++) {
				
				if (systemCharset == utf8Charset) {
					isValid = isUtf8CharacterValidUserOrGroupName(string.codePointAt(index));
					if (!isValid) {
						break;
					}
				} else {
					isValid = isIsoLatin1CharacterValidUserOrGroupName(string.charAt(index));
					if (!isValid) {
						break;
					}
				}
			}
		}
		
		return isValid;
	}
	
	/**
	 * Checks length before content. UTF-8 mode allows up to 24 chars (UTF-16 units) and 72 encoded
	 * bytes; Latin-1 mode allows up to 16 chars; only then is isValidName run. Example: "Zoë" is 3
	 * chars and 4 UTF-8 bytes, and 'ë' (235) lies in 224-246, so it passes in either mode. The
	 * string must be non-null.
	 */
	public static boolean isValidUsername(String string) {
		final int utf8MaxChars = 24;
		final int utf8MaxBytes = 72;
		final int maxCharLen = 16;
		boolean isValid = false;
		
		if (systemCharset == utf8Charset) {
			
			if (string.length() <= utf8MaxChars) {
				if (string.getBytes(systemCharset).length <= utf8MaxBytes) {
					isValid = true;
				}
			}
			
		} else if (systemCharset == latin1Charset){
			
			if (string.length() <= maxCharLen) {
				isValid = true;
			}
		}
		
		if (isValid) {
			isValid = isValidName(string);		
		}
		
		return isValid;
	}
	
	/**
	 * Returns the character limit that isValidUsername enforces for the current charset: 24 in
	 * UTF-8 mode, 16 in Latin-1 mode.
	 */
	public static int getUsernameLenMax() {
		final int utf8Max = 24;
		final int isoMax = 16;
		int usernameLen;
		
		if (systemCharset == utf8Charset) {
			usernameLen = utf8Max;
		} else {
			usernameLen = isoMax;
		}
		
		return usernameLen;
	}

	/**
	 * Matches the character limit enforced by isValidGroupName.
	 */
	public static int getGroupNameLenMax() {
		final int utf8Max = 24;
		final int isoMax = 16;
		int groupNamelen;
		
		if (systemCharset == utf8Charset) {
			groupNamelen = utf8Max;
		} else {
			groupNamelen = isoMax;
		}
		
		return groupNamelen;
	}

	/**
	 * In Latin-1 each char is one byte, so the byte limit equals the 16-char limit; UTF-8 mode
	 * allows 72 bytes.
	 */
	public static int getUsernameBytesMax() {
		final int utf8Max = 72;
		final int isoMax = 16;
		int usernameBytesMax;
		
		if (systemCharset == utf8Charset) {
			usernameBytesMax = utf8Max;
		} else {
			usernameBytesMax = isoMax;
		}
		
		return usernameBytesMax;
	}

	public static int getGroupNameBytesMax() {
		final int utf8Max = 72;
		final int isoMax = 16;
		int groupNameBytesMax;
		
		if (systemCharset == utf8Charset) {
			groupNameBytesMax = utf8Max;
		} else {
			groupNameBytesMax = isoMax;
		}
		
		return groupNameBytesMax;
	}
	
	/**
	 * These fixed display limits do not depend on the system charset.
	 */
	public static int getGroupNameByteDisplayLenMax() {
		final int groupNameDisplayLenMax = 99;
		return groupNameDisplayLenMax;
	}
	
	public static int getGroupNameDisplayLenMax() {
		final int groupNameDisplayLenMax = 33;
		return groupNameDisplayLenMax;
	}

	/**
	 * Returns the same tokens that setSystemEncoding accepts, so the result can be passed back to
	 * it.
	 */
	public static String getSystemEncoding() {
		String systemEncoding;
		
		if (systemCharset == utf8Charset) {
			systemEncoding = "utf8";
		} else {
			systemEncoding = "iso-latin-1";
		}
		
		return systemEncoding;
	}

	/**
	 * Removes only the space character, not tabs or other whitespace, before comparing, so "a b"
	 * and "ab " are equal. If either argument is null the result is false, even when both are
	 * null.
	 */
	public static boolean stringEqualsNoSpace(String first, String second) {
		boolean isEqual = false;
		
		if (first != null && second != null) {
			first = first.replaceAll(" ", "");
			second = second.replaceAll(" ", "");
			isEqual = first.equals(second);
		}
		
		return isEqual;
	}

	/**
	 * Compares names with String.equals, so matching is exact and case-sensitive. The loop stops
	 * at the first match, and an empty array gives false. Each existing participant and its name
	 * must be non-null.
	 */
	public static boolean hasDuplicateUsername(Participant[] participants, Participant newContact) {
		boolean isDuplicateContact = false;
		
		for (int index = 0; !isDuplicateContact && index < participants.length; index++) {
			Participant existingContact = participants[index];
			isDuplicateContact = existingContact.name.equals(newContact.name);
		}
		
		return isDuplicateContact;
	}

	/**
	 * Applies the same length limits and character rules as isValidUsername.
	 */
	public static boolean isValidGroupName(String string) {
		final int utf8MaxBytes = 72;
		final int utf8MaxChars = 24;
		final int maxCharLen = 16;
		boolean isValid = false;
		
		if (systemCharset == utf8Charset) {
			
			if (string.length() <= utf8MaxChars) {
				if (string.getBytes(systemCharset).length <= utf8MaxBytes) {
					isValid = true;
				}
			}
			
		} else if (systemCharset == latin1Charset){
			
			if (string.length() <= maxCharLen) {
				isValid = true;
			}
		}
		
		if (isValid) {
			isValid = isValidName(string);		
		}
		
		return isValid;
	}

	/**
	 * Null fails; otherwise every char must be an ASCII letter, digit or period, so an empty
	 * string passes.
	 */
	public static boolean isStringValidActivationCode(String value) {
		boolean isValid = false;
		
		if (value == null) {
			isValid = false;
		} else {
			isValid = true;
		}
		
		if (isValid) {
			for (int index = 0; index < value.length(); index++) {
				char currentChar = value.charAt(index);
				if (!((currentChar >= 'A' && currentChar <= 'Z')
						|| (currentChar >= 'a' && currentChar <= 'z')
						|| (currentChar >= '0' && currentChar <= '9')
						|| (currentChar == '.'))) {
					isValid = false;
					break;
				}
			}	
		}
		
		return isValid;
	}

	/**
	 * Requires a non-null config and oauthConfig in which both oauthUrl and configUrl are
	 * non-empty; the URLs are not parsed.
	 */
	public static boolean isValidOAuthConfig(Configuration config) {
		boolean isValid = false;
		
		if(config != null && config.oauthConfig != null && config.oauthConfig.oauthUrl != null
				&& config.oauthConfig.oauthUrl.length() > 0
				&& config.oauthConfig.configUrl != null 
				&& config.oauthConfig.configUrl.length() > 0) {
			
			isValid = true;
		}
		
		return isValid;

	}

	/**
	 * Only "utf8" or "iso-latin-1" change the charset; any other value, null included, leaves it
	 * unchanged.
	 */
	public static void setSystemEncoding(String newValue) {
		if ("utf8".equals(newValue)) {
			systemCharset = utf8Charset;
		} else if ("iso-latin-1".equals(newValue)) {
			systemCharset = latin1Charset;
		}
	}
}
