/*
 * Turns Gson JSON objects for songs, albums and artists into holder objects, and formats those
 * holders as display strings. parseSongList hands each array element to parseSong, which reads the
 * song's scalar fields, passes its "ar" array elements to parseArtist and passes its "al" object
 * to parseAlbum, which in turn calls parseArtist for its own "artists" array. A missing key falls
 * back to 0 or an empty string, a missing array to an empty list, and a missing album to null. The
 * display helpers build strings from artist names, durations and fee codes, and the two builders
 * produce JSON query objects with fixed key names; every method is static and there is no shared
 * state.
 */
package celia.adwadg.ncm.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 音乐元数据处理工具类
 * 提供数据解析与工具方法
 */
public class MusicMetadataUtil {

    // ==================== 歌手相关 ====================

    /**
     * 歌手信息
     */
    public static class ArtistInfo {
        private final long id;
        private final String name;
        private final String picUrl;
        /**
         * When built by parseArtist this list is never null, though it may be empty; it is stored
         * as passed, not copied.
         */
        private final List<String> alias;

        public ArtistInfo(long id, String name, String picUrl, List<String> alias) {
            this.id = id;
            this.name = name;
            this.picUrl = picUrl;
            this.alias = alias;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPicUrl() {
            return picUrl;
        }

        /**
         * Returns the stored list itself, so any change made through it shows in this holder.
         */
        public List<String> getAlias() {
            return alias;
        }

        @Override
        public String toString() {
            // Only name and picUrl are quoted; alias prints through the list's own toString.
            return "ArtistInfo{" +
                    "id=" + id +
                    ", name='" + name + '\'' +
                    ", picUrl='" + picUrl + '\'' +
                    ", alias=" + alias +
                    '}';
        }
    }

    // ==================== 专辑相关 ====================

    /**
     * 专辑信息
     */
    public static class AlbumInfo {
        private final long id;
        private final String name;
        private final String picUrl;
        /**
         * Raw long taken from "publishTime", or 0 when that key is absent; no unit conversion
         * happens here.
         */
        private final long publishTime;
        /**
         * Holds one entry per element of the album's "artists" array, in array order.
         */
        private final List<ArtistInfo> artists;

        public AlbumInfo(long id, String name, String picUrl, long publishTime, List<ArtistInfo> artists) {
            this.id = id;
            this.name = name;
            this.picUrl = picUrl;
            this.publishTime = publishTime;
            this.artists = artists;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPicUrl() {
            return picUrl;
        }

        public long getPublishTime() {
            return publishTime;
        }

        public List<ArtistInfo> getArtists() {
            return artists;
        }

        @Override
        public String toString() {
            // The nested artists print through ArtistInfo.toString, so the output nests one level.
            return "AlbumInfo{" +
                    "id=" + id +
                    ", name='" + name + '\'' +
                    ", picUrl='" + picUrl + '\'' +
                    ", publishTime=" + publishTime +
                    ", artists=" + artists +
                    '}';
        }
    }

    // ==================== 歌曲相关 ====================

    /**
     * 歌曲信息
     */
    public static class SongInfo {
        private final long id;
        private final String name;
        private final List<ArtistInfo> artists;
        /**
         * Null when the song JSON has no "al" key, unlike the list fields, which default to empty.
         */
        private final AlbumInfo album;
        /**
         * Read from "dt"; formatDuration treats it as milliseconds.
         */
        private final long duration;
        /**
         * Raw code from "fee", read by getFeeType and isCopyrighted.
         */
        private final int fee;
        private final long mvId;
        private final List<String> alias;

