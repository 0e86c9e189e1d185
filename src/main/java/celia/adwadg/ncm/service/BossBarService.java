/*
 * Shows the current song as a boss bar to every player who has been given one. All song state
 * lives in static fields shared by every bar. updateSongInfo and syncWithAudioService store
 * incoming data and end by calling updateAllBossBars, which rewrites each stored bar from those
 * fields. autoUpdateFromAudioService feeds both from AudioService. As a Forge event subscriber,
 * the class polls once every 20 server ticks and redraws every tick while any bar exists. It also
 * drops a player's bar on logout and clears all bars when the server stops.
 */
package celia.adwadg.ncm.service;

import celia.adwadg.ncm.NeteaseCloudMusicAPI;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.bossevents.CustomBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Boss Bar歌曲信息显示服务
 */
@Mod.EventBusSubscriber
public class BossBarService {
    
    // 存储每个玩家的BossBar
    private static final Map<UUID, CustomBossEvent> activeBossBars = new HashMap<>();
    
    // 当前播放的歌曲信息
    private static String currentSongName = "";
    private static String currentArtists = "";
    /**
     * Position and duration are in milliseconds, the unit formatTime expects.
     */
    private static int currentPosition = 0;
    private static int totalDuration = 0;
    private static boolean isPlaying = false;
    /**
     * Id of the last song whose details were fetched or whose lookup threw;
     * autoUpdateFromAudioService compares against it to decide whether to fetch details.
     */
    private static String lastSongId = "";
    
    // 加载状态
    private static boolean isLoading = false;
    /**
     * Advances once per server tick while any bar exists and selects the spinner frame; nothing
     * resets it.
     */
    private static long animationTick = 0;
    
    /**
     * 更新当前歌曲信息
     */
    public static void updateSongInfo(String songName, String artists, int position, int duration, boolean playing) {
        // Null names become empty strings, so later isEmpty checks and formatting never see null.
        currentSongName = songName != null ? songName : "";
        currentArtists = artists != null ? artists : "";
        currentPosition = Math.max(0, position);
        // Flooring at 1 rather than 0 means a zero duration yields progress equal to the position
        // itself, clamped to 1.0 once the position is positive.
        totalDuration = Math.max(1, duration);
        isPlaying = playing;
        // New song info always ends the loading state, so the spinner stops without a separate
        // setLoadingState(false).
        isLoading = false;
        
        // 更新所有显示的BossBar
        updateAllBossBars();
    }
    
    /**
     * 设置加载状态
     */
    public static void setLoadingState(boolean loading) {
        // The spinner and loading text appear only while currentSongName is non-empty, because the
        // empty-name title returns before loading is checked.
        isLoading = loading;
        updateAllBossBars();
    }
    
    /**
     * 为指定玩家显示BossBar
     */
    public static void showBossBar(ServerPlayer player) {
        // Removing first keeps at most one bar per player in the map and detaches the previous
        // bar, so repeated calls leave no extra bar attached.
        hideBossBar(player); // 先隐藏已有的
        
        String title = createBossBarTitle();
        float progress = calculateProgress();
        
        CustomBossEvent bossEvent = player.getServer().getCustomBossEvents()
            .create(ResourceLocation.fromNamespaceAndPath("neteasecloudmusic", "song_info"), 
                   Component.literal(title));
        
        bossEvent.setProgress(progress);
        // The initial colour depends on isPlaying; the next updateAllBossBars call recolours the
        // bar by the same flag, using green while playing.
        bossEvent.setColor(isPlaying ? BossEvent.BossBarColor.PINK : BossEvent.BossBarColor.RED);
        bossEvent.setOverlay(BossEvent.BossBarOverlay.PROGRESS);
        
        // Adding the player is queued on the server thread via execute, while the map entry is
        // recorded at once, so updates can reach the bar before the player is attached.
        player.getServer().execute(() -> bossEvent.addPlayer(player));
        activeBossBars.put(player.getUUID(), bossEvent);
    }
    
    /**
     * 隐藏玩家的BossBar
     */
    public static void hideBossBar(ServerPlayer player) {
        // The map entry goes at once and the detach is queued on the server thread; a player
        // without a bar is a no-op.
        CustomBossEvent bossEvent = activeBossBars.remove(player.getUUID());
        if (bossEvent != null) {
            player.getServer().execute(() -> bossEvent.removePlayer(player));
        }
    }
    
