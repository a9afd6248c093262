package com.renrador.tool;

import android.widget.EditText;

/**
 * Checks of text fields.
 */
public class Validation {

	/**
	 * True when the field holds at least one character; the caller tells the user otherwise.
	 */
	public static boolean hasText(EditText editText) {
		// Spaces count as text, so a field of only blanks passes.
		return editText.getText().length() > 0;
	}
}
