// Replacement for the app's own server (not obtainable): multipart POST calls answered in XML, photos and pages by GET. JDK HttpServer only.
package com.seldatix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every R.string.http_X of the app is a multipart POST to /X; the reply is XML in the shapes the
 * app's three task classes parse. GET /photo/NAME serves stored photos, GET /PAGE the pages of the
 * data file (notice.html, the event pages). Call groups register their handlers with {@link #on}.
 *
 * Start: java -cp target/test-classes com.seldatix.server.ReplacementServer [port]
 * (default 8080, or -Dserver.port=...). Tests: ReplacementServer.start(port) ... stop().
 */
public class ReplacementServer {
    private static final String TAG = "ReplacementServer";

    /** One server call: computes the reply from the request and the state. */
    public interface Call {
        Reply handle(Req q);
    }

    private final Map<String, Call> mCalls = new HashMap<>();
    private final State mState = new State();
    private HttpServer mHttp;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("server.port", 8080);
        start(port);
        System.out.println(TAG + ": http://127.0.0.1:" + port + "/ (Ctrl-C stops it)");
    }

    public static ReplacementServer start(int port) throws IOException {
        ReplacementServer server = new ReplacementServer();
        AccountCalls.register(server, server.mState);
        MatchCalls.register(server, server.mState);
        ChatCalls.register(server, server.mState);
        BerryCalls.register(server, server.mState);
        SettingCalls.register(server, server.mState);
        server.mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.mHttp.createContext("/", server::handle);
        server.mHttp.start();
        return server;
    }

    public void stop() {
        mHttp.stop(0);
    }

    public int port() {
        return mHttp.getAddress().getPort();
    }

    /** Registers the handler of /name (the R.string name without "http_"). */
    public void on(String name, Call call) {
        mCalls.put(name, call);
    }

    // ---- test hooks: real actions on the server, through the same code as the HTTP calls ----

    /** Runs call /name with the given key/value pairs, as another member or client would. */
    public Reply call(String name, String... keyValues) {
        Req q = new Req();
        for (int i = 0; i + 1 < keyValues.length; i += 2) q.text.put(keyValues[i], keyValues[i + 1]);
        synchronized (mState) {
            return mCalls.get(name).handle(q);
        }
    }

    /** The text messages the server would have sent to this phone number, oldest first. */
    public List<String> sms(String celNo) {
        synchronized (mState) {
            return mState.smsTo(celNo);
        }
    }

    /** The pushes the server would have sent to this member (any of its devices), oldest first. */
    public List<State.Push> pushes(String email) {
        synchronized (mState) {
            return mState.pushesTo(email);
        }
    }

    /** Moves the server's clock forward (days, dormant restore times, list expiry). */
    public void passTime(Duration duration) {
        synchronized (mState) {
            mState.clockOffset += duration.toMillis();
        }
    }

    /** The operator blocks a member (login answers M.LOGIN.L04). */
    public void block(String email) {
        synchronized (mState) {
            mState.member(email).blocked = true;
        }
    }

    /** The member code of a member, or null. */
    public String mbrCd(String email) {
        synchronized (mState) {
            State.Member m = mState.member(email);
            return m == null ? null : m.mbrCd;
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            byte[] body = ex.getRequestBody().readAllBytes();
            if (ex.getRequestMethod().equals("POST") && mCalls.containsKey(path)) {
                Req q = Req.parse(ex.getRequestHeaders().getFirst("Content-Type"), body);
                Reply reply;
                synchronized (mState) {
                    reply = mCalls.get(path).handle(q);
                }
                send(ex, 200, "text/xml; charset=UTF-8", reply.xml().getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] content;
            synchronized (mState) {
                content = path.startsWith("photo/") ? mState.photo(path.substring(6)) : mState.page(path);
            }
            if (content == null) {
                send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, path.startsWith("photo/") ? "image/jpeg" : "text/html; charset=UTF-8", content);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] content) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, content.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(content);
        }
    }

    /** A parsed request: text parts in UTF-8, and file parts (those with a filename) by name. */
    public static class Req {
        final Map<String, String> text = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        private static final Pattern NAME = Pattern.compile("(?<![A-Za-z])name=\"([^\"]*)\"");
        private static final Pattern FILE = Pattern.compile("filename=\"([^\"]*)\"");

        String get(String key) {
            return text.get(key);
        }

        String get(String key, String fallback) {
            String value = text.get(key);
            return value == null || value.isEmpty() ? fallback : value;
        }

        int num(String key, int fallback) {
            try {
                return Integer.parseInt(text.get(key).trim());
            } catch (RuntimeException e) {
                return fallback;
            }
        }

        static Req parse(String contentType, byte[] body) {
            Req q = new Req();
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
            if (!b.find()) return q;
            byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length + 2;
                int next = indexOf(body, delimiter, start);
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (next < 0 || headEnd < 0 || headEnd > next) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
                Matcher name = NAME.matcher(head);
                if (name.find()) {
                    if (FILE.matcher(head).find()) {
                        if (content.length > 0) q.files.put(name.group(1), content);
                    } else {
                        q.text.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                    }
                }
                pos = next;
            }
            return q;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }

    /**
     * An XML reply. Flat: one element per field, for MultipartHttpAsyncTask / MultipartHttpsAsyncTask.
     * List: &lt;xLists&gt;&lt;xList&gt;..&lt;/xList&gt;&lt;/xLists&gt; with cmTotalRowCount on each item, for
     * ArrayMultipartHttpAsyncTask. Empty values are left out: the flat parser would read an empty
     * element as "true" and the list parser as the text before it. No whitespace between tags.
     */
    public static class Reply {
        final Map<String, String> fields = new LinkedHashMap<>();
        final List<Map<String, String>> items = new ArrayList<>();
        String listTag;

        static Reply code(String cmCode, String cmMsg) {
            return new Reply().put("cmCode", cmCode).put("cmMsg", cmMsg);
        }

        /** The plain success both flat task classes' callers test for: cmCode and cmMsg "true". */
        static Reply ok() {
            return code("true", "true");
        }

        /** A list reply; total is the number of rows of the whole list, not of this page. */
        static Reply list(String listTag, List<Map<String, String>> items, int total) {
            Reply r = new Reply();
            r.listTag = listTag;
            for (Map<String, String> item : items) {
                Map<String, String> row = new LinkedHashMap<>(item);
                row.put("cmTotalRowCount", String.valueOf(total));
                r.items.add(row);
            }
            return r;
        }

        Reply put(String key, Object value) {
            if (value != null && !value.toString().isEmpty()) fields.put(key, value.toString());
            return this;
        }

        public String get(String key) {
            return fields.get(key);
        }

        public List<Map<String, String>> items() {
            return items;
        }

        String xml() {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>");
            if (listTag == null) {
                append(sb, fields);
            } else {
                sb.append('<').append(listTag).append("s>");
                for (Map<String, String> item : items) {
                    sb.append('<').append(listTag).append('>');
                    append(sb, item);
                    sb.append("</").append(listTag).append('>');
                }
                sb.append("</").append(listTag).append("s>");
            }
            return sb.append("</result>").toString();
        }

        private static void append(StringBuilder sb, Map<String, String> fields) {
            for (Map.Entry<String, String> e : fields.entrySet()) {
                if (e.getValue() == null || e.getValue().isEmpty()) continue;
                String v = e.getValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                sb.append('<').append(e.getKey()).append('>').append(v).append("</").append(e.getKey()).append('>');
            }
        }
    }
}
