/*
 * Drives playback end to end through chat commands and direct AudioService calls on the shared
 * server from TestHost. Results are judged by status JSON, chat lines, BossBar state and the WAV
 * files the sound device records. Every test starts and ends stopped at volume 1.0, because
 * playback and volume are global across tests. Audio content is checked by the peak level and
 * zero-crossing frequency of the recordings, and cached or downloaded files are compared byte for
 * byte with the bundled MP3 resources.
 */
package celia.adwadg.ncm;

import static celia.adwadg.ncm.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import celia.adwadg.ncm.service.AudioService;
import celia.adwadg.ncm.service.MusicService;
import celia.adwadg.ncm.util.MusicMetadataUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.bossevents.CustomBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** 搜索、播放、暂停恢复、音量、状态、缓存、BossBar、歌词与 AudioService 的公开调用 */
class PlaybackTest {

    /**
     * Stopping and resetting volume first keeps leftovers from an earlier test, such as a 0.5
     * volume, from skewing peak ratios here.
     */
    @BeforeEach
    void fresh() {
        get();
        cmd("/ncmusic control stop");
        cmd("/ncmusic volume 1.0");
    }

    @AfterEach
    void stop() {
        cmd("/ncmusic control stop");
    }

    /**
     * Reads the bundled MP3 for a song id: the reference bytes that downloaded and cached files
     * must equal exactly.
     */
    private static byte[] libraryAudio(long songId) throws Exception {
        try (InputStream in = PlaybackTest.class.getResourceAsStream("/standin/api/audio/" + songId + ".mp3")) {
            return in.readAllBytes();
        }
    }

    /**
     * Returns the lyric texts sent to chat from index from onward; each lyric line is framed as
     * §a♪ §f text §a♪, so the six-character prefix and the four-character suffix (space, §a, ♪)
     * are cut off.
     */
    private static List<String> chatLyrics(ServerPlayer player, int from) {
        List<String> chat = player.getChatMessages();
        return chat.subList(from, chat.size()).stream().filter(line -> line.startsWith("§a♪ §f"))
                .map(line -> line.substring(6, line.length() - 4)).toList();
    }

    /**
     * Collects the ids under result.songs into a set, so the order of search results does not
     * matter.
     */
    private static Set<Long> songIds(JsonObject searchResult) {
        Set<Long> ids = new HashSet<>();
        for (JsonElement song : searchResult.getAsJsonObject("result").getAsJsonArray("songs")) {
            ids.add(song.getAsJsonObject().get("id").getAsLong());
        }
        return ids;
    }

    @Test
    void searchThenPlayByNumber() throws Exception {
        MusicService music = NeteaseCloudMusicAPI.getMusicService();
        // The English keyword matches one song only, while the second keyword matches all three
        // bundled songs.
        assertEquals(Set.of(347231L), songIds(music.search("Blue Tone", 10, 0, 1)));
        assertEquals(Set.of(347230L, 347231L, 2600493765L), songIds(music.search("林晚星", 10, 0, 1)));

        String shown = joined(cmd("/ncmusic search 回声"));
        // Results are numbered from 1 and show name, artist and album.
        assertTrue(shown.contains("1. 远山的回声 - 苏远山 (专辑: 远山集)"), shown);
        List<Component> chat = player().getChatComponents();
        // The second-to-last chat component carries the click action, so clicking it runs play
        // with that result's number.
        assertEquals("/ncmusic play 1", chat.get(chat.size() - 2).getStyle().getClickEvent().getValue());
        cmd(get().newPlayer("Bob", 0), "/ncmusic search Blue Tone"); // 别的玩家的搜索不影响这里的序号

        // Play 1 picks the first entry of this player's own last search, here id 33894312.
        assertTrue(joined(cmd("/ncmusic play 1")).contains("播放搜索结果的第1首歌曲"));
        waitFor("播放 33894312", 5000, () -> playing(33894312));

        // 上一首的播放任务还没开始放(此处拿不到锁, 如同下载很慢)时又点了下一首: 只放后点的那首
        AudioService audio = NeteaseCloudMusicAPI.getAudioService();
        // Java monitors are reentrant, so these playSong calls still return on this thread while
        // the background playback tasks wait for the same lock.
        synchronized (audio) {
            audio.playSong(347230, 128000);
            sleep(500);
            audio.playSong(347231, 128000);
        }
        waitFor("后点的那首", 5000, () -> playing(347231));
        // Still playing 347231 half a second later, with a single active player, shows the first
        // request was dropped rather than queued behind the second.
        sleep(500);
        assertTrue(playing(347231));
        assertEquals(1, status().get("activePlayers").getAsInt());
        // Non-numeric input is rejected as an invalid argument, and an id with no playback link
        // fails with a link error.
        assertTrue(joined(cmd("/ncmusic play abc")).contains("无效的参数"));
        assertTrue(joined(cmd("/ncmusic play 347233")).contains("播放失败: 无法获取歌曲播放链接"));
    }

