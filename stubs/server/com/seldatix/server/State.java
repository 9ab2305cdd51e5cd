// Replacement server: its state in memory (members, evaluations, chat rooms, berries, pushes and texts it would send) and the fixed data of server.properties.
package com.seldatix.server;

import com.seldatix.server.ReplacementServer.Reply;
import com.seldatix.server.ReplacementServer.Req;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.imageio.ImageIO;

public class State {
    static final ZoneId ZONE = ZoneId.of("Asia/Seoul");
    /** The profile fields, in the order the replies carry them. */
    static final String[] PROFILE = {"nicNm", "mbrSex", "areaCd", "school", "bTyp", "rlgCd", "skYn", "alcCd",
            "birDt", "height", "bodTypCd", "perCd1", "perCd2", "perCd3", "major", "job"};
    static final String[] SETTINGS = {"crushChatNo", "matAlmYn", "msgAlmYn", "crushMsgAlmYn", "notiAlmYn"};

    final Properties data = new Properties();
    final Map<String, Member> members = new LinkedHashMap<>();    // by e-mail, in join order
    final Map<String, byte[]> photos = new HashMap<>();           // by file name without extension
    final List<Eval> evals = new ArrayList<>();
    final Map<String, Room> rooms = new LinkedHashMap<>();        // by chatNo
    final List<Push> pushes = new ArrayList<>();
    final List<String[]> texts = new ArrayList<>();               // {celNo, yyyyMMdd, text}
    final Map<String, String> certCodes = new HashMap<>();        // celNo -> last code texted
    final Set<String> creditedPurchases = new HashSet<>();        // purchase tokens already credited
    final Set<String> verifiedPurchases = new HashSet<>();        // purchase tokens whose signature was checked
    final Map<String, Set<String>> reports = new HashMap<>();     // reported mbrCd -> reporters
    long clockOffset;
    private int mSeq;

    public static class Member {
        final String mbrCd, email;
        String pwd, name, celNo, dvId;
        final Map<String, String> profile = new HashMap<>();
        final String[] photos = new String[6];
        int berry, failures, evaluations, viewCredits, editCredits;
        boolean tmpPwd, blocked, reported, dormant;
        LocalDateTime leftAt, restoreAt;
        LocalDate lastLogin;
        final List<String[]> berryLog = new ArrayList<>();         // {berry, berryTyp, creDt}
        final Map<String, String> settings = new LinkedHashMap<>();
        final Map<String, String> blockedContacts = new LinkedHashMap<>(); // celNo -> saved name
        final Set<String> unlocked = new HashSet<>();              // mbrCds opened in the "02" list
        final Set<String> usedCoupons = new HashSet<>();
        LocalDate matchDay;                                        // today's match sequence
        int seen, maxCnt;
        Member current;

        Member(String mbrCd, String email) {
            this.mbrCd = mbrCd;
            this.email = email;
        }
    }

    static class Eval {
        final Member from, to;
        final boolean like;
        final LocalDateTime at;

        Eval(Member from, Member to, boolean like, LocalDateTime at) {
            this.from = from;
            this.to = to;
            this.like = like;
            this.at = at;
        }
    }

    static class Room {
        final String chatNo, chatTyp;
        final Member a, b;
        boolean open;
        Member opener;
        int gift;
        String berryRcCd = "I";
        final List<String[]> msgs = new ArrayList<>();             // {mbrCd, msg, yyyyMMddHHmmss}
        final Map<Member, Integer> read = new HashMap<>();         // messages seen by each member
        final Set<Member> left = new HashSet<>();
        LocalDateTime updAt;

        Room(String chatNo, String chatTyp, Member a, Member b) {
            this.chatNo = chatNo;
            this.chatTyp = chatTyp;
            this.a = a;
            this.b = b;
        }

        Member other(Member m) {
            return m == a ? b : a;
        }
    }

    /** A push the server would have sent through FCM: the device and the data message. */
    public static class Push {
        public final String email, dvId, time;
        public final Map<String, String> data;

        Push(String email, String dvId, String time, Map<String, String> data) {
            this.email = email;
            this.dvId = dvId;
            this.time = time;
            this.data = data;
        }
    }

