/*
 * Checks that equalizer settings are kept per player, and that equalizer and volume changes reach
 * audio already playing from a loaded playlist. It then walks a playlist through auto-advance,
 * next, previous, direct play, ordering, shuffle and clear. Each test begins and ends with
 * playback stopped, the playlist cleared, the equalizer flat and volume at 1.0, because that state
 * outlives a single test on the shared server.
 */
package celia.adwadg.ncm;

import static celia.adwadg.ncm.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import celia.adwadg.ncm.service.EqualizerService;
import celia.adwadg.ncm.service.EqualizerService.FrequencyBand;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** 每个玩家的歌单与均衡器 */
class PlaylistEqualizerTest {

    @BeforeEach
    void fresh() {
        get();
        cmd("/ncmusic control stop");
        cmd("/ncmusic playlist clear");
        cmd("/ncmusic equalizer reset");
        cmd("/ncmusic volume 1.0");
    }

    @AfterEach
    void stop() {
        // Teardown repeats the setup, so the next test class also finds this clean state.
        fresh();
    }

    @Test
    void equalizerRulesPerPlayer() {
        ServerPlayer a = get().newPlayer("EqA", 0);
        ServerPlayer b = get().newPlayer("EqB", 0);
        // A player with no settings reads back five zero gains.
        assertArrayEquals(new float[5], EqualizerService.getEQSettings(a));
        assertEquals(200, EqualizerService.setEQPreset(a, "rock").get("code").getAsInt());
        // The rock preset sets all five bands for player a only; b stays flat.
        assertArrayEquals(new float[]{4, 2, -2, 2, 4}, EqualizerService.getEQSettings(a));
        assertArrayEquals(new float[5], EqualizerService.getEQSettings(b));

        // An unknown preset returns a non-200 code with an error naming it, and leaves a's gains
        // as they were.
        JsonObject unknown = EqualizerService.setEQPreset(a, "nosuch");
        assertNotEquals(200, unknown.get("code").getAsInt());
        assertTrue(unknown.get("error").getAsString().contains("nosuch"));
        assertArrayEquals(new float[]{4, 2, -2, 2, 4}, EqualizerService.getEQSettings(a));

        // TREBLE is the fifth entry of the settings array, as the [4] checks below show.
        EqualizerService.setBandGain(b, FrequencyBand.TREBLE, -3);
        assertEquals(-3, EqualizerService.getEQStatus(b).getAsJsonObject("bands").get("TREBLE").getAsFloat());
        assertEquals(4, EqualizerService.getEQSettings(a)[4]);
        // Reset affects only a, and b keeps its treble cut.
        EqualizerService.resetEQ(a);
        assertArrayEquals(new float[5], EqualizerService.getEQSettings(a));
        assertEquals(-3, EqualizerService.getEQSettings(b)[4]);
        // The preset list maps each key to its display name.
        assertEquals("平坦", EqualizerService.getPresetList().getAsJsonObject("presets").get("flat").getAsString());
    }

    @Test
    void equalizerBandChangesPlaylistPlayback() throws Exception {
        assertTrue(joined(cmd("/ncmusic equalizer preset nosuch")).contains("未知的均衡器预设: nosuch"));
        assertTrue(joined(cmd("/ncmusic equalizer presets")).contains("rock - 摇滚"));
        // A -6 dB bass cut, applied one second into the first playlist song, must scale the
        // recorded peak by 10^(-6/20), about 0.501.
        double ratio = peakRatioAfter("/ncmusic playlist load 156934569", 347230, "/ncmusic equalizer band bass -6");
        assertEquals(0.501, ratio, 0.03); // -6dB
        // Status reports each band with its centre frequency and its gain in dB.
        assertTrue(joined(cmd("/ncmusic equalizer status")).contains("低音(60Hz): -6.0dB"));
    }

    @Test
    void volumeChangesPlaylistPlaybackAtOnce() throws Exception {
        // A volume change during playlist playback must apply at once, halving the recorded peak.
        assertEquals(0.5, peakRatioAfter("/ncmusic playlist load 156934569", 347230, "/ncmusic volume 0.5"), 0.03);
    }

    @Test
    void playlistGoesOnByItself() {
        // With no playlist loaded, next reports that there is nothing to play.
        assertTrue(joined(cmd("/ncmusic playlist next")).contains("没有下一首歌曲或歌单未加载"));
        // Loading reports the playlist name and its three songs.
        assertTrue(joined(cmd("/ncmusic playlist load 156934569")).contains("已加载歌单: 替身测试歌单 (共 3 首歌曲)"));
        String info = joined(cmd("/ncmusic playlist info"));
        assertTrue(info.contains("创建者: 星图旅人") && info.contains("1. 晨星 - 林晚星") && info.contains("3. 远山的回声 - 苏远山"), info);

        // The first song is about 8 s long, so 14 s leaves time for the automatic advance to the
        // second song.
        waitFor("自动播放第二首", 14000, () -> playing(347231));
        String status = joined(cmd("/ncmusic playlist status"));
        // Position is shown as current/total, counting from 1.
        assertTrue(status.contains("当前歌曲: 347231") && status.contains("位置: 2/3"), status);

        assertTrue(joined(cmd("/ncmusic playlist next")).contains("正在播放下一首: 33894312 (第 3/3 首)"));
        waitFor("第三首", 5000, () -> playing(33894312));
        assertTrue(joined(cmd("/ncmusic playlist prev")).contains("正在播放上一首: 347231 (第 2/3 首)"));
        // Direct play accepts only songs in the current playlist.
        assertTrue(joined(cmd("/ncmusic playlist play 2600493765")).contains("歌曲不在当前歌单中"));
        assertTrue(joined(cmd("/ncmusic playlist play 347230")).contains("正在播放歌曲: 347230"));
        waitFor("第一首", 5000, () -> playing(347230));
        assertTrue(joined(cmd("/ncmusic playlist sort repeat_all")).contains("播放顺序已设置为: 列表循环"));
        assertTrue(joined(cmd("/ncmusic playlist shuffle")).contains("歌单已随机排序"));
        // Shuffle keeps the song that was playing as the current one.
        assertTrue(joined(cmd("/ncmusic playlist status")).contains("当前歌曲: 347230"));
        assertTrue(joined(cmd("/ncmusic playlist clear")).contains("已清除当前歌单"));
        // After clear, status reports that no playlist is loaded.
        assertTrue(joined(cmd("/ncmusic playlist status")).contains("没有加载的歌单"));
    }
}
