// Replacement server: the match calls (event notice, today's match sequence, like/dislike, rankers, match lists, opening chat rooms, reports).
package com.seldatix.server;

import com.seldatix.server.ReplacementServer.Reply;
import com.seldatix.server.ReplacementServer.Req;
import com.seldatix.server.State.Eval;
import com.seldatix.server.State.Member;
import com.seldatix.server.State.Room;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Today's match: maxCnt profiles a day (more for berries), of the other sex, not yet evaluated,
 * not blocked by phone number either way. Match lists (lstTyp): "01" members I liked who have not
 * matched me, "02" members who liked me and whom I have not evaluated (locked until opened for
 * berries), "03" members I passed; each entry shows for list.days days (updDt = days left).
 */
final class MatchCalls {
    private MatchCalls() {
    }

    static void register(ReplacementServer s, State st) {
        s.on("get_event_noti", q -> eventNotice(st, q));
        s.on("get_match", q -> getMatch(st, q));
        s.on("set_like", q -> evaluate(st, q, true));
        s.on("set_dislike", q -> evaluate(st, q, false));
        s.on("set_open", q -> openChat(st, q));
        s.on("get_ranker", q -> ranker(st, q));
        s.on("get_more", q -> more(st, q));
        s.on("report", q -> report(st, q));
        s.on("get_match_list", q -> matchList(st, q));
        s.on("set_open_target", q -> openTarget(st, q));
    }

    /** The event of the given type running today (data file event.TYPE=file|from|to). */
    private static Reply eventNotice(State st, Req q) {
        String event = st.data.getProperty("event." + q.get("type", "A"));
        String today = State.format(st.now(), "yyyyMMdd");
        if (event == null) return new Reply().put("rstMsg", "FAIL");
        String[] e = event.split("\\|");
        if (today.compareTo(e[1]) < 0 || today.compareTo(e[2]) > 0) return new Reply().put("rstMsg", "FAIL");
        return new Reply().put("rstMsg", "SUCCESS").put("apdFlNm", e[0]).put("regDt", e[1]).put("eddt", e[2]);
    }

    private static boolean blockedEitherWay(Member a, Member b) {
        return a.blockedContacts.containsKey(b.celNo) || b.blockedContacts.containsKey(a.celNo);
    }

    /** Members today's sequence may still show to m, in join order. */
    private static List<Member> candidates(State st, Member m) {
        List<Member> result = new ArrayList<>();
        for (Member c : st.members.values()) {
            if (c != m && State.active(c) && !c.profile.get("mbrSex").equals(m.profile.get("mbrSex"))
                    && st.eval(m, c) == null && !blockedEitherWay(m, c)
                    && !st.reports.getOrDefault(c.mbrCd, new HashSet<>()).contains(m.mbrCd)) result.add(c);
        }
        return result;
    }

    private static void newDay(State st, Member m) {
        if (!st.today().equals(m.matchDay)) {
            m.matchDay = st.today();
            m.seen = 0;
            m.maxCnt = st.num("match.daily");
            m.current = null;
        }
    }

    private static Reply getMatch(State st, Req q) {
        Member m = st.member(q.get("email"));
        if (m == null) return AccountCalls.noMember();
        newDay(st, m);
        if (m.current != null && (!State.active(m.current) || st.eval(m, m.current) != null)) m.current = null;
        if (m.current == null && m.seen < m.maxCnt) {
            List<Member> candidates = candidates(st, m);
            m.current = candidates.isEmpty() ? null : candidates.get(0);
        }
        if (m.current == null) {
            String msg = m.seen < m.maxCnt ? "지금은 소개해드릴 회원이 없습니다." : "오늘의 매칭이 완료되었습니다.";
            return Reply.code("M.MATCH.L03", msg).put("curSeq", m.maxCnt + 1).put("maxCnt", m.maxCnt);
        }
        Reply r = Reply.ok().put("curSeq", m.seen + 1).put("maxCnt", m.maxCnt);
        st.profile(r, m.current);
        return r;
    }

