/*
 * Supports API debugging with a global debug flag and one thin test method per API, each
 * forwarding to a service object obtained from NeteaseCloudMusicAPI. A recursive formatter turns
 * any response into an indented outline of keys and JSON types. A table gives each API's path,
 * parameters and expected response fields. The flag is a plain static shared by every caller. The
 * test methods add no handling of their own, so an IOException from the HTTP layer reaches whoever
 * called them.
 */
package celia.adwadg.ncm.service;

import celia.adwadg.ncm.NeteaseCloudMusicAPI;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 调试服务，供 /ncmdebug 测试各个API并分析响应结构
 */
public class DebugService {
    
    /**
     * Off at startup; it is read only through isDebugMode and has no effect on any other method in
     * this class.
     */
    private static boolean debugMode = false;
    
    // API名称 -> {路径, 参数, 响应字段}
    private static final Map<String, String[]> API_EXAMPLES = new LinkedHashMap<>();
    
    static {
        // Insertion order is kept, so the list of available types in getApiStructureExample
        // follows these puts, starting with search. Indices 0, 1 and 2 of each array hold the
        // path, the parameters and the response fields.
        API_EXAMPLES.put("search", new String[]{"cloudsearch", "keywords, limit, offset, type(1=单曲)", "result.songs[](id, name, ar[].name, al.name), result.songCount"});
        API_EXAMPLES.put("detail", new String[]{"song/detail", "ids(逗号分隔)", "songs[](id, name, ar[], al, dt, fee, mv, alia)"});
        API_EXAMPLES.put("url", new String[]{"song/url", "id, br", "data[](id, url, br, size, type)"});
        API_EXAMPLES.put("lyric", new String[]{"lyric/new", "id", "lrc.lyric, yrc.lyric"});
        API_EXAMPLES.put("album", new String[]{"album", "id", "album(id, name, artist, publishTime), songs[]"});
        API_EXAMPLES.put("artist", new String[]{"artists", "id", "artist(id, name), hotSongs[]"});
        API_EXAMPLES.put("playlist", new String[]{"playlist/detail", "id", "playlist(name, creator.nickname, playCount, trackIds[].id, tracks[])"});
        API_EXAMPLES.put("user", new String[]{"user/detail", "uid", "profile(userId, nickname), level"});
        API_EXAMPLES.put("comments", new String[]{"comment/music", "id", "total, comments[](content, likedCount, user.nickname)"});
        API_EXAMPLES.put("mv", new String[]{"mv/detail", "mvid", "data(id, name, artistName, duration, playCount)"});
        API_EXAMPLES.put("dj", new String[]{"dj/program/detail", "id", "program(id, name, description, duration, dj.nickname)"});
        // login takes no parameters, so its parameter column holds the word for none rather than a
        // name.
        API_EXAMPLES.put("login", new String[]{"login/status", "无", "data(account, profile)"});
    }
    
