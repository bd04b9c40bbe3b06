/*
 * Replacement server (a stand-in for the app's real backend and its upload site), run on loopback
 * with a small lenient HTTP/1.1 loop (JDK only). The app reaches it through FinalRequest.setHost(baseUrl()); uploads to
 * https://up.qiniu.com/ reach port 443 of 127.0.0.1 through the JVM's hosts file, over TLS with the key in the JVM's trust
 * store (target/upload.jks, made by prepare.sh). Answers are
 * computed from a Store (seeded from stubs/data/store.json); the card JSON comes from Cards.
 * The API never answers an error status: unknown paths get {"data":[]} and are logged. The upload site answers 401 to an
 * unknown token, as an upload site does.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import stub.Store.*;
import static stub.Cards.*;

/**
 * Runs a loopback HTTP server whose answers are built from a shared Store and rendered as JSON by
 * Cards. Each accepted socket gets its own pooled thread running a keep-alive loop. That loop
 * reads the request line, headers and body, then calls handle, which is synchronized so that only
 * one request touches the store at a time. handle decodes the path, query, form or multipart
 * fields and binds the caller by the uuid query parameter. route then tries regexes in a fixed
 * order, and the first match wins. The open routes come first, then the login gate, then the
 * routes for logged-in users. Because of this order, a broader pattern placed earlier would shadow
 * a later one.
 */