    @Test
    void playShowsBossBarAndLyricsInTime() {
        ServerPlayer player = player();
        cmd("/ncmusic bossbar show");
        cmd("/ncmusic lyrics chat");
        get().awaitTicks(1);
        CustomBossEvent bar = player.getBossBars().get(0);
        assertTrue(bar.getPlayers().contains(player));

        int before = player.getChatMessages().size();
        cmd("/ncmusic play 347230");
        // The clock starts right after the play command, so the delay measured below includes
        // download and decoder start-up.
        long start = System.currentTimeMillis();
        waitFor("第二句歌词", 6000, () -> player.getChatMessages().subList(before, player.getChatMessages().size())
                .stream().anyMatch(line -> line.contains("♪ §f星子未眠 §a♪")));
        long at = System.currentTimeMillis() - start;
        // The second line is timed at 2 s in the lyrics; it must not appear early (before 1.9 s)
        // nor lag past 4 s.
        assertTrue(at >= 1900 && at < 4000, "第二句(2秒处)在 " + at + "ms 出现");
        // Formatting codes are stripped before matching; the position must read 0:0x against the
        // 0:08 length.
        String title = bar.getName().getString().replaceAll("§.", "");
        assertTrue(title.matches("▶ 晨星 - 林晚星 \\(0:0\\d / 0:08\\)"), title);
        assertEquals(BossEvent.BossBarColor.GREEN, bar.getColor());
        // About 2 s into an 8 s song the progress should be near 0.25, so 0.15 leaves room for
        // timing slack.
        assertTrue(bar.getProgress() > 0.15f);

        cmd("/ncmusic lyrics inventory");
        // In this mode the current lyric goes to the action bar; either of two lines may be
        // showing when the check runs.
        waitFor("动作栏歌词", 4000, () -> player.getActionBar().contains("风把名字") || player.getActionBar().contains("写在天边"));

        cmd("/ncmusic control pause");
        title = bar.getName().getString().replaceAll("§.", "");
        // The paused title shows ⏸, and red replaces green.
        assertTrue(title.matches("⏸ 晨星 - 林晚星 \\(0:0\\d / \\d:\\d\\d\\)"), title);
        assertEquals(BossEvent.BossBarColor.RED, bar.getColor());
        cmd("/ncmusic control resume");
        title = bar.getName().getString().replaceAll("§.", "");
        assertTrue(title.startsWith("▶ 晨星 - 林晚星 (0:0"), title);

        // 换歌后只有新歌在同步进度: 歌词按顺序出现, 不受上一首(恢复于4秒后)的起始位置影响
        cmd("/ncmusic lyrics chat");
        // The chat index is taken before switching songs, so only lyrics of the new song are
        // counted.
        int mark = player.getChatMessages().size();
        cmd("/ncmusic play 2600493765");
        waitFor("新歌第二句", 6000, () -> chatLyrics(player, mark).contains("街灯亮起来"));
        // Waiting a further 1.1 s catches any line that is sent out of order before the check.
        sleep(1100);
        List<String> seen = chatLyrics(player, mark);
        // The lines seen must be a prefix, in order, of the new song's first three lines.
        assertTrue(seen.size() <= 3 && List.of("雨停了", "街灯亮起来", "水洼里有月亮").subList(0, seen.size()).equals(seen), seen.toString());

        cmd("/ncmusic bossbar hide");
        cmd("/ncmusic lyrics off");
        get().awaitTicks(2);
        // Hiding the bar and switching lyrics off leaves no BossBar on the player.
        assertFalse(bar.getPlayers().contains(player));
        assertTrue(player.getBossBars().isEmpty());
    }

