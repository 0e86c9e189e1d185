/*
 * Holds lyric state for each player on the server and shows the current line either in the action
 * bar or as chat messages. Lyrics are fetched through MusicService, parsed by LyricsParser and
 * stored by player UUID. syncWithAudioService advances each matching display to the pushed
 * playback position. In INVENTORY mode the server tick then re-sends the current line on every
 * tick, while CHAT mode posts a line only when it changes. All state lives in static maps, and the
 * display mode is one global setting for every player.
 */
package celia.adwadg.ncm.service;

import celia.adwadg.ncm.NeteaseCloudMusicAPI;
import celia.adwadg.ncm.util.LyricsParser;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber
public class LyricsService {
    
    /**
     * Entries stay here when the player goes offline and are removed only by clearLyricsForPlayer
     * or by disabling lyrics.
     */
    private static final Map<UUID, LyricsDisplay> playerLyrics = new HashMap<>();
    
    /**
     * A missing entry counts as disabled in every check, so a player must opt in through
     * setLyricsEnabled(true) before tick or sync updates reach them.
     */
    private static final Map<UUID, Boolean> playerLyricsEnabled = new HashMap<>();
    
    /**
     * The last line sent to chat for each player, so the same text is not posted twice.
     */
    private static final Map<UUID, String> lastChatLyric = new HashMap<>();
    
    private static DisplayMode displayMode = DisplayMode.INVENTORY;
    
    public enum DisplayMode {
        INVENTORY,
        CHAT
    }
    
    public static class LyricsDisplay {
        private List<LyricsParser.LyricLine> lyrics;
        private List<LyricsParser.WordLyric> wordLyrics;
        private String currentLyric = "";
        private String previousLyric = "";
        private long songId;
        private int currentPosition = 0;
        
        public LyricsDisplay(long songId, List<LyricsParser.LyricLine> lyrics, 
                           List<LyricsParser.WordLyric> wordLyrics) {
            this.songId = songId;
            this.lyrics = lyrics;
            this.wordLyrics = wordLyrics;
        }
        
        /**
         * previousLyric moves only when the text changes, so it holds the last distinct line, not
         * the line from the previous call; repeated calls within line A keep previousLyric at the
         * line before A.
         */
        public void updatePosition(int position) {
            this.currentPosition = position;
            String newLyric = LyricsParser.getCurrentLyric(lyrics, position);
            if (!newLyric.equals(currentLyric)) {
                previousLyric = currentLyric;
                currentLyric = newLyric;
            }
        }
        
        public String getCurrentLyric() {
            return currentLyric;
        }
        
        public String getPreviousLyric() {
            return previousLyric;
        }
        
        /**
         * Uses the stored position, so the word list is only as fresh as the last updatePosition
         * call.
         */
        public List<String> getCurrentWords() {
            return LyricsParser.getCurrentWords(wordLyrics, currentPosition);
        }
        
        public boolean hasLyrics() {
            return lyrics != null && !lyrics.isEmpty();
        }
    }
    
    /**
     * Replaces any earlier display for this player. The new display's current line is empty until
     * a position arrives, so the INVENTORY call here shows nothing yet.
     */
    public static void setLyricsForPlayer(ServerPlayer player, long songId, 
                                        List<LyricsParser.LyricLine> lyrics, 
                                        List<LyricsParser.WordLyric> wordLyrics) {
        LyricsDisplay display = new LyricsDisplay(songId, lyrics, wordLyrics);
        playerLyrics.put(player.getUUID(), display);
        
        if (displayMode == DisplayMode.INVENTORY) {
            updateInventoryDisplay(player, display);
        }
    }
    
    public static void clearLyricsForPlayer(ServerPlayer player) {
        UUID playerId = player.getUUID();
        playerLyrics.remove(playerId);
        lastChatLyric.remove(playerId);
        
        if (displayMode == DisplayMode.INVENTORY) {
            clearInventoryDisplay(player);
        }
    }
    
