/*
 * Keeps one in-memory playlist queue per Minecraft server player, keyed by UUID in a concurrent
 * static map, and turns navigation commands into playback requests. loadPlaylist fetches a
 * playlist's track ids through the music service, stores a fresh PlaylistState that replaces any
 * earlier one for that player, and tries to start the first track. playSongFromPlaylist, playNext,
 * playPrevious and autoPlayNext move the state's index first and only then ask the audio service
 * to play the chosen id, so the index moves even when playback fails. Every public command except
 * autoPlayNext reports its outcome as a JsonObject whose code is 200 on success and 500 for
 * failures detected here.
 */
package celia.adwadg.ncm.service;

import celia.adwadg.ncm.NeteaseCloudMusicAPI;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * 歌单播放服务
 * 处理歌单加载、顺序播放、自动播放等功能，支持多人同时使用
 */
public class PlaylistPlayerService {

    // 支持多人 - 每个玩家独立播放状态
    private static final Map<UUID, PlaylistState> playerPlaylists = new ConcurrentHashMap<>();

    /**
     * 播放顺序模式
     */
    public enum PlayOrder {
        /**
         * The mode only changes how PlaylistState picks the next or previous index; it never
         * reorders songIds, which shufflePlaylist and sortPlaylist do instead.
         */
        SEQUENTIAL,     // 顺序播放
        SHUFFLE,        // 随机播放
        REPEAT_ONE,     // 单曲循环
        REPEAT_ALL      // 列表循环
    }

    /**
     * 歌单播放状态
     */
    public static class PlaylistState {
        public long playlistId;
        /**
         * The constructor copies the incoming ids into a new ArrayList, so shuffle and sort
         * reorder this copy rather than the caller's list; the field is public and
         * playSongFromPlaylist reads it directly for its membership check.
         */
        public List<Long> songIds;
        /**
         * Zero-based index into songIds; shuffle, sortById and setCurrentSong re-point it, and
         * getCurrentPosition reports it plus one.
         */
        private int currentIndex;
        private PlayOrder playOrder;
        /**
         * Set to true after a successful playback start and never set back to false in this class;
         * autoPlayNext only continues while it is true.
         */
        private boolean isPlaying;

        public PlaylistState(long playlistId, List<Long> songIds) {
            this.playlistId = playlistId;
            this.songIds = new ArrayList<>(songIds);
            this.currentIndex = 0;
            this.playOrder = PlayOrder.SEQUENTIAL;
            this.isPlaying = false;
        }

        /**
         * Returns -1 for an empty list or an index outside the list, so callers and the status
         * output can show that there is no current song without an exception.
         */
        public long getCurrentSongId() {
            if (songIds.isEmpty() || currentIndex < 0 || currentIndex >= songIds.size()) {
                return -1;
            }
            return songIds.get(currentIndex);
        }

        public boolean hasNext() {
            if (songIds.isEmpty()) return false;

            switch (playOrder) {
                case SEQUENTIAL:
                case REPEAT_ALL:
                    // SEQUENTIAL is true only before the last track: with 3 songs, index 1 gives
                    // true and index 2 gives false; REPEAT_ALL shares this branch but the second
                    // operand makes it true at any index.
                    return currentIndex < songIds.size() - 1 || playOrder == PlayOrder.REPEAT_ALL;
                case SHUFFLE:
                    // SHUFFLE needs at least two songs, matching getNextSong, which can only pick
                    // a different index when one exists.
                    return songIds.size() > 1;
                case REPEAT_ONE:
                    // REPEAT_ONE always allows replaying the same track once the list is
                    // non-empty.
                    return true;
                default:
                    return false;
            }
        }

