package com.renrador.tool;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops the given characters from whatever is typed or pasted.
 */
public class MyInputFilter implements InputFilter {

	private final String invalidChars;

	public MyInputFilter(char[] invalidChars) {
		// Kept as a String so that indexOf can test each typed character.
		this.invalidChars = new String(invalidChars);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder kept = new StringBuilder(end - start);
		// Only the inserted range of source is checked; text already in dest stays as it is.
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			if (invalidChars.indexOf(c) < 0)
				kept.append(c);
		}
		// null keeps the source as it is
		return (kept.length() == end - start) ? null : kept;
	}
}
