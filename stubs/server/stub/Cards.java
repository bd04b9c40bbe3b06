/*
 * Replacement server (a stand-in for the app's real backend): builds the card JSON the app's card
 * classes parse with Gson (field names as in card/*.java), and the page envelope
 * {data, pagination, additionalData, config}. One instance per request: it knows the store, the
 * server's base URL (for absolute image URLs) and the requesting user ("me", or null).
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

import stub.Store.*;

public class Cards {
    final Store s;
    final String base;
    final User me;

    Cards(Store s, String base, User me) {
        this.s = s;
        this.base = base;
        this.me = me;
    }

    String meId() { return me == null ? null : me.id; }

    // ---- tiny JSON builder: o("k", v, ...) skips null values; lists/arrays become JSON arrays
    static JsonElement j(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Object[]) v = Arrays.asList((Object[]) v);
        if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object x : (Collection<?>) v) a.add(j(x));
            return a;
        }
        return new JsonPrimitive(String.valueOf(v));
    }
    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) o.add((String) kv[i], j(kv[i + 1]));
        return o;
    }
    static JsonArray a(Object... v) { return (JsonArray) j(v); }
    static String enc(String v) { return URLEncoder.encode(v == null ? "" : v, StandardCharsets.UTF_8); }
    static JsonObject detail(String api, String title) { return o("api", api, "title", title); }

    // ---- pieces
    String img(String key) { return base + "/img/" + key; }
    String avatar(User u) { return img(u.avatar != null && !u.avatar.isEmpty() ? u.avatar : "av_" + u.id); }
    JsonObject picture(Pic p) { return o("url", img(p.key), "width", p.w, "height", p.h); }
    JsonObject user(User u) {
        if (u == null) return o("id", "u_guest", "name", "游客", "avatar", img("av_guest"), "info", "", "v", "");
        return o("id", u.id, "name", u.name, "avatar", avatar(u), "info", nz(u.info), "v", nz(u.v),
                "city", nz(u.city), "hometown", nz(u.hometown), "gender", nz(u.gender), "desc", nz(u.desc));
    }
    static String nz(String v) { return v == null ? "" : v; }
    JsonObject level(User u) { return o("title", nz(u.level), "icon", "level.png", "url", base + "/web/level/"); }
    JsonObject followBtn(String uid) {
        return o("type", "follow", "api", "/v2/follow/" + uid + "/", "titleNormal", "+ 关注", "titleSelected", "已关注",
                "selected", s.follows(meId(), uid) ? 1 : 0);
    }
    String shareUrl(Media m) { return base + "/web/m/" + m.id + "/"; }
    JsonObject share(Media m) {
        return o("repostId", m.id, "title", "食色 | " + (nz(m.poiName).isEmpty() ? nz(m.dish) : m.poiName),
                "desc", nz(m.comment), "url", shareUrl(m), "pic", m.pics.isEmpty() ? null : img(m.pics.get(0).key));
    }
    JsonObject countOn(int n, boolean on) { return o("count", n, "on", on ? 1 : 0); }
    String place(Media m) { return nz(m.poiName).isEmpty() ? nz(m.city) : m.poiName; }

    // ---- cards
    JsonObject userCard(User u, String desc, String date, boolean withFollow) {
        return o("type", "UserCard", "id", u.id, "title", u.name, "user", user(u), "desc", desc, "date", date,
                "level", level(u), "actionBtn", withFollow && !u.id.equals(meId()) ? followBtn(u.id) : null);
    }
    JsonObject imageCard(Media m, Pic p, boolean inFeed) {
        return o("type", "ImageCard", "id", m.id, "pic", picture(p), "objId", inFeed ? m.id : null,
                "title", inFeed ? nz(m.comment) : null, "featured", m.featured ? "jing" : null, "save", inFeed ? null : "1");
    }
    JsonObject actionCard(Media m) {
        String me = meId();
        return o("type", "MediaActionCard", "id", m.id, "height", "40",
                "like", countOn(s.likes(m.id).size(), s.liked(me, m.id)),
                "repost", countOn(s.reposts(m.id), false), "cmt", countOn(s.comments(m.id, me).size(), false),
                "favor", countOn(0, s.favored(me, m.id)), "share", share(m));
    }
    /** LikeCard: likes[0] is always "me" (the app drops it while liked==0), the others follow. */
    JsonObject likeCard(Media m) {
        List<Object> likes = new ArrayList<>();
        likes.add(o("id", me == null ? "u_guest" : me.id, "avatar", me == null ? img("av_guest") : avatar(me)));
        for (String id : s.likes(m.id)) {
            User u = s.user(id);
            if (u != null && !id.equals(meId())) likes.add(o("id", u.id, "avatar", avatar(u)));
        }
        return o("type", "LikeCard", "id", "like_" + m.id, "likeCount", s.likes(m.id).size(),
                "liked", s.liked(meId(), m.id) ? 1 : 0, "title", "%d 人喜欢", "likes", likes,
                "likeApi", "/v2/like/" + m.id + "/like/", "unlikeApi", "/v2/like/" + m.id + "/unlike/");
    }
    JsonObject separator(String title) { return o("type", "SeparatorCard", "height", title == null ? "10" : "30", "title", title, "background", "N"); }
    JsonObject repostLine(Repost r) {
        User u = s.user(r.user);
        String name = u == null ? "有人" : u.name;
        return o("type", "SeparatorCard", "height", "30", "title", name + " 转发了" + (nz(r.content).isEmpty() ? "" : "：" + r.content),
                "icon", o("width", 16, "height", 16), "links", a(o("title", name, "detail", detail("/v2/user/" + r.user, name))),
                "rightBtn", r.user.equals(meId()) ? o("title", "取消转发", "detail", o("del", "/v2/media/repost/" + r.id + "/delete/")) : null);
    }
    JsonObject commentCard(Comment c) {
        User u = s.user(c.user);
        Media m = s.media(c.media);
        boolean mine = c.user.equals(meId()) || (m != null && m.user.equals(meId()));
        return o("type", "CommentCard", "id", c.id, "title", u == null ? "" : u.name, "content", c.content, "user", user(u),
                "date", c.date, "atUsers", a(), "deleteApi", "/v2/comment/" + c.id + "/delete/",
                "action", o("reply", "回复 @" + (u == null ? "" : u.name) + "：", "postApi", "/v2/comment/" + c.media + "/add/?replyTo=" + c.id,
                        "jubaoTitle", mine ? "删除" : "举报"));
    }
    JsonObject commentPrompt(Media m) {
        return o("type", "CommentCard", "user", me == null ? null : user(me), "input", "说说你的评论", "postApi", "/v2/comment/" + m.id + "/add/");
    }
    JsonObject titleCard(String title, String count, String api, String dtitle) {
        return o("type", "TitleCard", "title", title, "count", count, "detail", api == null ? null : detail(api, dtitle));
    }
    JsonObject mapCard(Media m) {
        return o("type", "MapCard", "title", place(m), "detail", nz(m.poi).isEmpty() ? null : detail("/v2/shop/" + m.poi + "/", m.poiName));
    }
    JsonObject contentCard(String title, String content, JsonObject detail) {
        return o("type", "ContentCard", "title", title, "content", content, "desc", content, "detail", detail);
    }
    JsonObject single(Media m) {
        String api = "/v3/listing/m/" + m.id + "/";
        return o("id", m.id, "title", nz(m.dish).isEmpty() ? place(m) : m.dish, "desc", nz(m.comment),
                "pic", m.pics.isEmpty() ? o("url", img(m.id), "width", 320, "height", 320) : picture(m.pics.get(0)),
                "detail", detail(api, "详情"), "url", api);
    }
    /** Media two per row (TwoCard needs both tiles); an odd last one becomes a PicCard. */
    void grid(JsonArray out, List<Media> ms) {
        for (int i = 0; i < ms.size(); i += 2) {
            if (i + 1 < ms.size()) out.add(o("type", "TwoCard", "cards", a(single(ms.get(i)), single(ms.get(i + 1)))));
            else out.add(picCard(ms.get(i)));
        }
    }
    JsonObject picCard(Media m) {
        return o("type", "PicCard", "id", m.id, "pic", m.pics.isEmpty() ? null : o("url", img(m.pics.get(0).key), "width", 80, "height", 80),
                "title", nz(m.dish).isEmpty() ? place(m) : m.dish, "subTitle", place(m), "desc", nz(m.comment),
                "detail", detail("/v3/listing/m/" + m.id + "/", "详情"), "url", "/v3/listing/m/" + m.id + "/",
                "actionBtn", o("type", "favor", "api", "/v2/favor/" + m.id + "/add/", "titleNormal", "收藏", "titleSelected", "已收藏",
                        "selected", s.favored(meId(), m.id) ? 1 : 0));
    }
    /** The feed block of one media: UserCard, ImageCard, MediaActionCard, SeparatorCard. */
    void block(JsonArray out, Media m, Repost r) {
        User u = s.user(m.user);
        if (r != null) out.add(repostLine(r));
        if (u != null) out.add(userCard(u, place(m), m.created, true));
        if (!m.pics.isEmpty()) out.add(imageCard(m, m.pics.get(0), true));
        out.add(actionCard(m));
        out.add(separator(null));
    }
    JsonObject profileCard(User u) {
        int n = s.feed(meId(), m -> m.user.equals(u.id)).size();
        return o("type", "ProfileCard", "user", user(u), "avatar_hd", avatar(u), "count", String.valueOf(n), "desc", nz(u.desc),
                "following", String.valueOf(Store.list(s.d.follows, u.id).size()), "follower", String.valueOf(s.followers(u.id).size()),
                "followingDetail", detail("/v2/user/" + u.id + "/following/", "关注"),
                "followerDetail", detail("/v2/user/" + u.id + "/followers/", "粉丝"),
                "postDetail", detail("/v2/user/" + u.id + "/media/", "作品"),
                "level", level(u), "loc", nz(u.city), "actionBtn", u.id.equals(meId()) ? null : followBtn(u.id));
    }
    JsonObject messageCard(Msg m) {
        User u = s.user(m.from);
        return o("type", "MessageCard", "id", m.id, "fromMe", m.from.equals(meId()) ? "1" : "0", "content", m.content,
                "date", m.date, "user", user(u), "img", m.img == null ? null : o("url", img(m.img), "width", 120, "height", 120));
    }
    JsonObject eventCard(Event e) {
        return o("type", "EventCard", "id", e.id, "title", e.title, "desc", e.desc, "date", e.date,
                "pic", e.pic == null ? null : picture(e.pic), "detail", detail("/v2/event/" + e.id + "/", e.title), "url", "/v2/event/" + e.id + "/");
    }
    JsonObject topicCard(Event e, List<Media> ms) {
        List<Object> pics = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Media m = i < ms.size() ? ms.get(i) : null;
            pics.add(m == null || m.pics.isEmpty()
                    ? o("url", img(e.id + "_" + i), "detail", o("detail", detail("/v2/event/" + e.id + "/", e.title)))
                    : o("url", img(m.pics.get(0).key), "detail", o("detail", detail("/v3/listing/m/" + m.id + "/", "详情"))));
        }
        return o("type", "TopicCard", "id", e.id, "icon", o("url", img("ic_" + e.id), "file", ""), "title", e.title, "desc", e.desc, "pics", pics);
    }
    JsonObject orderCard(Order od) {
        Media m = s.media(od.media);
        String api = "/v2/order/" + od.id + "/";
        JsonObject large, small = null;
        switch (nz(od.state)) {
            case "unpaid":
                large = o("title", "支付 ¥" + od.price, "type", "pay", "api", api + "pay/", "payIds", od.id);
                small = o("title", "取消", "type", "confirm", "api", api + "cancel/", "confirmTitle", "取消订单", "confirmDesc", "确定取消这个订单吗？");
                break;
            case "paid":
                large = o("title", "确认消费", "type", "confirm", "api", api + "confirm/", "confirmTitle", "确认消费", "confirmDesc", "确认已经到店消费了吗？");
                small = o("title", "详情", "type", "detail", "url", base + "/web/order/" + od.id + "/");
                break;
            case "confirmed":
                large = o("title", "评价", "type", "input", "api", api + "review/", "inputTitle", "评价", "inputDesc", "说说这次的体验");
                small = o("title", "详情", "type", "detail", "url", base + "/web/order/" + od.id + "/");
                break;
            default:
                large = o("title", "cancelled".equals(od.state) ? "已取消" : "已完成", "type", "detail", "detail", detail(api, "订单详情"));
        }
        return o("type", "OrderCard", "id", od.id, "title", od.title + " ¥" + od.price,
                "image", o("url", m == null || m.pics.isEmpty() ? img(od.id) : img(m.pics.get(0).key)),
                "largeButton", large, "smallButton", small, "productDetail", o("detail", detail(api, "订单详情")));
    }
    JsonObject slistTitle(Slist l, String mediaId) {
        JsonObject c = titleCard(l.title, String.valueOf(l.media.size()), "/v2/slist/" + l.id + "/", l.title);
        if (mediaId != null) {
            c.remove("detail");
            c.add("selected", j(l.media.contains(mediaId) ? "1" : "0"));
            c.add("selectApi", j("/v2/slist/" + l.id + "/add/"));
            c.add("selectData", j(mediaId));
        }
        return c;
    }

    // ---- envelope
    JsonObject config() {
        return o("myCity", me != null && !nz(me.city).isEmpty() ? me.city : s.d.defaultCity, "hotTags", s.d.hotTags,
                "watermarkDate", s.wmDate(), "unreadMsgCount", me == null ? null : s.unread(me.id),
                "mute", me == null || s.muteOf(me.id) == null ? null : o("time", s.muteOf(me.id)[1], "prefix", s.muteOf(me.id)[0]));
    }
    /** A list answer; on the last page (nextUrl null or "") the pagination carries no nextUrl. */
    JsonObject page(JsonArray data, String nextUrl, JsonObject add) {
        return o("data", data, "pagination", o("nextUrl", nextUrl == null || nextUrl.isEmpty() ? null : nextUrl),
                "additionalData", add == null ? new JsonObject() : add, "config", config());
    }
    /** One page of a list: items [from, from+size), nextUrl = url with page=n+1 or "" on the last page. */
    static <T> List<T> slice(List<T> all, int page, int size) {
        int from = Math.max(0, (page - 1) * size);
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + size));
    }
    static String next(String url, List<?> all, int page, int size) {
        if (page * size >= all.size()) return "";
        return url + (url.contains("?") ? "&" : "?") + "page=" + (page + 1);
    }

    /** A page showing every card type of CardListFragment.getCard (plus PTBCard), for tests. */
    JsonObject allCards() {
        Media m = s.media("m_1") != null ? s.media("m_1") : s.d.media.get(0);
        User u = s.user(m.user);
        Event ev = s.d.events.isEmpty() ? null : s.d.events.get(0);
        Order od = s.d.orders.isEmpty() ? null : s.d.orders.get(0);
        List<Media> ms = s.feed(meId(), x -> true);
        JsonArray d = new JsonArray();
        d.add(userCard(u, place(m), m.created, true));
        JsonObject image = imageCard(m, m.pics.get(0), true);
        image.addProperty("save", "1");
        d.add(image);
        d.add(contentCard(m.dish, m.comment, detail("/v3/listing/m/" + m.id + "/", "详情")));
        Comment c = s.comments(m.id, meId()).isEmpty() ? null : s.comments(m.id, meId()).get(0);
        if (c != null) d.add(commentCard(c));
        d.add(likeCard(m));
        d.add(separator("分隔"));
        d.add(o("type", "TwoCard", "cards", a(single(ms.get(0)), single(ms.get(Math.min(1, ms.size() - 1))))));
        d.add(profileCard(u));
        d.add(titleCard("标题卡片", "3", "/v3/listing/?type=hot", "热门"));
        d.add(picCard(m));
        d.add(o("type", "web", "date", m.created, "content", "网页消息 " + base + "/web/m/" + m.id + "/", "me", 0));
        d.add(o("type", "msg", "date", m.created, "content", "一条私信", "me", 1));
        List<Object> pics = new ArrayList<>();
        for (Media x : ms.subList(0, Math.min(3, ms.size())))
            pics.add(o("pic", o("url", img(x.pics.get(0).key), "width", 60, "height", 60), "title", x.dish, "border", 1,
                    "detail", detail("/v3/listing/m/" + x.id + "/", "详情")));
        d.add(o("type", "PicsCard", "pics", pics, "height", "100"));
        if (ev != null) d.add(topicCard(ev, ms));
        if (ev != null) d.add(eventCard(ev));
        d.add(o("type", "SListEditCard", "title", "上海早餐", "desc", "早起的理由", "updateApi", "/v2/slist/l_1/update/"));
        d.add(actionCard(m));
        if (!s.d.messages.isEmpty()) d.add(messageCard(s.d.messages.get(0)));
        List<Object> small = new ArrayList<>(), slide = new ArrayList<>();
        for (Media x : ms) {
            small.add(o("img", img(x.pics.get(0).key), "lines", a(nz(x.dish), place(x)), "detail", detail("/v3/listing/m/" + x.id + "/", "详情")));
            slide.add(o("url", img(x.pics.get(0).key)));
        }
        d.add(o("type", "SmallSlideCard", "lines", 2, "pics", small, "detail", detail("/v3/listing/?type=new", "最新")));
        d.add(o("type", "SlideCard", "pics", slide, "detail", detail("/v3/listing/?type=hot", "热门")));
        d.add(o("type", "InputCard", "field", "name", "placeholder", "输入框", "value", ""));
        d.add(o("type", "TextCard", "field", "desc", "placeholder", "多行文本"));
        d.add(o("type", "ContactsCard", "id", u.id, "user", user(u), "title", u.name, "desc", nz(u.info),
                "detail", detail("/v2/session/" + u.id + "/msg/", u.name)));
        if (od != null) d.add(orderCard(od));
        d.add(mapCard(m));
        d.add(o("type", "ContainerCard", "paddingTop", "10", "subCards", a(titleCard("容器里的标题", null, null, null), mapCard(m))));
        d.add(o("type", "PTBCard", "picurl", img("ptb"), "content", "图文按钮卡片",
                "btn", o("type", "watermark", "titleSelected", "移除", "changeId", "hot", "api", base + "/web/wm/hot/")));
        // Sparse forms the cards accept: one tile, no pictures, pictures without a detail (kept last).
        d.add(o("type", "TwoCard", "cards", a(single(m))));
        d.add(o("type", "SlideCard"));
        d.add(o("type", "SlideCard", "pics", a(slide.get(0))));
        return page(d, "", o("title", "全部卡片", "headerBar", picCard(m),
                "footerBar", o("type", "MapCard", "title", "页脚：" + place(m), "detail", mapCard(m).get("detail"))));
    }
}
