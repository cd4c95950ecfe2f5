/*
 * Answers the community backend's JSON routes from the in-memory database it shares with
 * StandInServer. register maps each /zeus_proj/ path to a handler that reads request fields, reads
 * or changes arrays such as users, communities, blogs, incidents, activities and fleas, and
 * answers through ok or fail. Sessions, SMS codes and uploads live in the server's maps, so login
 * has to come before any route that calls me, and set_password needs a code from get_sms first.
 * The constructor replaces each seeded password with a hashed pwd, or an empty pwd that login
 * rejects, before any route runs. Uploaded files stay in memory under an up/ path and are not
 * written anywhere.
 */
package ax.cust.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import static ax.cust.server.StandInServer.*;

/** The community backend: /zeus_proj/... (login, comm, blog, incident, activity, flea, upload). */
final class Community {

    private final StandInServer s;
    private final JsonObject db;
    private final Random random = new Random();

    Community(StandInServer s) {
        this.s = s;
        this.db = s.db;
        for (JsonObject u : list(db, "users")) { // seed passwords are plain; the app sends md5 hex
            u.addProperty("pwd", u.has("password") ? md5(str(u, "password")) : "");
            u.remove("password");
        }
    }

    void register(Map<String, Route> r) {
        String p = "/zeus_proj/";

        // ---- login ----
        r.put(p + "login/login", q -> {
            JsonObject u = find(db, "users", "phone", q.s("phone").trim());
            if (u == null || str(u, "pwd").isEmpty() || !str(u, "pwd").equalsIgnoreCase(q.s("password")))
                return fail("手机号或密码错误");
            String sid = UUID.randomUUID().toString().replace("-", "");
            s.sessions.put(sid, str(u, "id"));
            return ok(obj("sid", sid, "userId", str(u, "id"), "commId", str(u, "commId")));
        });
        r.put(p + "login/get_sms", q -> {
            String phone = q.s("phone").trim();
            if (phone.isEmpty()) return fail("手机号码不能为空");
            String code = String.format("%06d", random.nextInt(1000000));
            s.sms.put(phone, code);
            // No text message is sent: the code is only printed to standard output, so a tester
            // has to read it there.
            System.out.println("SMS " + phone + " " + code);
            return ok(new JsonObject());
        });
        r.put(p + "login/set_password", q -> {
            String phone = q.s("phone").trim();
            if (q.s("code").isEmpty() || !q.s("code").equals(s.sms.get(phone))) return fail("验证码错误");
            if (q.s("password").isEmpty()) return fail("密码不能为空");
            s.sms.remove(phone);
            JsonObject u = find(db, "users", "phone", phone);
            if (u == null) {
                u = obj("id", nextId(db, "users"), "phone", phone, "name", "", "nick", "", "gender", "", "email", "",
                        "birthday", "", "address", "", "icon", "", "commId", "", "room", "", "custID", "");
                db.getAsJsonArray("users").add(u);
            }
            u.addProperty("pwd", q.s("password").toLowerCase());
            return ok(obj("userId", str(u, "id")));
        });
        r.put(p + "login/get_community", q -> {
            String phone = q.s("phone").trim();
            if (phone.isEmpty()) return fail("手机号不能为空");
            JsonArray out = new JsonArray();
            for (JsonObject c : list(db, "communities")) {
                JsonObject e = obj("commID", str(c, "id"), "commId", str(c, "id"), "commName", str(c, "name"), "name", str(c, "name"));
                JsonArray rooms = new JsonArray();
                for (JsonObject room : list(c, "rooms")) {
                    if (room.getAsJsonArray("phones").toString().contains("\"" + phone + "\"")) {
                        rooms.add(str(room, "sign"));
                        e.addProperty("custID", str(room, "custID"));
                        e.addProperty("custName", str(room, "custName"));
                    }
                }
                if (rooms.size() > 0) e.add("roomSign", rooms);
                out.add(e);
            }
            return ok(obj("communities", out));
        });
        r.put(p + "login/set_community", q -> {
            JsonObject u = find(db, "users", "phone", q.s("phone").trim());
            if (u == null) return fail("该手机号未注册");
            JsonObject c = find(db, "communities", "id", q.s("comm_id"));
            if (c == null) return fail("小区不存在");
            if (!q.s("room_sign").isEmpty()) {
                JsonObject room = find(c, "rooms", "sign", q.s("room_sign"));
                if (room == null || !room.getAsJsonArray("phones").toString().contains("\"" + str(u, "phone") + "\""))
                    return fail("房屋信息与手机号不符");
            }
            u.addProperty("commId", str(c, "id"));
            u.addProperty("room", q.s("room_sign"));
            u.addProperty("custID", q.s("uid"));
            if (!q.s("name").isEmpty()) u.addProperty("name", q.s("name"));
            return ok(obj("commId", str(c, "id")));
        });
        r.put(p + "login/logout", q -> {
            s.sessions.remove(str(q.header, "sid"));
            return ok(new JsonObject());
        });

        // ---- community ----
        r.put(p + "comm/all_communities", q -> {
            JsonArray out = new JsonArray();
            for (JsonObject c : list(db, "communities"))
                out.add(obj("commId", str(c, "id"), "commID", str(c, "id"), "name", str(c, "name"), "commName", str(c, "name")));
            return ok(obj("communities", out));
        });
        r.put(p + "comm/idx_data", q -> {
            JsonObject c = community(q, q.s("comm_id"));
            JsonObject advs = new JsonObject();
            for (String slot : new String[]{"101", "102", "103", "104"}) advs.add(slot, new JsonArray());
            for (JsonObject a : list(db, "adverts"))
                advs.getAsJsonArray(str(a, "slot")).add(obj("id", str(a, "id"), "pic", q.url(str(a, "pic")),
                        "desc", str(a, "desc"), "param", str(a, "param")));
            JsonArray blogs = new JsonArray();
            for (JsonObject b : newest(of(c, "blogs"))) {
                if (blogs.size() == 3) break;
                JsonObject u = user(str(b, "userId"));
                blogs.add(obj("id", str(b, "id"), "nick", nick(u), "time", str(b, "createdAt"), "content", str(b, "content"),
                        "icon", q.url(str(u, "icon")), "pics", urls(q, b.getAsJsonArray("pics"))));
            }
            JsonArray news = new JsonArray();
            for (JsonObject n : of(c, "news")) if (news.size() < 4) news.add(newsItem(q, n));
            JsonArray tips = new JsonArray();
            for (JsonObject m : of(c, "messages")) tips.add(m);
            JsonArray acts = new JsonArray();
            for (JsonObject a : newest(of(c, "activities"))) {
                JsonObject u = user(str(a, "userId"));
                acts.add(obj("id", str(a, "id"), "icon", q.url(str(u, "icon")), "title", str(a, "title"),
                        "begin_time", str(a, "beginTime"), "nick", nick(u), "pics", urls(q, a.getAsJsonArray("pics"))));
            }
            return ok(obj("commPhone", str(c, "phone"),
                    "data", obj("advs", advs, "blogs", blogs, "news", news, "tips", tips, "acts", acts)));
        });
        r.put(p + "comm/device_info", q -> {
            JsonObject u = me(q);
            if (u == null) return fail("请先登录");
            JsonObject c = find(db, "communities", "id", str(u, "commId"));
            if (c == null) return fail("您还没有绑定小区");
            return ok(obj("devices", c.getAsJsonArray("devices")));
        });
        r.put(p + "comm/brief_news", q -> {
            Map<String, JsonArray> byCategory = new LinkedHashMap<>();
            for (JsonObject n : of(community(q, q.s("commId")), "news")) {
                if (!byCategory.containsKey(str(n, "category"))) byCategory.put(str(n, "category"), new JsonArray());
                byCategory.get(str(n, "category")).add(newsItem(q, n));
            }
            JsonObject data = new JsonObject();
            for (Map.Entry<String, JsonArray> e : byCategory.entrySet()) data.add(e.getKey(), e.getValue());
            return ok(obj("data", data));
        });
        r.put(p + "comm/list_news", q -> {
            JsonArray out = new JsonArray();
            for (JsonObject n : of(community(q, q.s("commId")), "news"))
                if (str(n, "type").equals(q.s("type"))) out.add(newsItem(q, n));
            return ok(obj("news", out));
        });
        r.put(p + "comm/get_news", q -> {
            JsonObject n = find(db, "news", "id", q.s("id"));
            if (n == null) return fail("资讯不存在");
            return ok(obj("data", obj("id", str(n, "id"), "title", str(n, "title"), "content", q.html(str(n, "content")))));
        });
        r.put(p + "comm/adv_content", q -> {
            JsonObject a = find(db, "adverts", "id", q.s("id"));
            if (a == null) return fail("广告不存在");
            return ok(obj("data", obj("id", str(a, "id"), "content", q.html(str(a, "content")))));
        });
        r.put(p + "comm/query_fees", q -> {
            JsonObject u = me(q);
            if (u == null) return fail("请先登录");
            JsonObject c = find(db, "communities", "id", str(u, "commId"));
            if (c == null) return fail("您还没有绑定小区");
            String from = q.s("beginDate").replace("-", "") + "000000";
            String to = q.s("endDate").replace("-", "") + "999999";
            JsonArray fees = new JsonArray();
            for (JsonObject f : list(c, "fees")) {
                String period = str(f, "period").replace("YYYY", now().substring(0, 4)); // YYYY: this year
                if (!str(f, "room").equals(str(u, "room")) || period.compareTo(from.substring(0, 6)) < 0
                        || period.compareTo(to.substring(0, 6)) > 0) continue;
                double total = 0, notPayed = 0;
                for (JsonObject i : list(f, "items")) {
                    total += Double.parseDouble(str(i, "total"));
                    notPayed += Double.parseDouble(str(i, "notPayed"));
                }
                fees.add(obj("feesPeriod", period, "feesTotal", String.format("%.2f", total),
                        "feesNotPayed", String.format("%.2f", notPayed), "feesItems", f.getAsJsonArray("items")));
            }
            return ok(obj("commName", str(c, "name"), "fees", fees));
        });
        for (final String kind : new String[]{"sqbl", "bm"}) {
            r.put(p + "comm/" + kind + "_types", q -> {
                JsonArray out = new JsonArray();
                for (JsonObject t : list(db.getAsJsonObject("serviceTypes"), kind))
                    out.add(obj("id", str(t, "id"), "logo", q.url(str(t, "logo")), "type", kind.equals("sqbl") ? "1" : "0",
                            "typeName", str(t, "typeName")));
                return ok(obj("types", out));
            });
            r.put(p + "comm/" + kind + "_services", q -> {
                JsonArray out = new JsonArray();
                for (JsonObject t : list(db.getAsJsonObject("serviceTypes"), kind))
                    if (q.s("id").isEmpty() || str(t, "id").equals(q.s("id"))) out.addAll(t.getAsJsonArray("services"));
                if (out.size() == 0 && find(db.getAsJsonObject("serviceTypes"), kind, "id", q.s("id")) == null)
                    return fail("服务类别不存在");
                return ok(obj("services", out));
            });
        }
        r.put(p + "comm/get_user", q -> {
            JsonObject u = me(q);
            if (u == null) return fail("请先登录");
            JsonObject c = find(db, "communities", "id", str(u, "commId"));
            return ok(obj("user", obj("icon", q.url(str(u, "icon")), "comName", str(c, "name"), "name", str(u, "name"),
                    "gender", str(u, "gender"), "phone", str(u, "phone"), "nick", str(u, "nick"), "email", str(u, "email"),
                    "birthday", str(u, "birthday"), "address", str(u, "address"))));
        });
        r.put(p + "comm/modify_user", q -> {
            JsonObject u = me(q);
            if (u == null) return fail("请先登录");
            u.addProperty("gender", q.s("sex"));
            for (String k : new String[]{"nick", "email", "birthday", "address"}) u.addProperty(k, q.s(k));
            if (!q.s("icon").isEmpty() && !q.s("icon").equals("null")) u.addProperty("icon", q.s("icon"));
            return ok(new JsonObject());
        });
        r.put(p + "comm/i_tips", q -> {
            JsonArray out = new JsonArray();
            for (JsonObject m : of(community(q, ""), "messages")) out.add(m);
            return ok(obj("msgs", out));
        });

        // ---- blog ----
        r.put(p + "blog/list_blogs", q -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject b : newest(of(community(q, q.s("commId")), "blogs"))) {
                JsonObject u = user(str(b, "userId"));
                rows.add(obj("id", str(b, "id"), "icon", q.url(str(u, "icon")), "nickname", nick(u), "createdAt", str(b, "createdAt"),
                        "content", str(b, "content"), "comNum", String.valueOf(b.getAsJsonArray("comments").size()),
                        "picNum", String.valueOf(b.getAsJsonArray("pics").size()), "thumbList", urls(q, b.getAsJsonArray("pics"))));
            }
            return ok(obj("blogs", q.page(rows)));
        });
        r.put(p + "blog/get_blog", q -> {
            JsonObject b = find(db, "blogs", "id", q.s("id"));
            if (b == null) return fail("帖子不存在");
            JsonObject u = user(str(b, "userId"));
            return ok(obj("id", str(b, "id"), "nickname", nick(u), "icon", q.url(str(u, "icon")), "createdAt", str(b, "createdAt"),
                    "content", str(b, "content"), "picNum", String.valueOf(b.getAsJsonArray("pics").size()),
                    "pics", pics(q, b.getAsJsonArray("pics"), "blogId", str(b, "id")), "comments", blogComments(q, b)));
        });
        r.put(p + "blog/list_comments", q -> {
            JsonObject b = find(db, "blogs", "id", q.s("id"));
            if (b == null) return fail("帖子不存在");
            return ok(obj("comments", blogComments(q, b)));
        });
        r.put(p + "blog/create_blog", q -> {
            JsonObject u = me(q);
            if (u == null) return fail("请先登录");
            if (q.s("content").trim().isEmpty()) return fail("内容不能为空");
            String id = nextId(db, "blogs");
            db.getAsJsonArray("blogs").add(obj("id", id, "commId", community(q, q.s("commId")).get("id"), "userId", str(u, "id"),
                    "content", q.s("content"), "pics", picList(q.s("picList")), "createdAt", now(), "comments", new JsonArray()));
            return ok(obj("id", id));
        });
        r.put(p + "blog/comment_blog", q -> {
            JsonObject u = me(q);
            if (u == null) return fail("请先登录");
            JsonObject b = find(db, "blogs", "id", q.s("replyId"));
            if (b == null) return fail("帖子不存在");
            if (q.s("content").trim().isEmpty()) return fail("内容不能为空");
            String id = nextId(b, "comments");
            b.getAsJsonArray("comments").add(obj("id", id, "userId", str(u, "id"), "content", q.s("content"), "createdAt", now()));
            return ok(obj("id", id));
        });

        // ---- incident ----
        r.put(p + "incident/list_incidents", q -> {
            JsonObject u = me(q);
            if (u == null) return fail("请先登录");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject i : newest(list(db, "incidents")))
                if (str(i, "userId").equals(str(u, "id"))) rows.add(incident(q, i));
            return ok(obj("incidents", q.page(rows)));
        });
        r.put(p + "incident/get_incident", q -> {
            JsonObject i = find(db, "incidents", "id", q.s("id"));
            if (i == null) return fail("报事不存在");
            JsonObject out = incident(q, i);
            out.add("pics", pics(q, i.getAsJsonArray("pics"), "incidentId", str(i, "id")));
            return ok(out);
        });
        r.put(p + "incident/report_incident", q -> {
            JsonObject u = me(q);
            if (u == null) return fail("请先登录");
            if (q.s("content").trim().isEmpty()) return fail("内容不能为空");
            String id = nextId(db, "incidents");
            db.getAsJsonArray("incidents").add(obj("id", id, "userId", str(u, "id"), "type", q.s("type"), "location", q.s("location"),
                    "content", q.s("content"), "phone", q.s("phone"), "status", "10", "pics", picList(q.s("picList")), "createdAt", now()));
            return ok(obj("id", id));
        });

        // ---- activity ----
        r.put(p + "activity/list_activities", q -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject a : newest(of(community(q, q.s("commId")), "activities"))) rows.add(actItem(q, a));
            return ok(obj("activities", q.page(rows)));
        });
        r.put(p + "activity/my_activity", q -> {
            JsonObject u = me(q);
            if (u == null) return fail("请先登录");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject a : newest(list(db, "activities")))
                if (str(a, "userId").equals(str(u, "id")) || find(a, "participants", "userId", str(u, "id")) != null)
                    rows.add(actItem(q, a));
            return ok(obj("activities", q.page(rows)));
        });
        r.put(p + "activity/get_activity", q -> {
            JsonObject a = find(db, "activities", "id", q.s("id"));
            if (a == null) return fail("活动不存在");
            JsonObject u = me(q);
            String myId = u == null ? "" : str(u, "id");
            JsonArray people = new JsonArray();
            for (JsonObject m : list(a, "participants")) {
                JsonObject pu = user(str(m, "userId"));
                JsonObject row = m.deepCopy();
                row.addProperty("nickname", nick(pu));
                row.addProperty("icon", q.url(str(pu, "icon")));
                people.add(row);
            }
            return ok(obj("id", str(a, "id"), "title", str(a, "title"), "beginTime", str(a, "beginTime"), "endTime", str(a, "endTime"),
                    "content", str(a, "content"), "sponsor", nick(user(str(a, "userId"))), "phone", str(a, "phone"),
                    "selfPosted", str(a, "userId").equals(myId) ? "1" : "0",
                    "selfEnrolled", find(a, "participants", "userId", myId) != null ? "1" : "0",
                    "picNum", String.valueOf(a.getAsJsonArray("pics").size()),
                    "pics", pics(q, a.getAsJsonArray("pics"), "activityId", str(a, "id")), "comments", people));
        });
        r.put(p + "activity/create_activity", q -> {
            JsonObject u = me(q);
            if (u == null) return fail("请先登录");
            if (q.s("title").trim().isEmpty() || q.s("content").trim().isEmpty()) return fail("标题和内容不能为空");
            String id = nextId(db, "activities");
            db.getAsJsonArray("activities").add(obj("id", id, "commId", community(q, "").get("id"), "userId", str(u, "id"),
                    "title", q.s("title"), "content", q.s("content"), "beginTime", q.s("beginTime"), "endTime", q.s("endTime"),
                    "phone", q.s("phone"), "pics", picList(q.s("picList")), "createdAt", now(), "participants", new JsonArray()));
            return ok(obj("id", id));
        });
        r.put(p + "activity/join_activity", q -> {
            JsonObject u = me(q);
            if (u == null) return fail("请先登录");
            JsonObject a = find(db, "activities", "id", q.s("activityId"));
            if (a == null) return fail("活动不存在");
            if (find(a, "participants", "userId", str(u, "id")) != null) return fail("您已报名该活动");
            a.getAsJsonArray("participants").add(obj("id", nextId(a, "participants"), "activityId", str(a, "id"),
                    "userId", str(u, "id"), "content", q.s("comment"), "enrollNum", q.s("num"), "phone", q.s("phone"), "createdAt", now()));
            return ok(new JsonObject());
        });
        r.put(p + "activity/exit_activity", q -> {
            JsonObject u = me(q);
            if (u == null) return fail("请先登录");
            JsonObject a = find(db, "activities", "id", q.s("activityId"));
            if (a == null) return fail("活动不存在");
            JsonObject m = find(a, "participants", "userId", str(u, "id"));
            if (m == null) return fail("您未报名该活动");
            a.getAsJsonArray("participants").remove(m);
            return ok(new JsonObject());
        });

        // ---- flea market ----
        r.put(p + "flea/list_fleas", q -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject f : newest(of(community(q, q.s("commId")), "fleas"))) {
                JsonObject u = user(str(f, "userId"));
                rows.add(obj("id", str(f, "id"), "icon", q.url(str(u, "icon")), "nickname", nick(u), "createdAt", str(f, "createdAt"),
                        "status", str(f, "status"), "content", str(f, "content"), "picNum", String.valueOf(f.getAsJsonArray("pics").size()),
                        "thumbList", urls(q, f.getAsJsonArray("pics"))));
            }
            return ok(obj("fleas", q.page(rows)));
        });
        r.put(p + "flea/get_flea", q -> {
            JsonObject f = find(db, "fleas", "id", q.s("id"));
            if (f == null) return fail("商品不存在");
            JsonObject u = user(str(f, "userId"));
            JsonObject me = me(q);
            JsonArray comments = new JsonArray();
            for (JsonObject c : list(f, "comments")) {
                JsonObject cu = user(str(c, "userId"));
                comments.add(obj("id", str(c, "id"), "replyId", str(f, "id"), "nickname", nick(cu), "icon", q.url(str(cu, "icon")),
                        "content", str(c, "content"), "createdAt", str(c, "createdAt")));
            }
            return ok(obj("id", str(f, "id"), "nickname", nick(u), "icon", q.url(str(u, "icon")), "createdAt", str(f, "createdAt"),
                    "commentedAt", str(f, "commentedAt"), "content", str(f, "content"),
                    "selfPosted", me != null && str(me, "id").equals(str(f, "userId")) ? "1" : "0", "status", str(f, "status"),
                    "picNum", String.valueOf(f.getAsJsonArray("pics").size()), "pics", pics(q, f.getAsJsonArray("pics"), "fleaId", str(f, "id")),
                    "comments", comments));
        });
        r.put(p + "flea/create_flea", q -> {
            JsonObject u = me(q);
            if (u == null) return fail("请先登录");
            if (q.s("content").trim().isEmpty()) return fail("内容不能为空");
            String id = nextId(db, "fleas"), t = now();
            db.getAsJsonArray("fleas").add(obj("id", id, "commId", community(q, "").get("id"), "userId", str(u, "id"),
                    "content", q.s("content"), "pics", picList(q.s("picList")), "status", "10", "createdAt", t, "commentedAt", t,
                    "comments", new JsonArray()));
            return ok(obj("id", id));
        });
        r.put(p + "flea/comment_flea", q -> {
            JsonObject u = me(q);
            if (u == null) return fail("请先登录");
            JsonObject f = find(db, "fleas", "id", q.s("replyId"));
            if (f == null) return fail("商品不存在");
            if (q.s("content").trim().isEmpty()) return fail("内容不能为空");
            String id = nextId(f, "comments"), t = now();
            f.getAsJsonArray("comments").add(obj("id", id, "userId", str(u, "id"), "content", q.s("content"), "createdAt", t));
            f.addProperty("commentedAt", t);
            return ok(obj("id", id));
        });
        r.put(p + "flea/set_status", q -> {
            JsonObject u = me(q);
            if (u == null) return fail("请先登录");
            JsonObject f = find(db, "fleas", "id", q.s("id"));
            if (f == null) return fail("商品不存在");
            if (!str(f, "userId").equals(str(u, "id"))) return fail("只能修改自己发布的商品");
            f.addProperty("status", q.s("status"));
            return ok(new JsonObject());
        });

        // ---- upload (multipart: file part filePath, text part pathName) ----
        r.put(p + "upload/upload", q -> {
            byte[] data = q.fileData.get("filePath");
            if (data == null || data.length == 0) return fail("没有上传文件");
            String dir = q.fields.containsKey("pathName") ? q.fields.get("pathName").replaceAll("[^A-Za-z0-9_]", "") : "";
            String fileName = q.fileNames.get("filePath");
            String ext = fileName.lastIndexOf('.') >= 0 ? fileName.substring(fileName.lastIndexOf('.')).replaceAll("[^A-Za-z0-9.]", "") : "";
            String path = "up/" + (dir.isEmpty() ? "file" : dir) + "/" + (s.uploads.size() + 1) + (ext.length() > 1 ? ext : ".jpg");
            s.uploads.put(path, data);
            return ok(obj("path", path));
        });
    }

    // ---- helpers ----

    /** The user of the request's session (header sid), or null. */
    private JsonObject me(Req q) {
        String id = s.sessions.get(str(q.header, "sid"));
        return id == null ? null : user(id);
    }

    private JsonObject user(String id) {
        JsonObject u = find(db, "users", "id", id);
        return u == null ? new JsonObject() : u;
    }

    private static String nick(JsonObject u) {
        for (String k : new String[]{"nick", "name", "phone"}) if (!str(u, k).isEmpty()) return str(u, k);
        return "邻居";
    }

    /** The community the request names, else the session user's, else the first one (guests). */
    private JsonObject community(Req q, String named) {
        JsonObject c = find(db, "communities", "id", named);
        JsonObject u = me(q);
        if (c == null && u != null) c = find(db, "communities", "id", str(u, "commId"));
        return c != null ? c : list(db, "communities").get(0);
    }

    /** The entries of a top-level array that belong to the community. */
    private List<JsonObject> of(JsonObject community, String arrayKey) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list(db, arrayKey)) if (str(o, "commId").equals(str(community, "id"))) out.add(o);
        return out;
    }

    private static List<JsonObject> newest(List<JsonObject> rows) {
        List<JsonObject> out = new ArrayList<>(rows);
        Collections.reverse(out); // of two made in the same second, the later one first
        Collections.sort(out, (a, b) -> str(b, "createdAt").compareTo(str(a, "createdAt")));
        return out;
    }

    private static JsonArray urls(Req q, JsonArray names) {
        JsonArray out = new JsonArray();
        for (JsonElement n : names) out.add(q.url(n.getAsString()));
        return out;
    }

    private static JsonArray pics(Req q, JsonArray names, String ownerKey, String ownerId) {
        JsonArray out = new JsonArray();
        int i = 1;
        for (JsonElement n : names)
            out.add(obj("id", String.valueOf(i++), ownerKey, ownerId, "url", q.url(n.getAsString()), "thumbUrl", q.url(n.getAsString()), "createdAt", ""));
        return out;
    }

    private static JsonObject newsItem(Req q, JsonObject n) {
        return obj("id", str(n, "id"), "title", str(n, "title"), "pic", q.url(str(n, "pic")), "type", str(n, "type"), "content", "");
    }

    private JsonArray blogComments(Req q, JsonObject b) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject c : list(b, "comments")) {
            JsonObject u = user(str(c, "userId"));
            rows.add(obj("id", str(c, "id"), "replyId", str(b, "id"), "nickname", nick(u), "icon", q.url(str(u, "icon")),
                    "content", str(c, "content"), "createAt", str(c, "createdAt"), "createdAt", str(c, "createdAt")));
        }
        return q.page(rows);
    }

    private JsonObject incident(Req q, JsonObject i) {
        JsonObject u = user(str(i, "userId"));
        return obj("id", str(i, "id"), "icon", q.url(str(u, "icon")), "nickname", nick(u), "createdAt", str(i, "createdAt"),
                "content", str(i, "content"), "status", str(i, "status"), "type", str(i, "type"), "location", str(i, "location"),
                "phone", str(i, "phone"));
    }

    private JsonObject actItem(Req q, JsonObject a) {
        return obj("id", str(a, "id"), "title", str(a, "title"), "icon", q.url(str(user(str(a, "userId")), "icon")),
                "beginTime", str(a, "beginTime"), "endTime", str(a, "endTime"), "picNum", String.valueOf(a.getAsJsonArray("pics").size()),
                "thumbList", urls(q, a.getAsJsonArray("pics")));
    }
}
