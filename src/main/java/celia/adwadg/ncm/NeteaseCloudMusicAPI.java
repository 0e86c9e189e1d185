/*
 * Forge mod entry point that wires configuration, lifecycle events and a fixed set of service
 * singletons together. The constructor registers the common config spec, adds the setup listener
 * on the mod bus, and registers this instance on the Forge bus so its annotated handlers receive
 * server and player events. It then creates every service once into static fields, and other code
 * reads them through the static getters. On server start the HTTP client is initialized before the
 * audio service. On logout the per-player playlist, lyrics, EQ and boss bar state is cleared, and
 * on server stop the HTTP client is closed before audio is shut down.
 */
package celia.adwadg.ncm;

import celia.adwadg.ncm.command.MusicPlayerCommand;
import celia.adwadg.ncm.service.AudioService;
import celia.adwadg.ncm.service.AuthService;
import celia.adwadg.ncm.service.BossBarService;
import celia.adwadg.ncm.service.CommentService;
import celia.adwadg.ncm.service.DjService;
import celia.adwadg.ncm.service.EqualizerService;
import celia.adwadg.ncm.service.LyricsService;
import celia.adwadg.ncm.service.MusicService;
import celia.adwadg.ncm.service.MvService;
import celia.adwadg.ncm.service.PlaylistPlayerService;
import celia.adwadg.ncm.service.PlaylistService;
import celia.adwadg.ncm.service.UserService;
import celia.adwadg.ncm.util.HttpClientUtil;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod(NeteaseCloudMusicAPI.MOD_ID)
public class NeteaseCloudMusicAPI {
    public static final String MOD_ID = "ncm";
    
    // 服务实例
    private static AuthService authService;
    /**
     * Static so the static getters and the static shutdown methods can reach them; each stays null
     * until the constructor calls initializeServices.
     */
    private static MusicService musicService;
    private static UserService userService;
    private static PlaylistService playlistService;
    private static CommentService commentService;
    private static MvService mvService;
    private static DjService djService;
    private static AudioService audioService;
    private static BossBarService bossBarService;
    private static LyricsService lyricsService;
    private static PlaylistPlayerService playlistPlayerService;
    private static EqualizerService equalizerService;

    /**
     * The order matters: the config spec and setup listener go on the mod bus, this instance goes
     * on the Forge bus, and the services are built last but still during mod construction, before
     * any server event can fire.
     */
    public NeteaseCloudMusicAPI(FMLJavaModLoadingContext context) {
        IEventBus modEventBus = context.getModEventBus();
        
        context.registerConfig(ModConfig.Type.COMMON, celia.adwadg.ncm.config.ModConfig.SPEC);
        modEventBus.addListener(this::setup);
        
        // The handlers below are instance methods, so the object itself must be registered rather
        // than the class; setup is not annotated and reaches the mod bus only through addListener.
        MinecraftForge.EVENT_BUS.register(this);
        
        initializeServices();
    }

    /**
     * Runs on the mod bus during common setup and only logs to standard output.
     */
    private void setup(final FMLCommonSetupEvent event) {
        System.out.println("NeteaseCloudMusicAPI mod is loading...");
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        MusicPlayerCommand.register(event.getDispatcher());
    }

    /**
     * HttpClientUtil.init runs before audioService.init on each server start; the null check only
     * matters if construction never reached initializeServices.
     */
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // 初始化HTTP客户端
        HttpClientUtil.init();
        // 初始化音频服务
        if (audioService != null) {
            audioService.init();
        }
    }
    
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // 关闭所有音频播放并清理资源
        shutdownFull();
    }
    
    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // 玩家登录时确保音频服务已初始化
        if (audioService != null) {
            // AudioService.init is called on every login as well as at server start, so during one
            // session it runs once per login plus once at startup.
            audioService.init();
        }
    }
    
    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only ServerPlayer entities are cleaned up; all four calls are static methods on the
        // service classes and do not go through the instances held in the fields.
        if (event.getEntity() instanceof ServerPlayer player) {
            // 清理玩家特定的服务数据
            PlaylistPlayerService.clearPlaylist(player);
            LyricsService.clearLyricsForPlayer(player);
            EqualizerService.clearEQSettings(player);
            BossBarService.hideBossBar(player);
        }
    }
    
    /**
     * Each field receives a new instance, so any earlier instance would be replaced if this method
     * ran again.
     */
    private void initializeServices() {
        // 初始化所有服务
        authService = new AuthService();
        musicService = new MusicService();
        userService = new UserService();
        playlistService = new PlaylistService();
        commentService = new CommentService();
        mvService = new MvService();
        djService = new DjService();
        audioService = new AudioService();
        bossBarService = new BossBarService();
        lyricsService = new LyricsService();
        playlistPlayerService = new PlaylistPlayerService();
        equalizerService = new EqualizerService();
    }
    
    // 获取服务实例的静态方法
    public static AuthService getAuthService() { return authService; }
    /**
     * Every getter returns null until initializeServices has run in the constructor.
     */
    public static MusicService getMusicService() { return musicService; }
    public static UserService getUserService() { return userService; }
    public static PlaylistService getPlaylistService() { return playlistService; }
    public static CommentService getCommentService() { return commentService; }
    public static MvService getMvService() { return mvService; }
    public static DjService getDjService() { return djService; }
    public static AudioService getAudioService() { return audioService; }
    public static BossBarService getBossBarService() { return bossBarService; }
    public static LyricsService getLyricsService() { return lyricsService; }
    public static PlaylistPlayerService getPlaylistPlayerService() { return playlistPlayerService; }
    public static EqualizerService getEqualizerService() { return equalizerService; }
    
    // 在模组关闭时调用的方法
    public static void shutdown() {
        // Both steps share one try, so an exception from audioService.shutdown skips
        // resetSongInfo; failures are printed to standard error and never rethrown.
        try {
            if (audioService != null) {
                audioService.shutdown();
            }
            if (bossBarService != null) {
                // The null check on the instance field only gates a static call.
                BossBarService.resetSongInfo();
            }
        } catch (Exception e) {
            System.err.println("Failed to shutdown: " + e.getMessage());
        }
    }
    
    // 完全关闭模组的方法
    public static void shutdownFull() {
        // The HTTP client is closed first; if close throws, shutdown is skipped. Exceptions inside
        // shutdown are already caught there, so this catch mostly reports failures from close.
        try {
            HttpClientUtil.close();
            shutdown();
        } catch (Exception e) {
            System.err.println("Failed to shutdown fully: " + e.getMessage());
        }
    }
}
