/*
 * Replacement server (a stand-in for the app's real backend): the in-memory store, seeded from
 * stubs/data/store.json. Every answer of ApiServer is computed from it, and every action changes it.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;

public class Store {

    public static class User { public String id, name, avatar, info, desc, city, hometown, gender, v, weibo, wx, level; }
    public static class Pic { public String key; public int w, h; }
    public static class Media {
        public String id, user, type, comment, poi, poiName, dish, city, privacy, created, event;
        public List<String> tags = new ArrayList<>();
        public List<Pic> pics = new ArrayList<>();
        public boolean featured, draft;
    }
    public static class Comment { public String id, media, user, content, date, replyTo; }
    public static class Repost { public String id, user, media, content, date; }
    public static class Slist { public String id, user, title, desc; public List<String> media = new ArrayList<>(); }
    public static class Msg { public String id, from, to, content, img, date; public boolean read; }
    public static class WmItem { public String id, title, html; public JsonElement layout; }
    public static class WmSet { public String id, title, desc; public boolean v2; public List<WmItem> items = new ArrayList<>(); }
    public static class Poi { public String id, name, city; public double lat, lng; public List<String> dishes = new ArrayList<>(); }
    public static class Order { public String id, user, title, media, price, state, count, note, phone, review; }
    public static class Event { public String id, type, title, desc, date; public Pic pic; }
    public static class Listing { public String type, label; public boolean pop; }
    /** An uploaded file (upload site), referenced later by its key. */
    public static class Upload { public String key; public byte[] bytes; public int w, h; }
    /** What an upload token grants: a fixed key (or null: the server names the file) and its owner. */
    public static class Token { public String key, user, media; }

    /** The layout of store.json. */
    public static class Data {
        public String defaultCity = "上海", hotTags = "", watermarkDate = "";
        public List<User> users = new ArrayList<>();
        public Map<String, List<String>> follows = new HashMap<>(), likes = new HashMap<>(), favors = new HashMap<>();
        public List<Media> media = new ArrayList<>();
        public List<Comment> comments = new ArrayList<>();
        public List<Repost> reposts = new ArrayList<>();
        public List<Slist> slists = new ArrayList<>();
        public List<Msg> messages = new ArrayList<>();
        public List<Poi> pois = new ArrayList<>();
        public List<Order> orders = new ArrayList<>();
        public List<Event> events = new ArrayList<>();
        public List<Listing> listings = new ArrayList<>();
        public List<WmSet> watermarks = new ArrayList<>();
    }

    public final Data d;
    public final Map<String, String> bindings = new HashMap<>();      // uuid -> user id
    public final Map<String, Token> tokens = new HashMap<>();
    public final Map<String, Upload> uploads = new HashMap<>();
    public final Set<String> reports = new HashSet<>();               // "user:comment" hidden for that user
    public final Map<String, String> pushTokens = new HashMap<>();    // uuid -> push token
    public final List<Map<String, String>> signups = new ArrayList<>();
    /** Moderation (禁言): user id -> {url prefix the user may not call, end time in ms}; answers' config tells the app. */
    public final Map<String, Object[]> mutes = new HashMap<>();
    /** When set, a uuid bound to no user acts as this user (test hook). */
    public String defaultUser;
    private int seq = 100;

    public Store(Data d) { this.d = d; }

    public static Store load(File f) {
        try (Reader r = new InputStreamReader(Files.newInputStream(f.toPath()), StandardCharsets.UTF_8)) {
            return new Store(new Gson().fromJson(r, Data.class));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read store " + f, e);
        }
    }

    /** Finds stubs/data/store.json: system property stub.store, the working directory, or above this class. */
    public static File defaultFile() {
        String p = System.getProperty("stub.store");
        if (p != null) return new File(p);
        for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            for (String rel : new String[]{"stubs/data/store.json", "main/stubs/data/store.json"}) {
                File f = new File(dir, rel);
                if (f.isFile()) return f;
            }
        }
        try {
            File dir = new File(Store.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; dir != null; dir = dir.getParentFile()) {
                File f = new File(dir, "stubs/data/store.json");
                if (f.isFile()) return f;
            }
        } catch (Exception ignored) {
        }
        return new File("stubs/data/store.json");
    }

    public synchronized String nextId(String prefix) { return prefix + (++seq); }

    public static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()); }

    // ---- look-ups
    public User user(String id) { for (User u : d.users) if (u.id.equals(id)) return u; return null; }
    public Media media(String id) { for (Media m : d.media) if (m.id.equals(id)) return m; return null; }
    public Comment comment(String id) { for (Comment c : d.comments) if (c.id.equals(id)) return c; return null; }
    public Slist slist(String id) { for (Slist s : d.slists) if (s.id.equals(id)) return s; return null; }
    public Poi poi(String id) { for (Poi p : d.pois) if (p.id.equals(id)) return p; return null; }
    public Order order(String id) { for (Order o : d.orders) if (o.id.equals(id)) return o; return null; }
    public Event event(String id) { for (Event e : d.events) if (e.id.equals(id)) return e; return null; }
    public WmSet wmSet(String id) { for (WmSet w : d.watermarks) if (w.id.equals(id)) return w; return null; }
    /** config.watermarkDate: the data file's date and a digest of the sets, so it changes whenever a set does. */
    public String wmDate() { return d.watermarkDate + "." + Integer.toHexString(new Gson().toJson(d.watermarks).hashCode()); }

    /** The user bound to a request's uuid, or null when not logged in. */
    public User userOf(String uuid) {
        String id = uuid == null ? null : bindings.get(uuid);
        return user(id != null ? id : defaultUser);
    }
    public void bind(String uuid, String userId) { bindings.put(uuid, userId); }
    public void unbind(String uuid) { bindings.remove(uuid); }

    static List<String> list(Map<String, List<String>> m, String k) {
        List<String> l = m.get(k);
        if (l == null) m.put(k, l = new ArrayList<>());
        return l;
    }
    static void toggle(List<String> l, String v, boolean on) {
        l.remove(v);
        if (on) l.add(v);
    }

    // ---- relations
    public boolean follows(String a, String b) { return a != null && list(d.follows, a).contains(b); }
    public void follow(String a, String b, boolean on) { if (!a.equals(b)) toggle(list(d.follows, a), b, on); }
    public List<String> followers(String b) {
        List<String> r = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : d.follows.entrySet()) if (e.getValue().contains(b)) r.add(e.getKey());
        return r;
    }
    public List<String> likes(String mid) { return list(d.likes, mid); }
    public boolean liked(String uid, String mid) { return uid != null && likes(mid).contains(uid); }
    public void like(String uid, String mid, boolean on) { toggle(likes(mid), uid, on); }
    public boolean favored(String uid, String mid) { return uid != null && list(d.favors, uid).contains(mid); }
    public void favor(String uid, String mid, boolean on) { toggle(list(d.favors, uid), mid, on); }

    // ---- media
    public boolean visible(Media m, String me) {
        return m != null && !m.draft && (!"private".equals(m.privacy) || m.user.equals(me));
    }
    /** Published media newest first, filtered. */
    public List<Media> feed(String me, java.util.function.Predicate<Media> f) {
        List<Media> r = new ArrayList<>();
        for (Media m : d.media) if (visible(m, me) && f.test(m)) r.add(m);
        r.sort((a, b) -> b.created.compareTo(a.created));
        return r;
    }
    public List<Comment> comments(String mid, String me) {
        List<Comment> r = new ArrayList<>();
        for (Comment c : d.comments) if (c.media.equals(mid) && !reports.contains(me + ":" + c.id)) r.add(c);
        return r;
    }
    public int reposts(String mid) { int n = 0; for (Repost r : d.reposts) if (r.media.equals(mid)) n++; return n; }

    /** POST /media/: a reserved (unpublished) media plus an upload token whose file becomes its picture. */
    public Media reserve(String uid) {
        Media m = new Media();
        m.id = nextId("m_");
        m.user = uid;
        m.draft = true;
        m.created = now();
        d.media.add(m);
        return m;
    }
    public String token(String uid, String key, String media) {
        Token t = new Token();
        t.user = uid;
        t.key = key;
        t.media = media;
        String id = "tok_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        tokens.put(id, t);
        return id;
    }
    public Upload upload(String key, byte[] bytes, int w, int h) {
        Upload u = new Upload();
        u.key = key;
        u.bytes = bytes;
        u.w = w;
        u.h = h;
        uploads.put(key, u);
        return u;
    }
    public Pic pic(String key) {
        Pic p = new Pic();
        p.key = key;
        Upload u = uploads.get(key);
        p.w = u != null ? u.w : 640;
        p.h = u != null ? u.h : 640;
        return p;
    }
    public void delete(Media m) {
        d.media.remove(m);
        d.comments.removeIf(c -> c.media.equals(m.id));
        d.reposts.removeIf(r -> r.media.equals(m.id));
        d.likes.remove(m.id);
        for (List<String> l : d.favors.values()) l.remove(m.id);
        for (Slist s : d.slists) s.media.remove(m.id);
    }

    public Comment addComment(String uid, String mid, String content, String replyTo) {
        Comment c = new Comment();
        c.id = nextId("c_");
        c.media = mid;
        c.user = uid;
        c.content = content;
        c.replyTo = replyTo;
        c.date = now();
        d.comments.add(c);
        return c;
    }
    public Repost repost(String uid, String mid, String content) {
        Repost r = new Repost();
        r.id = nextId("r_");
        r.user = uid;
        r.media = mid;
        r.content = content;
        r.date = now();
        d.reposts.add(r);
        return r;
    }

    // ---- messages
    public Msg send(String from, String to, String content, String img) {
        Msg m = new Msg();
        m.id = nextId("s_");
        m.from = from;
        m.to = to;
        m.content = content == null ? "" : content;
        m.img = img;
        m.date = now();
        d.messages.add(m);
        return m;
    }
    /** Messages between a and b, newest first. */
    public List<Msg> talk(String a, String b) {
        List<Msg> r = new ArrayList<>();
        for (Msg m : d.messages)
            if ((m.from.equals(a) && m.to.equals(b)) || (m.from.equals(b) && m.to.equals(a))) r.add(m);
        Collections.reverse(r);
        return r;
    }
    public void mute(String uid, String prefix, int seconds) { mutes.put(uid, new Object[]{prefix, System.currentTimeMillis() + seconds * 1000L}); }
    /** The muted prefix and the seconds left, or null while the user is not muted. */
    public Object[] muteOf(String uid) {
        Object[] m = uid == null ? null : mutes.get(uid);
        long left = m == null ? 0 : (Long) m[1] - System.currentTimeMillis();
        return left > 0 ? new Object[]{m[0], String.valueOf((left + 999) / 1000)} : null;
    }
    public int unread(String uid) { int n = 0; for (Msg m : d.messages) if (m.to.equals(uid) && !m.read) n++; return n; }
    public void markRead(String uid, String from) {
        for (Msg m : d.messages) if (m.to.equals(uid) && (from == null || m.from.equals(from))) m.read = true;
    }

    // ---- accounts
    /** The user whose weibo/wx id is given, created (with no city, so the app asks for one) when new. */
    public User login(String kind, String extId) {
        for (User u : d.users) if (extId.equals("weibo".equals(kind) ? u.weibo : u.wx)) return u;
        User u = new User();
        u.id = nextId("u_");
        u.name = ("weibo".equals(kind) ? "微博用户" : "微信用户") + u.id.substring(2);
        u.info = u.desc = u.city = u.hometown = u.v = "";
        u.level = "Lv1";
        if ("weibo".equals(kind)) u.weibo = extId; else u.wx = extId;
        d.users.add(u);
        return u;
    }
}
