// Replacement server: the chat calls (room lists, messages with paging, sending with the push it would send, leaving a room).
package com.seldatix.server;

import com.seldatix.server.ReplacementServer.Reply;
import com.seldatix.server.ReplacementServer.Req;
import com.seldatix.server.State.Member;
import com.seldatix.server.State.Room;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ChatCalls {
    private ChatCalls() {
    }

    static void register(ReplacementServer s, State st) {
        s.on("get_chat_list", q -> chatList(st, q));
        s.on("get_msg_list", q -> msgList(st, q));
        s.on("send_msg", q -> sendMsg(st, q));
        s.on("del_open", q -> leave(st, q));
    }

    /** The room chatNo if m is in it and has not left it. */
    private static Room roomOf(State st, Member m, String chatNo) {
        Room r = chatNo == null ? null : st.rooms.get(chatNo);
        return r != null && m != null && (r.a == m || r.b == m) && !r.left.contains(m) ? r : null;
    }

    /** 썸 (chatTyp 01) or 짝사랑 (02) rooms of the member, latest first, pages of 10. */
    private static Reply chatList(State st, Req q) {
        Member m = st.member(q.get("email"));
        List<Room> rooms = new ArrayList<>();
        for (Room r : st.rooms.values()) {
            if (roomOf(st, m, r.chatNo) != null && r.chatTyp.equals(q.get("chatTyp", "01")) && State.active(r.other(m))) rooms.add(r);
        }
        rooms.sort((x, y) -> y.updAt.compareTo(x.updAt));
        List<Map<String, String>> rows = new ArrayList<>();
        for (Room r : State.page(rooms, q.num("cmPageNo", 1), 10)) {
            Member t = r.other(m);
            int unread = 0;
            for (int i = r.read.getOrDefault(m, 0); i < r.msgs.size(); i++) if (!r.msgs.get(i)[0].equals(m.mbrCd)) unread++;
            Map<String, String> row = new LinkedHashMap<>();
            row.put("chatNo", r.chatNo);
            row.put("mbrCd", m.mbrCd);
            row.put("tarMbrCd", t.mbrCd);
            row.put("nicNm", t.profile.get("nicNm"));
            row.put("mbrPicFlNm1", t.photos[0]);
            row.put("chatYn", r.open ? "Y" : "N");
            row.put("opYn", r.opener == m ? "Y" : "N");
            row.put("berry", String.valueOf(r.gift));
            row.put("berryRcCd", r.berryRcCd);
            row.put("chatTyp", r.chatTyp);
            row.put("pushCnt", String.valueOf(unread));
            if (!r.msgs.isEmpty()) row.put("title", r.msgs.get(r.msgs.size() - 1)[1]);
            row.put("updDt", State.format(r.updAt, "MM.dd HH:mm"));
            rows.add(row);
        }
        return Reply.list("chatList", rows, rooms.size());
    }

    private static Map<String, String> message(State st, Room r, String[] msg) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("chatNo", r.chatNo);
        row.put("mbrCd", msg[0]);
        row.put("msg", msg[1]);
        row.put("updDtm", msg[2]);
        row.put("updDt", msg[2].substring(0, 8));
        row.put("mbrPicFlNm1", st.byCode(msg[0]).photos[0]);
        return row;
    }

    /** Messages of a room, newest first, pages of 20; reading marks them read. */
    private static Reply msgList(State st, Req q) {
        Member m = st.member(q.get("email"));
        Room r = roomOf(st, m, q.get("chatNo"));
        List<Map<String, String>> rows = new ArrayList<>();
        if (r == null) return Reply.list("msgList", rows, 0);
        r.read.put(m, r.msgs.size());
        for (int i = r.msgs.size() - 1; i >= 0; i--) rows.add(message(st, r, r.msgs.get(i)));
        return Reply.list("msgList", State.page(rows, q.num("cmPageNo", 1), 20), rows.size());
    }

    /** Sends a message in an open room both are still in (else an empty list) and pushes it (NM 썸, CM 짝사랑). */
    private static Reply sendMsg(State st, Req q) {
        Member m = st.member(q.get("email"));
        Room r = roomOf(st, m, q.get("chatNo"));
        List<Map<String, String>> rows = new ArrayList<>();
        if (r == null || !r.open || !r.left.isEmpty() || q.get("msg", "").trim().isEmpty()) return Reply.list("msgList", rows, 0);
        String[] msg = {m.mbrCd, q.get("msg"), State.format(st.now(), "yyyyMMddHHmmss")};
        r.msgs.add(msg);
        r.read.put(m, r.msgs.size());
        r.updAt = st.now();
        st.push(r.other(m), r.chatTyp.equals("01") ? "NM" : "CM", m.profile.get("nicNm") + ": " + msg[1],
                "chatNo", r.chatNo, "msg", msg[1], "mbrCd", m.mbrCd, "updDtm", msg[2]);
        rows.add(message(st, r, msg));
        return Reply.list("msgList", rows, 1);
    }

    /** Leaves a room (berryRcCd "R"); it drops from the member's list and takes no more messages. */
    private static Reply leave(State st, Req q) {
        Member m = st.member(q.get("email"));
        Room r = roomOf(st, m, q.get("chatNo"));
        if (r == null) return Reply.code("M.CHAT.E04", "대화방 정보가 없습니다.");
        r.left.add(m);
        r.berryRcCd = q.get("berryRcCd", "R");
        return Reply.ok();
    }
}