    State() {
        try (Reader r = new InputStreamReader(State.class.getResourceAsStream("server.properties"), StandardCharsets.UTF_8)) {
            data.load(r);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (int i = 1; data.containsKey("member." + i); i++) seed(data.getProperty("member." + i).split("\\|"));
    }

    /** A complete member of the data file: email|password|name|celNo|then PROFILE in order|berry|photo colour. */
    private void seed(String[] f) {
        Member m = newMember(f[0], sha256(f[1]), f[2], f[3]);
        for (int i = 0; i < PROFILE.length; i++) m.profile.put(PROFILE[i], f[4 + i]);
        if (!f[4 + PROFILE.length].equals("0")) berry(m, Integer.parseInt(f[4 + PROFILE.length]), "적립");
        BufferedImage img = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
        int colour = Integer.parseInt(f[5 + PROFILE.length], 16);
        for (int y = 0; y < 400; y++) for (int x = 0; x < 300; x++) img.setRGB(x, y, colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        m.photos[0] = savePhoto(m, 1, out.toByteArray());
        m.photos[1] = savePhoto(m, 2, out.toByteArray());
    }

    // ---- clock, data file, formats ----

    LocalDateTime now() {
        return LocalDateTime.ofInstant(Instant.now().plusMillis(clockOffset), ZONE);
    }

    LocalDate today() {
        return now().toLocalDate();
    }

    static String format(LocalDateTime time, String pattern) {
        return time.format(DateTimeFormatter.ofPattern(pattern));
    }

    int num(String key) {
        return Integer.parseInt(data.getProperty(key).trim());
    }

    byte[] page(String name) {
        String page = data.getProperty("page." + name);
        return page == null ? null : page.getBytes(StandardCharsets.UTF_8);
    }

    static String sha256(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static <T> List<T> page(List<T> all, int pageNo, int size) {
        int from = Math.max(pageNo - 1, 0) * size;
        return from >= all.size() ? Collections.<T>emptyList() : all.subList(from, Math.min(all.size(), from + size));
    }

    // ---- members ----

    Member newMember(String email, String pwd, String name, String celNo) {
        Member m = new Member(String.format("M%05d", ++mSeq), email);
        m.pwd = pwd;
        m.name = name;
        m.celNo = celNo;
        m.settings.put("crushChatNo", data.getProperty("crush.rooms"));
        for (int i = 1; i < SETTINGS.length; i++) m.settings.put(SETTINGS[i], "Y");
        members.put(email, m);
        return m;
    }

    Member member(String email) {
        return email == null ? null : members.get(email);
    }

    Member byCode(String mbrCd) {
        for (Member m : members.values()) if (m.mbrCd.equals(mbrCd)) return m;
        return null;
    }

    /** Basic info and the two required photos are in (set by http_set_detail). */
    static boolean complete(Member m) {
        return m.profile.containsKey("nicNm") && m.photos[0] != null && m.photos[1] != null;
    }

    /** Shown to others: complete, not withdrawn, dormant, blocked or reported. */
    static boolean active(Member m) {
        return complete(m) && m.leftAt == null && !m.dormant && !m.blocked && !m.reported;
    }

    int age(Member m) {
        try {
            LocalDate birth = LocalDate.parse(m.profile.get("birDt"), DateTimeFormatter.BASIC_ISO_DATE);
            return Period.between(birth, today()).getYears();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Puts the member's profile into a flat reply: mbrCd, the PROFILE fields, age and the photos it has. */
    void profile(Reply r, Member m) {
        r.put("mbrCd", m.mbrCd);
        for (String key : PROFILE) r.put(key, m.profile.get(key));
        r.put("age", age(m));
        for (int i = 0; i < 6; i++) r.put("mbrPicFlNm" + (i + 1), m.photos[i]);
    }

    /** Members who liked this member, ever. */
    int likeCount(Member m) {
        int n = 0;
        for (Eval e : evals) if (e.to == m && e.like) n++;
        return n;
    }

    Eval eval(Member from, Member to) {
        for (Eval e : evals) if (e.from == from && e.to == to) return e;
        return null;
    }

    /** The room of this type between two members that neither has left, or null. */
    Room room(Member a, Member b, String chatTyp) {
        for (Room r : rooms.values()) {
            if ((r.a == a && r.b == b || r.a == b && r.b == a) && r.left.isEmpty()
                    && (chatTyp == null || r.chatTyp.equals(chatTyp))) return r;
        }
        return null;
    }

    Room newRoom(String chatTyp, Member a, Member b) {
        Room r = new Room(String.valueOf(rooms.size() + 1), chatTyp, a, b);
        r.updAt = now();
        rooms.put(r.chatNo, r);
        return r;
    }

    // ---- photos ----

    String savePhoto(Member m, int slot, byte[] bytes) {
        String stem = m.mbrCd + "_" + slot + "_" + (photos.size() + 1);
        photos.put(stem, bytes);
        return stem + ".jpg";
    }

    /** A stored photo by any name that starts with its stem ("M00001_1_3", ".jpg", ".jpg.jpg"). */
    byte[] photo(String name) {
        int dot = name.indexOf('.');
        return photos.get(dot < 0 ? name : name.substring(0, dot));
    }

    /** Applies photo file parts mbrPicFl1..6 and "delete" values of mbrPicFlNm1..6. */
    void applyPhotos(Member m, Req q) {
        for (int i = 1; i <= 6; i++) {
            byte[] file = q.files.get("mbrPicFl" + i);
            if (file != null) {
                m.photos[i - 1] = savePhoto(m, i, file);
            } else if ("delete".equals(q.get("mbrPicFlNm" + i))) {
                m.photos[i - 1] = null;
            }
        }
    }

    // ---- berries ----

    /** Changes the balance and records the change for the history (http_get_berry_list). */
    void berry(Member m, int delta, String berryTyp) {
        m.berry += delta;
        m.berryLog.add(new String[]{String.valueOf(delta), berryTyp, format(now(), "yyyy.MM.dd HH:mm")});
    }

    /** Spends berries if the balance allows it. */
    boolean spend(Member m, int amount, String berryTyp) {
        if (m.berry < amount) return false;
        berry(m, -amount, berryTyp);
        return true;
    }

    // ---- what it would send: texts and pushes ----

    void text(String celNo, String text) {
        texts.add(new String[]{celNo, today().toString(), text});
    }

    int textsToday(String celNo) {
        int n = 0;
        for (String[] t : texts) if (t[0].equals(celNo) && t[1].equals(today().toString())) n++;
        return n;
    }

    List<String> smsTo(String celNo) {
        List<String> result = new ArrayList<>();
        for (String[] t : texts) if (t[0].equals(celNo)) result.add(t[2]);
        return result;
    }

    /**
     * Records a push to the member's device: data keys type, message, silent ("Y" when the
     * member's alarm setting for this type is off) and the extra key/value pairs.
     */
    void pushDevice(Member to, String dvId, String type, String message, String... keyValues) {
        String setting;
        switch (type) {
            case "LK": case "MT": setting = "matAlmYn"; break;
            case "NM": case "O1": case "O2": setting = "msgAlmYn"; break;
            case "CM": case "C1": case "C2": setting = "crushMsgAlmYn"; break;
            case "NT": setting = "notiAlmYn"; break;
            default: setting = null;
        }
        Map<String, String> d = new LinkedHashMap<>();
        d.put("type", type);
        d.put("message", message);
        d.put("silent", setting != null && "N".equals(to.settings.get(setting)) ? "Y" : "N");
        for (int i = 0; i + 1 < keyValues.length; i += 2) d.put(keyValues[i], keyValues[i + 1]);
        pushes.add(new Push(to.email, dvId, format(now(), "yyyy.MM.dd HH:mm"), d));
    }

    void push(Member to, String type, String message, String... keyValues) {
        pushDevice(to, to.dvId, type, message, keyValues);
    }

    List<Push> pushesTo(String email) {
        List<Push> result = new ArrayList<>();
        for (Push p : pushes) if (p.email.equals(email)) result.add(p);
        return result;
    }
}
