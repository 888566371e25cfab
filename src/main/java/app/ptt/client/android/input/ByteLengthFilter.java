/*
 * Caps the text of an input field at maxBytes. Each char is priced at one, two or three bytes by
 * its code value, and the text that stays in the field is added to the text being typed. An
 * insertion that would pass the cap is cut short or refused.
 */
package app.ptt.client.android.input;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Limits an input that would not fit constrained number of bytes while accepting characters
 * comprised of different number of bytes.
 */
public class ByteLengthFilter implements InputFilter {

	public final int maxBytes;

	public ByteLengthFilter(int maxBytes) {
		this.maxBytes = maxBytes;
	}

	@Override
	public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd, Spanned dest, int destStart, int destEnd) {

		int insert = 0;

		for (int i = sourceStart; i < sourceEnd; i++) {
			char character = source.charAt(i);

			if (character < 0x80) {
				insert += 1;
			} else if (character < 0x800) {
				insert += 2;
			} else {
				insert += 3;
			}
		}

		int existing = 0;
		int length = dest.length();

		for (int i = 0; i < length; i++) {
			// Only chars outside destStart..destEnd count, because that range is what the
			// insertion replaces.
			if (i < destStart || i >= destEnd) {
				char character = dest.charAt(i);

				if (character < 0x80) {
					existing += 1;
				} else if (character < 0x800) {
					existing += 2;
				} else {
					existing += 3;
				}
			}
		}

		// Bytes still free once the untouched text is counted. Returning "" rejects the whole
		// insertion, and null accepts it unchanged.
		int keep = maxBytes - existing;

		if (keep <= 0) {
			return "";
		} else if (keep >= insert) {
			return null;
		} else {
			for (int i = sourceStart; i < sourceEnd; i++) {
				char character = source.charAt(i);

				if (character < 0x80) {
					keep -= 1;
				} else if (character < 0x800) {
					keep -= 2;
				} else {
					keep -= 3;
				}

				// With maxBytes 10, 8 bytes kept and "aé" typed, keep goes 2, 1, then -1 at é, so
				// only "a" is inserted.
				if (keep < 0) {
					return source.subSequence(sourceStart, i);
				}
			}

			return null;
		}
	}
}
