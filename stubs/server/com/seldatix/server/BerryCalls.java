// Replacement server: the berry calls (balance, products, store purchases credited once each, coupons, paid unlocks, history).
package com.seldatix.server;

import com.seldatix.server.ReplacementServer.Reply;
import com.seldatix.server.ReplacementServer.Req;
import com.seldatix.server.State.Member;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BerryCalls {
    private BerryCalls() {
    }

    static void register(ReplacementServer s, State st) {
        s.on("get_berry", q -> balance(st, q));
        s.on("get_product_list", q -> products(st));
        s.on("set_verify_berry", q -> verify(st, q));
        s.on("set_buy_berry", q -> buy(st, q));
        s.on("set_use_coupon", q -> coupon(st, q));
        s.on("set_berry", q -> use(st, q));
        s.on("get_berry_list", q -> history(st, q));
    }

    private static Reply balance(State st, Req q) {
        Member m = st.member(q.get("email"));
        return m == null ? AccountCalls.noMember() : Reply.ok().put("berry", m.berry);
    }

    /** product.N = pdCd|pdNm|pdFee|pdForFee|berry|inAppId of the data file. */
    private static List<String[]> productData(State st) {
        List<String[]> result = new ArrayList<>();
        for (int i = 1; st.data.containsKey("product." + i); i++) result.add(st.data.getProperty("product." + i).split("\\|"));
        return result;
    }

    private static Reply products(State st) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (String[] p : productData(st)) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("pdCd", p[0]);
            row.put("pdNm", p[1]);
            row.put("pdFee", p[2]);
            row.put("pdForFee", p[3]);
            row.put("berry", p[4]);
            row.put("inAppId", p[5]);
            rows.add(row);
        }
        return Reply.list("pdList", rows, rows.size());
    }

    private static String json(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json == null ? "" : json);
        return m.find() ? m.group(1) : "";
    }

    /**
     * The product of a store purchase (INAPP_PURCHASE_DATA) made by this member and not yet
     * credited, or null.
     */
    private static String[] purchase(State st, Member m, String signedData) {
        String token = json(signedData, "purchaseToken"), payload = json(signedData, "developerPayload");
        if (token.isEmpty() || st.creditedPurchases.contains(token) || !(payload.isEmpty() || payload.equals(m.email))) return null;
        for (String[] p : productData(st)) if (p[5].equals(json(signedData, "productId"))) return p;
        return null;
    }

    /** The store's signature of the purchase data: Base64 of its SHA-256 (the billing stand-in signs so). */
    private static String signature(String signedData) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signedData.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply verify(State st, Req q) {
        Member m = st.member(q.get("email"));
        if (m == null) return AccountCalls.noMember();
        String signedData = q.get("signedData", "");
        if (!q.get("signature", "").equals(signature(signedData)) || purchase(st, m, signedData) == null) {
            return Reply.code("M.BERRY.A02", "구매 정보를 확인할 수 없습니다.");
        }
        st.verifiedPurchases.add(json(signedData, "purchaseToken"));
        return Reply.code("M.BERRY.A01", "구매 정보가 확인되었습니다.");
    }

    /** Credits a verified, consumed purchase once (pdCd = the store product id). */
    private static Reply buy(State st, Req q) {
        Member m = st.member(q.get("email"));
        if (m == null) return AccountCalls.noMember();
        String[] p = purchase(st, m, q.get("signedData"));
        if (p == null || !p[5].equals(q.get("pdCd")) || !st.verifiedPurchases.contains(json(q.get("signedData"), "purchaseToken"))) {
            return Reply.code("M.BERRY.R02", "결제 정보가 올바르지 않습니다.");
        }
        st.creditedPurchases.add(json(q.get("signedData"), "purchaseToken"));
        st.berry(m, Integer.parseInt(p[4]), "구매");
        return Reply.code("M.BERRY.R01", p[4] + "베리가 충전되었습니다.").put("berry", m.berry);
    }

    /** coupon.NUMBER = berries of the data file, once per member. */
    private static Reply coupon(State st, Req q) {
        Member m = st.member(q.get("email"));
        if (m == null) return AccountCalls.noMember();
        String number = q.get("copnNo", "").trim().toUpperCase();
        String berry = st.data.getProperty("coupon." + number);
        if (number.isEmpty() || berry == null) return Reply.code("M.COUPON.U01", "유효하지 않은 쿠폰번호입니다.");
        if (!m.usedCoupons.add(number)) return Reply.code("M.COUPON.U03", "이미 사용한 쿠폰입니다.");
        st.berry(m, Integer.parseInt(berry), "쿠폰");
        return Reply.code("M.COUPON.U02", berry + "베리가 적립되었습니다.").put("berry", m.berry);
    }

    /**
     * Spends berries on a paid unlock (use.pdCd = berries|label|view or edit): "view" opens one
     * locked member of the "02" list, "edit" one locked profile field.
     */
    private static Reply use(State st, Req q) {
        Member m = st.member(q.get("email"));
        if (m == null) return AccountCalls.noMember();
        String use = st.data.getProperty("use." + q.get("pdCd"));
        if (use == null) return Reply.code("M.BERRY.E01", "잘못된 상품입니다.");
        String[] u = use.split("\\|");
        if (!st.spend(m, Integer.parseInt(u[0]), u[1])) return Reply.code("M.BERRY.U01", "베리가 부족합니다.");
        if (u[2].equals("view")) m.viewCredits++;
        else m.editCredits++;
        return Reply.code("M.BERRY.R01", u[0] + "베리를 사용하였습니다.").put("berry", m.berry);
    }

    /** Every berry change, newest first (pages of 20 when cmPageNo is sent). */
    private static Reply history(State st, Req q) {
        Member m = st.member(q.get("email"));
        List<Map<String, String>> rows = new ArrayList<>();
        for (int i = m == null ? -1 : m.berryLog.size() - 1; i >= 0; i--) {
            String[] log = m.berryLog.get(i);
            Map<String, String> row = new LinkedHashMap<>();
            row.put("berry", log[0]);
            row.put("berryTyp", log[1]);
            row.put("creDt", log[2]);
            rows.add(row);
        }
        int total = rows.size();
        if (q.get("cmPageNo") != null) rows = State.page(rows, q.num("cmPageNo", 1), 20);
        return Reply.list("berryList", rows, total);
    }
}
