/*
 * A click callback that reports the item's position, its direction and its item type.
 */
package com.seldatix.interfaces;

public interface OnRecyclerItemClickListener {
    void onItemClick(int position, int direction, int itemType);
}
