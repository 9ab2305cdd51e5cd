// Replacement server: the account calls (login and its branches, join with SMS check, passwords, status, profile and photos).
package com.seldatix.server;

import com.seldatix.server.ReplacementServer.Reply;
import com.seldatix.server.ReplacementServer.Req;
import com.seldatix.server.State.Member;

import java.security.SecureRandom;

final class AccountCalls {
    private static final String[] LOCKED = {"nicNm", "school", "birDt"};
    private static final SecureRandom RANDOM = new SecureRandom();

    private AccountCalls() {
    }

    static void register(ReplacementServer s, State st) {
        s.on("login", q -> login(st, q, true));
        s.on("auto_login", q -> login(st, q, false));
        s.on("set_resotre_mbr", q -> restore(st, q));
        s.on("find_pwd", q -> findPwd(st, q));
        s.on("change_pwd", q -> changePwd(st, q));
        s.on("change_status", q -> changeStatus(st, q));
        s.on("check_phone_num", q -> checkPhone(st, q));
        s.on("check_cert", q -> checkCert(st, q));
        s.on("check_nick", q -> checkNick(st, q));
        s.on("join", q -> join(st, q));
        s.on("set_detail", q -> setDetail(st, q));
        s.on("set_change_photo", q -> changePhoto(st, q));
        s.on("get_profile", q -> getProfile(st, q));
        s.on("get_detail", q -> getDetail(st, q));
        s.on("set_change_detail", q -> changeDetail(st, q));
    }

    static Reply noMember() {
        return Reply.code("M.LOGIN.L02", "가입되지 않은 이메일입니다.");
    }

    /**
     * http_login (pwd checked) and http_auto_login (the device id must be the member's). The
     * codes are the ones LoginActivity branches on.
     */
    private static Reply login(State st, Req q, boolean withPwd) {
        Member m = st.member(q.get("email"));
        if (m == null) return noMember();
        if (m.failures >= 5) return Reply.code("M.LOGIN.L03", "비밀번호를 5회 틀렸습니다.");
        if (withPwd && !m.pwd.equals(q.get("pwd"))) {
            m.failures++;
            return m.failures >= 5 ? Reply.code("M.LOGIN.L03", "비밀번호를 5회 틀렸습니다.")
                    : Reply.code("M.LOGIN.L01", "비밀번호가 틀렸습니다. (" + m.failures + "/5)");
        }
        if (m.restoreAt != null && !st.now().isBefore(m.restoreAt)) {
            m.leftAt = null;
            m.restoreAt = null;
        }
        if (m.restoreAt != null) return Reply.code("M.LOGIN.C10", "회원 복구 신청이 처리 중입니다.");
        if (m.leftAt != null) return Reply.code("M.LOGIN.L11", "탈퇴한 회원입니다.");
        if (m.blocked) return Reply.code("M.LOGIN.L04", "로그인이 제한된 회원입니다.");
        if (m.reported) return Reply.code("M.LOGIN.L09", "신고가 접수되어 이용이 제한된 회원입니다.");
        if (m.dormant) return Reply.code("M.LOGIN.L10", "휴면 상태의 회원입니다.\n휴면을 해제한 후 로그인해주세요.");
        String dvId = q.get("dvId", "");
        if (!withPwd && !dvId.equals(m.dvId)) {
            return Reply.code("M.LOGIN.L16", "다른 기기에서 로그인하였습니다.\n다시 로그인해주세요.");
        }
        m.failures = 0;
        if (!dvId.isEmpty() && m.dvId != null && !m.dvId.isEmpty() && !dvId.equals(m.dvId)) {
            st.pushDevice(m, m.dvId, "DC", "다른 기기에서 로그인하여 로그아웃되었습니다.");
        }
        if (!dvId.isEmpty()) m.dvId = dvId;
        if (!State.complete(m)) return Reply.code("M.LOGIN.L06", "회원기본정보미입력입니다.");
        Reply r = Reply.ok().put("mbrCd", m.mbrCd);
        if (!st.today().equals(m.lastLogin)) {
            m.lastLogin = st.today();
            st.berry(m, st.num("berry.login"), "출석 선물");
            r.put("cmMsg", "오늘 첫 로그인으로 베리 선물드립니다.");
        }
        if (m.tmpPwd) r.put("tmpPwdYn", "Y");
        return r;
    }

    /** Restore request of a withdrawn member: done at noon of the next day (the next login after it). */
    private static Reply restore(State st, Req q) {
        Member m = st.member(q.get("email"));
        if (m == null) return noMember();
        if (m.leftAt == null) return Reply.code("M.LOGIN.L13", "탈퇴한 회원이 아닙니다.");
        m.restoreAt = st.today().plusDays(1).atTime(12, 0);
        return Reply.code("M.LOGIN.C10", "회원 복구 신청이 완료되었습니다.");
    }

