// Replacement server: the setting calls (alarms and crush-room limit, blocked contacts) and the push history.
package com.seldatix.server;

import com.seldatix.server.ReplacementServer.Reply;
import com.seldatix.server.ReplacementServer.Req;
import com.seldatix.server.State.Member;
import com.seldatix.server.State.Push;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SettingCalls {
    private SettingCalls() {
    }

    static void register(ReplacementServer s, State st) {
        s.on("get_mbr_setting_list", q -> settings(st, q, false));
        s.on("set_mbr_setting_list", q -> settings(st, q, true));
        s.on("except_friend_get", q -> blockedContacts(st, q));
        s.on("except_friend_regi", q -> blockContacts(st, q));
        s.on("except_friend_del", q -> unblockContacts(st, q));
        s.on("get_push", q -> pushHistory(st, q));
    }

    /** crushChatNo (10, 20 or 0 = no limit) and the alarms matAlmYn, msgAlmYn, crushMsgAlmYn, notiAlmYn (Y/N). */
    private static Reply settings(State st, Req q, boolean set) {
        Member m = st.member(q.get("email"));
        if (m == null) return AccountCalls.noMember();
        if (set) {
            for (String key : State.SETTINGS) {
                String value = q.get(key);
                if (value == null) continue;
                if (!(key.equals("crushChatNo") ? value.matches("10|20|0") : value.matches("[YN]"))) {
                    return Reply.code("M.MEMBER.P03", "잘못된 설정입니다.");
                }
                m.settings.put(key, value);
            }
        }
        Reply r = set ? Reply.code("M.MEMBER.P02", "설정이 저장되었습니다.") : Reply.ok();
        for (String key : State.SETTINGS) r.put(key, m.settings.get(key));
        return r;
    }

    private static Reply blockedContacts(State st, Req q) {
        Member m = st.member(q.get("email"));
        List<Map<String, String>> rows = new ArrayList<>();
        if (m != null) {
            for (String celNo : m.blockedContacts.keySet()) {
                Map<String, String> row = new LinkedHashMap<>();
                row.put("celNo", celNo);
                rows.add(row);
            }
        }
        return Reply.list("blkContactList", rows, rows.size());
    }

    /** Replaces the blocked contacts with savNm="a|b|" / celNo="010..|010..|" (the checked ones). */
    private static Reply blockContacts(State st, Req q) {
        Member m = st.member(q.get("email"));
        if (m == null) return AccountCalls.noMember();
        String[] names = q.get("savNm", "").split("\\|"), numbers = q.get("celNo", "").split("\\|");
        m.blockedContacts.clear();
        for (int i = 0; i < numbers.length; i++) {
            String celNo = numbers[i].replaceAll("[^0-9]", "");
            if (!celNo.isEmpty()) m.blockedContacts.put(celNo, i < names.length ? names[i] : "");
        }
        return Reply.code("M.MEMBER.B01", m.blockedContacts.size() + "개의 연락처를 차단하였습니다.");
    }

    private static Reply unblockContacts(State st, Req q) {
        Member m = st.member(q.get("email"));
        if (m == null) return AccountCalls.noMember();
        m.blockedContacts.clear();
        return Reply.code("M.MEMBER.B02", "차단한 연락처를 모두 삭제하였습니다.");
    }

    /** The pushes the member was sent, newest first. */
    private static Reply pushHistory(State st, Req q) {
        Member m = st.member(q.get("email"));
        List<Map<String, String>> rows = new ArrayList<>();
        List<Push> pushes = m == null ? new ArrayList<>() : st.pushesTo(m.email);
        for (int i = pushes.size() - 1; i >= 0; i--) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("msg", pushes.get(i).data.get("message"));
            row.put("updDtm", pushes.get(i).time);
            row.put("msgTyp", pushes.get(i).data.get("type"));
            rows.add(row);
        }
        return Reply.list("pushList", rows, rows.size());
    }
}