    @Test
    void pauseAndResumeFromThePausedPosition() throws Exception {
        // With nothing playing, pause fails with a message instead of throwing.
        assertTrue(joined(cmd("/ncmusic control pause")).contains("暂停失败: 没有正在播放的音频"));
        // Recording starts here, so the first file is the initial run and the second the resumed
        // one.
        Path dir = newRecordingDir();
        cmd("/ncmusic play 2600493765");
        waitFor("播放到2.6秒", 8000, () -> playing(2600493765L) && position() >= 2600);
        assertTrue(joined(cmd("/ncmusic control pause")).contains("音乐已暂停"));
        int paused = position();
        assertFalse(status().get("isPlaying").getAsBoolean());
        // The pause must land shortly after 2.6 s, allowing up to 700 ms of polling and command
        // lag.
        assertTrue(paused >= 2600 && paused < 3300, "暂停于 " + paused);

        assertTrue(joined(cmd("/ncmusic control resume")).contains("音乐已恢复播放"));
        waitFor("恢复播放", 5000, () -> playing(2600493765L));
        // Resume continues from the paused position, not from zero.
        assertTrue(position() >= paused);
        // Reaching 700 ms past the pause point proves the position keeps advancing after resume.
        waitFor("继续播放", 5000, () -> position() >= paused + 700);
        assertTrue(joined(cmd("/ncmusic control pause")).contains("音乐已暂停"));
        assertTrue(position() >= paused + 700, "第二次暂停于 " + position());
        assertTrue(joined(cmd("/ncmusic control stop")).contains("音乐已停止"));
        // Stop clears the current song, which status reports as the text for none rather than a
        // null.
        assertEquals("无", status().get("currentSongId").getAsString());

        // 恢复后的录音从第二个音(392Hz, 2~4秒)开始, 而不是第一个音(440Hz)
        List<Path> lines = recordings(dir);
        assertEquals(2, lines.size());
        // Frequency is measured over 0.05 to 0.45 s of the second recording; a 392 Hz tone gives
        // about 314 sign changes in that 0.4 s, which frequency() turns back into 392.
        double frequency = frequency(readLeft(lines.get(1)), 0.05, 0.45);
        assertEquals(392, frequency, 12, "恢复后的频率");
    }

    @Test
    void volumeChangesWhatIsPlaying() throws Exception {
        // Halving the volume mid-song must halve the recorded peak, within 0.03.
        assertEquals(0.5, peakRatioAfter("/ncmusic play 347231", 347231, "/ncmusic volume 0.5"), 0.03);
        assertEquals(0.5, status().get("volume").getAsFloat());
        // 1.5 is outside the command's accepted range and is refused while parsing, not clamped.
        assertThrows(CommandSyntaxException.class, () -> get().runCommand(player(), "/ncmusic volume 1.5"));
    }

    @Test
    void statusAndHelp() {
        String idle = joined(cmd("/ncmusic status"));
        // Idle status shows the paused/stopped state and no current song.
        assertTrue(idle.contains("播放状态: 已暂停/停止") && idle.contains("当前歌曲: 无"), idle);
        cmd("/ncmusic play 347230");
        waitFor("播放", 5000, () -> playing(347230));
        String busy = joined(cmd("/ncmusic status"));
        // Busy status reports the song id and the volume of 1.0 left by the setup.
        assertTrue(busy.contains("播放状态: 正在播放") && busy.contains("当前歌曲: 347230") && busy.contains("音量: 1.0"), busy);
        String help = joined(cmd("/ncmusic help"));
        assertTrue(help.contains("/ncmusic search <关键词>") && help.contains("/ncmusic cache clear"), help);
    }

