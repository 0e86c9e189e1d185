/*
 * Boots the shared console server through TestHost and checks the mod as a whole. It covers the
 * config and service getters after loading, the per-tick BossBar refresh, operator-only debug
 * commands, and cleanup when a player logs out or the server stops. It also runs the example
 * program in a child JVM, calls the auth service against the local API server, and plays a file
 * through JLayer's player and device factory.
 */
package celia.adwadg.ncm;

import static celia.adwadg.ncm.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import javazoom.jl.player.FactoryRegistry;
import javazoom.jl.player.JavaSoundAudioDevice;
import javazoom.jl.player.NullAudioDevice;
import javazoom.jl.player.advanced.AdvancedPlayer;
import javazoom.jl.player.advanced.PlaybackEvent;
import javazoom.jl.player.advanced.PlaybackListener;

import celia.adwadg.ncm.config.ModConfig;
import celia.adwadg.ncm.service.AuthService;
import celia.adwadg.ncm.service.DebugService;
import celia.adwadg.ncm.service.EqualizerService;
import celia.adwadg.ncm.service.PlaylistPlayerService;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.bossevents.CustomBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppingEvent;
import org.junit.jupiter.api.Test;

/** 模组的加载与生命周期、调试命令、示例程序、认证服务和 JLayer */
class HostTest {

    @Test
    void modLoadsAsForgeLoadsIt() {
        get();
        // The API server's port is picked at random, so only a value read from the written file
        // can match here.
        assertEquals(endpoint(), ModConfig.API_ENDPOINT.get()); // 读自 config/ncm-common.toml
        assertNotNull(NeteaseCloudMusicAPI.getMusicService());
        assertNotNull(NeteaseCloudMusicAPI.getEqualizerService());
        assertTrue(joined(cmd("/ncmusic help")).contains("NeteaseCloudMusic 播放器帮助"));

        // BossBarService 在 Forge 总线上: 每个 tick 都刷新 BossBar
        cmd("/ncmusic bossbar show");
        get().awaitTicks(1);
        CustomBossEvent bar = player().getBossBars().get(0);
        // The name is overwritten locally; two ticks later the service must have set it back from
        // its own state, which shows the refresh runs every tick.
        bar.setName(Component.literal("x"));
        get().awaitTicks(2);
        assertNotEquals("x", bar.getName().getString());
        cmd("/ncmusic bossbar hide");
    }

    @Test
    void debugCommandsForOperatorsOnly() {
        ServerPlayer guest = get().newPlayer("Guest", 0);
        get().logIn(guest);
        // A permission-level-0 player is refused while the command is parsed, which Brigadier
        // reports as CommandSyntaxException, both for the root and for a subcommand.
        assertThrows(CommandSyntaxException.class, () -> get().runCommand(guest, "/ncmdebug"));
        assertThrows(CommandSyntaxException.class, () -> get().runCommand(guest, "/ncmdebug test search"));
        get().logOut(guest);

        assertTrue(joined(cmd("/ncmdebug")).contains("当前调试模式"));
        // Debug mode is global state that earlier tests may have flipped, so it is read first; the
        // reply and the new value must both show the flip.
        boolean mode = DebugService.isDebugMode();
        assertTrue(joined(cmd("/ncmdebug mode")).contains(mode ? "已禁用" : "已启用"));
        assertEquals(!mode, DebugService.isDebugMode());

        // Each of the twelve debug test targets must report response code 200 from the local API
        // server.
        for (String api : List.of("search", "detail", "url", "lyric", "album", "artist", "playlist", "user", "comments", "mv", "dj", "login")) {
            assertTrue(joined(cmd("/ncmdebug test " + api)).contains("响应代码: 200"), api);
        }
        assertTrue(joined(cmd("/ncmdebug test search 林晚星")).contains("歌曲数量: 3"));
        // An unknown id yields 404, and a non-numeric id yields a parameter format error.
        assertTrue(joined(cmd("/ncmdebug test detail 999")).contains("响应代码: 404"));
        assertTrue(joined(cmd("/ncmdebug test detail abc")).contains("参数格式错误"));
        assertTrue(joined(cmd("/ncmdebug test nosuch")).contains("未知API类型: nosuch"));
        String structure = joined(cmd("/ncmdebug structure playlist"));
        // Nested objects are indented by two spaces per level, as RulesTest checks in detail.
        assertTrue(structure.contains("playlist: 对象\n  id: 数字"), structure);
        assertTrue(joined(cmd("/ncmdebug example url")).contains("路径: song/url"));
    }