    /**
     * 更新所有玩家的BossBar
     */
    public static void updateAllBossBars() {
        // Returns when no player has a bar; otherwise title and progress are computed once and
        // shared by every bar.
        if (activeBossBars.isEmpty()) return;
        
        String title = createBossBarTitle();
        float progress = calculateProgress();
        
        for (Map.Entry<UUID, CustomBossEvent> entry : activeBossBars.entrySet()) {
            CustomBossEvent bossEvent = entry.getValue();
            bossEvent.setName(Component.literal(title));
            bossEvent.setProgress(progress);
            
            // 根据播放状态设置颜色
            BossEvent.BossBarColor color = isPlaying ? 
                BossEvent.BossBarColor.GREEN : BossEvent.BossBarColor.RED;
            bossEvent.setColor(color);
        }
    }
    
    /**
     * 清除所有BossBar
     */
    public static void clearAllBossBars() {
        // removeAllPlayers runs directly on the calling thread, and the map is emptied only after
        // every bar has been detached.
        for (CustomBossEvent bossEvent : activeBossBars.values()) {
            bossEvent.removeAllPlayers();
        }
        activeBossBars.clear();
    }
    
    /**
     * 重置歌曲信息
     */
    public static void resetSongInfo() {
        // The empty name makes the title and getCurrentStatus fall back to their no-song text, and
        // a duration of 0 makes calculateProgress return 0.
        currentSongName = "";
        currentArtists = "";
        currentPosition = 0;
        totalDuration = 0;
        isPlaying = false;
        lastSongId = "";
        clearAllBossBars();
    }
    
    /**
     * 创建BossBar标题
     */
    private static String createBossBarTitle() {
        // The idle title is returned before loading or playing state is consulted.
        if (currentSongName.isEmpty()) {
            return "§a网易云音乐播放器 §7- §c无歌曲播放";
        }
        
        String statusIcon;
        if (isLoading) {
            String[] spinner = {"⠋", "⠙", "⠹", "⠸", "⠼", "⠴", "⠦", "⠧", "⠇", "⠏"};
            // Ten frames cycle with animationTick; for example, tick 23 gives index 3, the fourth
            // frame.
            int spinnerIndex = (int) (animationTick % spinner.length);
            statusIcon = "§e" + spinner[spinnerIndex];
        } else {
            statusIcon = isPlaying ? "§a▶" : "§c⏸";
        }
        
        String timeInfo;
        if (isLoading) {
            timeInfo = "§7加载中...";
        } else {
            // For position 65000 and duration 185000 this yields 1:05 / 3:05, wrapped in §
            // formatting codes.
            timeInfo = "§6" + formatTime(currentPosition) + " §7/ §f" + formatTime(totalDuration);
        }
        
        // With no artists the slot becomes empty, leaving the separator directly before the time.
        String artistsText = currentArtists.isEmpty() ? "" : "§6" + currentArtists;
        
        return String.format("%s §b%s §7- %s §8(%s)", 
            statusIcon, currentSongName, artistsText, timeInfo);
    }
    
    /**
     * 计算播放进度
     */
    private static float calculateProgress() {
        // Zero occurs before the first updateSongInfo call and after resetSongInfo, because
        // updateSongInfo floors the duration at 1.
        if (totalDuration <= 0) return 0.0f;
        // For example, position 90000 of 180000 gives 0.5, and a position past the end is capped
        // at 1.0.
        return Math.min(1.0f, (float) currentPosition / totalDuration);
    }
    
    /**
     * 格式化时间显示
     */
    private static String formatTime(int milliseconds) {
        // Integer division drops the leftover milliseconds: 185999 gives 185 s, which is 3 minutes
        // and 5 seconds, shown as 3:05. Minutes never roll over into hours.
        int seconds = milliseconds / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return String.format("%d:%02d", minutes, seconds);
    }
    
    /**
     * 服务器tick事件 - 定期更新BossBar
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, and nothing runs while no bar exists, so both animation and
        // polling pause then.
        if (event.phase == TickEvent.Phase.END && !activeBossBars.isEmpty()) {
            // 更新动画帧
            animationTick++;
            
            // 每20tick(1秒)更新一次进度
            if (event.getServer().getTickCount() % 20 == 0) {
                // Uses the server's own tick count, so polls land on ticks divisible by 20
                // regardless of when the first bar appeared.
                autoUpdateFromAudioService();
            }
            
            // 更新每个tick的动画效果
            updateAllBossBars();
        }
    }
    
    /**
     * 玩家登出事件 - 清理BossBar
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The pattern match makes sure a ServerPlayer is passed to hideBossBar.
        if (event.getEntity() instanceof ServerPlayer player) {
            hideBossBar(player);
        }
    }
    
    /**
     * 服务器停止事件 - 清理所有BossBar
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Detaches every player and empties the map; the song fields keep their values.
        clearAllBossBars();
    }
    
    /**
     * 检查游戏是否暂停(始终返回false)
     */
    private static boolean isGamePaused() {
        return false;
    }
    
