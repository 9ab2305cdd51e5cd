/*
 * A callback that passes an int position together with a boolean flag.
 */
package com.seldatix.interfaces;

public interface OnBooleanPosClickListener {
    void onBooleanClickListener(int pos, boolean flag);
}