    /**
     * Clears the action bar for every player who has a display, whatever the old or new mode, so
     * switching to CHAT leaves no stale overlay line; lastChatLyric is kept.
     */
    public static void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        
        for (UUID playerId : playerLyrics.keySet()) {
            ServerPlayer player = getPlayerById(playerId);
            if (player != null) {
                clearInventoryDisplay(player);
            }
        }
    }
    
    public static DisplayMode getDisplayMode() {
        return displayMode;
    }
    
    /**
     * Disabling also drops the stored display, so lyrics must be loaded again after re-enabling.
     */
    public static void setLyricsEnabled(ServerPlayer player, boolean enabled) {
        playerLyricsEnabled.put(player.getUUID(), enabled);
        if (!enabled) {
            clearLyricsForPlayer(player);
        }
    }
    
    public static boolean isLyricsEnabled(ServerPlayer player) {
        return playerLyricsEnabled.getOrDefault(player.getUUID(), false);
    }
    
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both START and END phases; handling only END runs the update
        // once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        
        // Offline players resolve to null and are skipped, but their entries stay in the map.
        for (Map.Entry<UUID, LyricsDisplay> entry : playerLyrics.entrySet()) {
            ServerPlayer player = getPlayerById(entry.getKey());
            LyricsDisplay display = entry.getValue();
            
            if (player != null && display != null && 
                playerLyricsEnabled.getOrDefault(player.getUUID(), false)) {
                
                if (displayMode == DisplayMode.INVENTORY) {
                    updateInventoryDisplay(player, display);
                }
            }
        }
    }
    
    /**
     * Action-bar text fades on the client, so the per-tick re-send is what keeps the line visible;
     * an empty line is skipped rather than sent.
     */
    private static void updateInventoryDisplay(ServerPlayer player, LyricsDisplay display) {
        if (display.hasLyrics()) {
            String currentLyric = display.getCurrentLyric();
            if (!currentLyric.isEmpty()) {
                Component lyricComponent = Component.literal("§6♪ §e" + currentLyric + " §6♪");
                player.displayClientMessage(lyricComponent, true);
            }
        }
    }
    
    private static void clearInventoryDisplay(ServerPlayer player) {
        player.displayClientMessage(Component.empty(), true);
    }
    
    private static void updateChatDisplay(ServerPlayer player, LyricsDisplay display) {
        if (display.hasLyrics()) {
            String currentLyric = display.getCurrentLyric();
            String previousLyric = display.getPreviousLyric();
            
            if (!currentLyric.isEmpty() && !currentLyric.equals(previousLyric)) {
                player.sendSystemMessage(Component.literal("§a♪ §f" + currentLyric + " §a♪"));
            }
        }
    }
    
    /**
     * Returns null when no server is running, when the player is not online, or when the lookup
     * throws, so every caller treats all three the same way.
     */
    private static ServerPlayer getPlayerById(UUID playerId) {
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) {
                return null;
            }
            
            return server.getPlayerList().getPlayer(playerId);
        } catch (Exception e) {
            System.err.println("获取玩家实例失败: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Only displays that are enabled, on the same songId and currently playing are advanced; while
     * paused, the last line stays as it is. In INVENTORY mode this only updates state, and the
     * tick handler does the showing.
     */
    public static void syncWithAudioService(int position, boolean playing, long songId) {
        for (Map.Entry<UUID, LyricsDisplay> entry : playerLyrics.entrySet()) {
            UUID playerId = entry.getKey();
            LyricsDisplay display = entry.getValue();
            
            if (playerLyricsEnabled.getOrDefault(playerId, false) && 
                display.songId == songId && playing) {
                
                String currentLyricBeforeUpdate = display.getCurrentLyric();
                display.updatePosition(position);
                String currentLyricAfterUpdate = display.getCurrentLyric();
                
                // Example: the position moves from line A into line B, so before is A and after is
                // B. If lastChatLyric holds A, B is posted and stored. A later call still within B
                // finds before equal to after and sends nothing.
                if (displayMode == DisplayMode.CHAT && !currentLyricAfterUpdate.equals(currentLyricBeforeUpdate)) {
                    ServerPlayer player = getPlayerById(playerId);
                    if (player != null) {
                        String lastDisplayed = lastChatLyric.get(playerId);
                        if (!currentLyricAfterUpdate.equals(lastDisplayed)) {
                            updateChatDisplay(player, display);
                            lastChatLyric.put(playerId, currentLyricAfterUpdate);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Unlike the tick handler, this does not check the enabled flag, so it also refreshes players
     * who have lyrics turned off.
     */
    public static void updateAllDisplays() {
        for (Map.Entry<UUID, LyricsDisplay> entry : playerLyrics.entrySet()) {
            ServerPlayer player = getPlayerById(entry.getKey());
            LyricsDisplay display = entry.getValue();
            
            if (player != null && display != null) {
                if (displayMode == DisplayMode.INVENTORY) {
                    updateInventoryDisplay(player, display);
                }
            }
        }
    }
    
    /**
     * If no MusicService is available, nothing happens and the player gets no message.
     */
    public static void loadAndDisplayLyrics(ServerPlayer player, long songId) {
        try {
            MusicService musicService = NeteaseCloudMusicAPI.getMusicService();
            if (musicService != null) {
                JsonObject lyricResult = musicService.getLyric(songId);
                
                // Without a code of 200 nothing is stored, so any display the player already had
                // stays in place.
                if (lyricResult.has("code") && lyricResult.get("code").getAsInt() == 200) {
                    String lrcContent = "";
                    String yrcContent = "";
                    
                    // Each of lrc and yrc is optional; a missing one is parsed from an empty
                    // string.
                    if (lyricResult.has("lrc") && lyricResult.get("lrc").isJsonObject()) {
                        JsonObject lrc = lyricResult.get("lrc").getAsJsonObject();
                        if (lrc.has("lyric")) {
                            lrcContent = lrc.get("lyric").getAsString();
                        }
                    }
                    
                    if (lyricResult.has("yrc") && lyricResult.get("yrc").isJsonObject()) {
                        JsonObject yrc = lyricResult.get("yrc").getAsJsonObject();
                        if (yrc.has("lyric")) {
                            yrcContent = yrc.get("lyric").getAsString();
                        }
                    }
                    
                    List<LyricsParser.LyricLine> standardLyrics = LyricsParser.parseStandardLyrics(lrcContent);
                    List<LyricsParser.WordLyric> wordLyrics = LyricsParser.parseWordLyrics(yrcContent);
                    
                    setLyricsForPlayer(player, songId, standardLyrics, wordLyrics);
                }
            }
        } catch (Exception e) {
            // Any failure during the fetch or parsing is logged here and reported to the player,
            // and the player's existing display stays in place.
            System.err.println("加载歌词失败: " + e.getMessage());
            player.sendSystemMessage(Component.literal("§c加载歌词失败"));
        }
    }
    
}
