package com.seldatix.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Digits only (phone and certification number fields); the check looks only at the first
 * inserted character, like the other filters.
 */
public class InputFilterWithNum implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Only the first inserted character is checked
        if (start < end) {
            // Character.isDigit accepts any Unicode decimal digit, so non-ASCII digits pass as
            // well as 0-9.
            if (!Character.isDigit(source.charAt(start))) {
                // Returning "" discards the whole insertion, the rest of a paste included.
                source = "";
            }
        } else {
            // Returning null keeps the edit unchanged, so deletions always go through.
            source = null;
        }
        return source;
    }
}