    /**
     * Like or dislike of tarMbrCd. Every tenth evaluation earns reward.berry (matPntYn=Y). A like
     * of someone who liked me first is a mutual match: a 썸 room (chatTyp 01, not yet open) and
     * M.MATCH.S04 with its chatNo.
     */
    private static Reply evaluate(State st, Req q, boolean like) {
        Member m = st.member(q.get("email"));
        Member t = st.byCode(q.get("tarMbrCd"));
        if (m == null) return AccountCalls.noMember();
        if (t == null || t == m) return Reply.code("M.MATCH.E01", "회원 정보가 없습니다.");
        if (st.eval(m, t) != null) return Reply.code("M.MATCH.S05", "이미 평가한 회원입니다.");
        st.evals.add(new Eval(m, t, like, st.now()));
        newDay(st, m);
        if (m.current == t) {
            m.current = null;
            m.seen++;
        }
        String matPntYn = "N";
        if (++m.evaluations % st.num("reward.evaluations") == 0) {
            st.berry(m, st.num("reward.berry"), "평가 보상");
            matPntYn = "Y";
        }
        Eval back = st.eval(t, m);
        if (like && back != null && back.like) {
            Room room = st.room(m, t, "01");
            if (room == null) room = st.newRoom("01", t, m);
            st.push(t, "MT", m.profile.get("nicNm") + "님과 서로 좋아요! 매칭되었습니다.", "mbrCd", m.mbrCd);
            return Reply.code("M.MATCH.S04", "서로 좋아요! 매칭되었습니다.").put("chatNo", room.chatNo).put("matPntYn", matPntYn);
        }
        if (like) st.push(t, "LK", "회원님을 좋아하는 이성이 있습니다.", "mbrCd", m.mbrCd);
        return Reply.ok().put("matPntYn", matPntYn);
    }

    /**
     * Opens a chat room for price.open berries plus the gift (berry), which the other member
     * receives. With chatNo: the matched 썸 room. Without: the room with tarMbrCd, or a new one
     * of chatTyp (짝사랑 "02" rooms count against the opener's crushChatNo setting, 0 = no limit).
     * A room that is already open is entered without charge.
     */
    private static Reply openChat(State st, Req q) {
        Member m = st.member(q.get("email"));
        if (m == null) return AccountCalls.noMember();
        Room room = st.rooms.get(q.get("chatNo", "-"));
        if (room != null && (room.a != m && room.b != m || !room.left.isEmpty())) room = null;
        Member t = room != null ? room.other(m) : st.byCode(q.get("tarMbrCd"));
        if (t == null || t == m || !State.active(t)) return Reply.code("M.CHAT.E02", "대화할 수 없는 회원입니다.");
        if (room == null) room = st.room(m, t, null);
        String chatTyp = room != null ? room.chatTyp : q.get("chatTyp", "02");
        if (room == null && chatTyp.equals("02")) {
            int limit = Integer.parseInt(m.settings.get("crushChatNo")), open = 0;
            for (Room r : st.rooms.values()) if (r.chatTyp.equals("02") && r.opener == m && !r.left.contains(m)) open++;
            if (limit > 0 && open >= limit) {
                return Reply.code("M.CHAT.E01", "짝사랑 대화방은 " + limit + "개까지 열 수 있습니다.\n대화방 개수 설정을 변경해주세요.");
            }
        }
        if (room == null || !room.open) {
            int gift = q.num("berry", 0);
            if (gift < 0) return Reply.code("M.CHAT.E03", "잘못된 요청입니다.");
            if (m.berry < st.num("price.open") + gift) return Reply.code("M.BERRY.U01", "베리가 부족합니다.");
            st.spend(m, st.num("price.open"), "대화방 열기");
            if (room == null) room = st.newRoom(chatTyp, m, t);
            if (gift > 0) {
                st.spend(m, gift, "베리 선물");
                st.berry(t, gift, "선물 받음");
                room.berryRcCd = "S";
            }
            room.open = true;
            room.opener = m;
            room.gift = gift;
            room.updAt = st.now();
            String type = (room.chatTyp.equals("01") ? "O" : "C") + (gift > 0 ? "2" : "1");
            String msg = m.profile.get("nicNm") + (gift > 0 ? "님이 " + gift + "베리를 선물하며 대화방을 열었습니다." : "님이 대화방을 열었습니다.");
            st.push(t, type, msg, "mbrCd", m.mbrCd, "chatNo", room.chatNo);
        }
        return Reply.ok().put("mbrCd", m.mbrCd).put("chatNo", room.chatNo).put("berryRcCd", room.berryRcCd);
    }

