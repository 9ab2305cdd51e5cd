/*
 * A callback that hands one boolean flag to whoever implements it.
 */
package com.seldatix.interfaces;

public interface OnBooleanClickListener {
    void onBooleanClickListener(boolean flag);
}