    /** Texts a temporary password; the member's next logins carry tmpPwdYn=Y until it is changed. */
    private static Reply findPwd(State st, Req q) {
        Member m = st.member(q.get("email"));
        if (m == null || !m.celNo.equals(q.get("celNo"))) {
            return Reply.code("M.LOGIN.L05", "가입 정보와 일치하는 회원이 없습니다.");
        }
        StringBuilder tmp = new StringBuilder();
        for (int i = 0; i < 8; i++) tmp.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(RANDOM.nextInt(31)));
        m.pwd = State.sha256(tmp.toString());
        m.tmpPwd = true;
        m.failures = 0;
        st.text(m.celNo, "임시 비밀번호는 " + tmp + " 입니다. 로그인 후 비밀번호를 변경해주세요.");
        return Reply.code("M.LOGIN.C02", "임시 비밀번호를 문자로 보내드렸습니다.");
    }

    private static Reply changePwd(State st, Req q) {
        Member m = st.member(q.get("email"));
        if (m == null) return noMember();
        if (!m.pwd.equals(q.get("pwd"))) return Reply.code("M.LOGIN.L07", "기존 비밀번호가 일치하지 않습니다.");
        if (q.get("chgPwd", "").length() != 64) return Reply.code("M.LOGIN.L08", "새 비밀번호를 입력해주세요.");
        m.pwd = q.get("chgPwd");
        m.tmpPwd = false;
        return Reply.code("M.LOGIN.C01", "비밀번호가 변경되었습니다.");
    }

    /** stat 01 + leavYn=Y: withdraw; stat 03 + dorYn=Y/N: dormancy on/off. */
    private static Reply changeStatus(State st, Req q) {
        Member m = st.member(q.get("email"));
        if (m == null) return noMember();
        if ("01".equals(q.get("stat")) && "Y".equals(q.get("leavYn"))) {
            m.leftAt = st.now();
            return Reply.code("M.LOGIN.C04", "회원 탈퇴가 완료되었습니다.");
        } else if ("03".equals(q.get("stat")) && "Y".equals(q.get("dorYn"))) {
            m.dormant = true;
            return Reply.code("M.LOGIN.C08", "휴면 처리가 완료되었습니다.");
        } else if ("03".equals(q.get("stat")) && "N".equals(q.get("dorYn"))) {
            if (!m.dormant) return Reply.code("M.LOGIN.L12", "휴면 상태가 아닙니다.");
            m.dormant = false;
            // DormantClearActivity sends the login it was given: with the right password its device becomes the
            // member's, as the login would have made it, so the automatic login that follows is let in
            if (m.pwd.equals(q.get("pwd")) && !q.get("dvId", "").isEmpty()) m.dvId = q.get("dvId");
            return Reply.code("M.LOGIN.C09", "휴면 상태가 해제되었습니다.");
        }
        return Reply.code("M.COMMON.E01", "잘못된 요청입니다.");
    }

    private static Member byPhone(State st, String celNo) {
        for (Member m : st.members.values()) if (m.celNo.equals(celNo) && m.leftAt == null) return m;
        return null;
    }

    private static Reply checkPhone(State st, Req q) {
        String celNo = q.get("celNo", "");
        if (!celNo.matches("01[016789][0-9]{7,8}")) return Reply.code("M.SMSCERT.M04", "휴대폰번호를 정확히 입력해주세요.");
        if (st.member(q.get("email")) != null) return Reply.code("M.SMSCERT.M04", "이미 가입된 이메일입니다.");
        if (byPhone(st, celNo) != null) return Reply.code("M.SMSCERT.M03", "이미 가입된 휴대폰번호입니다.");
        return Reply.code("M.SMSCERT.M02", "가입가능한 전화번호입니다.");
    }

    /** Texts the code the app made (smsCertNo), three times a day per number. */
    private static Reply checkCert(State st, Req q) {
        String celNo = q.get("celNo", "");
        if (st.textsToday(celNo) >= st.num("cert.daily")) {
            return Reply.code("M.SMSCERT.M01", "인증은 하루 " + st.num("cert.daily") + "회로 제한되어 있습니다.");
        }
        st.certCodes.put(celNo, q.get("smsCertNo"));
        st.text(celNo, "인증번호 [" + q.get("smsCertNo") + "]를 입력해주세요.");
        return Reply.code("M.SMSCERT.C01", "인증번호를 전송하였습니다.");
    }

    private static boolean nickTaken(State st, String nicNm, Member self) {
        for (Member m : st.members.values()) if (m != self && nicNm.equals(m.profile.get("nicNm"))) return true;
        return false;
    }

    private static Reply checkNick(State st, Req q) {
        String nicNm = q.get("nicNm", "");
        if (nicNm.length() < 2 || nicNm.length() > 10 || nickTaken(st, nicNm, st.member(q.get("email")))) {
            return Reply.code("M.JOIN.S06", "이미 사용중인 닉네임입니다.");
        }
        return Reply.code("M.JOIN.S05", "사용 가능한 닉네임입니다.");
    }

    private static Reply join(State st, Req q) {
        String email = q.get("email", ""), celNo = q.get("celNo", "");
        if (!email.contains("@") || q.get("pwd", "").length() != 64 || q.get("mbrNm", "").isEmpty()) {
            return Reply.code("M.JOIN.E01", "가입 정보를 모두 입력해주세요.");
        }
        if (st.member(email) != null) return Reply.code("M.JOIN.S01", "이미 가입된 이메일입니다.");
        if (byPhone(st, celNo) != null) return Reply.code("M.JOIN.S02", "이미 가입된 휴대폰번호입니다.");
        if (!q.get("smsCertNo", "-").equals(st.certCodes.get(celNo))) {
            return Reply.code("M.JOIN.S03", "인증번호가 일치하지 않습니다.");
        }
        st.certCodes.remove(celNo);
        Member m = st.newMember(email, q.get("pwd"), q.get("mbrNm"), celNo);
        m.dvId = q.get("dvId");
        return Reply.code("M.JOIN.C01", "회원가입을 완료하였습니다.").put("mbrCd", m.mbrCd);
    }

    /** The basic and appeal info and photos of the join (or of a login that lacked them). */
    private static Reply setDetail(State st, Req q) {
        Member m = st.member(q.get("email"));
        if (m == null) return noMember();
        boolean first = !State.complete(m);
        if (nickTaken(st, q.get("nicNm", ""), m)) return Reply.code("M.JOIN.S06", "이미 사용중인 닉네임입니다.");
        for (String key : State.PROFILE) {
            if (q.get(key, "").isEmpty()) return Reply.code("M.JOIN.E01", "회원정보를 모두 입력해주세요.");
        }
        String[] before = m.photos.clone();
        st.applyPhotos(m, q);
        if (m.photos[0] == null || m.photos[1] == null) {
            System.arraycopy(before, 0, m.photos, 0, 6);
            return Reply.code("M.JOIN.E02", "대표 및 필수 사진을 모두 등록해주세요.");
        }
        for (String key : State.PROFILE) m.profile.put(key, q.get(key));
        if (!q.get("dvId", "").isEmpty()) m.dvId = q.get("dvId");
        return first ? Reply.code("M.JOIN.C02", "회원가입이 완료되었습니다.")
                : Reply.code("M.JOIN.C03", "회원정보가 등록되었습니다.");
    }

    private static Reply changePhoto(State st, Req q) {
        Member m = st.member(q.get("email"));
        if (m == null) return noMember();
        String[] before = m.photos.clone();
        st.applyPhotos(m, q);
        if (m.photos[0] == null || m.photos[1] == null) {
            System.arraycopy(before, 0, m.photos, 0, 6);
            return Reply.code("M.MEMBER.E03", "대표 및 필수 사진은 삭제할 수 없습니다.");
        }
        return Reply.code("M.MEMBER.C03", "요청하신 프로필 사진변경이 완료되었습니다.");
    }

    /** My page (Fragment4): own profile, balance and how many liked me. */
    private static Reply getProfile(State st, Req q) {
        Member m = st.member(q.get("email"));
        if (m == null) return noMember();
        Reply r = Reply.ok();
        st.profile(r, m);
        return r.put("berry", m.berry).put("likeCnt", st.likeCount(m));
    }

    private static Reply getDetail(State st, Req q) {
        Member m = st.member(q.get("email"));
        if (m == null) return noMember();
        Reply r = Reply.ok();
        st.profile(r, m);
        return r;
    }

    /**
     * Profile edit. Nickname, school and birth date stay as they were unless a paid unlock
     * (http_set_berry LG204) is left for each changed one.
     */
    private static Reply changeDetail(State st, Req q) {
        Member m = st.member(q.get("email"));
        if (m == null) return noMember();
        int locked = 0;
        for (String key : LOCKED) {
            if (!q.get(key, "").isEmpty() && !q.get(key).equals(m.profile.get(key))) locked++;
        }
        if (locked > m.editCredits) return Reply.code("M.MEMBER.E02", "닉네임, 학교, 생일은 베리를 사용한 후 변경할 수 있습니다.");
        if (nickTaken(st, q.get("nicNm", ""), m)) return Reply.code("M.JOIN.S06", "이미 사용중인 닉네임입니다.");
        m.editCredits -= locked;
        for (String key : State.PROFILE) {
            if (!q.get(key, "").isEmpty() && !key.equals("mbrSex")) m.profile.put(key, q.get(key));
        }
        return Reply.code("M.MEMBER.C01", "회원정보가 수정되었습니다.");
    }
}
