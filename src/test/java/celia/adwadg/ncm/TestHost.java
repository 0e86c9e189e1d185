/*
 * Lazily brings up one local API server, writes the mod config pointing at it, and starts the
 * console server. It then offers the helpers every test uses: running commands and capturing the
 * new chat, polling status until a condition holds, and analysing the recorded WAV output. get()
 * must run before endpoint(), which reads the static field that get() fills. Audio checks use the
 * left channel of 16-bit stereo recordings, sliced by time at 44100 samples per second.
 */
package celia.adwadg.ncm;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.minecraft.server.level.ServerPlayer;
import standin.api.NcmApiServer;
import standin.host.ConsoleServer;

/**
 * 测试用的宿主: API替身(空闲端口)、声卡替身(录音到临时目录)和控制台服务器, 每个JVM一份。
 * 工作目录是 target/test-run, 配置写在其中的 config/ncm-common.toml, 模组像被 Forge 加载一样读取它。
 */
final class TestHost {
    static HttpServer api;
    static ConsoleServer host;

    /**
     * Synchronized so concurrent callers start the servers only once; port 0 lets the OS pick a
     * free port, and the config is written before the console server starts so the mod reads this
     * endpoint when it loads.
     */
    static synchronized ConsoleServer get() {
        if (host == null) {
            try {
                api = NcmApiServer.start(0);
                Files.createDirectories(Path.of("config"));
                Files.writeString(Path.of("config", "ncm-common.toml"), "apiEndpoint = \"" + endpoint() + "\"\n");
            } catch (Exception e) {
                // Setup failure is rethrown unchecked and fails whichever test called get(); host
                // stays null, so a later call tries again.
                throw new IllegalStateException(e);
            }
            host = ConsoleServer.start(ConsoleServer.DEFAULT_MOD);
        }
        return host;
    }

    static String endpoint() {
        return "http://127.0.0.1:" + api.getAddress().getPort() + "/";
    }

    static ServerPlayer player() {
        return get().getPlayer();
    }

    /** 以管理员身份执行命令, 返回本次命令之后他聊天栏里新增的消息 */
    static List<String> cmd(String line) {
        return cmd(player(), line);
    }

    /**
     * Counts the chat before running the command so only its new messages are returned; any
     * failure becomes an AssertionError that names the command.
     */
    static List<String> cmd(ServerPlayer player, String line) {
        int before = player.getChatMessages().size();
        try {
            get().runCommand(player, line);
        } catch (Exception e) {
            throw new AssertionError(line + ": " + e.getMessage(), e);
        }
        List<String> chat = player.getChatMessages();
        return chat.subList(before, chat.size());
    }

    static String joined(List<String> lines) {
        // Strips Minecraft § formatting codes (the sign and the one character after it) so tests
        // can match plain text.
        return String.join("\n", lines).replaceAll("§.", "");
    }

    /**
     * Polls every 50 ms and fails with the given label once the timeout passes while the condition
     * is still false.
     */
    static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "超时未等到: " + what);
            sleep(50);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static JsonObject status() {
        return NeteaseCloudMusicAPI.getAudioService().getPlaybackStatus().getAsJsonObject("data");
    }

    static boolean playing(long songId) {
        JsonObject status = status();
        // True only while playing this exact id; ids are compared as strings because status
        // reports the current song as text.
        return status.get("isPlaying").getAsBoolean() && status.get("currentSongId").getAsString().equals(String.valueOf(songId));
    }

    static int position() {
        return status().get("currentPosition").getAsInt();
    }

    /** 播放到1秒时执行 change, 再播放1.5秒后停止; 返回录音中改变之后与之前的峰值之比 */
    static double peakRatioAfter(String play, long songId, String change) throws Exception {
        Path dir = newRecordingDir();
        cmd(play);
        waitFor("播放到1秒", 8000, () -> playing(songId) && position() >= 1000);
        cmd(change);
        // The position is read after the change command, so the window measured below starts from
        // when the change took effect.
        int changedAt = position();
        waitFor("再播放1.5秒", 5000, () -> position() >= changedAt + 1500);
        cmd("/ncmusic control stop");
        float[] sound = readLeft(recordings(dir).get(0));
        double before = peak(sound, 0.1, 0.9);
        // A quiet baseline would make the ratio meaningless, so the part before the change must
        // peak above 0.4.
        assertTrue(before > 0.4, "改变之前的峰值 " + before);
        double from = changedAt / 1000.0 + 0.6; // 声卡替身最多提前半秒收下数据
        // For a change at 1000 ms the window is 1.6 to 2.4 s, compared against the peak over 0.1
        // to 0.9 s.
        return peak(sound, from, from + 0.8) / before;
    }

    /** 让声卡替身从现在起录到一个新的空目录 */
    static Path newRecordingDir() throws Exception {
        Path dir = Files.createTempDirectory(Path.of("").toAbsolutePath(), "rec");
        // The sound device reads this system property, so recordings made from now on go into the
        // new directory.
        System.setProperty("ncm.sound.recordDir", dir.toString());
        return dir;
    }

    /** 目录里按打开顺序的录音 */
    static List<Path> recordings(Path dir) throws Exception {
        try (var files = Files.list(dir)) {
            return files.sorted().toList();
        }
    }

    /** 读取录音(16位立体声)的左声道, 归一化到 -1..1 */
    static float[] readLeft(Path wav) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(wav.toString()))) {
            byte[] bytes = in.readAllBytes();
            // Each stereo frame is four bytes with the left sample first, so there are bytes/4
            // frames.
            float[] left = new float[bytes.length / 4];
            for (int i = 0; i < left.length; i++) {
                // Little-endian: the low byte is masked to 0..255 while the high byte keeps its
                // sign, so the bytes 0x00, 0x80 give -32768, which is -1.0 after dividing by
                // 32768.
                left[i] = (short) ((bytes[4 * i] & 0xff) | (bytes[4 * i + 1] << 8)) / 32768f;
            }
            return left;
        }
    }

    /** 一段时间(秒)内的峰值 */
    static double peak(float[] samples, double from, double to) {
        double peak = 0;
        // Seconds become sample indices at 44100 per second, capped at the end of the recording;
        // 0.1 to 0.9 s scans indices 4410 to 39689.
        for (int i = (int) (from * 44100); i < Math.min(samples.length, (int) (to * 44100)); i++) {
            peak = Math.max(peak, Math.abs(samples[i]));
        }
        return peak;
    }

    /** 一段时间(秒)内由过零次数估计的频率 */
    static double frequency(float[] samples, double from, double to) {
        int crossings = 0;
        int start = (int) (from * 44100);
        int end = Math.min(samples.length, (int) (to * 44100));
        for (int i = start + 1; i < end; i++) {
            // A crossing is a change of sign between neighbouring samples, with zero counted as
            // positive.
            if ((samples[i - 1] < 0) != (samples[i] < 0)) crossings++;
        }
        // Each cycle crosses zero twice, so crossings/2 divided by the window length in seconds
        // gives cycles per second; 160 crossings in 0.4 s give 200 Hz.
        return crossings / 2.0 / ((end - start) / 44100.0);
    }
}