    public static boolean isDebugMode() {
        return debugMode;
    }
    
    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }
    
    public static JsonObject testSongSearch(String keywords, int limit) throws IOException {
        // Always requests the first page (offset 0) with type 1, which MusicService's search
        // comment marks as single songs.
        return NeteaseCloudMusicAPI.getMusicService().search(keywords, limit, 0, 1);
    }
    
    public static JsonObject testSongDetail(long songId) throws IOException {
        return NeteaseCloudMusicAPI.getMusicService().getSongDetail(songId);
    }
    
    public static JsonObject testSongUrl(long songId, int br) throws IOException {
        // br goes to getSongUrl untouched; this method does no range check on it.
        return NeteaseCloudMusicAPI.getAudioService().getSongUrl(songId, br);
    }
    
    public static JsonObject testLyric(long songId) throws IOException {
        return NeteaseCloudMusicAPI.getMusicService().getLyric(songId);
    }
    
    public static JsonObject testAlbum(long albumId) throws IOException {
        return NeteaseCloudMusicAPI.getMusicService().getAlbum(albumId);
    }
    
    public static JsonObject testArtist(long artistId) throws IOException {
        return NeteaseCloudMusicAPI.getMusicService().getArtist(artistId);
    }
    
    public static JsonObject testPlaylistDetail(long playlistId) throws IOException {
        return NeteaseCloudMusicAPI.getMusicService().getPlaylistDetail(playlistId);
    }
    
    public static JsonObject testUserDetail(long userId) throws IOException {
        return NeteaseCloudMusicAPI.getUserService().getUserDetail(userId);
    }
    
    public static JsonObject testComments(long songId) throws IOException {
        return NeteaseCloudMusicAPI.getCommentService().getMusicComments(songId);
    }
    
    public static JsonObject testMvDetail(long mvId) throws IOException {
        return NeteaseCloudMusicAPI.getMvService().getMvDetail(mvId);
    }
    
    public static JsonObject testDjProgram(long programId) throws IOException {
        return NeteaseCloudMusicAPI.getDjService().getDjProgramDetail(programId);
    }
    
    public static JsonObject testLoginStatus() throws IOException {
        return NeteaseCloudMusicAPI.getAuthService().getLoginStatus();
    }
    
    /**
     * 分析JSON结构: 每个键一行并注明类型，对象的键与数组的第一个元素缩进列在其下
     */
    public static String analyzeJsonStructure(JsonObject json, String indent) {
        // Entries come out in the object's own order, each key on one line at the current indent,
        // with its children two spaces deeper. For example, {"a":{"b":1},"c":[true]} with indent
        // "" gives four lines: a (object), then b two spaces in (number), then c (array of 1
        // item), then [0] two spaces in (boolean).
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            sb.append(indent).append(entry.getKey()).append(": ").append(describeType(entry.getValue())).append("\n");
            // There is no depth limit, so the output grows with the nesting of the response.
            appendChildren(sb, entry.getValue(), indent + "  ");
        }
        return sb.toString();
    }
    
    private static void appendChildren(StringBuilder sb, JsonElement element, String indent) {
        if (element.isJsonObject()) {
            // A nested object reuses analyzeJsonStructure, whose lines already begin with the
            // deeper indent passed in.
            sb.append(analyzeJsonStructure(element.getAsJsonObject(), indent));
        } else if (element.isJsonArray() && element.getAsJsonArray().size() > 0) {
            // Only element 0 is described and later elements are never inspected, so an array of
            // mixed types shows only the first type. An empty array gets no child line; its count
            // of 0 is already in the parent's label.
            JsonElement first = element.getAsJsonArray().get(0);
            sb.append(indent).append("[0]: ").append(describeType(first)).append("\n");
            // An array of arrays recurses here as well, pushing each [0] line one level deeper.
            appendChildren(sb, first, indent + "  ");
        }
    }
    
    private static String describeType(JsonElement element) {
        // JsonNull must be checked first: it is neither object, array nor primitive, and Gson's
        // getAsJsonPrimitive throws on it.
        if (element.isJsonNull()) return "null";
        if (element.isJsonObject()) return "对象";
        if (element.isJsonArray()) return "数组(" + element.getAsJsonArray().size() + "项)";
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) return "布尔";
        // A primitive that is neither boolean nor number is a string, so it takes the last label.
        return primitive.isNumber() ? "数字" : "字符串";
    }
    
    /**
     * 获取API的路径、参数与响应字段示例
     */
    public static String getApiStructureExample(String api) {
        // The name is lower-cased, so "Search" finds search; a null api throws
        // NullPointerException here.
        String[] example = API_EXAMPLES.get(api.toLowerCase());
        if (example == null) {
            // An unknown name returns a help text rather than throwing, with the valid keys joined
            // in table order.
            return "未知API类型: " + api + "\n可用类型: " + String.join(", ", API_EXAMPLES.keySet());
        }
        // The result has three lines: path, parameters and response fields, taken from array
        // indices 0 to 2.
        return "路径: " + example[0] + "\n参数: " + example[1] + "\n响应字段: " + example[2];
    }
}