        public SongInfo(long id, String name, List<ArtistInfo> artists, AlbumInfo album, long duration, int fee, long mvId, List<String> alias) {
            this.id = id;
            this.name = name;
            this.artists = artists;
            this.album = album;
            this.duration = duration;
            this.fee = fee;
            this.mvId = mvId;
            this.alias = alias;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public List<ArtistInfo> getArtists() {
            return artists;
        }

        public AlbumInfo getAlbum() {
            return album;
        }

        public long getDuration() {
            return duration;
        }

        public int getFee() {
            return fee;
        }

        public long getMvId() {
            return mvId;
        }

        public List<String> getAlias() {
            return alias;
        }

        @Override
        public String toString() {
            // Embeds the album's and artists' toString output, so one song can print as a long
            // nested string.
            return "SongInfo{" +
                    "id=" + id +
                    ", name='" + name + '\'' +
                    ", artists=" + artists +
                    ", album=" + album +
                    ", duration=" + duration +
                    ", fee=" + fee +
                    ", mvId=" + mvId +
                    ", alias=" + alias +
                    '}';
        }
    }

    // ==================== 解析方法 ====================

    /**
     * 解析歌手信息
     */
    public static ArtistInfo parseArtist(JsonObject artistJson) {
        // A null input gives null instead of throwing.
        if (artistJson == null) return null;

        // has() guards only against an absent key; a present value must convert to the asked type,
        // or Gson's getAs call throws.
        long id = artistJson.has("id") ? artistJson.get("id").getAsLong() : 0;
        String name = artistJson.has("name") ? artistJson.get("name").getAsString() : "";
        String picUrl = artistJson.has("picUrl") ? artistJson.get("picUrl").getAsString() : "";

        List<String> alias = new ArrayList<>();
        // Aliases are added in array order; an absent key leaves the list empty.
        if (artistJson.has("alias")) {
            JsonArray aliasArray = artistJson.getAsJsonArray("alias");
            for (JsonElement element : aliasArray) {
                alias.add(element.getAsString());
            }
        }

        return new ArtistInfo(id, name, picUrl, alias);
    }

    /**
     * 解析专辑信息
     */
    public static AlbumInfo parseAlbum(JsonObject albumJson) {
        if (albumJson == null) return null;

        long id = albumJson.has("id") ? albumJson.get("id").getAsLong() : 0;
        String name = albumJson.has("name") ? albumJson.get("name").getAsString() : "";
        String picUrl = albumJson.has("picUrl") ? albumJson.get("picUrl").getAsString() : "";
        long publishTime = albumJson.has("publishTime") ? albumJson.get("publishTime").getAsLong() : 0;

        List<ArtistInfo> artists = new ArrayList<>();
        if (albumJson.has("artists")) {
            JsonArray artistsArray = albumJson.getAsJsonArray("artists");
            for (JsonElement element : artistsArray) {
                // Each element must be a JSON object; it goes through parseArtist, so the same
                // defaults apply to nested artists.
                artists.add(parseArtist(element.getAsJsonObject()));
            }
        }

        return new AlbumInfo(id, name, picUrl, publishTime, artists);
    }

    /**
     * 解析歌曲信息
     */
    public static SongInfo parseSong(JsonObject songJson) {
        if (songJson == null) return null;

        long id = songJson.has("id") ? songJson.get("id").getAsLong() : 0;
        String name = songJson.has("name") ? songJson.get("name").getAsString() : "";
        // Duration comes from the "dt" key, with 0 when absent.
        long duration = songJson.has("dt") ? songJson.get("dt").getAsLong() : 0;
        int fee = songJson.has("fee") ? songJson.get("fee").getAsInt() : 0;
        long mvId = songJson.has("mv") ? songJson.get("mv").getAsLong() : 0;

        // 解析歌手
        List<ArtistInfo> artists = new ArrayList<>();
        // Array order is kept, and getArtistsString later joins the names in that same order.
        if (songJson.has("ar")) {
            JsonArray artistsArray = songJson.getAsJsonArray("ar");
            for (JsonElement element : artistsArray) {
                ArtistInfo artist = parseArtist(element.getAsJsonObject());
                artists.add(artist);
            }
        }

        // 解析专辑
        AlbumInfo album = null;
        if (songJson.has("al")) {
            // Album parsing reuses parseAlbum, so the album's own artists are parsed too.
            album = parseAlbum(songJson.getAsJsonObject("al"));
        }

        // 解析别名
        List<String> alias = new ArrayList<>();
        // The song alias key is "alia", not "alias" as used for artists.
        if (songJson.has("alia")) {
            JsonArray aliasArray = songJson.getAsJsonArray("alia");
            for (JsonElement element : aliasArray) {
                alias.add(element.getAsString());
            }
        }

        return new SongInfo(id, name, artists, album, duration, fee, mvId, alias);
    }