    /** Puts the top-liked member not yet evaluated into today's sequence for price.ranker berries. */
    private static Reply ranker(State st, Req q) {
        Member m = st.member(q.get("email"));
        if (m == null) return AccountCalls.noMember();
        newDay(st, m);
        Member best = null;
        for (Member c : candidates(st, m)) {
            if (c != m.current && st.likeCount(c) > 0 && (best == null || st.likeCount(c) > st.likeCount(best))) best = c;
        }
        if (best == null) return Reply.code("M.MATCH.L02", "지금은 소개해드릴 상위랭커가 없습니다.");
        if (!st.spend(m, st.num("price.ranker"), "상위랭커")) return Reply.code("M.BERRY.U01", "베리가 부족합니다.");
        m.current = best;
        m.maxCnt = Math.max(m.maxCnt, m.seen) + 1;
        return Reply.ok();
    }

    /** match.more more profiles today for price.more berries. */
    private static Reply more(State st, Req q) {
        Member m = st.member(q.get("email"));
        if (m == null) return AccountCalls.noMember();
        newDay(st, m);
        if (candidates(st, m).isEmpty()) return Reply.code("M.MATCH.L05", "더 소개해드릴 회원이 없습니다.");
        if (!st.spend(m, st.num("price.more"), "매칭 더 보기")) return Reply.code("M.BERRY.U01", "베리가 부족합니다.");
        m.maxCnt = Math.max(m.maxCnt, m.seen) + st.num("match.more");
        return Reply.ok();
    }

    /** A report (blkCd); report.limit reporters restrict the member (login M.LOGIN.L09). */
    private static Reply report(State st, Req q) {
        Member m = st.member(q.get("email"));
        Member t = st.byCode(q.get("tarMbrCd"));
        if (m == null) return AccountCalls.noMember();
        if (t == null || t == m || q.get("blkCd", "").isEmpty()) return Reply.code("M.REPORT.E01", "신고할 수 없는 회원입니다.");
        if (!st.reports.computeIfAbsent(t.mbrCd, k -> new HashSet<>()).add(m.mbrCd)) {
            return Reply.code("M.REPORT.E02", "이미 신고한 회원입니다.");
        }
        if (st.reports.get(t.mbrCd).size() >= st.num("report.limit")) t.reported = true;
        return Reply.code("M.REPORT.C01", "신고가 접수되었습니다.");
    }

    private static long daysLeft(State st, Eval e) {
        return st.num("list.days") - Duration.between(e.at, st.now()).toDays();
    }

    /** The match list lstTyp, newest first, pages of 9. */
    private static Reply matchList(State st, Req q) {
        Member m = st.member(q.get("email"));
        if (m == null) return Reply.list("matchList", new ArrayList<>(), 0);
        String lstTyp = q.get("lstTyp", "01");
        List<Map<String, String>> rows = new ArrayList<>();
        for (int i = st.evals.size() - 1; i >= 0; i--) {
            Eval e = st.evals.get(i);
            Member other = lstTyp.equals("02") ? e.from : e.to;
            if ((lstTyp.equals("02") ? e.to : e.from) != m || !State.active(other) || daysLeft(st, e) <= 0) continue;
            Eval theirs = st.eval(other, m);
            boolean in = lstTyp.equals("01") ? e.like && !(theirs != null && theirs.like)
                    : lstTyp.equals("02") ? e.like && st.eval(m, other) == null : !e.like;
            if (!in) continue;
            Map<String, String> row = new LinkedHashMap<>();
            row.put("tarMbrCd", other.mbrCd);
            row.put("nicNm", other.profile.get("nicNm"));
            row.put("areaCd", other.profile.get("areaCd"));
            row.put("age", String.valueOf(st.age(other)));
            row.put("repPic", other.photos[0]);
            row.put("updDt", String.valueOf(daysLeft(st, e)));
            row.put("chkYn", !lstTyp.equals("02") || m.unlocked.contains(other.mbrCd) ? "Y" : "N");
            rows.add(row);
        }
        return Reply.list("matchList", State.page(rows, q.num("cmPageNo", 1), 9), rows.size());
    }

    /**
     * The profile of tarMbrCd (mbrCd is the target's, ReportActivity reports it). A locked "02"
     * entry opens here with a profile view bought through http_set_berry LG105.
     */
    private static Reply openTarget(State st, Req q) {
        Member m = st.member(q.get("email"));
        Member t = st.byCode(q.get("tarMbrCd"));
        if (m == null) return AccountCalls.noMember();
        if (t == null || !State.complete(t)) return Reply.code("M.MATCH.E01", "회원 정보가 없습니다.");
        if ("02".equals(q.get("lstTyp")) && !m.unlocked.contains(t.mbrCd) && m.viewCredits > 0) {
            m.viewCredits--;
            m.unlocked.add(t.mbrCd);
        }
        Reply r = Reply.ok();
        st.profile(r, t);
        return r;
    }
}
