/*
 * Turns lyric text into timed entries and answers what to show at a given playback time. Standard
 * LRC text becomes a list of timed lines, and YRC text becomes a list of words, each with a start
 * time and a duration; JSON lines inside YRC text are collected as metadata keyed by their "t"
 * value. getCurrentLyric and getCurrentWords take those parsed lists and pick the entries matching
 * a time in milliseconds, while formatTime and parseTime convert between milliseconds and mm:ss
 * text. All methods are static and keep no state between calls.
 */
package celia.adwadg.ncm.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 歌词解析工具类
 * 支持标准LRC歌词与网易云音乐逐字歌词（YRC）格式
 */
public class LyricsParser {
    
    /**
     * 歌词行
     */
    public static class LyricLine {
        private final long time; // 时间（毫秒）
        private final String text; // 歌词文本
        
        public LyricLine(long time, String text) {
            this.time = time;
            this.text = text;
        }
        
        public long getTime() {
            return time;
        }
        
        public String getText() {
            return text;
        }
        
        @Override
        public String toString() {
            // Example: time 5000 with text "hi" prints "[5000ms] hi".
            return "[" + time + "ms] " + text;
        }
    }
    
    /**
     * 逐字歌词
     */
    public static class WordLyric {
        private final long startTime; // 开始时间（毫秒）
        private final long duration; // 持续时间（毫秒）
        private final String word; // 歌词文本
        
        public WordLyric(long startTime, long duration, String word) {
            this.startTime = startTime;
            this.duration = duration;
            this.word = word;
        }
        
        public long getStartTime() {
            return startTime;
        }
        
        public long getDuration() {
            return duration;
        }
        
        public String getWord() {
            return word;
        }
        
        @Override
        public String toString() {
            // Example: start 1200 and duration 300 print "[1200-1500ms] word".
            return "[" + startTime + "-" + (startTime + duration) + "ms] " + word;
        }
    }
    
    /**
     * 解析标准LRC格式歌词
     * 
     * @param lyrics LRC格式歌词字符串
     * @return 解析后的歌词行列表
     */
    public static List<LyricLine> parseStandardLyrics(String lyrics) {
        List<LyricLine> result = new ArrayList<>();
        if (lyrics == null || lyrics.trim().isEmpty()) {
            return result;
        }
        
        // lrc格式的歌词可能包含多个时间戳，需要按行分割
        String[] lines = lyrics.split("\\r?\\n");
        
        // 时间格式 [00:00.00]
        Pattern timePattern = Pattern.compile("\\[(\\d+):(\\d+)\\.(\\d+)\\]");
        
        for (String line : lines) {
            // 一行可能包含多个时间戳，但我们只关心第一个
            Matcher matcher = timePattern.matcher(line);
            // Only the first timestamp is used and the text is everything after it, so
            // "[00:01.00][00:05.00]hi" yields time 1000 with text "[00:05.00]hi".
            if (matcher.find()) {
                try {
                    int minutes = Integer.parseInt(matcher.group(1));
                    int seconds = Integer.parseInt(matcher.group(2));
                    // Example: ".5" becomes "500", ".45" becomes "450", and ".1234" is cut to
                    // "123".
                    int milliseconds = Integer.parseInt((matcher.group(3) + "00").substring(0, 3)); // .x / .xx / .xxx 秒
                    
                    // Example: [01:02.45] gives 60000 + 2000 + 450 = 62450 ms.
                    long totalMs = minutes * 60000L + seconds * 1000L + milliseconds;
                    String text = line.substring(matcher.end()).trim();
                    
                    // Timestamp-only lines are dropped, so getCurrentLyric keeps showing the
                    // previous line through the gap.
                    if (!text.isEmpty()) {
                        result.add(new LyricLine(totalMs, text));
                    }
                } catch (NumberFormatException e) {
                    // 忽略解析错误
                }
            }
        }
        
        // Lines stay in input order and are not sorted.
        return result;
    }
    
    /**
     * 解析网易云音乐逐字歌词（YRC格式）
     * 格式：[行开始时间,行持续时间](字开始时间,字持续时间,0)文字
     * 
     * @param yrcLyrics YRC格式歌词字符串
     * @return 解析后的歌词列表
     */
    public static List<WordLyric> parseWordLyrics(String yrcLyrics) {
        List<WordLyric> result = new ArrayList<>();
        if (yrcLyrics == null || yrcLyrics.trim().isEmpty()) {
            return result;
            }
        
        // 逐字歌词格式解析，使用正则表达式匹配模式
        // 模式：[开始时间,持续时间](开始时间,持续时间,0)歌词(开始时间,持续时间,0)歌词...，行头只在每行第一个字前
        Pattern pattern = Pattern.compile("(?:\\[(\\d+),(\\d+)\\])?\\((\\d+),(\\d+),(\\d+)\\)((?:(?!\\(\\d+,\\d+,\\d+\\))[^\\[])+)");
        Matcher matcher = pattern.matcher(yrcLyrics);
        
        while (matcher.find()) {
            try {
                // Word times are stored as written, not offset by the line header.
                long wordStartTime = Long.parseLong(matcher.group(3));
                // 第4组为持续时间（毫秒）
                long wordDuration = Long.parseLong(matcher.group(4));
                // Trimming removes the newline before the next line but also the spaces between
                // words, so "Hello " becomes "Hello".
                String word = matcher.group(6).trim();
                
                if (!word.isEmpty()) {
                    result.add(new WordLyric(wordStartTime, wordDuration, word));
                    }
                } catch (NumberFormatException e) {
                // 忽略解析错误
            }
        }
        
        return result;
        }
        
