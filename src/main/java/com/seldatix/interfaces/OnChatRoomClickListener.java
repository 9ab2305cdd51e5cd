package com.seldatix.interfaces;

// 대화방 항목 클릭 콜백함수
public interface OnChatRoomClickListener {
    /**
     * The position is the index of the tapped chat room.
     */
    public void onItemClick(int position);
}