    /**
     * 解析歌曲列表
     */
    public static List<SongInfo> parseSongList(JsonArray songsArray) {
        // The list is created before the null check, so a null array yields an empty list, not
        // null.
        List<SongInfo> songs = new ArrayList<>();
        if (songsArray == null) return songs;

        for (JsonElement element : songsArray) {
            // One SongInfo per element, in the same order as the JSON array.
            songs.add(parseSong(element.getAsJsonObject()));
        }
        return songs;
    }

    // ==================== 工具方法 ====================

    /**
     * 获取歌手名称列表字符串
     */
    public static String getArtistsString(List<ArtistInfo> artists) {
        // A null or empty list gives an empty string.
        if (artists == null || artists.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < artists.size(); i++) {
            // The separator goes only between names, so [A, B, C] becomes "A / B / C".
            if (i > 0) sb.append(" / ");
            sb.append(artists.get(i).getName());
        }
        return sb.toString();
    }

    /**
     * 格式化时长
     */
    public static String formatDuration(long milliseconds) {
        // Integer division drops the milliseconds: 185000 gives 185000/60000 = 3 minutes and
        // (185000 % 60000)/1000 = 5 seconds, so "3:05". Minutes never roll into hours, so 3723000
        // gives "62:03".
        long minutes = milliseconds / 60000;
        long seconds = (milliseconds % 60000) / 1000;
        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * 获取歌曲费用类型
     */
    public static String getFeeType(int fee) {
        // Only codes 0, 1, 4 and 8 have labels; any other code, such as 2, returns the unknown
        // label with the number in brackets.
        switch (fee) {
            case 0:
                return "免费";
            case 1:
                return "VIP歌曲";
            case 4:
                return "购买专辑";
            case 8:
                return "会员专享";
            default:
                return "未知(" + fee + ")";
        }
    }

    /**
     * 判断歌曲是否需要付费
     */
    public static boolean isCopyrighted(int fee) {
        // True for any nonzero code, including codes that getFeeType labels as unknown.
        return fee != 0;
    }

    /**
     * 获取歌曲信息摘要
     */
    public static String getSongInfoSummary(SongInfo song) {
        // A null song gives an empty string; otherwise the format is "name - artists (m:ss)", so
        // name X, artists [A, B] and a duration of 185000 give "X - A / B (3:05)".
        if (song == null) return "";

        return String.format(
                "%s - %s (%s)",
                song.getName(),
                getArtistsString(song.getArtists()),
                formatDuration(song.getDuration())
        );
    }

    // ==================== 创建查询对象 ====================

    /**
     * 创建搜索查询对象
     */
    public static JsonObject createSearchQuery(String keywords, String type, int limit, int offset) {
        // keywords and type are added as string properties, and limit and offset as numeric
        // properties.
        JsonObject query = new JsonObject();
        query.addProperty("keywords", keywords);
        query.addProperty("type", type);
        query.addProperty("limit", limit);
        query.addProperty("offset", offset);
        return query;
    }

    /**
     * 创建歌曲详情查询对象
     */
    public static JsonObject createSongDetailQuery(String ids) {
        // The ids string is stored as given; nothing here splits or checks it.
        JsonObject query = new JsonObject();
        query.addProperty("ids", ids);
        return query;
    }
}