    /**
     * 解析YRC格式中的json元数据行
     * 
     * @param yrcLyrics YRC格式歌词
     * @return 以时间戳为键的元数据JSON对象
     */
    public static JsonObject parseYrcMetadata(String yrcLyrics) {
        JsonObject metadata = new JsonObject();
        if (yrcLyrics == null || yrcLyrics.trim().isEmpty()) {
            return metadata;
            }
        
        String[] lines = yrcLyrics.split("\\r?\\n");
        for (String line : lines) {
            // 查找含有 "t" 和 "c" 字段的JSON行
            if (line.startsWith("{") && line.endsWith("}")) {
                try {
                    JsonElement element = JsonParser.parseString(line);
                    if (element.isJsonObject()) {
                        JsonObject obj = element.getAsJsonObject();
                        if (obj.has("t") && obj.has("c")) {
                            long time = obj.get("t").getAsLong();
                            // Keys are the "t" value as text; a later line with the same "t"
                            // replaces the earlier one.
                            metadata.add(String.valueOf(time), obj);
                    }
                }
                } catch (Exception e) {
                    // 忽略解析错误
            }
        }
    }
    
        return metadata;
    }
    
    /**
     * 格式化时间为 mm:ss.SSS 格式
     * 
     * @param milliseconds 毫秒数
     * @return 格式化的时间字符串
     */
    public static String formatTime(long milliseconds) {
        // Example: 62450 gives minutes 1, seconds 2 and ms 450, so "01:02.450"; minutes above 99
        // print more digits.
        long minutes = milliseconds / 60000;
        long seconds = (milliseconds % 60000) / 1000;
        long ms = milliseconds % 1000;
        
        return String.format("%02d:%02d.%03d", minutes, seconds, ms);
    }
    
    /**
     * 从格式化的时间字符串解析毫秒数
     * 
     * @param timeString 格式化的时间字符串 mm:ss.xx
     * @return 毫秒数
     */
    public static long parseTime(String timeString) {
        Pattern pattern = Pattern.compile("(\\d+):(\\d+)\\.(\\d+)");
        // Uses find, so text around the time is ignored.
        Matcher matcher = pattern.matcher(timeString);
        
        if (matcher.find()) {
            try {
                int minutes = Integer.parseInt(matcher.group(1));
                int seconds = Integer.parseInt(matcher.group(2));
                // Fractions follow the same rule as LRC parsing: ".5" is 500 ms.
                int milliseconds = Integer.parseInt((matcher.group(3) + "00").substring(0, 3)); // .x / .xx / .xxx 秒
                
                return minutes * 60000L + seconds * 1000L + milliseconds;
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        
        // 0 is returned both for no match and for a real 00:00.00.
        return 0;
    }
    
    /**
     * 获取指定时间的当前歌词行
     * 
     * @param lyrics 歌词行列表
     * @param currentTime 当前时间（毫秒）
     * @return 当前应显示的歌词行
     */
    public static String getCurrentLyric(List<LyricLine> lyrics, long currentTime) {
        if (lyrics == null || lyrics.isEmpty()) {
            return "";
        }
        
        // 从后向前扫描，找到最后一个小于等于当前时间的歌词行
        for (int i = lyrics.size() - 1; i >= 0; i--) {
            if (currentTime >= lyrics.get(i).getTime()) {
                return lyrics.get(i).getText();
            }
        }
        
        // Before the first timestamp the first line is still shown rather than an empty string.
        return lyrics.get(0).getText();
    }
    
    /**
     * 从逐字歌词中获取当前时间应显示的词
     * 
     * @param wordLyrics 逐字歌词列表
     * @param currentTime 当前时间（毫秒）
     * @return 当前应显示的词列表
     */
    public static List<String> getCurrentWords(List<WordLyric> wordLyrics, long currentTime) {
        List<String> currentWords = new ArrayList<>();
        
        if (wordLyrics == null || wordLyrics.isEmpty()) {
            return currentWords;
        }
        
        for (WordLyric word : wordLyrics) {
            // Both ends are inclusive, so a word at 1000 lasting 300 and a word starting at 1300
            // are both returned at 1300; results keep input order.
            if (currentTime >= word.getStartTime() && 
                currentTime <= word.getStartTime() + word.getDuration()) {
                currentWords.add(word.getWord());
            }
        }
        
        return currentWords;
    }
}
