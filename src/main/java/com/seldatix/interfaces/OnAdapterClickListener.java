/*
 * A single no-argument callback that is invoked when an adapter reports a click.
 */
package com.seldatix.interfaces;

public interface OnAdapterClickListener {
    void onAdapterClick();
}