    @Test
    void cacheStoresPlaysFromItAndClears() throws Exception {
        // Clearing first makes the file count below start from zero.
        cmd("/ncmusic cache clear");
        assertTrue(joined(cmd("/ncmusic cache on")).contains("音频缓存已启用"));
        // Cache files are named by song id and bitrate.
        Path cached = Path.of("ncm_cache", "song_2600493765_128000.mp3");
        cmd("/ncmusic play 2600493765");
        waitFor("缓存文件", 5000, () -> Files.exists(cached) && playing(2600493765L));
        // The cached file must hold exactly the bundled MP3 bytes.
        assertArrayEquals(libraryAudio(2600493765L), Files.readAllBytes(cached));
        cmd("/ncmusic control stop");
        assertTrue(joined(cmd("/ncmusic cache status")).contains("缓存文件数: 1"));

        // 把缓存里的内容换成另一首(523Hz 开头): 再次播放时放出的是缓存里的
        Files.write(cached, libraryAudio(347230));
        Path dir = newRecordingDir();
        cmd("/ncmusic play 2600493765");
        // 600 ms of playback covers the 0.05 to 0.45 s window measured below.
        waitFor("播放", 5000, () -> playing(2600493765L) && position() >= 600);
        cmd("/ncmusic control stop");
        // A 523 Hz result means the replaced cache bytes were played, not a fresh download.
        assertEquals(523, frequency(readLeft(recordings(dir).get(0)), 0.05, 0.45), 12);

        assertTrue(joined(cmd("/ncmusic cache off")).contains("音频缓存已禁用"));
        // Clearing after disabling must still delete the cached file and bring the count back to
        // zero.
        assertTrue(joined(cmd("/ncmusic cache clear")).contains("缓存目录已清理"));
        assertFalse(Files.exists(cached));
        String status = joined(cmd("/ncmusic cache status"));
        assertTrue(status.contains("启用状态: 已禁用") && status.contains("缓存文件数: 0"), status);
    }

    @Test
    void audioServicePublicCalls() throws Exception {
        AudioService audio = NeteaseCloudMusicAPI.getAudioService();
        Path saved = Path.of("downloads", "347231.mp3");
        // downloadSong writes the MP3 to the given path and returns code 200.
        assertEquals(200, audio.downloadSong(347231, 128000, saved.toString()).get("code").getAsInt());
        assertArrayEquals(libraryAudio(347231), Files.readAllBytes(saved));
        // An id with no playback link returns an error object instead of throwing.
        JsonObject missing = audio.downloadSong(999, 128000, "downloads/999.mp3");
        assertEquals("无法获取歌曲播放链接", missing.get("error").getAsString());

        // preloadSong fills the cache under the same song_id_bitrate file name that playback uses.
        assertEquals(200, audio.preloadSong(347231, 128000).get("code").getAsInt());
        assertArrayEquals(libraryAudio(347231), Files.readAllBytes(Path.of("ncm_cache", "song_347231_128000.mp3")));

        // playSong reports the missing link in its return value, with code 500.
        JsonObject unknown = audio.playSong(999999, 128000);
        assertEquals(500, unknown.get("code").getAsInt());
        assertEquals("无法获取歌曲播放链接", unknown.get("error").getAsString());

        // playFromUrl takes a direct audio URL and the song id as a string; the last two arguments
        // may be null.
        assertEquals(200, audio.playFromUrl(endpoint() + "audio/347230.mp3", "347230", null, null).get("code").getAsInt());
        waitFor("从URL播放", 5000, () -> playing(347230));
        assertEquals(200, audio.getPlaybackStatus().get("code").getAsInt());
    }

    @Test
    void metadataParsedFromTheApi() throws Exception {
        JsonObject detail = NeteaseCloudMusicAPI.getMusicService().getSongDetail(347230);
        // parseSong reads one entry of the detail's songs array into a SongInfo.
        MusicMetadataUtil.SongInfo song = MusicMetadataUtil.parseSong(detail.getAsJsonArray("songs").get(0).getAsJsonObject());
        assertEquals("晨星", song.getName());
        assertEquals("夜航星图", song.getAlbum().getName());
        assertEquals(5436712, song.getMvId());
        assertEquals(List.of("Morning Star"), song.getAlias());
        // The summary is name - artist, followed by the duration as m:ss.
        assertEquals("晨星 - 林晚星 (0:08)", MusicMetadataUtil.getSongInfoSummary(song));
        assertFalse(MusicMetadataUtil.isCopyrighted(song.getFee()));
    }
}
