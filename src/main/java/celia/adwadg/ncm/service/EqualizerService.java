/*
 * Keeps a five-band gain set in dB for each player, keyed by UUID in a ConcurrentHashMap,
 * alongside a fixed table of named presets. setBandGain, setEQPreset and resetEQ return a
 * JsonObject with code 200 and a message; an unknown preset gives code 404 with an error instead.
 * Arrays are copied on the way in and out, so no caller holds a stored array or a preset row.
 * resetEQ and clearEQSettings both just drop the player's entry.
 */
package celia.adwadg.ncm.service;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * 均衡器服务
 * 每个玩家独立的五段均衡器设置(增益单位: dB)
 */
public class EqualizerService {
    
    /**
     * 均衡器频段(顺序即 getEQSettings 返回数组的下标)
     */
    public enum FrequencyBand {
        /**
         * Each ordinal is an array slot, BASS 0 through TREBLE 4. Reordering or inserting a
         * constant shifts which value every band reads, and every addPreset row must follow the
         * same order.
         */
        BASS("低音(60Hz)"),
        LOW_MID("中低音(250Hz)"),
        MID("中音(1kHz)"),
        HIGH_MID("中高音(4kHz)"),
        TREBLE("高音(16kHz)");
        
        private final String displayName;
        
        FrequencyBand(String displayName) {
            this.displayName = displayName;
        }
    }
    
    // 预设: 键 -> 各频段增益
    private static final Map<String, float[]> PRESETS = new LinkedHashMap<>();
    // 预设: 键 -> 中文名称
    private static final Map<String, String> PRESET_NAMES = new LinkedHashMap<>();
    
    static {
        // Gains are listed in band order; for example, bass_boost lifts BASS by 6 dB and LOW_MID
        // by 4 dB and leaves the other three bands at 0.
        addPreset("flat", "平坦", 0, 0, 0, 0, 0);
        addPreset("bass_boost", "重低音", 6, 4, 0, 0, 0);
        addPreset("rock", "摇滚", 4, 2, -2, 2, 4);
        addPreset("pop", "流行", -1, 2, 4, 2, -1);
        addPreset("classical", "古典", 3, 1, 0, 1, 3);
        addPreset("vocal", "人声", -2, 0, 4, 3, 0);
    }
    
    // 每个玩家的均衡器设置
    private static final Map<UUID, float[]> playerSettings = new ConcurrentHashMap<>();
    
    private static void addPreset(String key, String name, float... gains) {
        // The varargs array is stored as is; setEQPreset hands each player a clone of it.
        PRESETS.put(key, gains);
        PRESET_NAMES.put(key, name);
    }
    
    /**
     * 获取玩家的各频段增益(未设置时全为0)
     */
    public static float[] getEQSettings(ServerPlayer player) {
        float[] gains = playerSettings.get(player.getUUID());
        // A copy is returned so that callers can edit it without touching the stored settings; the
        // fresh array is sized by the band count.
        return gains != null ? gains.clone() : new float[FrequencyBand.values().length];
    }
    
    /**
     * 设置单个频段的增益
     */
    public static JsonObject setBandGain(ServerPlayer player, FrequencyBand band, float gain) {
        // Starting from a copy of the current gains keeps the other four bands as they were, or at
        // zero for a player with no entry.
        float[] gains = getEQSettings(player);
        // No range check is made, so any float is stored, including a negative one.
        gains[band.ordinal()] = gain;
        playerSettings.put(player.getUUID(), gains);
        // The gain is printed as a float, so a gain of 3 reads "3.0dB".
        return createSuccessResult(band.displayName + " 增益已设置为 " + gain + "dB");
    }
    
    /**
     * 应用预设
     */
    public static JsonObject setEQPreset(ServerPlayer player, String presetName) {
        // The name is trimmed and lower-cased, so " Rock " matches rock, while the error text
        // still echoes the name as it was typed.
        String key = presetName.trim().toLowerCase();
        float[] gains = PRESETS.get(key);
        if (gains == null) {
            JsonObject result = new JsonObject();
            result.addProperty("code", 404);
            result.addProperty("error", "未知的均衡器预设: " + presetName + "，使用 /ncmusic equalizer presets 查看可用预设");
            return result;
        }
        // Each player gets a private copy of the preset row.
        playerSettings.put(player.getUUID(), gains.clone());
        return createSuccessResult("已应用均衡器预设: " + PRESET_NAMES.get(key));
    }
    
    /**
     * 重置均衡器
     */
    public static JsonObject resetEQ(ServerPlayer player) {
        // Dropping the entry is enough, because getEQSettings reads a missing entry as all zeros.
        // This matches clearEQSettings except for the returned message.
        playerSettings.remove(player.getUUID());
        return createSuccessResult("均衡器已重置");
    }
    
    /**
     * 获取均衡器状态
     */
    public static JsonObject getEQStatus(ServerPlayer player) {
        float[] gains = getEQSettings(player);
        JsonObject bands = new JsonObject();
        for (FrequencyBand band : FrequencyBand.values()) {
            // Keys are the constant names such as BASS, not the display names, and appear in band
            // order.
            bands.addProperty(band.name(), gains[band.ordinal()]);
        }
        JsonObject result = new JsonObject();
        result.addProperty("code", 200);
        result.add("bands", bands);
        return result;
    }
    
    /**
     * 获取预设列表
     */
    public static JsonObject getPresetList() {
        JsonObject presets = new JsonObject();
        // Each preset key maps to its display name, in insertion order starting with flat.
        PRESET_NAMES.forEach(presets::addProperty);
        JsonObject result = new JsonObject();
        result.addProperty("code", 200);
        result.add("presets", presets);
        return result;
    }
    
    /**
     * 清除玩家的均衡器设置(玩家退出时)
     */
    public static void clearEQSettings(ServerPlayer player) {
        // Without this call, an entry would stay in the map after the player has gone.
        playerSettings.remove(player.getUUID());
    }
    
    private static JsonObject createSuccessResult(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("code", 200);
        result.addProperty("message", message);
        return result;
    }
}