    @Test
    void logoutClearsPlayerAndStoppingStopsAudio() {
        ServerPlayer alex = get().newPlayer("Alex", 0);
        get().logIn(alex);
        // Equalizer, BossBar and playlist state are all set up for this player so that the logout
        // can be seen clearing each one.
        cmd(alex, "/ncmusic equalizer preset rock");
        cmd(alex, "/ncmusic bossbar show");
        cmd(alex, "/ncmusic playlist load 156934569");
        get().awaitTicks(1);
        CustomBossEvent bar = alex.getBossBars().get(0);
        get().logOut(alex);
        get().awaitTicks(2);
        // After logout the playlist is gone, the equalizer reads back flat (five zero gains) and
        // the player is off the BossBar.
        assertNull(PlaylistPlayerService.getPlayerPlaylist(alex));
        assertArrayEquals(new float[5], EqualizerService.getEQSettings(alex));
        assertFalse(bar.getPlayers().contains(alex));

        // 服务器停止: 播放全部停下, 音频服务关闭; 之后有玩家登录时重新可用
        waitFor("播放", 5000, () -> playing(347230));
        // Forge's event bus delivers the event synchronously, so the status read straight
        // afterwards must already show nothing playing.
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(get().getServer()));
        assertFalse(status().get("isPlaying").getAsBoolean());
        // Until a player logs in again, play reports a processing error rather than starting.
        assertTrue(joined(cmd("/ncmusic play 347230")).contains("播放处理错误"));
        get().logIn(alex);
        cmd("/ncmusic play 347230");
        waitFor("重新播放", 5000, () -> playing(347230));
        cmd("/ncmusic control stop");
        get().logOut(alex);
    }

    @Test
    void audioExampleRunsThroughTheStandIns() throws Exception {
        get();
        // The child runs the same java binary with this JVM's classpath, so the example uses
        // exactly the classes under test.
        String java = ProcessHandle.current().info().command().orElse("java");
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "celia.adwadg.ncm.example.AudioExample").redirectErrorStream(true).start();
        // All output is read before waitFor so a full pipe cannot stall the child; stderr is
        // merged in, so a nonzero exit shows everything it printed.
        String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(0, process.waitFor(), output);
        // Each result prefix with code 200 shows that the example's pause, resume, volume and stop
        // calls succeeded end to end.
        for (String expected : List.of("播放命令已发送", "暂停结果: {\"code\":200", "恢复结果: {\"code\":200",
                "音量设置: {\"code\":200", "停止结果: {\"code\":200", "音量: 0.7")) {
            assertTrue(output.contains(expected), expected);
        }
    }

    @Test
    void authServiceReachesTheApi() throws Exception {
        get();
        AuthService auth = NeteaseCloudMusicAPI.getAuthService();
        assertEquals(200, auth.getLoginStatus().get("code").getAsInt());
        // Only the shape of the phone-login reply is checked: it must carry a message field,
        // whatever the outcome.
        assertTrue(auth.phoneLogin("13800000000", "pw").has("message"));
    }

    @Test
    void jlayerFilesLinkWithTheRestOfJLayer() throws Exception {
        // The system registry must produce a JavaSound device, the type
        // VolumeControlledAudioDevice builds on.
        assertInstanceOf(JavaSoundAudioDevice.class, FactoryRegistry.systemRegistry().createAudioDevice());
        List<String> events = new ArrayList<>();
        // NullAudioDevice discards every sample, so the bundled MP3 is decoded without any sound
        // output.
        AdvancedPlayer player = new AdvancedPlayer(HostTest.class.getResourceAsStream("/standin/api/audio/347230.mp3"), new NullAudioDevice());
        player.setPlayBackListener(new PlaybackListener() {
            @Override
            public void playbackStarted(PlaybackEvent evt) {
                events.add("started");
            }

            @Override
            public void playbackFinished(PlaybackEvent evt) {
                events.add("finished");
            }
        });
        // play() decodes to the end on this thread, so both listener events have fired, in this
        // order, by the time it returns.
        player.play();
        assertEquals(List.of("started", "finished"), events);
    }
}
