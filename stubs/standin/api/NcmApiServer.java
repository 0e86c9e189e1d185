// 替身：网易云音乐 API 服务器的替身。真的服务器在这里拿不到（没有网络），
// README 里的运行步骤和测试都用它。曲库读自 classpath 的 /standin/api/library.json，
// 音频读自 /standin/api/audio/<歌曲id>.mp3；每个回答都由请求和曲库算出，没有写死的回答。
// 登录一类接口不重建：一律回答 200、未登录。只用 JDK 自带的 HttpServer 和 Gson。
package standin.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class NcmApiServer {
    // 曲库里的 MP3 都是 128 kbps 恒定码率
    private static final int BR = 128000;
    private static final Pattern AUDIO = Pattern.compile("audio/(\\d{1,18})\\.mp3");
    private static final Set<String> LOGIN = Set.of("login/cellphone", "login", "login/qr/key", "login/qr/check",
            "login/status", "logout", "login/refresh", "captcha/sent", "captcha/verify", "register/cellphone",
            "cellphone/existence/check", "activate/init/profile");

    private final Map<Long, JsonObject> songs, artists, albums, playlists, users, mvs, programs;
    private final JsonObject comments;
    private final Map<Long, byte[]> audio = new HashMap<>();
    private HttpServer server;

    // 出错时抛出；code 既是 JSON 里的 code，也是 HTTP 状态码
    private static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 3000);
        System.out.println("替身网易云音乐 API 服务器已启动: http://127.0.0.1:" + s.getAddress().getPort() + "/");
    }

    // 启动服务器（port 为 0 时自选空闲端口），返回已在监听的 HttpServer
    public static HttpServer start(int port) throws IOException {
        NcmApiServer api = new NcmApiServer();
        api.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        api.server.createContext("/", api::handle);
        api.server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ncm-standin");
            t.setDaemon(true);
            return t;
        }));
        api.server.start();
        return api.server;
    }

    private NcmApiServer() throws IOException {
        JsonObject lib;
        try (InputStream in = resource("/standin/api/library.json")) {
            lib = JsonParser.parseReader(new InputStreamReader(in, UTF_8)).getAsJsonObject();
        }
        songs = index(lib, "songs", "id");
        artists = index(lib, "artists", "id");
        albums = index(lib, "albums", "id");
        playlists = index(lib, "playlists", "id");
        users = index(lib, "users", "userId");
        mvs = index(lib, "mvs", "id");
        programs = index(lib, "djPrograms", "id");
        comments = lib.getAsJsonObject("comments");
        for (long id : songs.keySet()) {
            // 没有 MP3 的歌当作下架或无版权的歌
            try (InputStream in = NcmApiServer.class.getResourceAsStream("/standin/api/audio/" + id + ".mp3")) {
                if (in != null) audio.put(id, in.readAllBytes());
            }
        }
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = NcmApiServer.class.getResourceAsStream(name);
        if (in == null) throw new IOException("classpath 上找不到 " + name);
        return in;
    }

    private static Map<Long, JsonObject> index(JsonObject lib, String key, String idField) {
        Map<Long, JsonObject> map = new LinkedHashMap<>();
        for (JsonElement e : lib.getAsJsonArray(key)) map.put(e.getAsJsonObject().get(idField).getAsLong(), e.getAsJsonObject());
        return map;
    }

    // ---------- 请求分发 ----------

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            JsonObject body;
            try {
                URI uri = ex.getRequestURI();
                String path = String.valueOf(uri.getRawPath()).replaceAll("^/+|/+$", "");
                Matcher m = AUDIO.matcher(path);
                if (m.matches()) {
                    sendAudio(ex, Long.parseLong(m.group(1)));
                    return;
                }
                body = route(path, query(uri.getRawQuery()));
            } catch (ApiError e) {
                body = new JsonObject();
                body.addProperty("code", e.code);
                body.addProperty("message", e.getMessage());
            } catch (RuntimeException e) {
                body = new JsonObject();
                body.addProperty("code", 500);
                body.addProperty("message", "替身服务器内部错误: " + e);
            }
            byte[] bytes = body.toString().getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(body.get("code").getAsInt(), bytes.length);
            ex.getResponseBody().write(bytes);
        }
    }

    private JsonObject route(String path, Map<String, String> q) {
        if (LOGIN.contains(path)) return login();
        return switch (path) {
            case "cloudsearch" -> search(q);
            case "song/detail" -> songDetail(q);
            case "song/url" -> songUrl(q);
            case "lyric/new" -> lyric(q);
            case "playlist/detail" -> playlist(q);
            case "album" -> album(q);
            case "artists" -> artist(q);
            case "user/detail" -> user(q);
            case "comment/music" -> comments(q);
            case "mv/detail" -> mv(q);
            case "dj/program/detail" -> program(q);
            default -> throw new ApiError(404, "替身服务器没有这个接口: /" + path);
        };
    }

    private void sendAudio(HttpExchange ex, long id) throws IOException {
        byte[] mp3 = audio.get(id);
        if (mp3 == null) throw new ApiError(404, "音频不存在: " + id);
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(mp3.length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, mp3.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(mp3);
        }
    }

    // ---------- 各接口 ----------

    private JsonObject search(Map<String, String> q) {
        String kw = q.getOrDefault("keywords", "").trim().toLowerCase(Locale.ROOT);
        if (kw.isEmpty()) throw new ApiError(400, "缺少参数: keywords");
        // The real cloudsearch endpoint also answers other type values, such as albums, artists
        // and playlists, but here any type other than 1 gives a 400.
        if (num(q, "type", 1) != 1) throw new ApiError(400, "替身服务器只支持单曲搜索 (type=1)");
        int limit = num(q, "limit", 30), offset = num(q, "offset", 0);
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject s : songs.values()) {
            StringBuilder text = new StringBuilder(str(s, "name")).append('\n').append(str(albumOf(s), "name"));
            for (JsonElement a : s.getAsJsonArray("artistIds")) text.append('\n').append(str(artists.get(a.getAsLong()), "name"));
            if (text.toString().toLowerCase(Locale.ROOT).contains(kw)) hits.add(s);
        }
        JsonObject result = new JsonObject();
        result.add("songs", songList(hits.stream().skip(offset).limit(limit).toList()));
        result.addProperty("songCount", hits.size());
        return ok("result", result);
    }

    private JsonObject songDetail(Map<String, String> q) {
        List<JsonObject> list = new ArrayList<>();
        for (long id : ids(q, "ids")) list.add(find(songs, id, "歌曲"));
        // The real song/detail answer also carries a privileges array beside songs, but here only
        // songs is returned.
        return ok("songs", songList(list));
    }

    /**
     * The br query parameter, which the real song/url uses to pick a bitrate, is not read here, so
     * every playable song reports the same br of 128000.
     */
    private JsonObject songUrl(Map<String, String> q) {
        JsonArray data = new JsonArray();
        for (long id : ids(q, "id")) {
            find(songs, id, "歌曲");
            JsonObject d = new JsonObject();
            d.addProperty("id", id);
            byte[] mp3 = audio.get(id);
            if (mp3 == null) {
                // 和真服务器一样：拿不到的歌 url 为 null
                d.add("url", JsonNull.INSTANCE);
                d.addProperty("code", 404);
                data.add(d);
                continue;
            }
            // The url points back at this loopback server's own /audio route and is served by
            // sendAudio, whereas the real API returns addresses on the service's media hosts.
            d.addProperty("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/" + id + ".mp3");
            d.addProperty("br", BR);
            d.addProperty("size", mp3.length);
            d.addProperty("type", "mp3");
            d.addProperty("code", 200);
            data.add(d);
        }
        return ok("data", data);
    }

    private JsonObject lyric(Map<String, String> q) {
        JsonObject s = find(songs, id(q, "id"), "歌曲"), o = ok();
        for (String kind : new String[]{"lrc", "yrc"}) {
            if (!s.has(kind)) continue;
            JsonObject l = new JsonObject();
            l.add("lyric", s.get(kind));
            o.add(kind, l);
        }
        return o;
    }

    private JsonObject playlist(Map<String, String> q) {
        JsonObject p = find(playlists, id(q, "id"), "歌单"), o = pick(p, "id", "name", "description", "coverImgUrl", "playCount");
        o.add("creator", pick(find(users, p.get("creatorId").getAsLong(), "用户"), "userId", "nickname", "avatarUrl"));
        JsonArray trackIds = new JsonArray();
        List<JsonObject> tracks = new ArrayList<>();
        for (JsonElement e : p.getAsJsonArray("trackIds")) {
            JsonObject t = new JsonObject();
            t.add("id", e);
            trackIds.add(t);
            tracks.add(find(songs, e.getAsLong(), "歌曲"));
        }
        o.addProperty("trackCount", tracks.size());
        o.add("trackIds", trackIds);
        o.add("tracks", songList(tracks));
        return ok("playlist", o);
    }

    private JsonObject album(Map<String, String> q) {
        long id = id(q, "id");
        JsonObject a = find(albums, id, "专辑"), o = pick(a, "id", "name", "publishTime", "picUrl", "description");
        JsonObject artist = pick(artists.get(a.get("artistId").getAsLong()), "id", "name", "picUrl");
        JsonArray list = new JsonArray();
        list.add(artist);
        o.add("artist", artist);
        o.add("artists", list);
        List<JsonObject> tracks = songs.values().stream().filter(s -> s.get("albumId").getAsLong() == id).toList();
        o.addProperty("size", tracks.size());
        JsonObject r = ok("album", o);
        r.add("songs", songList(tracks));
        return r;
    }

    private JsonObject artist(Map<String, String> q) {
        long id = id(q, "id");
        JsonObject o = pick(find(artists, id, "歌手"), "id", "name", "picUrl", "alias", "briefDesc");
        List<JsonObject> hot = songs.values().stream()
                .filter(s -> s.getAsJsonArray("artistIds").asList().stream().anyMatch(a -> a.getAsLong() == id)).toList();
        o.addProperty("musicSize", hot.size());
        o.addProperty("albumSize", albums.values().stream().filter(a -> a.get("artistId").getAsLong() == id).count());
        JsonObject r = ok("artist", o);
        r.add("hotSongs", songList(hot));
        return r;
    }

    private JsonObject user(Map<String, String> q) {
        JsonObject u = find(users, id(q, "uid"), "用户"), r = ok("profile", pick(u, "userId", "nickname", "signature", "avatarUrl", "gender"));
        r.add("level", u.get("level"));
        r.add("listenSongs", u.get("listenSongs"));
        return r;
    }

    private JsonObject comments(Map<String, String> q) {
        long id = id(q, "id");
        find(songs, id, "歌曲");
        int limit = num(q, "limit", 20), offset = num(q, "offset", 0);
        JsonArray all = comments.has(String.valueOf(id)) ? comments.getAsJsonArray(String.valueOf(id)) : new JsonArray(), page = new JsonArray();
        for (int i = offset; i < all.size() && i < (long) offset + limit; i++) {
            JsonObject c = all.get(i).getAsJsonObject(), o = pick(c, "commentId", "content", "likedCount");
            o.add("user", pick(c, "userId", "nickname"));
            o.add("time", c.get("time"));
            page.add(o);
        }
        JsonObject r = ok();
        r.addProperty("total", all.size());
        r.addProperty("more", (long) offset + limit < all.size());
        r.add("comments", page);
        return r;
    }

    private JsonObject mv(Map<String, String> q) {
        JsonObject m = find(mvs, id(q, "mvid"), "MV"), o = pick(m, "id", "name", "artistId", "duration", "playCount", "cover");
        o.add("artistName", artists.get(m.get("artistId").getAsLong()).get("name"));
        return ok("data", o);
    }

    private JsonObject program(Map<String, String> q) {
        JsonObject p = find(programs, id(q, "id"), "电台节目"), o = pick(p, "id", "name", "description", "duration");
        o.add("dj", pick(find(users, p.get("djId").getAsLong(), "用户"), "userId", "nickname", "avatarUrl"));
        return ok("program", o);
    }

    // 登录类接口共用：不保存任何账号，总是“未登录”
    private static JsonObject login() {
        JsonObject data = new JsonObject();
        data.addProperty("code", 200);
        data.add("account", JsonNull.INSTANCE);
        data.add("profile", JsonNull.INSTANCE);
        JsonObject r = ok("data", data);
        r.addProperty("message", "替身服务器不提供登录");
        return r;
    }

    // ---------- 小工具 ----------

    // 歌曲的 song/detail 形状：id name ar al dt fee mv alia
    private JsonArray songList(List<JsonObject> list) {
        JsonArray arr = new JsonArray();
        for (JsonObject s : list) {
            JsonObject o = pick(s, "id", "name");
            JsonArray ar = new JsonArray();
            for (JsonElement a : s.getAsJsonArray("artistIds")) ar.add(pick(artists.get(a.getAsLong()), "id", "name"));
            o.add("ar", ar);
            o.add("al", pick(albumOf(s), "id", "name", "picUrl"));
            o.add("dt", s.get("dt"));
            // Fixed at 0 for every song, whereas the real service reports other fee values for
            // paid or VIP-only tracks.
            o.addProperty("fee", 0);
            o.add("mv", s.get("mv"));
            o.add("alia", s.get("alia"));
            arr.add(o);
        }
        return arr;
    }

    private JsonObject albumOf(JsonObject song) {
        return albums.get(song.get("albumId").getAsLong());
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("code", 200);
        return o;
    }

    private static JsonObject ok(String key, JsonElement value) {
        JsonObject o = ok();
        o.add(key, value);
        return o;
    }

    private static JsonObject pick(JsonObject src, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) if (src.has(k)) o.add(k, src.get(k));
        return o;
    }

    private static String str(JsonObject o, String key) {
        return o.get(key).getAsString();
    }

    private static JsonObject find(Map<Long, JsonObject> map, long id, String what) {
        JsonObject o = map.get(id);
        if (o == null) throw new ApiError(404, what + "不存在: " + id);
        return o;
    }

    private static long id(Map<String, String> q, String key) {
        List<Long> ids = ids(q, key);
        if (ids.size() != 1) throw new ApiError(400, "参数 " + key + " 只能有一个 id");
        return ids.get(0);
    }

    private static List<Long> ids(Map<String, String> q, String key) {
        String v = q.getOrDefault(key, "").trim();
        if (v.isEmpty()) throw new ApiError(400, "缺少参数: " + key);
        List<Long> ids = new ArrayList<>();
        for (String part : v.split(",")) {
            try {
                ids.add(Long.parseLong(part.trim()));
            } catch (NumberFormatException e) {
                throw new ApiError(400, "参数 " + key + " 不是数字: " + v);
            }
        }
        return ids;
    }

    private static int num(Map<String, String> q, String key, int def) {
        String v = q.getOrDefault(key, "").trim();
        if (v.isEmpty()) return def;
        try {
            int n = Integer.parseInt(v);
            if (n >= 0) return n;
        } catch (NumberFormatException ignored) {
        }
        throw new ApiError(400, "参数 " + key + " 应为非负整数: " + v);
    }

    // 解析查询串；值按 UTF-8 做 URL 解码（"+" 与 "%20" 都是空格）
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                        URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), UTF_8));
            } catch (IllegalArgumentException e) {
                throw new ApiError(400, "参数编码有误: " + pair);
            }
        }
        return q;
    }
}