    /**
     * 从外部同步播放进度
     */
    public static void syncWithAudioService(int position, boolean playing) {
        // Unlike updateSongInfo, this stores the position without flooring and leaves the name,
        // artists and duration as they were.
        currentPosition = position;
        isPlaying = playing;
        updateAllBossBars();
    }
    
    /**
     * 从AudioService自动同步播放状态
     */
    public static void autoUpdateFromAudioService() {
        // Any failure, such as a missing field in the status JSON, is printed, and the bars keep
        // their previous state.
        try {
            AudioService audioService = NeteaseCloudMusicAPI.getAudioService();
            JsonObject status = audioService.getPlaybackStatus();
            
            // has("data") is checked first; a status without code makes get return null and throws
            // into the outer catch.
            if (status.has("data") && status.get("code").getAsInt() == 200) {
                JsonObject data = status.getAsJsonObject("data");
                
                boolean playing = data.get("isPlaying").getAsBoolean();
                String songId = data.get("currentSongId").getAsString();
                int position = data.get("currentPosition").getAsInt();
                
                // 检查歌曲是否发生变化
                boolean songChanged = !songId.equals(lastSongId) && 
                                    !songId.equals("无") && 
                                    !songId.equals("null");
                
                // The song counts as changed only when its id differs from lastSongId and is
                // neither the string 无 nor the string null.
                if (songChanged) {
                    try {
                        // Long.parseLong throws on a non-numeric id; the inner catch then records
                        // the id so the same lookup is not repeated on every poll.
                        JsonObject songDetail = audioService.getSongDetail(Long.parseLong(songId));
                        if (songDetail.has("songs")) {
                            JsonArray songs = songDetail.getAsJsonArray("songs");
                            // If songs is missing or empty, lastSongId stays unchanged and control
                            // falls through to the progress-only sync, so the lookup runs again at
                            // the next poll.
                            if (songs.size() > 0) {
                                JsonObject song = songs.get(0).getAsJsonObject();
                                String songName = song.has("name") ? 
                                    song.get("name").getAsString() : "未知歌曲";
                                String artists = "未知艺人";
                                
                                if (song.has("ar")) {
                                    JsonArray artistsArray = song.getAsJsonArray("ar");
                                    StringBuilder artistsBuilder = new StringBuilder();
                                    // Names are joined with a comma and a space, so artists A and
                                    // B give "A, B". An empty ar array leaves an empty string,
                                    // which the title then omits.
                                    for (JsonElement artist : artistsArray) {
                                        if (artistsBuilder.length() > 0) {
                                            artistsBuilder.append(", ");
                                        }
                                        artistsBuilder.append(artist.getAsJsonObject().get("name").getAsString());
                                    }
                                    artists = artistsBuilder.toString();
                                }
                                
                                // dt is used as the duration in milliseconds, falling back to
                                // 180000 (3:00) when it is absent.
                                int duration = song.has("dt") ? song.get("dt").getAsInt() : 180000;
                                
                                // The full update replaces name, artists and duration and clears
                                // loading; the return skips the sync below, which would only
                                // repeat position and state.
                                updateSongInfo(songName, artists, position, duration, playing);
                                lastSongId = songId;
                                return;
                            }
                        }
                    } catch (Exception e) {
                        System.err.println("获取歌曲详情失败: " + e.getMessage());
                        // Recording the id after a failure stops the lookup from repeating every
                        // second, and the sync below still updates position and state.
                        lastSongId = songId;
                    }
                }
                
                // 只更新进度和状态
                syncWithAudioService(position, playing);
            }
        } catch (Exception e) {
            System.err.println("自动更新BossBar失败: " + e.getMessage());
        }
    }
    
    /**
     * 获取当前歌曲的总时长（毫秒）
     */
    public static int getTotalDuration() {
        // Returns 0 before any song info arrives or after resetSongInfo, and at least 1 otherwise.
        return totalDuration;
    }
    
    /**
     * 获取当前状态信息
     */
    public static String getCurrentStatus() {
        // Uses the same empty-name rule as the boss bar title, but the text is plain, without
        // formatting codes.
        if (currentSongName.isEmpty()) {
            return "无歌曲播放";
        }
        
        return String.format("%s - %s (%s/%s) [%s]", 
            currentSongName, currentArtists, formatTime(currentPosition), formatTime(totalDuration),
            isPlaying ? "播放中" : "已暂停");
    }
}
