package com.seldatix.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * E-mail field filter: Latin letters, digits and the e-mail symbols @ . _ - pass; like the other
 * filters, only the first inserted character is checked.
 */
public class InputFilterWithSC implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Only the first inserted character is checked
        if (start < end) {
            char c = source.charAt(start);
            // Explicit ASCII ranges instead of Character.isLetter, so Hangul and accented letters
            // are refused here, unlike the other filters.
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '@' || c == '.' || c == '_' || c == '-')) {
                // An empty result drops the whole inserted span.
                source = "";
            }
        } else {
            // Returning null keeps the edit unchanged, so deletions always go through.
            source = null;
        }
        return source;
    }
}
