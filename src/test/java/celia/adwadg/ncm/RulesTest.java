/*
 * Checks, without going through the server, the rules the commands rely on. It covers how
 * PlaylistState moves under each play order and keeps its current song through shuffle and sort,
 * and how LyricsParser turns timed lyrics into lines and words and finds the current one. It also
 * covers how AudioCacheManager evicts, expires and copes with broken metadata, and how
 * DebugService describes the shape of a JSON tree.
 */
package celia.adwadg.ncm;

import static org.junit.jupiter.api.Assertions.*;

import celia.adwadg.ncm.service.DebugService;
import celia.adwadg.ncm.service.PlaylistPlayerService.PlayOrder;
import celia.adwadg.ncm.service.PlaylistPlayerService.PlaylistState;
import celia.adwadg.ncm.util.AudioCacheManager;
import celia.adwadg.ncm.util.LyricsParser;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

/** 各项功能所依赖的规则: 歌单顺序、歌词解析、音频缓存、JSON结构分析 */
class RulesTest {

    /**
     * Builds the three-song list 10, 20, 30 under the given order; the first song starts out
     * current, which the assertions below rely on.
     */
    private static PlaylistState state(PlayOrder order) {
        PlaylistState state = new PlaylistState(1, List.of(10L, 20L, 30L));
        state.setPlayOrder(order);
        return state;
    }

    @Test
    void playlistMovesUnderEachOrder() {
        PlaylistState seq = state(PlayOrder.SEQUENTIAL);
        // Sequential order does not wrap at either end: from 10 there is no previous, and after 30
        // there is no next.
        assertFalse(seq.hasPrevious());
        assertEquals(20L, seq.getNextSong());
        assertEquals(30L, seq.getNextSong());
        assertFalse(seq.hasNext());
        assertEquals(20L, seq.getPreviousSong());

        PlaylistState all = state(PlayOrder.REPEAT_ALL);
        assertTrue(all.hasPrevious());
        // Repeat-all wraps both ways: previous from 10 is 30, and next from 30 is 10.
        assertEquals(30L, all.getPreviousSong());
        assertTrue(all.hasNext());
        assertEquals(10L, all.getNextSong());

        PlaylistState one = state(PlayOrder.REPEAT_ONE);
        // Repeat-one returns the current song for both next and previous.
        assertEquals(10L, one.getNextSong());
        assertEquals(10L, one.getPreviousSong());

        PlaylistState shuffle = state(PlayOrder.SHUFFLE);
        // Over 20 alternating steps, shuffle must never return the song that is current and must
        // stay within the list.
        for (int i = 0; i < 20; i++) {
            long before = shuffle.getCurrentSongId();
            long next = i % 2 == 0 ? shuffle.getNextSong() : shuffle.getPreviousSong();
            assertNotEquals(before, next);
            assertTrue(List.of(10L, 20L, 30L).contains(next));
        }
    }

    @Test
    void shuffleAndSortKeepTheCurrentSong() {
        PlaylistState state = new PlaylistState(1, List.of(50L, 40L, 30L, 20L, 10L));
        // Song 30 is made current before any reordering.
        state.setCurrentSong(30L);
        for (int i = 0; i < 10; i++) {
            state.shuffle();
            assertEquals(30L, state.getCurrentSongId());
        }
        // sortById orders ids ascending and keeps 30 current; positions count from 1, so 30, third
        // in 10 to 50, is at position 3.
        state.sortById();
        assertEquals(List.of(10L, 20L, 30L, 40L, 50L), state.songIds);
        assertEquals(30L, state.getCurrentSongId());
        assertEquals(3, state.getCurrentPosition());
    }

    @Test
    void lyricsParsed() {
        // The [ti:] tag and the timestamp with empty text are dropped, leaving three lines, and a
        // CRLF line end is accepted.
        List<LyricsParser.LyricLine> lines = LyricsParser.parseStandardLyrics(
                "[ti:测试]\n[00:00.00]第一句\n[00:02.000]第二句\r\n[00:03.00]\n[01:04.50]第三句");
        assertEquals(3, lines.size());
        assertEquals(2000, lines.get(1).getTime());
        // 01:04.50 becomes 60000 + 4000 + 500 = 64500 ms, so a two-digit fraction counts
        // hundredths.
        assertEquals(64500, lines.get(2).getTime());
        // The current line is the last one whose time is at or before the given time, so 1999 ms
        // still shows the first line and any time past the end shows the last; an empty list
        // yields an empty string.
        assertEquals("第一句", LyricsParser.getCurrentLyric(lines, 1999));
        assertEquals("第二句", LyricsParser.getCurrentLyric(lines, 2000));
        assertEquals("第三句", LyricsParser.getCurrentLyric(lines, 90000));
        assertEquals("", LyricsParser.getCurrentLyric(List.of(), 0));

        // Each line starts with [start,duration], and each word is preceded by (start,duration,0),
        // all times being absolute milliseconds.
        List<LyricsParser.WordLyric> words = LyricsParser.parseWordLyrics(
                "[0,2000](0,100,0)你(100,1900,0)好\n[2000,2000](2000,500,0)世界");
        assertEquals(List.of("你", "好", "世界"), words.stream().map(LyricsParser.WordLyric::getWord).toList());
        assertEquals(2000, words.get(2).getStartTime());
        assertEquals(500, words.get(2).getDuration());
        // A word is current from its start until its duration runs out: the third word spans 2000
        // to 2500 ms, so 2400 finds it and 2600 finds nothing.
        assertEquals(List.of("世界"), LyricsParser.getCurrentWords(words, 2400));
        assertTrue(LyricsParser.getCurrentWords(words, 2600).isEmpty());
    }