        public boolean hasPrevious() {
            if (songIds.isEmpty()) return false;

            switch (playOrder) {
                case SEQUENTIAL:
                case REPEAT_ALL:
                    return currentIndex > 0 || playOrder == PlayOrder.REPEAT_ALL;
                case SHUFFLE:
                    return songIds.size() > 1;
                case REPEAT_ONE:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Moves currentIndex according to the mode and returns the new current id, or -1 for an
         * empty list; the service methods call hasNext before this.
         */
        public long getNextSong() {
            if (songIds.isEmpty()) return -1;

            switch (playOrder) {
                case SEQUENTIAL:
                    // SEQUENTIAL steps past the end wrap to index 0, but playNext and autoPlayNext
                    // check hasNext first, so at the last track they stop instead of reaching this
                    // wrap.
                    currentIndex++;
                    if (currentIndex >= songIds.size()) {
                        currentIndex = 0; // 循环到第一首
                    }
                    break;
                case SHUFFLE:
                    // The loop redraws until the index differs from the current one; the size
                    // check keeps it from spinning forever on a one-song list, where the index
                    // stays put. With 4 songs at index 2, only 0, 1 or 3 can be kept.
                    if (songIds.size() > 1) {
                        int newIndex;
                        do {
                            newIndex = new Random().nextInt(songIds.size());
                        } while (newIndex == currentIndex);
                        currentIndex = newIndex;
                    }
                    break;
                case REPEAT_ONE:
                    // 保持当前索引不变
                    return getCurrentSongId();
                case REPEAT_ALL:
                    // Wraps with modulo: 3 songs at index 2 gives (2 + 1) % 3 = 0.
                    currentIndex = (currentIndex + 1) % songIds.size();
                    break;
            }

            return getCurrentSongId();
        }

        public long getPreviousSong() {
            if (songIds.isEmpty()) return -1;

            switch (playOrder) {
                case SEQUENTIAL:
                    // Stepping back from index 0 wraps to the last track, though playPrevious's
                    // hasPrevious check stops SEQUENTIAL at index 0 before this runs.
                    currentIndex--;
                    if (currentIndex < 0) {
                        currentIndex = songIds.size() - 1; // 循环到最后一首
                    }
                    break;
                case SHUFFLE:
                    if (songIds.size() > 1) {
                        int newIndex;
                        do {
                            newIndex = new Random().nextInt(songIds.size());
                        } while (newIndex == currentIndex);
                        currentIndex = newIndex;
                    }
                    break;
                case REPEAT_ONE:
                    return getCurrentSongId();
                case REPEAT_ALL:
                    // Adding size before the modulo keeps the result non-negative: 3 songs at
                    // index 0 gives (0 - 1 + 3) % 3 = 2.
                    currentIndex = (currentIndex - 1 + songIds.size()) % songIds.size();
                    break;
            }

            return getCurrentSongId();
        }

        /**
         * Only the mode changes; currentIndex and the list order stay as they are.
         */
        public void setPlayOrder(PlayOrder order) {
            this.playOrder = order;
        }

        public PlayOrder getPlayOrder() {
            return playOrder;
        }

        /**
         * Permutes songIds in place, then moves currentIndex to wherever the previously current id
         * landed, so the same song stays current at a new position; lists of zero or one song are
         * left untouched.
         */
        public void shuffle() {
            if (songIds.size() > 1) {
                long currentSong = getCurrentSongId();
                Collections.shuffle(songIds);
                // 重新定位当前歌曲的索引
                if (currentSong != -1) {
                    // indexOf finds the first match, so with duplicate ids the index may land on a
                    // different copy than before.
                    int newIndex = songIds.indexOf(currentSong);
                    if (newIndex != -1) {
                        currentIndex = newIndex;
                    }
                }
            }
        }

        /**
         * Sorts ids in ascending numeric order and re-locates the current id: [30, 10, 20] at
         * index 0 becomes [10, 20, 30] with index 2.
         */
        public void sortById() {
            long currentSong = getCurrentSongId();
            Collections.sort(songIds);
            // 重新定位当前歌曲的索引
            if (currentSong != -1) {
                // Only runs when a current id existed, so an empty list or an out-of-range index
                // keeps its old currentIndex.
                currentIndex = songIds.indexOf(currentSong);
            }
        }

        public int getTotalSongs() {
            return songIds.size();
        }

        /**
         * One-based position for display: index 0 reports 1.
         */
        public int getCurrentPosition() {
            return currentIndex + 1;
        }

        public boolean isPlaying() {
            return isPlaying;
        }

        public void setPlaying(boolean playing) {
            this.isPlaying = playing;
        }

        /**
         * Unknown ids are ignored and leave the index unchanged; duplicate ids resolve to their
         * first occurrence.
         */
        public void setCurrentSong(long songId) {
            int index = songIds.indexOf(songId);
            if (index != -1) {
                currentIndex = index;
            }
        }
    }

    /**
     * 加载歌单（多人支持）
     */
    public static JsonObject loadPlaylist(ServerPlayer player, long playlistId) throws IOException {
        // IOExceptions from the detail request or from starting the first track propagate to the
        // caller instead of becoming a 500 result.
        MusicService musicService = NeteaseCloudMusicAPI.getMusicService();
        JsonObject playlistDetail = musicService.getPlaylistDetail(playlistId);

        // Accepts the response only when its code is 200 and it carries a playlist object;
        // otherwise control falls through to the 500 result at the end.
        if (playlistDetail.has("code") && playlistDetail.get("code").getAsInt() == 200 &&
                playlistDetail.has("playlist")) {

            JsonObject playlist = playlistDetail.getAsJsonObject("playlist");
            if (playlist.has("trackIds")) {
                JsonArray trackIds = playlist.getAsJsonArray("trackIds");
                List<Long> songIds = new ArrayList<>();

                // Only JSON object entries with an id field are kept; other entries are skipped
                // silently, so songIds can be shorter than trackIds.
                for (JsonElement track : trackIds) {
                    if (track.isJsonObject()) {
                        JsonObject trackObj = track.getAsJsonObject();
                        if (trackObj.has("id")) {
                            songIds.add(trackObj.get("id").getAsLong());
                        }
                    }
                }

                // 创建歌单状态
                PlaylistState state = new PlaylistState(playlistId, songIds);
                // put replaces any playlist the player had loaded before, including its index and
                // mode, even when songIds is empty.
                playerPlaylists.put(player.getUUID(), state);

                // 如果有歌曲，自动开始播放第一首
                if (!songIds.isEmpty()) {
                    AudioService audioService = NeteaseCloudMusicAPI.getAudioService();
                    // Always starts from the first track, with the same fixed 128000 argument
                    // every playback call in this class passes.
                    JsonObject playResult = audioService.playSong(songIds.get(0), 128000, player);
                    // If playback does not return 200, isPlaying stays false and control falls to
                    // the plain success result below, which has no currentSongId.
                    if (playResult.get("code").getAsInt() == 200) {
                        state.setPlaying(true);

                        JsonObject result = new JsonObject();
                        result.addProperty("code", 200);
                        result.addProperty("message", "歌单加载成功，正在播放第一首歌曲");
                        result.addProperty("playlistName", playlist.has("name") ? playlist.get("name").getAsString() : "未知歌单");
                        result.addProperty("totalSongs", songIds.size());
                        result.addProperty("currentSongId", songIds.get(0));
                        return result;
                    }
                }

                // Reached for an empty track list or a failed first playback; the playlist is
                // still stored, so navigation commands work afterwards.
                JsonObject result = new JsonObject();
                result.addProperty("code", 200);
                result.addProperty("message", "歌单加载成功，共 " + songIds.size() + " 首歌曲");
                result.addProperty("playlistName", playlist.has("name") ? playlist.get("name").getAsString() : "未知歌单");
                result.addProperty("totalSongs", songIds.size());
                return result;
            }
        }

        JsonObject result = new JsonObject();
        result.addProperty("code", 500);
        result.addProperty("error", "无法加载歌单或歌单为空");
        return result;
    }

    /**
     * 获取玩家的歌单状态
     */
    public static PlaylistState getPlayerPlaylist(ServerPlayer player) {
        // Returns null when the player has no loaded playlist; each command below checks for that
        // before touching state.
        return playerPlaylists.get(player.getUUID());
    }

    /**
     * 清除玩家的歌单状态
     */
    public static void clearPlaylist(ServerPlayer player) {
        // Removing the entry also stops autoPlayNext for that player, since it will find no state.
        playerPlaylists.remove(player.getUUID());
    }

    /**
     * 播放指定歌曲
     */
    public static JsonObject playSongFromPlaylist(ServerPlayer player, long songId) {
        PlaylistState state = getPlayerPlaylist(player);
        if (state == null) {
            JsonObject result = new JsonObject();
            result.addProperty("code", 500);
            result.addProperty("error", "请先加载歌单");
            return result;
        }

        // Rejects ids outside the playlist before any index change or playback request.
        if (!state.songIds.contains(songId)) {
            JsonObject result = new JsonObject();
            result.addProperty("code", 500);
            result.addProperty("error", "歌曲不在当前歌单中");
            return result;
        }

        // The index moves before playback, so a failed request still leaves this song as the
        // current one.
        state.setCurrentSong(songId);
        AudioService audioService = NeteaseCloudMusicAPI.getAudioService();

        try {
            JsonObject playResult = audioService.playSong(songId, 128000, player);
            if (playResult.get("code").getAsInt() == 200) {
                state.setPlaying(true);

                JsonObject result = new JsonObject();
                result.addProperty("code", 200);
                result.addProperty("message", "正在播放歌曲: " + songId);
                result.addProperty("songId", songId);
                result.addProperty("position", state.getCurrentPosition());
                result.addProperty("total", state.getTotalSongs());
                return result;
            }
            // A non-200 playback response goes back to the caller unchanged instead of being
            // wrapped.
            return playResult;
        } catch (IOException e) {
            JsonObject result = new JsonObject();
            result.addProperty("code", 500);
            result.addProperty("error", "播放失败: " + e.getMessage());
            return result;
        }
    }

    /**
     * 播放下一首
     */
    public static JsonObject playNext(ServerPlayer player) {
        PlaylistState state = getPlayerPlaylist(player);
        // A missing playlist and the end of a sequential list produce the same 500 error.
        if (state == null || !state.hasNext()) {
            JsonObject result = new JsonObject();
            result.addProperty("code", 500);
            result.addProperty("error", "没有下一首歌曲或歌单未加载");
            return result;
        }

        // getNextSong advances the index before the playback request; if playback fails, the state
        // still points at the new track.
        long nextSongId = state.getNextSong();
        AudioService audioService = NeteaseCloudMusicAPI.getAudioService();

        try {
            JsonObject playResult = audioService.playSong(nextSongId, 128000, player);
            if (playResult.get("code").getAsInt() == 200) {
                state.setPlaying(true);

                JsonObject result = new JsonObject();
                result.addProperty("code", 200);
                result.addProperty("message", "正在播放下一首歌曲: " + nextSongId);
                result.addProperty("songId", nextSongId);
                result.addProperty("position", state.getCurrentPosition());
                result.addProperty("total", state.getTotalSongs());
                return result;
            }
            return playResult;
        } catch (IOException e) {
            JsonObject result = new JsonObject();
            result.addProperty("code", 500);
            result.addProperty("error", "播放失败: " + e.getMessage());
            return result;
        }
    }

    /**
     * 播放上一首
     */
    public static JsonObject playPrevious(ServerPlayer player) {
        PlaylistState state = getPlayerPlaylist(player);
        if (state == null || !state.hasPrevious()) {
            JsonObject result = new JsonObject();
            result.addProperty("code", 500);
            result.addProperty("error", "没有上一首歌曲或歌单未加载");
            return result;
        }

        // Same order as playNext: the index moves back first, then playback is requested.
        long prevSongId = state.getPreviousSong();
        AudioService audioService = NeteaseCloudMusicAPI.getAudioService();

        try {
            JsonObject playResult = audioService.playSong(prevSongId, 128000, player);
            if (playResult.get("code").getAsInt() == 200) {
                state.setPlaying(true);

                JsonObject result = new JsonObject();
                result.addProperty("code", 200);
                result.addProperty("message", "正在播放上一首歌曲: " + prevSongId);
                result.addProperty("songId", prevSongId);
                result.addProperty("position", state.getCurrentPosition());
                result.addProperty("total", state.getTotalSongs());
                return result;
            }
            return playResult;
        } catch (IOException e) {
            JsonObject result = new JsonObject();
            result.addProperty("code", 500);
            result.addProperty("error", "播放失败: " + e.getMessage());
            return result;
        }
    }

    /**
     * 设置播放模式
     */
    public static JsonObject setPlayOrder(ServerPlayer player, PlayOrder order) {
        PlaylistState state = getPlayerPlaylist(player);
        if (state == null) {
            JsonObject result = new JsonObject();
            result.addProperty("code", 500);
            result.addProperty("error", "请先加载歌单");
            return result;
        }

        // Takes effect from the next navigation call; the current track and the list order are
        // unchanged.
        state.setPlayOrder(order);

        JsonObject result = new JsonObject();
        result.addProperty("code", 200);
        result.addProperty("message", "播放顺序已设置为: " + getOrderName(order));
        return result;
    }

    /**
     * 随机排序当前歌单
     */
    public static JsonObject shufflePlaylist(ServerPlayer player) {
        PlaylistState state = getPlayerPlaylist(player);
        if (state == null) {
            JsonObject result = new JsonObject();
            result.addProperty("code", 500);
            result.addProperty("error", "请先加载歌单");
            return result;
        }

        // Unlike the SHUFFLE mode, this reorders the list itself, so the reported currentPosition
        // is the current song's new place.
        state.shuffle();

        JsonObject result = new JsonObject();
        result.addProperty("code", 200);
        result.addProperty("message", "歌单已随机排序");
        result.addProperty("currentPosition", state.getCurrentPosition());
        return result;
    }

    /**
     * 按ID排序歌单
     */
    public static JsonObject sortPlaylist(ServerPlayer player) {
        PlaylistState state = getPlayerPlaylist(player);
        if (state == null) {
            JsonObject result = new JsonObject();
            result.addProperty("code", 500);
            result.addProperty("error", "请先加载歌单");
            return result;
        }

        state.sortById();

        JsonObject result = new JsonObject();
        result.addProperty("code", 200);
        result.addProperty("message", "歌单已按ID排序");
        result.addProperty("currentPosition", state.getCurrentPosition());
        return result;
    }

    /**
     * 获取歌单状态信息
     */
    public static JsonObject getPlaylistStatus(ServerPlayer player) {
        PlaylistState state = getPlayerPlaylist(player);
        if (state == null) {
            JsonObject result = new JsonObject();
            result.addProperty("code", 500);
            result.addProperty("error", "没有加载的歌单");
            return result;
        }

        JsonObject result = new JsonObject();
        result.addProperty("code", 200);
        result.addProperty("playlistId", state.playlistId);
        // Can be -1 when the loaded playlist had no usable track ids.
        result.addProperty("currentSongId", state.getCurrentSongId());
        result.addProperty("currentPosition", state.getCurrentPosition());
        result.addProperty("totalSongs", state.getTotalSongs());
        result.addProperty("playOrder", getOrderName(state.getPlayOrder()));
        result.addProperty("isPlaying", state.isPlaying());
        return result;
    }

    /**
     * 获取播放顺序名称
     */
    private static String getOrderName(PlayOrder order) {
        // Only used to build message and status text, so results carry these labels rather than
        // enum names.
        switch (order) {
            case SEQUENTIAL: return "顺序播放";
            case SHUFFLE: return "随机播放";
            case REPEAT_ONE: return "单曲循环";
            case REPEAT_ALL: return "列表循环";
            default: return "未知";
        }
    }

    /**
     * 自动播放下一首
     */
    public static void autoPlayNext(ServerPlayer player) {
        PlaylistState state = getPlayerPlaylist(player);
        // Does nothing, and reports nothing, unless the player has a state, a track was started
        // successfully before, and the mode allows a next track.
        if (state != null && state.isPlaying() && state.hasNext()) {
            long nextSongId = state.getNextSong();
            AudioService audioService = NeteaseCloudMusicAPI.getAudioService();

            try {
                // The detail request runs after the index has advanced but before playback, so an
                // IOException here skips playback and leaves the index on the new track.
                JsonObject songDetail = audioService.getSongDetail(nextSongId);
                JsonObject playResult = audioService.playSong(nextSongId, 128000, player);

                if (playResult.get("code").getAsInt() == 200) {
                    state.setPlaying(true);
                    System.out.println("自动播放下一首歌曲: " + nextSongId + ", 位置: " +
                            state.getCurrentPosition() + "/" + state.getTotalSongs());

                    // 更新Boss血条显示
                    if (songDetail != null && songDetail.has("songs")) {
                        JsonArray songs = songDetail.getAsJsonArray("songs");
                        if (songs.size() > 0) {
                            JsonObject song = songs.get(0).getAsJsonObject();
                            String songName = song.has("name") ? song.get("name").getAsString() : "未知歌曲";
                            String artists = "未知艺人";
                            if (song.has("ar")) {
                                JsonArray artistsArray = song.getAsJsonArray("ar");
                                StringBuilder artistsBuilder = new StringBuilder();
                                for (JsonElement artist : artistsArray) {
                                    if (artistsBuilder.length() > 0) artistsBuilder.append(", ");
                                    // Each artist entry must be an object with a name field; names
                                    // are joined with ", ".
                                    artistsBuilder.append(artist.getAsJsonObject().get("name").getAsString());
                                }
                                artists = artistsBuilder.toString();
                            }

                            // 更新Boss血条
                            BossBarService.updateSongInfo(songName, artists, 0, song.has("dt") ? song.get("dt").getAsInt() : 180000, true);
                        }
                    }
                }
            } catch (IOException e) {
                // Failures are only logged to standard error; the caller gets no result object.
                System.err.println("自动播放下一首失败: " + e.getMessage());
            }
        }
    }
}