public class ApiServer {
    public static final String OFFICIAL = "u_HT20fSg9XO";
    private final Store store;
    private final ServerSocket http;
    private ServerSocket upload;
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<>());
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final List<String> unknown = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> imgCache = new HashMap<>();

    private ApiServer(int port, Store store) throws IOException {
        System.setProperty("java.awt.headless", "true");
        this.store = store;
        http = listen(port);
        try {
            upload = listen(443, tls());
        } catch (IOException e) {
            upload = null;
            System.err.println("[stub] upload site not served on 127.0.0.1:443 (" + e.getMessage() + "); POST " + baseUrl() + "/ instead");
        }
    }

    /** The upload site's TLS, with the key pair of the JVM's trust store. */
    private static ServerSocketFactory tls() throws IOException {
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        try (InputStream in = new FileInputStream(String.valueOf(System.getProperty("javax.net.ssl.trustStore")))) {
            KeyStore keys = KeyStore.getInstance("JKS");
            keys.load(in, pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            return tls.getServerSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private ServerSocket listen(int port) throws IOException {
        return listen(port, ServerSocketFactory.getDefault());
    }

    private ServerSocket listen(int port, ServerSocketFactory factory) throws IOException {
        ServerSocket ss = factory.createServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        pool.execute(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket so = ss.accept();
                    open.add(so);
                    pool.execute(() -> serve(so));
                } catch (IOException e) {
                    if (!ss.isClosed()) System.err.println("[stub] accept: " + e);
                }
            }
        });
        return ss;
    }

    /** Starts the server on 127.0.0.1 (port 0 = a free port) with the store read from stubs/data/store.json. */
    public static ApiServer start(int port) { return start(port, Store.load(Store.defaultFile())); }

    public static ApiServer start(int port, Store store) {
        try {
            return new ApiServer(port, store);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return http.getLocalPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    public Store store() { return store; }
    /** "METHOD path?query" of every request served, in order. */
    public List<String> log() { return log; }
    /** Requests that matched no route. */
    public List<String> unknown() { return unknown; }
    public boolean uploadSiteUp() { return upload != null; }
    /** Test hook: the request's uuid acts as this user from now on. */
    public void bind(String uuid, String userId) { store.bind(uuid, userId); }

    public void stop() {
        try {
            http.close();
            if (upload != null) upload.close();
            synchronized (open) {
                for (Socket so : open) so.close();
            }
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
        try {
            // A socket closed while its thread waits in accept() is released when that thread leaves.
            pool.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    /** Runner: java stub.ApiServer [port]; prints the base URL and serves until killed. */
    public static void main(String[] args) throws Exception {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("[stub] serving " + s.baseUrl() + (s.uploadSiteUp() ? " and the upload site on 127.0.0.1:443" : ""));
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ HTTP/1.1 plumbing
    // A small keep-alive loop rather than com.sun.net.httpserver: that server answers 400 to request
    // lines holding raw quotes, brackets or spaces, which the app sends (GET params are appended
    // unencoded), and any error makes the app switch to its fallback host for good.
    private void serve(Socket so) {
        try (Socket s0 = so; InputStream in = new BufferedInputStream(so.getInputStream()); OutputStream out = so.getOutputStream()) {
            for (String line; (line = readLine(in)) != null; ) {
                if (line.isEmpty()) continue;
                int a = line.indexOf(' '), b = line.lastIndexOf(' ');
                if (a < 0) return;
                String method = line.substring(0, a), target = b > a && line.substring(b + 1).startsWith("HTTP/") ? line.substring(a + 1, b) : line.substring(a + 1);
                Map<String, String> h = new HashMap<>();
                for (String l; (l = readLine(in)) != null && !l.isEmpty(); ) {
                    int c = l.indexOf(':');
                    if (c > 0) h.put(l.substring(0, c).trim().toLowerCase(), l.substring(c + 1).trim());
                }
                if ("100-continue".equalsIgnoreCase(h.get("expect"))) out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                byte[] body = h.containsKey("content-length") ? in.readNBytes(Integer.parseInt(h.get("content-length")))
                        : "chunked".equalsIgnoreCase(h.get("transfer-encoding")) ? chunked(in) : new byte[0];
                Bytes res = handle(method, target, String.valueOf(h.get("content-type")), body);
                boolean close = "close".equalsIgnoreCase(h.get("connection"));
                out.write(("HTTP/1.1 " + res.status + (res.status == 200 ? " OK" : " Error") + "\r\nCache-Control: no-cache\r\nContent-Type: " + res.type + "\r\nContent-Length: " + res.data.length
                        + (close ? "\r\nConnection: close" : "") + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                if (!"HEAD".equals(method)) out.write(res.data);
                out.flush();
                if (close) return;
            }
        } catch (IOException ignored) {
        } finally {
            open.remove(so);
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
        return c == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
    }

    static byte[] chunked(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (String l; (l = readLine(in)) != null; ) {
            int n = Integer.parseInt(l.split(";")[0].trim(), 16);
            if (n == 0) {
                while ((l = readLine(in)) != null && !l.isEmpty()) { }
                break;
            }
            b.write(in.readNBytes(n));
            readLine(in);
        }
        return b.toByteArray();
    }

    static class Req {
        String method, path, raw;
        final Map<String, String> q = new HashMap<>(), f = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        User me;
        Matcher g;

        String p(String k) { return f.containsKey(k) ? f.get(k) : q.get(k); }
        String p(String k, String def) { String v = p(k); return v == null || v.isEmpty() ? def : v; }
        int i(String k, int def) { try { return Integer.parseInt(p(k)); } catch (Exception e) { return def; } }
        boolean post() { return "POST".equals(method); }
        boolean m(String regex) {
            g = Pattern.compile(regex).matcher(path);
            return g.matches();
        }
        String g(int n) { return g.group(n); }
        double[] gps() {
            try {
                String[] v = p("gps").split(",");
                return new double[]{Double.parseDouble(v[0]), Double.parseDouble(v[1])};
            } catch (Exception e) {
                return new double[]{0, 0};
            }
        }
    }

    static String dec(String v) {
        try {
            return URLDecoder.decode(v, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return v;
        }
    }
    static void parse(String s, Map<String, String> into) {
        if (s == null) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            into.put(dec(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : dec(kv.substring(e + 1)));
        }
    }

    /** One request: routes it (serialised: the store is not thread-safe) and never fails. */
    private synchronized Bytes handle(String method, String target, String ct, byte[] body) {
        Req r = new Req();
        Object out;
        try {
            r.method = method;
            if (target.startsWith("http://") || target.startsWith("https://")) {
                int sl = target.indexOf('/', target.indexOf("//") + 2);
                target = sl < 0 ? "/" : target.substring(sl);
            }
            int qm = target.indexOf('?');
            String path = dec(qm < 0 ? target : target.substring(0, qm));
            r.raw = qm < 0 ? null : target.substring(qm + 1);
            parse(r.raw, r.q);
            if (ct.startsWith("multipart/")) multipart(body, ct, r);
            else if (body.length > 0) parse(new String(body, StandardCharsets.UTF_8), r.f);
            r.path = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            r.me = store.userOf(r.q.get("uuid"));
            log.add(method + " " + target);
            if (Boolean.getBoolean("stub.verbose")) System.out.println("[stub] " + method + " " + target + " " + r.f);
            out = route(r, new Cards(store, baseUrl(), r.me));
            if (out == null) {
                unknown.add(method + " " + path);
                System.err.println("[stub] no route for " + method + " " + path + "; answered {\"data\":[]}");
                out = o("data", a());
            }
        } catch (Exception e) {
            System.err.println("[stub] error on " + method + " " + target + ": " + e);
            e.printStackTrace();
            out = o("data", a());
        }
        return out instanceof Bytes ? (Bytes) out : new Bytes("application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    static class Bytes {
        final String type;
        final byte[] data;
        int status = 200;
        Bytes(String type, byte[] data) { this.type = type; this.data = data; }
    }

    /** Minimal multipart/form-data reader: text parts go to r.f, file parts to r.files. */
    static void multipart(byte[] body, String ct, Req r) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (!bm.find()) return;
        byte[] sep = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, sep, 0);
        while (pos >= 0) {
            int start = pos + sep.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, sep, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd > 0 && headEnd < next) {
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int end = next - 2;                          // drop the CRLF before the boundary
                byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
                Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                String name = nm.find() ? nm.group(1) : "";
                if (head.contains("filename=")) r.files.put(name, content);
                else r.f.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }
    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    static com.google.gson.JsonElement json(String s) { return new JsonParser().parse(s); }

    static JsonObject ok(Object... kv) {
        JsonObject o = o(kv);
        o.addProperty("succ", 1);
        return o;
    }
    static JsonObject fail(String msg) { return o("succ", 0, "msg", msg); }
    static final JsonObject LOGIN = o("auth", "login");
    /** Paths that answer {"auth":"login"} to a request whose uuid is bound to no user. */
    static final String PRIVATE = "/user/me|/v2/user/me|/v2/timeline/follow|/v2/(like|favor|follow|media|session|slist|order)/.*"
            + "|/v2/comment/[^/]+/(add|delete)|/media(/.*)?|/v2/event/[^/]+/join|/v2/user/(profile.*|bindInfo|unbind/.*|contacts|msg/.*)"
            + "|/profile(/.*)?|/sso/weibobind|/follow/weibo";

    // ------------------------------------------------------------------ routes
    private Object route(Req r, Cards c) throws IOException {
        User me = r.me;
        String uid = me == null ? null : me.id;
        // files, pictures, web pages, upload site
        if (r.post() && (r.path.equals("/") || r.path.equals("/upload"))) return upload(r, c);
        if (r.m("/img/(.+)")) return image(r.g(1));
        if (r.m("/web/(.*)")) return web(r, c);
        if (r.m("/v2/watermark/file/([^/]+)/(.+)")) return wmFile(r.g(1), r.g(2));
        if (r.m("/v2/watermark/pack/([^/]+)")) return wmPack(r.g(1), c);

        // pages open to everyone
        if (r.m("/v3/home|/v2/timeline")) return home(r, c);
        if (r.m("/v3/all")) return c.allCards();
        if (r.m("/v3/listing|/v3/discover")) return listing(r, c);
        if (r.m("/v3/listing/m/([^/]+)")) return mediaPage(r.g(1), c);
        if (r.m("/v3/search|/v2/discover/search")) return search(r, c);
        if (r.m("/v2/timeline/tag")) return tag(r, c);
        if (r.m("/v2/timeline/eventDiscover|/v2/event/lst")) return events(c);
        if (r.m("/v2/comment/([^/]+)/lst")) return comments(r.g(1), c);
        if (r.m("/v2/shop/([^/]+)")) return shop(r.g(1), c);
        if (r.m("/v2/slist/lst")) return slists(null, null, c);
        if (r.m("/v2/event/([^/]+)/lst")) return eventList(r, findEvent(r.g(1)), c);
        if (r.m("/v2/event/([^/]+)/signup")) return signupForm(findEvent(r.g(1)), c);
        if (r.m("/v2/event/([^/]+)")) return event(findEvent(r.g(1)), c);
        if (r.m("/v2/media/post") && !r.post()) return o("type", o("img", o("title", "晒美食"), "shop", o("title", "探店"),
                "event", store.d.events.isEmpty() ? null : o("title", "参加活动")));
        if (r.m("/v2/media/uploadConfig")) return ok("params", o("token", store.token(uid, null, null)));
        if (r.m("/v2/watermark")) return wmStore(c);
        if (r.m("/v2/watermark/(config|data)/([^/]+)")) return wmConfig(store.wmSet(r.g(2)), r.g(1).equals("data"), c);
        if (r.m("/v2/qrcode")) return qrcode(r.p("code", ""), c);
        if (r.m("/v2/user/promote")) return users(store.d.users, u -> !u.id.equals(uid), "推荐用户", c);
        if (r.m("/v2/user/profile/location")) return cities(c);
        if (r.m("/v2/user/([^/]+)/(following|followers|media)")) return userList(r.g(1), r.g(2), r, c);
        if (r.m("/v2/user/(?!me$|profile|bindInfo|contacts|msg/|unbind/)([^/]+)")) return profile(r.g(1), r, c);
        if (r.m("/sso/weibo")) return login(r, "weibo", r.p("uid"));
        if (r.m("/v2/user/me/wxauth")) return login(r, "wx", r.p("code"));
        if (r.m("/logout")) {
            store.unbind(r.q.get("uuid"));
            return ok("done", 1);
        }
        if (r.m("/notify")) {
            store.pushTokens.put(r.q.get("uuid"), r.p("token"));
            return ok();
        }

        if (r.m("/v2/slist/(?!me$|create$)([^/]+)")) return slist(store.slist(r.g(1)), c);

        // everything below needs a logged-in user
        if (me == null) return r.m(PRIVATE) ? LOGIN : null;
        Object[] mute = store.muteOf(uid);
        if (mute != null && r.post() && (r.path + "/").contains((String) mute[0])) return fail("你已被禁言，" + mute[1] + " 秒后再试");
        if (r.m("/user/me")) return o("auth", 1, "user", c.user(me));
        if (r.m("/v2/user/me")) return me(c);
        if (r.m("/v2/timeline/follow")) return follow(r, c);
        if (r.m("/v2/like/([^/]+)/(like|unlike)")) {
            if (store.media(r.g(1)) == null) return fail("内容不存在");
            store.like(uid, r.g(1), r.g(2).equals("like"));
            return ok("count", store.likes(r.g(1)).size());
        }
        if (r.m("/v2/favor/lst")) return page(c, store.feed(uid, m -> store.favored(uid, m.id)), "我的收藏");
        if (r.m("/v2/favor/([^/]+)/add")) {
            store.favor(uid, r.g(1), !"0".equals(r.p("on")));
            return ok();
        }
        if (r.m("/v2/follow/([^/]+)")) {
            if (store.user(r.g(1)) == null) return fail("用户不存在");
            store.follow(uid, r.g(1), !"0".equals(r.p("on")));
            return ok();
        }
        if (r.m("/v2/comment/([^/]+)/add")) {
            if (store.media(r.g(1)) == null) return fail("内容不存在");
            if (r.p("content", "").trim().isEmpty()) return fail("内容不能为空");
            store.addComment(uid, r.g(1), r.p("content"), r.p("replyTo"));
            return ok("credit", o("add", "积分 +2", "info", "发表评论"));
        }
        if (r.m("/v2/comment/([^/]+)/delete")) return deleteComment(r.g(1), uid);
        if (r.m("/v2/media/repost")) {
            Media m = store.media(r.p("repostId", ""));
            if (m == null) return fail("内容不存在");
            store.repost(uid, m.id, r.p("content", ""));
            return ok("msg", "转发成功");
        }
        if (r.m("/v2/media/repost/([^/]+)/delete")) {
            store.d.reposts.removeIf(x -> x.id.equals(r.g(1)) && x.user.equals(uid));
            return ok();
        }
        if (r.m("/media")) return reserve(r, c);
        if (r.m("/media/([^/]+)/done")) return done(r, r.g(1));
        if (r.m("/v2/media/post")) return publish(r, c);
        if (r.m("/v2/media/editData")) return editData(store.media(r.p("id", "")), c);
        if (r.m("/v2/media/([^/]+)/delete")) {
            Media m = store.media(r.g(1));
            if (m == null || !m.user.equals(uid)) return fail("不能删除");
            store.delete(m);
            return ok();
        }
        if (r.m("/v2/media/([^/]+)")) return save(r, store.media(r.g(1)));
        if (r.m("/v2/session/lst")) return sessions(c);
        if (r.m("/v2/session/markasread")) {
            store.markRead(uid, null);
            return ok();
        }
        if (r.m("/v2/session/([^/]+)/msg")) return talk(r, r.g(1), c);
        if (r.m("/v2/session/([^/]+)/send")) return send(r, r.g(1), c);
        if (r.m("/v2/slist/me/lst")) return slists(uid, "add".equals(r.p("type")) ? r.p("mediaId") : null, c);
        if (r.m("/v2/slist/create")) {
            Slist l = new Slist();
            l.id = store.nextId("l_");
            l.user = uid;
            l.title = r.p("title", r.p("content", "新食单"));
            l.desc = "";
            store.d.slists.add(l);
            return ok("data", o("id", l.id));
        }
        if (r.m("/v2/slist/([^/]+)/(add|edit|update|delete)")) return slistAction(r, store.slist(r.g(1)), r.g(2), c);
        if (r.m("/v2/event/([^/]+)/join")) {
            Map<String, String> sign = new HashMap<>(r.q);
            sign.putAll(r.f);
            sign.put("user", uid);
            sign.put("event", r.g(1));
            store.signups.add(sign);
            return ok("msg", "报名成功");
        }
        if (r.m("/v2/order/lst")) return orders(c);
        if (r.m("/v2/order/new")) return orderForm(store.media(r.p("mediaId", "")), c);
        if (r.m("/v2/order/create")) return orderCreate(r, store.media(r.p("mediaId", "")));
        if (r.m("/v2/order/([^/]+)/(pay|cancel|confirm|review)")) return orderAction(r, store.order(r.g(1)), r.g(2));
        if (r.m("/v2/order/([^/]+)")) return order(store.order(r.g(1)), c);
        if (r.m("/v2/user/profile")) return profileForm(c);
        if (r.m("/v2/user/profile/(save|avatar|location/save)") || r.m("/profile")) return profileSave(r, me);
        if (r.m("/profile/avatar")) {
            String key = "av_" + uid + "_" + store.nextId("");
            return ok("token", store.token(uid, key, null), "file", key);
        }
        if (r.m("/v2/user/bindInfo")) return bindInfo(me);
        if (r.m("/sso/weibobind")) {
            me.weibo = r.p("uid");
            return ok("done", 1);
        }
        if (r.m("/v2/user/unbind/([^/]+)")) {
            if (r.g(1).equals("weibo")) me.weibo = null; else me.wx = null;
            return ok();
        }
        if (r.m("/follow/weibo")) {
            for (User u : store.d.users) if (u.weibo != null && !u.id.equals(uid)) store.follow(uid, u.id, true);
            return ok();
        }
        if (r.m("/v2/user/contacts")) return contacts(null, c);
        if (r.m("/v2/user/msg/([^/]+)")) return contacts(r.g(1), c);
        return null;
    }

    /** Event ids come with or without the prefix ("evt_1" / "EVT_1"). */
    private Event findEvent(String id) {
        Event e = store.event(id);
        return e != null ? e : store.event(id.toLowerCase());
    }

    // ------------------------------------------------------------------ pages
    private JsonObject home(Req r, Cards c) {
        int page = r.i("page", 1);
        List<Media> all = store.feed(c.meId(), m -> true);
        JsonArray d = new JsonArray();
        for (Media m : slice(all, page, 3)) c.block(d, m, null);
        return c.page(d, next("/v3/home/", all, page, 3), o("PVID", "home"));
    }

    private JsonObject follow(Req r, Cards c) {
        String me = c.meId();
        List<Object[]> items = new ArrayList<>();        // {date, media, repost}
        for (Media m : store.feed(me, m -> m.user.equals(me) || store.follows(me, m.user))) items.add(new Object[]{m.created, m, null});
        for (Repost p : store.d.reposts) {
            Media m = store.media(p.media);
            if (store.visible(m, me) && (p.user.equals(me) || store.follows(me, p.user))) items.add(new Object[]{p.date, m, p});
        }
        items.sort((a, b) -> ((String) b[0]).compareTo((String) a[0]));
        int page = r.i("page", 1);
        JsonArray d = new JsonArray();
        for (Object[] it : slice(items, page, 3)) c.block(d, (Media) it[1], (Repost) it[2]);
        return c.page(d, next("/v2/timeline/follow/", items, page, 3), o("title", "最新动态", "PVID", "follow"));
    }

    private JsonObject listing(Req r, Cards c) {
        String type = r.p("type", "hot");
        JsonArray opts = new JsonArray();
        String label = type;
        for (Listing l : store.d.listings) {
            String api = l.pop ? ("slist".equals(l.type) ? "/v2/slist/lst/" : "/v3/listing/?type=" + l.type) : "/v3/listing/?type=" + l.type;
            opts.add(o("label", l.label, "detail", o("api", api, "title", l.label, l.pop ? "pop" : "self", "1")));
            if (l.type.equals(type)) label = l.label;
        }
        JsonArray d = new JsonArray();
        int page = r.i("page", 1);
        List<?> all;
        if (type.equals("event")) {
            all = store.d.events;
            for (Object e : slice(all, page, 6)) d.add(c.eventCard((Event) e));
        } else if (type.equals("slist")) {
            all = store.d.slists;
            for (Object l : slice(all, page, 6)) d.add(c.slistTitle((Slist) l, null));
        } else {
            List<Media> ms = store.feed(c.meId(), m -> true);
            if (type.equals("hot")) {
                ms.sort((a, b) -> store.likes(b.id).size() - store.likes(a.id).size());
                if (page == 1) {
                    List<Object> slide = new ArrayList<>();
                    for (Media m : ms) if (m.featured && !m.pics.isEmpty()) slide.add(o("url", c.img(m.pics.get(0).key)));
                    if (!slide.isEmpty()) d.add(o("type", "SlideCard", "pics", slide, "detail", detail("/v3/listing/?type=new", "最新")));
                }
            } else if (type.equals("nearby")) {
                double[] g = r.gps();
                ms.sort(Comparator.comparingDouble(m -> dist(g, store.poi(m.poi))));
            }
            all = ms;
            c.grid(d, new ArrayList<>(slice(ms, page, 6)));
        }
        return c.page(d, next("/v3/listing/?type=" + type, all, page, 6), o("title", label, "titleOptions", opts, "PVID", "listing_" + type));
    }
    static double dist(double[] g, Poi p) {
        if (p == null) return 1e9;
        double dy = (p.lat - g[0]) * 111000, dx = (p.lng - g[1]) * 111000 * Math.cos(Math.toRadians(g[0]));
        return Math.sqrt(dx * dx + dy * dy);
    }

    private JsonObject mediaPage(String id, Cards c) {
        Media m = store.media(id);
        String me = c.meId();
        JsonArray d = new JsonArray();
        if (!store.visible(m, me)) {
            d.add(c.titleCard("内容不存在或已删除", null, null, null));
            return c.page(d, "", o("title", "详情"));
        }
        User u = store.user(m.user);
        if (u != null) d.add(c.userCard(u, c.place(m), m.created, true));
        for (Pic p : m.pics) d.add(c.imageCard(m, p, false));
        d.add(c.contentCard(Cards.nz(m.dish), Cards.nz(m.comment), null));
        d.add(c.mapCard(m));
        d.add(c.actionCard(m));
        d.add(c.likeCard(m));
        List<Comment> cs = store.comments(m.id, me);
        d.add(c.titleCard("评论", String.valueOf(cs.size()), "/v2/comment/" + m.id + "/lst/", "评论"));
        for (Comment x : cs) d.add(c.commentCard(x));
        d.add(c.commentPrompt(m));
        JsonArray menu = a(o("type", "share"));
        if (m.user.equals(me)) {
            menu.add(o("type", "edit", "api", "/v2/media/editData/?id=" + m.id));
            menu.add(o("type", "del", "api", "/v2/media/" + m.id + "/delete/"));
        }
        if ("shop".equals(m.type)) menu.add(o("title", "下单", "detail", detail("/v2/order/new/?mediaId=" + m.id, "下单")));
        return c.page(d, "", o("title", "详情", "objectId", m.id, "share", c.share(m), "menu", o("data", menu),
                "mediaId", m.id, "PVID", "detail"));
    }

    private JsonObject comments(String mid, Cards c) {
        JsonArray d = new JsonArray();
        for (Comment x : store.comments(mid, c.meId())) d.add(c.commentCard(x));
        return c.page(d, "", o("title", "评论", "sendApi", "/v2/comment/" + mid + "/add/", "placeholder", "说说你的评论"));
    }

    private JsonObject search(Req r, Cards c) {
        String q = r.p("q", "").trim();
        JsonArray d = new JsonArray();
        if (q.isEmpty()) {
            for (String t : store.d.hotTags.split(","))
                if (!t.isEmpty()) d.add(c.titleCard("#" + t, null, "/v2/timeline/tag/?tag=" + enc(t), "#" + t));
            return c.page(d, "", o("title", "搜索"));
        }
        String k = q.toLowerCase();
        for (User u : store.d.users) if (u.name.toLowerCase().contains(k)) d.add(c.userCard(u, u.info, null, true));
        List<Media> ms = store.feed(c.meId(), m -> (Cards.nz(m.comment) + " " + Cards.nz(m.dish) + " " + Cards.nz(m.poiName) + " "
                + String.join(" ", m.tags)).toLowerCase().contains(k));
        c.grid(d, ms);
        if (d.size() == 0) return o("additionalData", o("kw", q, "title", "搜索"), "config", c.config());
        return c.page(d, "", o("kw", q, "title", "搜索"));
    }

    private JsonObject tag(Req r, Cards c) {
        String t = r.p("tag", "");
        int page = r.i("page", 1);
        List<Media> all = store.feed(c.meId(), m -> m.tags.contains(t));
        JsonArray d = new JsonArray();
        for (Media m : slice(all, page, 3)) c.block(d, m, null);
        return c.page(d, next("/v2/timeline/tag/?tag=" + enc(t), all, page, 3), o("title", "#" + t,
                "post", o("tags", a(t).toString()), "postTitle", "晒一晒", "bottomBar", o("title", "晒一晒")));
    }

    private JsonObject page(Cards c, List<Media> ms, String title) {
        JsonArray d = new JsonArray();
        c.grid(d, ms);
        if (d.size() == 0) d.add(c.titleCard("这里还什么都没有", null, null, null));
        return c.page(d, "", o("title", title));
    }

    private JsonObject profile(String id, Req r, Cards c) {
        User u = store.user(id);
        if (u == null) return c.page(a(c.titleCard("用户不存在", null, null, null)), "", o("title", "个人信息"));
        int page = r.i("page", 1);
        List<Media> all = store.feed(c.meId(), m -> m.user.equals(u.id));
        JsonArray d = new JsonArray();
        if (page == 1) d.add(c.profileCard(u));
        c.grid(d, new ArrayList<>(slice(all, page, 6)));
        return c.page(d, next("/v2/user/" + u.id, all, page, 6), o("title", u.name, "PVID", "profile"));
    }

    private JsonObject me(Cards c) {
        User me = c.me;
        JsonArray d = new JsonArray();
        d.add(c.profileCard(me));
        d.add(c.titleCard("我的食单", null, "/v2/slist/me/lst/", "我的食单"));
        d.add(c.titleCard("我的订单", null, "/v2/order/lst/", "我的订单"));
        d.add(c.titleCard("我的收藏", null, "/v2/favor/lst/", "我的收藏"));
        c.grid(d, store.feed(me.id, m -> m.user.equals(me.id)));
        return c.page(d, "", o("title", me.name, "PVID", "me"));
    }

    private JsonObject userList(String id, String kind, Req r, Cards c) {
        if (kind.equals("media")) return page(c, store.feed(c.meId(), m -> m.user.equals(id)), "作品");
        List<String> ids = kind.equals("following") ? Store.list(store.d.follows, id) : store.followers(id);
        return users(store.d.users, u -> ids.contains(u.id), kind.equals("following") ? "关注" : "粉丝", c);
    }

    private JsonObject users(List<User> all, java.util.function.Predicate<User> f, String title, Cards c) {
        JsonArray d = new JsonArray();
        for (User u : all) if (f.test(u)) d.add(c.userCard(u, u.info, null, true));
        return c.page(d, "", o("title", title));
    }

    private JsonObject events(Cards c) {
        JsonArray d = new JsonArray();
        for (Event e : store.d.events) d.add(c.eventCard(e));
        return c.page(d, "", o("title", "活动"));
    }

    private JsonObject event(Event e, Cards c) {
        if (e == null) return c.page(a(c.titleCard("活动不存在", null, null, null)), "", o("title", "活动"));
        List<Media> ms = store.feed(c.meId(), m -> e.id.equals(m.event));
        if ("topic".equals(e.type)) {
            JsonArray d = a(c.topicCard(e, ms));
            for (Media m : ms) c.block(d, m, null);
            return c.page(d, "", o("title", e.title, "type", "topic", "api", "/v2/event/" + e.id + "/join/", "submit", "我要参加",
                    "share", o("title", e.title, "desc", e.desc, "url", c.base + "/web/event/" + e.id + "/")));
        }
        return c.page(a(c.eventCard(e)), "", o("title", e.title, "invite", o("title", "邀请好友", "detail", detail("/v2/user/msg/" + e.id + "/", "邀请好友")),
                "switchBar", a(
                o("title", "最新", "api", "/v2/event/" + e.id + "/lst/?sort=new", "refresh", 1),
                o("title", "最热", "api", "/v2/event/" + e.id + "/lst/?sort=hot", "refresh", 0))));
    }

    private JsonObject eventList(Req r, Event e, Cards c) {
        if (e == null) return c.page(new JsonArray(), "", null);
        List<Media> ms = store.feed(c.meId(), m -> e.id.equals(m.event));
        if ("hot".equals(r.p("sort"))) ms.sort((a, b) -> store.likes(b.id).size() - store.likes(a.id).size());
        JsonArray d = a(c.eventCard(e));
        for (Media m : ms) c.block(d, m, null);
        return c.page(d, "", o("title", e.title, "post", o("eventId", e.id), "postTitle", "参加活动",
                "bottomBar", o("title", "报名", "detail", detail("/v2/event/" + e.id + "/signup/", "报名"))));
    }

    private JsonObject signupForm(Event e, Cards c) {
        String id = e == null ? "" : e.id;
        JsonArray d = a(c.titleCard(e == null ? "活动" : e.title, null, null, null),
                o("type", "InputCard", "field", "name", "placeholder", "姓名"),
                o("type", "InputCard", "field", "phone", "placeholder", "手机号"),
                o("type", "TextCard", "field", "remark", "placeholder", "备注"));
        return c.page(d, "", o("title", "报名", "type", "event", "api", "/v2/event/" + id + "/join/", "submit", "提交报名"));
    }

    private JsonObject shop(String id, Cards c) {
        Poi p = store.poi(id);
        if (p == null) return c.page(a(c.titleCard("地点不存在", null, null, null)), "", o("title", "地点"));
        JsonArray d = a(o("type", "MapCard", "title", p.name + " · " + p.city));
        d.add(c.titleCard("推荐菜", String.join(" ", p.dishes), null, null));
        c.grid(d, store.feed(c.meId(), m -> id.equals(m.poi)));
        return c.page(d, "", o("title", p.name));
    }

    private JsonObject slists(String owner, String mediaId, Cards c) {
        JsonArray d = new JsonArray();
        for (Slist l : store.d.slists) if (owner == null || l.user.equals(owner)) d.add(c.slistTitle(l, mediaId));
        if (d.size() == 0) d.add(c.titleCard("还没有食单，点右上角新建", null, null, null));
        return c.page(d, "", o("title", owner == null ? "食单广场" : mediaId != null ? "加入食单" : "我的食单",
                "createApi", owner == null ? null : "/v2/slist/create/",
                "bottomBar", owner == null ? o("title", "我的食单", "detail", detail("/v2/slist/me/lst/", "我的食单")) : null));
    }

    private JsonObject slist(Slist l, Cards c) {
        if (l == null) return c.page(a(c.titleCard("食单不存在", null, null, null)), "", o("title", "食单"));
        JsonArray d = a(c.contentCard(l.title, l.desc, null));
        List<Media> ms = new ArrayList<>();
        for (String id : l.media) if (store.visible(store.media(id), c.meId())) ms.add(store.media(id));
        c.grid(d, ms);
        boolean mine = l.user.equals(c.meId());
        return c.page(d, "", o("title", l.title, "share", o("title", l.title, "desc", l.desc, "url", c.base + "/web/slist/" + l.id + "/"),
                "canEdit", mine ? "1" : null,
                "editDetail", mine ? o("type", "SListEdit", "api", "/v2/slist/" + l.id + "/edit/", "title", "修改食单") : null,
                "menu", mine ? o("data", a(o("type", "del", "api", "/v2/slist/" + l.id + "/delete/"))) : null));
    }

    private JsonObject slistAction(Req r, Slist l, String what, Cards c) {
        if (l == null) return fail("食单不存在");
        if (!l.user.equals(c.meId())) return fail("不是你的食单");
        switch (what) {
            case "add":
                String mid = r.p("content", r.p("mediaId", ""));
                if (store.media(mid) == null) return fail("内容不存在");
                Store.toggle(l.media, mid, !l.media.contains(mid));
                return ok();
            case "edit":
                return c.page(a(o("type", "SListEditCard", "title", l.title, "desc", l.desc, "updateApi", "/v2/slist/" + l.id + "/update/")), "",
                        o("title", "修改食单", "submit", "保存", "api", "/v2/slist/" + l.id + "/update/"));
            case "update":
                l.title = r.p("title", l.title);
                l.desc = r.p("desc", l.desc);
                return ok();
            default:
                store.d.slists.remove(l);
                return ok();
        }
    }

    private JsonObject sessions(Cards c) {
        String me = c.meId();
        LinkedHashMap<String, Msg> last = new LinkedHashMap<>();
        List<Msg> ms = new ArrayList<>(store.d.messages);
        Collections.reverse(ms);
        for (Msg m : ms) {
            String other = m.from.equals(me) ? m.to : m.to.equals(me) ? m.from : null;
            if (other != null) last.putIfAbsent(other, m);
        }
        JsonArray d = new JsonArray();
        for (Map.Entry<String, Msg> e : last.entrySet()) {
            User u = store.user(e.getKey());
            if (u == null) continue;
            int unread = 0;
            for (Msg m : store.d.messages) if (m.from.equals(u.id) && m.to.equals(me) && !m.read) unread++;
            if (u.id.equals(OFFICIAL)) {   // the official account's notices: a title row (TitleCard's "MessageList" detail)
                JsonObject t = c.titleCard(u.name, unread == 0 ? "" : String.valueOf(unread), null, null);
                t.add("detail", o("type", "MessageList", "api", "/v2/session/" + u.id + "/msg/", "title", u.name));
                d.add(t);
                continue;
            }
            JsonObject card = c.userCard(u, e.getValue().content, e.getValue().date, false);
            card.addProperty("unread", String.valueOf(unread));
            card.add("detail", detail("/v2/session/" + u.id + "/msg/", u.name));
            d.add(card);
        }
        if (d.size() == 0) d.add(c.titleCard("暂时没有消息", null, null, null));
        return c.page(d, "", o("title", "消息中心"));
    }

    private JsonObject talk(Req r, String other, Cards c) {
        User u = store.user(other);
        String me = c.meId();
        List<Msg> all = store.talk(me, other);
        store.markRead(me, other);
        int from = r.i("from", 0), size = r.i("size", 10);
        JsonArray d = new JsonArray();
        for (Msg m : all.subList(Math.min(from, all.size()), Math.min(all.size(), from + size))) d.add(c.messageCard(m));
        return c.page(d, "", o("title", u == null ? "私信" : u.name, "sendApi", "/v2/session/" + other + "/send/",
                "placeholder", "说点什么...", "uploadToken", store.token(me, null, null)));
    }

    private JsonObject send(Req r, String to, Cards c) {
        if (store.user(to) == null) return fail("用户不存在");
        String img = r.p("img");
        if (img != null && img.startsWith("{")) img = json(img).getAsJsonObject().get("key").getAsString();
        if (img != null && img.contains("/img/")) img = img.substring(img.lastIndexOf("/img/") + 5);
        Msg m = store.send(c.meId(), to, r.p("content", ""), img == null || img.isEmpty() ? null : img);
        if (OFFICIAL.equals(to)) store.send(OFFICIAL, c.meId(), "收到，食色君会尽快回复你~", null);
        return ok("msg", c.messageCard(m));
    }

    private JsonObject contacts(String shareId, Cards c) {
        Set<String> ids = new LinkedHashSet<>(Store.list(store.d.follows, c.meId()));
        ids.addAll(store.followers(c.meId()));
        JsonArray d = new JsonArray();
        for (String id : ids) {
            User u = store.user(id);
            if (u != null) d.add(o("type", "ContactsCard", "id", u.id, "user", c.user(u), "title", u.name, "desc", Cards.nz(u.info),
                    "detail", detail("/v2/session/" + u.id + "/msg/", u.name), "url", "/v2/session/" + u.id + "/msg/"));
        }
        if (d.size() == 0) d.add(c.titleCard("还没有联系人", null, null, null));
        return c.page(d, "", o("title", "联系人", "objectId", shareId));
    }

    private JsonObject orders(Cards c) {
        JsonArray d = new JsonArray();
        List<Order> os = new ArrayList<>(store.d.orders);
        Collections.reverse(os);
        for (Order od : os) if (od.user.equals(c.meId())) d.add(c.orderCard(od));
        if (d.size() == 0) d.add(c.titleCard("还没有订单", null, null, null));
        return c.page(d, "", o("title", "我的订单"));
    }

    private JsonObject order(Order od, Cards c) {
        if (od == null) return c.page(a(c.titleCard("订单不存在", null, null, null)), "", o("title", "订单"));
        Media m = store.media(od.media);
        String states = "{\"unpaid\":\"待支付\",\"paid\":\"已支付\",\"confirmed\":\"已消费\",\"done\":\"已完成\",\"cancelled\":\"已取消\"}";
        JsonObject st = json(states).getAsJsonObject();
        JsonArray d = a(c.titleCard("状态", st.has(od.state) ? st.get(od.state).getAsString() : od.state, null, null),
                c.titleCard("数量", Cards.nz(od.count).isEmpty() ? "1" : od.count, null, null),
                c.titleCard("备注", Cards.nz(od.note), null, null));
        if (od.review != null) d.add(c.contentCard("评价", od.review, null));
        JsonArray menu = new JsonArray();
        if (m != null) menu.add(o("title", "联系商家", "detail", detail("/v2/session/" + m.user + "/msg/", "联系商家")));
        return c.page(d, "", o("title", "订单详情", "headerData", c.orderCard(od), "menu", o("data", menu)));
    }

    private JsonObject orderForm(Media m, Cards c) {
        if (m == null) return c.page(a(c.titleCard("商品不存在", null, null, null)), "", o("title", "下单"));
        JsonArray d = a(c.titleCard(c.place(m) + " · " + Cards.nz(m.dish), null, null, null),
                o("type", "InputCard", "field", "count", "placeholder", "数量"),
                o("type", "InputCard", "field", "phone", "placeholder", "手机号"),
                o("type", "TextCard", "field", "note", "placeholder", "备注"));
        return c.page(d, "", o("title", "下单", "submit", "提交", "api", "/v2/order/create/?mediaId=" + m.id));
    }

    private JsonObject orderCreate(Req r, Media m) {
        if (m == null) return fail("商品不存在");
        Order od = new Order();
        od.id = store.nextId("o_");
        od.user = r.me.id;
        od.media = m.id;
        od.title = Cards.nz(m.poiName) + " " + Cards.nz(m.dish);
        od.price = "88";
        od.state = "unpaid";
        od.count = r.p("count", "1");
        od.note = r.p("note", "");
        od.phone = r.p("phone", "");
        store.d.orders.add(od);
        return ok("data", o("orderId", od.id));
    }

    private JsonObject orderAction(Req r, Order od, String what) {
        if (od == null || !od.user.equals(r.me.id)) return fail("订单不存在");
        switch (what) {
            case "pay":
                od.state = "paid";                          // the pay stand-in pays at once
                String nonce = Long.toHexString(System.nanoTime());
                // partnerId is fixed and sign is only the hex of the Java hashCode of the order id
                // plus the nonce, whereas a payment backend signs these fields with a merchant
                // key, so a real payment SDK would not accept this payData.
                return ok("payData", o("partnerId", "1900000109", "prepayId", "wx_prepay_" + od.id, "package", "Sign=WXPay",
                        "nonceStr", nonce, "timeStamp", String.valueOf(System.currentTimeMillis() / 1000),
                        "sign", Integer.toHexString((od.id + nonce).hashCode()).toUpperCase()));
            case "cancel":
                od.state = "cancelled";
                return ok();
            case "confirm":
                od.state = "confirmed";
                return ok();
            default:
                od.review = r.p("value", "");
                od.state = "done";
                return ok();
        }
    }

    private JsonObject profileForm(Cards c) {
        User me = c.me;
        JsonArray d = a(c.titleCard("所在城市", Cards.nz(me.city), "/v2/user/profile/location/?type=localcity", "设置城市"),
                o("type", "InputCard", "field", "name", "placeholder", "昵称：" + me.name, "value", me.name),
                o("type", "InputCard", "field", "hometown", "placeholder", "家乡：" + Cards.nz(me.hometown), "value", Cards.nz(me.hometown)),
                o("type", "InputCard", "field", "city", "placeholder", "城市：" + Cards.nz(me.city), "value", Cards.nz(me.city)),
                o("type", "TextCard", "field", "desc", "placeholder", "简介：" + Cards.nz(me.desc)));
        return c.page(d, "", o("title", "编辑资料", "avatar", c.avatar(me), "submit", "保存", "api", "/v2/user/profile/save/"));
    }

    /** Profile updates: form fields (name, gender, hometown, city, desc, avatar) or content (avatar key / city). */
    private JsonObject profileSave(Req r, User me) {
        if (r.path.endsWith("/avatar")) me.avatar = r.p("content", me.avatar);
        else if (r.path.endsWith("/location/save")) me.city = r.p("content", me.city);
        else {
            me.name = r.p("name", me.name);
            me.gender = r.p("gender", me.gender);
            me.hometown = r.p("hometown", me.hometown);
            me.city = r.p("city", me.city);
            me.desc = r.p("desc", me.desc);
            me.avatar = r.p("avatar", me.avatar);
        }
        return ok();
    }

    private JsonObject cities(Cards c) {
        Set<String> cities = new TreeSet<>();
        for (Poi p : store.d.pois) cities.add(p.city);
        for (User u : store.d.users) if (u.city != null && !u.city.isEmpty()) cities.add(u.city);
        String mine = c.me == null ? store.d.defaultCity : Cards.nz(c.me.city);
        JsonArray d = new JsonArray();
        for (String city : cities)
            d.add(o("type", "TitleCard", "title", city, "selected", city.equals(mine) ? "1" : "0",
                    "selectApi", "/v2/user/profile/location/save/", "selectKey", "content", "selectData", city));
        return c.page(d, "", o("title", "设置城市"));
    }

    private JsonObject bindInfo(User me) {
        return ok("weibo", o("bind", me.weibo == null ? 0 : 1, "uid", me.weibo, "name", me.weibo == null ? "未绑定" : me.name,
                        "unbindApi", "/v2/user/unbind/weibo/"),
                "wechat", o("bind", me.wx == null ? 0 : 1, "uid", me.wx, "name", me.wx == null ? "未绑定" : me.name,
                        "unbindApi", "/v2/user/unbind/wechat/"));
    }

    private JsonObject login(Req r, String kind, String ext) {
        if (ext == null || ext.isEmpty()) return o("done", 0, "succ", 0, "msg", "登录失败");
        User u = store.login(kind, "wx".equals(kind) ? ext.replace("wx_code_", "wx_") : ext);   // a WeChat code names its account
        store.bind(r.q.get("uuid"), u.id);
        Cards c = new Cards(store, baseUrl(), u);
        return o("auth", 1, "done", 1, "succ", 1, "user", c.user(u));
    }

    private JsonObject qrcode(String code, Cards c) {
        String target = null, title = null;
        Matcher m = Pattern.compile("(u_[\\w.-]+|m_\\w+|l_\\w+|evt_\\w+|p_\\w+)").matcher(code);
        Matcher qr = Pattern.compile("/qrcode/([0-9a-fA-F]+)").matcher(code);
        if (qr.find() && store.user(store.bindings.get(qr.group(1))) != null) {
            User u = store.user(store.bindings.get(qr.group(1)));
            target = "/v2/user/" + u.id;
            title = u.name;
        } else if (m.find()) {
            String id = m.group(1);
            if (id.startsWith("u_") && store.user(id) != null) { target = "/v2/user/" + id; title = store.user(id).name; }
            else if (id.startsWith("m_")) { target = "/v3/listing/m/" + id + "/"; title = "详情"; }
            else if (id.startsWith("l_")) { target = "/v2/slist/" + id + "/"; title = "食单"; }
            else if (id.startsWith("evt_")) { target = "/v2/event/" + id + "/"; title = "活动"; }
            else if (id.startsWith("p_")) { target = "/v2/shop/" + id + "/"; title = "地点"; }
        }
        if (target == null) return ok("type", "text", "title", "扫描结果", "content", code, "msg", "扫描结果：" + code,
                "url", code.startsWith("http") ? code : null);
        return ok("type", "jump", "title", title, "api", target, "url", target, "detail", detail(target, title));
    }

    // ------------------------------------------------------------------ posting
    private JsonObject reserve(Req r, Cards c) {
        Media m = store.reserve(c.meId());
        String token = store.token(c.meId(), m.id + "_a", m.id);
        double[] g = {Double.parseDouble(r.p("lat", "0")), Double.parseDouble(r.p("lng", "0"))};
        boolean located = g[0] != 0 || g[1] != 0;
        List<Poi> ps = new ArrayList<>(store.d.pois);
        if (located) ps.sort(Comparator.comparingDouble(p -> dist(g, p)));
        JsonArray near = new JsonArray();
        for (Poi p : ps) {
            double dm = dist(g, p);
            String d = !located ? "" : dm < 1000 ? Math.round(dm) + "m" : String.format("%.1fkm", dm / 1000);
            near.add(o("id", p.id, "name", p.name, "d", d, "dish", a(o("label", "推荐菜", "data", p.dishes))));
        }
        return ok("data", o("id", m.id, "uploadToken", token,
                "poi", "1".equals(r.p("needpoi")) ? a(o("label", located ? "附近" : "热门地点", "data", near)) : a()));
    }

    /** Fills a media from the post params (poi, poiName, dish, comment, tags, privacy, eventId, type). */
    private void fill(Media m, Req r) {
        String poi = r.p("poi");
        if ("shop".equals(poi) && !r.p("poiName", "").isEmpty()) poi = newShop(r.p("poiName"), r.p("dish"), r.me).id;
        if (poi != null) {
            m.poi = store.poi(poi) != null ? poi : "";
            m.poiName = r.p("poiName", store.poi(poi) != null ? store.poi(poi).name : poi);
        }
        if (r.p("dish") != null) m.dish = r.p("dish");
        if (r.p("comment") != null) m.comment = r.p("comment");
        if (r.p("privacy") != null) m.privacy = r.p("privacy");
        if (r.p("eventId") != null) m.event = r.p("eventId");
        if (r.p("type") != null) m.type = r.p("type");
        if (m.type == null) m.type = m.poi != null && !m.poi.isEmpty() ? "shop" : "img";
        if (m.privacy == null) m.privacy = "public";
        if (m.city == null) m.city = r.me.city == null || r.me.city.isEmpty() ? store.d.defaultCity : r.me.city;
        String tags = r.p("tags");
        if (tags != null && !tags.isEmpty()) {
            m.tags = new ArrayList<>();
            try {
                for (com.google.gson.JsonElement t : json(tags).getAsJsonArray()) m.tags.add(t.getAsString());
            } catch (Exception e) {
                m.tags.addAll(Arrays.asList(tags.split(",")));
            }
        }
    }

    /** A place the user created in the app ("新建地点" → "这是一家店", id "shop"): found by name, else added in the user's city. */
    private Poi newShop(String name, String dish, User me) {
        Poi p = null;
        for (Poi x : store.d.pois) if (x.name.equals(name)) p = x;
        if (p == null) {
            p = new Poi();
            p.id = store.nextId("p_");
            p.name = name;
            p.city = me.city == null || me.city.isEmpty() ? store.d.defaultCity : me.city;
            store.d.pois.add(p);
        }
        if (dish != null && !dish.isEmpty() && !p.dishes.contains(dish)) p.dishes.add(dish);
        return p;
    }

    /** POST /media/{id}/done/ (single-image job): publishes the reserved media with its uploaded picture. */
    private JsonObject done(Req r, String id) {
        Media m = store.media(id);
        if (m == null || !m.user.equals(r.me.id)) {                  // the app may send "null": take my latest draft
            m = null;
            for (Media x : store.d.media) if (x.draft && x.user.equals(r.me.id)) m = x;
            if (m == null) m = store.reserve(r.me.id);
        }
        fill(m, r);
        if (m.pics.isEmpty()) m.pics.add(store.pic(m.id + "_a"));
        m.draft = false;
        m.created = Store.now();
        return ok("data", o("mediaId", m.id));
    }

    /** POST /v2/media/post/ (multi-image job): new post, or an edit when id names one of my media. */
    private JsonObject publish(Req r, Cards c) {
        Media m = store.media(r.p("id", ""));
        if (m == null || !m.user.equals(c.meId())) {
            m = store.reserve(c.meId());
            m.created = Store.now();
        }
        fill(m, r);
        List<Pic> pics = new ArrayList<>();
        try {
            for (com.google.gson.JsonElement e : json(r.p("medias", "[]")).getAsJsonArray()) {
                if (!e.isJsonObject()) continue;
                JsonObject x = e.getAsJsonObject();
                JsonObject info = x.has("info") && x.get("info").isJsonObject() ? x.getAsJsonObject("info") : new JsonObject();
                if (info.has("nameValuePairs")) info = info.getAsJsonObject("nameValuePairs");
                String key = info.has("key") ? info.get("key").getAsString() : null;
                if (key == null && x.has("url")) key = x.get("url").getAsString().replaceAll(".*/img/", "");
                if (key == null) continue;
                Pic p = store.pic(key);
                try {
                    p.w = Integer.parseInt(info.get("w").getAsString());
                    p.h = Integer.parseInt(info.get("h").getAsString());
                } catch (Exception ignored) {
                }
                pics.add(p);
            }
        } catch (Exception e) {
            System.err.println("[stub] unreadable medias: " + r.p("medias"));
        }
        if (!pics.isEmpty()) m.pics = pics;
        if (m.pics.isEmpty()) m.pics.add(store.pic(m.id));
        m.draft = false;
        return ok("data", o("mediaId", m.id));
    }

    private JsonObject editData(Media m, Cards c) {
        if (m == null || !m.user.equals(c.meId())) return fail("内容不存在");
        JsonArray medias = new JsonArray();
        for (Pic p : m.pics) medias.add(o("url", c.img(p.key), "type", "img", "info", o("w", String.valueOf(p.w), "h", String.valueOf(p.h))));
        return ok("id", m.id, "type", m.type, "poi", Cards.nz(m.poi), "poiName", Cards.nz(m.poiName), "dish", Cards.nz(m.dish),
                "privacy", Cards.nz(m.privacy), "city", Cards.nz(m.city), "comment", Cards.nz(m.comment), "eventId", m.event,
                "tags", j(m.tags).toString(), "medias", medias,
                "images", o("standard_resolution", o("url", m.pics.isEmpty() ? c.img(m.id) : c.img(m.pics.get(0).key))));
    }

    private JsonObject save(Req r, Media m) {
        if (m == null || !m.user.equals(r.me.id)) return fail("内容不存在");
        fill(m, r);
        return ok();
    }

    // ------------------------------------------------------------------ upload site, images, files, web pages
    private Object upload(Req r, Cards c) {
        byte[] file = r.files.isEmpty() ? new byte[0] : r.files.values().iterator().next();
        Token t = store.tokens.get(r.p("token", ""));
        if (t == null) {
            Bytes refused = new Bytes("application/json", o("error", "invalid token").toString().getBytes(StandardCharsets.UTF_8));
            refused.status = 401;
            return refused;
        }
        // A key field in the form replaces the token's key with no check, unlike the upload site,
        // which refuses a key outside the scope the token was issued for.
        String key = r.p("key", t.key != null ? t.key : store.nextId("up_"));
        int w = 100, h = 100;
        try {
            BufferedImage im = ImageIO.read(new ByteArrayInputStream(file));
            if (im != null) {
                w = im.getWidth();
                h = im.getHeight();
            } else System.err.println("[stub] upload " + key + " is no readable image (" + file.length + " bytes)");
        } catch (IOException ignored) {
        }
        store.upload(key, file, w, h);
        imgCache.remove(key);
        // hash here is the hex of Arrays.hashCode over the file bytes, not the content hash the
        // upload site returns, so it matches only within this server.
        return o("key", key, "w", w, "h", h, "hash", Integer.toHexString(Arrays.hashCode(file)), "url", c.img(key));
    }

    /** Uploaded files by key; anything else is a generated solid-colour PNG whose colour comes from the name. */
    private Bytes image(String name) throws IOException {
        Upload u = store.uploads.get(name);
        if (u != null) return new Bytes(u.bytes.length > 3 && u.bytes[0] == (byte) 0xFF ? "image/jpeg" : "image/png", u.bytes);
        byte[] b = imgCache.get(name);
        if (b == null) {
            int w = 64, h = 64;
            for (Media m : store.d.media) for (Pic p : m.pics) if (p.key.equals(name) && p.w > 0 && p.h > 0) { w = 64; h = Math.max(8, 64 * p.h / p.w); }
            imgCache.put(name, b = png(name, w, h));
        }
        return new Bytes("image/png", b);
    }
    static byte[] png(String seed, int w, int h) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int hash = seed.hashCode();
        Color col = Color.getHSBColor((hash & 0xffff) / 65536f, 0.45f, 0.85f);
        java.awt.Graphics2D g = im.createGraphics();
        g.setColor(col);
        g.fillRect(0, 0, w, h);
        g.setColor(col.darker());
        g.fillRect(0, h - Math.max(2, h / 8), w, Math.max(2, h / 8));
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }

    private JsonObject wmStore(Cards c) {
        JsonArray d = new JsonArray();
        List<Object> tiles = new ArrayList<>();
        for (WmSet w : store.d.watermarks) {
            String page = c.base + "/web/wm/" + w.id + "/";
            tiles.add(o("id", w.id, "title", w.title, "desc", w.desc, "wmBtn", w.id,
                    "pic", o("url", c.base + "/v2/watermark/file/" + w.id + "/cover.png", "width", 160, "height", 160),
                    "detail", o("api", page, "title", w.title, "type", "web"), "url", page));
        }
        for (int i = 0; i + 1 < tiles.size(); i += 2) d.add(o("type", "TwoCard", "cards", a(tiles.get(i), tiles.get(i + 1))));
        if (tiles.size() % 2 == 1) {
            JsonObject t = (JsonObject) tiles.get(tiles.size() - 1);
            d.add(o("type", "PicCard", "pic", t.get("pic"), "title", t.get("title"), "desc", t.get("desc"), "detail", t.get("detail"), "url", t.get("url")));
        }
        return c.page(d, "", o("title", "水印库"));
    }

    /** WaterMarkApi.WaterMarkConfig: {id, info{title, v2}, data[{id, icon, html, layout (JSON text)}]} plus file names. */
    private JsonObject wmConfig(WmSet w, boolean hd, Cards c) {
        if (w == null) return fail("水印不存在");
        JsonArray data = new JsonArray(), files = a("cover.png");
        for (WmItem it : w.items) {
            data.add(o("id", it.id, "title", it.title, "icon", it.id + ".png", "html", it.html,
                    "layout", it.layout == null ? null : it.layout.toString()));
            files.add(it.id + ".png");
            if (it.html != null) files.add(it.html);
        }
        return o("id", w.id, "info", o("title", w.title, "desc", w.desc, "v2", w.v2, "hd", hd, "url", c.base + "/web/wm/" + w.id + "/"),
                "data", data, "date", store.wmDate(), "files", files, "baseUrl", "/v2/watermark/file/" + w.id + "/",
                "pack", "/v2/watermark/pack/" + w.id + "/");
    }

    private Bytes wmFile(String set, String name) throws IOException {
        if (name.endsWith(".html")) {
            String html = "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=320'>"
                    + "<script>function setLabel(k,v){var e=document.getElementById(k);if(e)e.innerText=v;}"
                    + "function focusLabel(k){}function cleanForShot(){}</script></head>"
                    + "<body style='margin:0;width:320px;height:320px;background:transparent;color:#fff;font-size:18px'>"
                    + "<a href='matcha-wm-action://click/poi' id='poi' style='position:absolute;left:10px;bottom:40px;color:#fff'>地点</a>"
                    + "<a href='matcha-wm-action://click/dish' id='dish' style='position:absolute;left:10px;bottom:14px;color:#fff'>菜名</a>"
                    + "<a href='matcha-wm-action://click/comment' id='comment' style='position:absolute;right:10px;top:10px;color:#fff'>评论</a>"
                    + "</body></html>";
            return new Bytes("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
        return new Bytes("image/png", png(set + "/" + name, 64, 64));
    }

    /** The whole set as a zip: {set}.json (the config) and {set}/{file} for each file. */
    private Bytes wmPack(String set, Cards c) throws IOException {
        WmSet w = store.wmSet(set);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            if (w != null) {
                JsonObject cfg = wmConfig(w, false, c);
                z.putNextEntry(new ZipEntry(set + ".json"));
                z.write(cfg.toString().getBytes(StandardCharsets.UTF_8));
                for (com.google.gson.JsonElement f : cfg.getAsJsonArray("files")) {
                    z.putNextEntry(new ZipEntry(set + "/" + f.getAsString()));
                    z.write(wmFile(set, f.getAsString()).data);
                }
            }
        }
        return new Bytes("application/zip", out.toByteArray());
    }

    private Bytes web(Req r, Cards c) {
        String p = r.g(1), title = "食色", body;
        Matcher m;
        if ((m = Pattern.compile("wm/([^/]+)/?").matcher(p)).matches() && store.wmSet(m.group(1)) != null) {
            WmSet w = store.wmSet(m.group(1));
            title = w.title;
            body = "<h2>" + w.title + "</h2><p>" + w.desc + "</p><p id='state'>检查中</p>"
                    + "<a id='dl' href='http://app.example/wm/" + w.id + "/download'>下载</a> "
                    + "<a id='rm' href='http://app.example/wm/" + w.id + "/remove'>移除</a>"
                    + "<script>function setWmInstall(n){document.getElementById('state').innerText=n?'已安装':'未安装';}"
                    + "function setWmPercent(p){document.getElementById('state').innerText=p+'%';}"
                    + "window.onload=function(){location.href='matcha-web-call://wmCheck/" + w.id + "';};</script>";
        } else if ((m = Pattern.compile("m/([^/]+)/?").matcher(p)).matches() && store.media(m.group(1)) != null) {
            Media x = store.media(m.group(1));
            title = "食色 | " + c.place(x);
            body = "<h2>" + c.place(x) + "</h2>" + (x.pics.isEmpty() ? "" : "<img src='" + c.img(x.pics.get(0).key) + "' width='100%'>")
                    + "<p>" + Cards.nz(x.comment) + "</p>";
        } else {
            body = "<h2>食色</h2><p>" + p + "</p>";
        }
        String html = "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + title + "</title></head><body>" + body + "</body></html>";
        return new Bytes("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject deleteComment(String cid, String uid) {
        Comment x = store.comment(cid);
        if (x == null) return ok();
        Media m = store.media(x.media);
        if (x.user.equals(uid) || (m != null && m.user.equals(uid))) store.d.comments.remove(x);
        else store.reports.add(uid + ":" + cid);
        return ok("msg", "已删除");
    }
}
