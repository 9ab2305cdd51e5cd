/*
 * Lets an edit through when its first inserted character is a letter; otherwise returning "" drops
 * the whole insertion. Deletions return null, keeping the edit unchanged.
 */
package com.seldatix.util;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterWithKorEng implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Only the first inserted character is checked
        if (start < end) {
            if (!Character.isLetter(source.charAt(start))) {
                source = "";
            }
        } else {
            source = null;
        }
        return source;
    }
}