    @Test
    void audioCacheStoresEvictsAndExpires() throws Exception {
        // Each entry is 400 KB, and the first byte is set so that a content mismatch would show.
        byte[] data = new byte[400 * 1024];
        data[0] = 42;
        // With these arguments two entries fit and a third forces an eviction, as the checks below
        // show.
        AudioCacheManager cache = new AudioCacheManager(1, 1);
        cache.cacheAudio("rules_a", new ByteArrayInputStream(data), data.length);
        try (InputStream in = cache.getCachedAudio("rules_a")) {
            assertArrayEquals(data, in.readAllBytes());
        }
        // The short sleeps give each access a distinct timestamp, so least-recently-used order is
        // unambiguous.
        Thread.sleep(5);
        cache.cacheAudio("rules_b", new ByteArrayInputStream(data), data.length);
        Thread.sleep(5);
        cache.getCachedAudio("rules_a").close(); // a 最近被读过, b 最久未用
        Thread.sleep(5);
        cache.cacheAudio("rules_c", new ByteArrayInputStream(data), data.length);
        assertTrue(cache.isCached("rules_a"));
        // Adding c evicted b, the least recently used entry, and deleted its file; a survived
        // because it was read after b was stored.
        assertFalse(cache.isCached("rules_b"));
        assertFalse(Files.exists(Paths.get("ncm_cache", "rules_b.mp3")));
        assertTrue(cache.isCached("rules_c"));

        // 让 c 的创建时间早于过期时间, 新的管理器启动时清理它
        Path meta = Paths.get("ncm_cache", "cache_meta.json");
        JsonObject json = JsonParser.parseString(Files.readString(meta)).getAsJsonObject();
        // The metadata is plain JSON keyed by cache key, with createTime in epoch milliseconds, so
        // rewriting it on disk is how the age is faked.
        json.getAsJsonObject("rules_c").addProperty("createTime", System.currentTimeMillis() - 2 * 3600_000L);
        Files.writeString(meta, json.toString());
        // A newly built manager drops expired entries, file included, when it loads the metadata,
        // while the younger a stays.
        AudioCacheManager reloaded = new AudioCacheManager(1, 1);
        assertFalse(reloaded.isCached("rules_c"));
        assertFalse(Files.exists(Paths.get("ncm_cache", "rules_c.mp3")));
        assertTrue(reloaded.isCached("rules_a"));

        // 元数据文件为空或被截断(写到一半被打断)时, 管理器照样能建起来
        for (String broken : List.of("", "{\"rules_a\":{\"size\":")) {
            Files.writeString(meta, broken);
            // Passing only requires that construction and the following cacheAudio do not throw on
            // empty or truncated metadata.
            new AudioCacheManager(1, 1).cacheAudio("rules_d", new ByteArrayInputStream(data), data.length);
        }
    }

    @Test
    void jsonStructureAnalysed() {
        // The input covers every JSON kind: number, nested object, array, string, boolean and
        // null.
        JsonObject json = JsonParser.parseString(
                "{\"code\":200,\"result\":{\"songs\":[{\"id\":1,\"name\":\"a\"}],\"ok\":true},\"x\":null}").getAsJsonObject();
        // Each nesting level adds two spaces, an array shows its item count, and its items are
        // listed as [index].
        assertEquals("code: 数字\n"
                + "result: 对象\n"
                + "  songs: 数组(1项)\n"
                + "    [0]: 对象\n"
                + "      id: 数字\n"
                + "      name: 字符串\n"
                + "  ok: 布尔\n"
                + "x: null\n", DebugService.analyzeJsonStructure(json, ""));
        // An example names the API path, and an unknown type gives an error text that starts with
        // the type's name.
        assertTrue(DebugService.getApiStructureExample("playlist").contains("playlist/detail"));
        assertTrue(DebugService.getApiStructureExample("nope").startsWith("未知API类型: nope"));
    }
}
