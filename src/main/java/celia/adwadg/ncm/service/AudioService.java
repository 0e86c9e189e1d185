/*
 * Plays songs on the server host: it resolves a song's stream URL through the HTTP helper, decodes
 * it with a JLayer Player on background threads, and keeps the boss bar and lyrics services in
 * step with the playback position. Each start first stops whatever is playing and bumps a request
 * counter, and the worker task only publishes its Player into the shared fields if that counter is
 * unchanged, so a superseded start closes itself. Shared state (current Player, device, song id,
 * position offsets and the active-player map) is changed under this instance's monitor. Pause
 * records an absolute position and closes the Players while keeping the song id; resume fetches a
 * fresh URL and either restarts through playFromUrl or skips an estimated byte count and plays
 * through playFromInputStream. A song that ends on its own triggers autoplay of the next playlist
 * entry for each online player, and download and cache-preload helpers share one fetch routine.
 */
package celia.adwadg.ncm.service;

import javazoom.jl.player.AudioDevice;
import javazoom.jl.player.Player;

import celia.adwadg.ncm.NeteaseCloudMusicAPI;
import celia.adwadg.ncm.audio.EqualizerAudioDevice;
import celia.adwadg.ncm.audio.VolumeControlledAudioDevice;
import celia.adwadg.ncm.config.ModConfig;
import celia.adwadg.ncm.util.AudioCacheManager;
import celia.adwadg.ncm.util.HttpClientUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public class AudioService {
    /**
     * Not final because init() replaces it after shutdown(); each start submits one short task,
     * which then spawns its own playback thread.
     */
    private ExecutorService executorService;
    /**
     * Keyed by track id string, so a second Player for the same id replaces the first entry.
     * pause() and stopCurrentPlayback() close and clear every entry, and a playback thread removes
     * its own id when play() returns.
     */
    private final Map<String, Player> activePlayers;
    /**
     * The Player whose progress is reported. Playback and progress threads compare this field with
     * their own Player reference to learn whether they have been superseded, so it is only set
     * after the request check passes.
     */
    private Player currentPlayer;
    /**
     * Kept so setVolume can adjust the sound while a song plays; cleared when the song ends or
     * playback fails.
     */
    private AudioDevice currentAudioDevice;
    /**
     * pause() leaves this set so resume() knows which song to fetch again; stop(), a natural end
     * and the failure paths in the playback tasks clear it, after which resume() refuses.
     */
    private String currentSongId;
    /**
     * True from the moment a Player is published until it ends, fails, or is paused or stopped.
     */
    private boolean isPlaying;
    /**
     * Clamped to 0..1 by setVolume and copied into each new device when it is created.
     */
    private float volume = 1.0f;
    private Thread currentPlaybackThread;
    private int pausePosition = 0; // 存储暂停位置（毫秒）
    /**
     * Players started from a skipped stream report positions from zero, so this offset is added
     * back: a Player started at 30000 ms that has played 5000 ms gives 35000 ms.
     */
    private int currentStartPosition = 0; // 当前播放器的起始位置（毫秒）
    private int playRequest = 0; // 每次停止当前播放时加一，还没开始播放的旧任务据此作废
    /**
     * Created lazily by the first cached playback or preload. In the playback path it stays null
     * if the constructor throws, which turns caching off for that task and for later ones until a
     * construction succeeds.
     */
    private AudioCacheManager audioCacheManager;

    public AudioService() {
        // A cached pool grows a thread per concurrent start and reuses idle ones, so a slow
        // download never blocks another request's task.
        this.executorService = Executors.newCachedThreadPool();
        this.activePlayers = new ConcurrentHashMap<>();
        this.isPlaying = false;
    }

    /**
     * Looks up the stream URL at bitrate br, fetches song details, loads lyrics for the given
     * player, and hands off to playFromUrl, which returns once playback is scheduled. Any failed
     * check on the URL response gives a 500 result, while an IOException from either HTTP lookup
     * propagates to the caller. A non-null player also selects the per-player equalizer device.
     */
    public JsonObject playSong(long songId, int br, ServerPlayer player) throws IOException {
        JsonObject urlResult = getSongUrl(songId, br);
        
        // Logs the whole URL response.
        System.out.println("歌曲URL响应: " + urlResult.toString());
        
        // Each nested check guards the next Gson access: a missing code, a non-200 code, missing
        // or non-array data, an empty array, a JSON null url or an empty string all fall through
        // to the error at the end.
        if (urlResult.has("code") && urlResult.get("code").getAsInt() == 200 && urlResult.has("data")) {
            JsonElement dataElement = urlResult.get("data");
            if (dataElement.isJsonArray()) {
                JsonArray dataArray = dataElement.getAsJsonArray();
                if (dataArray.size() > 0) {
                    JsonObject firstSong = dataArray.get(0).getAsJsonObject();
                    if (firstSong.has("url") && !firstSong.get("url").isJsonNull()) {
                        String url = firstSong.get("url").getAsString();
                        if (!url.isEmpty()) {
                            // Fetched before playback starts so the boss bar can show name,
                            // artists and duration straight away.
                            JsonObject songDetail = getSongDetail(songId);
                            
                            // 播放歌曲前先加载歌词
                            if (player != null) {
                                // Lyrics are loaded before audio starts. Their failures are caught
                                // inside loadLyricsForPlayer, so they never stop the song.
                                loadLyricsForPlayer(player, songId);
                            }
                            
                            // 播放歌曲
                            return playFromUrl(url, String.valueOf(songId), songDetail, player);
                        }
                    }
                }
            }
        }
        // Reached whenever no usable URL came back; nothing has been stopped at this point, so any
        // current song keeps playing.
        return createErrorResult("无法获取歌曲播放链接");
    }

    // 重载方法，不传player参数
    public JsonObject playSong(long songId, int br) throws IOException {
        // 自动加载歌词给所有有歌词显示状态的玩家
        try {
            // The Forge hook returns null when no server is running; then no lyrics are loaded and
            // playback still goes ahead with a null player, which selects the volume-only device.
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    if (NeteaseCloudMusicAPI.getLyricsService().isLyricsEnabled(player)) {
                        loadLyricsForPlayer(player, songId);
                    }
                }
            }
        } catch (Exception e) {
            // The try covers only the lyrics loop, so an error there is logged and the song still
            // plays.
            System.err.println("自动加载歌词失败: " + e.getMessage());
        }
        
        // 调用主播放方法
        return playSong(songId, br, null);
    }

    /**
     * Wraps the lyrics call so a failure for one player is logged without aborting playback or the
     * loop over the other online players.
     */
    private void loadLyricsForPlayer(ServerPlayer player, long songId) {
        try {
            LyricsService.loadAndDisplayLyrics(player, songId);
        } catch (Exception e) {
            System.err.println("加载歌词失败: " + e.getMessage());
        }
    }

    // 从头开始播放
    public JsonObject playFromUrl(String audioUrl, String trackId, JsonObject songDetail, ServerPlayer player) {
        // A start position of 0 adds no offset to the Player's own reported position.
        return playFromUrl(audioUrl, trackId, songDetail, player, 0);
    }

    /**
     * Stops current playback synchronously, parses display info, puts the boss bar into its
     * loading state, and submits a task. That task opens a stream (from the cache, from a download
     * that is also cached, or straight from the network), builds a device and Player, publishes
     * them if this is still the newest request, and starts a playback thread. startPosition only
     * offsets the reported positions; this method never seeks within the stream.
     */
    public JsonObject playFromUrl(String audioUrl, String trackId, JsonObject songDetail, ServerPlayer player, int startPosition) {
        System.out.println("Request to play: " + trackId + " from URL: " + audioUrl + " at position: " + startPosition + "ms");
        
        // 停止当前播放
        stopCurrentPlayback();
        // Snapshot taken right after stopCurrentPlayback bumped the counter. If another play or
        // stop runs before the task publishes, the counter moves on: request 4 is captured here, a
        // stop bumps it to 5, and the task sees 4 != 5 and closes its Player.
        int request = playRequest;
        
        // 解析歌曲信息
        String songName = "未知歌曲";
        String artists = "未知艺人";
        // Used for the boss bar when details lack "dt": 180000 ms is three minutes.
        int duration = 180000;
        
        // Only the first entry of "songs" is read; a null or empty detail keeps the defaults
        // above.
        if (songDetail != null && songDetail.has("songs")) {
            JsonArray songs = songDetail.getAsJsonArray("songs");
            if (songs.size() > 0) {
                JsonObject song = songs.get(0).getAsJsonObject();
                if (song.has("name")) {
                    songName = song.get("name").getAsString();
                }
                
                // Artist names are joined with ", ", so entries "A" and "B" become "A, B". This
                // parsing runs on the caller's thread, so an artist entry without "name" throws
                // out of playFromUrl itself after playback was already stopped.
                if (song.has("ar")) {
                    JsonArray artistsArray = song.getAsJsonArray("ar");
                    StringBuilder artistsBuilder = new StringBuilder();
                    for (JsonElement artist : artistsArray) {
                        if (artistsBuilder.length() > 0) {
                            artistsBuilder.append(", ");
                        }
                        artistsBuilder.append(artist.getAsJsonObject().get("name").getAsString());
                    }
                    artists = artistsBuilder.toString();
                }
                
                if (song.has("dt")) {
                    // Treated as milliseconds, the same unit as every position passed to the boss
                    // bar.
                    duration = song.get("dt").getAsInt();
                }
            }
        }
        
        // 更新BossBar信息
        NeteaseCloudMusicAPI.getBossBarService().updateSongInfo(songName, artists, startPosition, duration, true);
        // The loading state is cleared at two points: when the task abandons a stale request, and
        // after it publishes its Player.
        NeteaseCloudMusicAPI.getBossBarService().setLoadingState(true);

        // 在独立线程中播放
        executorService.submit(() -> {
            // The outer catch handles failures to open the stream (a bad URL or an HTTP error) by
            // resetting shared state and the boss bar.
            try {
                // 初始化缓存管理器
                synchronized (this) {
                    // The check and the construction run under the lock, so two tasks starting
                    // together cannot each create a manager.
                    if (audioCacheManager == null) {
                        try {
                            audioCacheManager = new AudioCacheManager(
                                ModConfig.CACHE_MAX_SIZE_MB.get(), 
                                ModConfig.CACHE_EXPIRE_HOURS.get()
                            );
                        } catch (Exception e) {
                            System.err.println("音频缓存管理器初始化失败: " + e.getMessage());
                            // Left null so that useCache below is false and the task streams
                            // straight from the network.
                            audioCacheManager = null;
                        }
                    }
                }
                
                // 检查缓存
                boolean useCache = ModConfig.ENABLE_AUDIO_CACHE.get() && audioCacheManager != null;
                
                InputStream audioStream;
                if (useCache) {
                    try {
                        // The track id must parse as a long; a NumberFormatException lands in the
                        // catch below and falls back to direct streaming.
                        long songId = Long.parseLong(trackId);
                        // The key uses a fixed 128000 rather than the br that picked the URL;
                        // preloadSong keys by its own br argument, so a preload is only found here
                        // when it was made with 128000.
                        String cacheKey = AudioCacheManager.generateCacheKey(songId, 128000);
                        
                        // 尝试从缓存获取
                        audioStream = audioCacheManager.getCachedAudio(cacheKey);
                        // A cache hit means no network request is made for the audio at all.
                        if (audioStream != null) {
                            System.out.println("从缓存播放歌曲: " + trackId);
                        } else {
                            // 下载并缓存
                            System.out.println("下载并缓存歌曲: " + trackId);
                            // The whole file is downloaded into memory first, so the same bytes
                            // can both be cached and played; playback begins only after the last
                            // byte arrives.
                            URL url = new URL(audioUrl);
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                            
                            // 将下载的内容保存到缓存
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            // Reads in 8192-byte chunks until read returns -1; try-with-resources
                            // closes the network stream even when a read fails.
                            try (InputStream networkStream = new BufferedInputStream(connection.getInputStream())) {
                                byte[] data = new byte[8192];
                                int bytesRead;
                                while ((bytesRead = networkStream.read(data)) != -1) {
                                    buffer.write(data, 0, bytesRead);
                                }
                            }
                            
                            byte[] audioData = buffer.toByteArray();
                            
                            // 写入缓存
                            try (InputStream dataStream = new ByteArrayInputStream(audioData)) {
                                // The known byte length is passed along with a stream over the
                                // downloaded bytes.
                                audioCacheManager.cacheAudio(cacheKey, dataStream, audioData.length);
                            }
                            
                            // 使用字节数组作为播放流
                            audioStream = new ByteArrayInputStream(audioData);
                        }
                    } catch (Exception e) {
                        // Any failure in the cache lookup, the download or the cache write lands
                        // here and opens the URL again, so a partly completed download is fetched
                        // a second time. A failure here too goes to the outer catch.
                        System.err.println("缓存处理失败，使用原始URL: " + e.getMessage());
                        // 如果缓存失败，使用原始URL
                        URL url = new URL(audioUrl);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                        audioStream = new BufferedInputStream(connection.getInputStream());
                    }
                } else {
                    // 不使用缓存，直接播放网络流
                    URL url = new URL(audioUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                    // On the uncached path the Player decodes while the data is still arriving.
                    audioStream = new BufferedInputStream(connection.getInputStream());
                }
                
                // Failures while building the device or Player are caught below, which also closes
                // the stream this task opened.
                try {
                    // 创建音频设备
                    AudioDevice device;
                    // A known player gets an EqualizerAudioDevice bound to that player; a null
                    // player gets a device with volume control only. Both start at the current
                    // volume.
                    if (player != null) {
                        device = new EqualizerAudioDevice(player);
                        ((EqualizerAudioDevice) device).setVolume(volume);
                        System.out.println("Created equalizer audio device for player: " + player.getName().getString());
                    } else {
                        device = new VolumeControlledAudioDevice();
                        ((VolumeControlledAudioDevice) device).setVolume(volume);
                        System.out.println("Created volume controlled audio device");
                    }
                    
                    // 测试设备是否可用
                    try {
                        // The device is opened and closed once as a probe. A failure is only
                        // logged; the Player still receives the same device, so the probe never
                        // decides whether playback goes ahead.
                        device.open(null);
                        System.out.println("Audio device opened successfully");
                        device.close();
                    } catch (Exception e) {
                        System.err.println("Audio device test failed: " + e.getMessage());
                        e.printStackTrace();
                    }
                    
                    // 创建 Player
                    Player audioPlayer = new Player(audioStream, device);
                    
                    // The request check and the publication happen under one lock, so
                    // stopCurrentPlayback cannot run between them.
                    synchronized (this) {
                        if (request != playRequest) { // 等待期间又有新的播放或停止
                            // Closing the stale Player releases its stream and device; no shared
                            // field is touched, so the newer request's state stays intact.
                            audioPlayer.close();
                            NeteaseCloudMusicAPI.getBossBarService().setLoadingState(false);
                            return;
                        }
                        currentPlayer = audioPlayer;
                        currentAudioDevice = device;
                        currentSongId = trackId;
                        currentStartPosition = startPosition;
                        // Registered so that pause and stop can close this Player even after
                        // currentPlayer has changed.
                        activePlayers.put(trackId, audioPlayer);
                        isPlaying = true;
                        System.out.println("Now playing: " + trackId + ", active players: " + activePlayers.size() + ", isPlaying: " + isPlaying);
                    }
                    
                    // 设置BossBar为正常播放状态
                    NeteaseCloudMusicAPI.getBossBarService().setLoadingState(false);
                    
                    // 播放
                    try {
                        System.out.println("Starting playback...");
                        // Daemon thread that blocks in play() until the stream ends or the Player
                        // is closed by pause or stop, then runs the end-of-song cleanup below.
                        Thread playbackThread = new Thread(() -> {
                            try {
                                // 启动进度更新线程
                                Thread progressThread = new Thread(() -> {
                                    // Nothing here interrupts this thread, so it normally ends
                                    // through the flag or the identity check, at most about one
                                    // second after this Player stops being current.
                                    while (!Thread.currentThread().isInterrupted() && isPlaying && currentPlayer == audioPlayer) {
                                        try {
                                            Thread.sleep(1000); // 每秒更新一次进度
                                            if (isPlaying && currentPlayer == audioPlayer) {
                                                // 获取当前播放位置并加上起始位置
                                                int currentPos = audioPlayer.getPosition() + startPosition;
                                                NeteaseCloudMusicAPI.getBossBarService().syncWithAudioService(currentPos, true);
                                                // The id can have been cleared by another thread
                                                // since the loop check; a non-numeric id is logged
                                                // and skipped for the lyrics only.
                                                if (currentSongId != null) {
                                                    try {
                                                        long songId = Long.parseLong(currentSongId);
                                                        NeteaseCloudMusicAPI.getLyricsService().syncWithAudioService(currentPos, true, songId);
                                                    } catch (NumberFormatException e) {
                                                        System.err.println("无效的歌曲ID格式: " + currentSongId);
                                                    }
                                                }
                                            }
                                        } catch (InterruptedException e) {
                                            // An interrupt during the sleep ends the loop.
                                            break;
                                        } catch (Exception e) {
                                            System.err.println("进度更新错误: " + e.getMessage());
                                        }
                                    }
                                });
                                progressThread.setDaemon(true);
                                progressThread.start();
                                
                                // Blocks this thread for the length of the song.
                                audioPlayer.play();
                                System.out.println("Playback completed");
                                
                                // Cleanup only runs when this Player is still current. After
                                // pause, currentPlayer was already nulled under the same lock
                                // before play() could return, so the song id is kept and no
                                // autoplay happens; only the map entry is removed.
                                synchronized (this) {
                                    if (currentPlayer == audioPlayer) {
                                        isPlaying = false;
                                        currentPlayer = null;
                                        currentAudioDevice = null;
                                        
                                        // 检查是否需要自动播放下一首
                                        if (currentSongId != null) {
                                            try {
                                                MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                                                if (server != null) {
                                                    for (ServerPlayer onlinePlayer : server.getPlayerList().getPlayers()) {
                                                        NeteaseCloudMusicAPI.getPlaylistPlayerService().autoPlayNext(onlinePlayer);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                System.err.println("自动播放下一首失败: " + e.getMessage());
                                            }
                                        }
                                        // Cleared after the autoplay loop. A song started from
                                        // there is published by its worker task only once this
                                        // lock is released, so this line does not erase the new
                                        // id.
                                        currentSongId = null; // 重置歌曲ID，表示播放已结束
                                        System.out.println("Playback finished and reset: " + trackId + ", isPlaying: " + isPlaying);
                                        
                                        // 重置BossBar
                                        NeteaseCloudMusicAPI.getBossBarService().updateSongInfo("", "", 0, 0, false);
                                    }
                                    // Removes this track id's entry whether or not this Player was
                                    // still current.
                                    activePlayers.remove(trackId);
                                    System.out.println("Playback finished: " + trackId + ", active players: " + activePlayers.size() + ", isPlaying: " + isPlaying);
                                }
                            } catch (Exception e) {
                                System.err.println("播放过程中发生错误: " + e.getMessage());
                                e.printStackTrace();
                                synchronized (this) {
                                    if (currentPlayer == audioPlayer) {
                                        isPlaying = false;
                                        currentPlayer = null;
                                        currentAudioDevice = null;
                                        currentSongId = null;
                                        
                                        // 重置BossBar
                                        NeteaseCloudMusicAPI.getBossBarService().updateSongInfo("", "", 0, 0, false);
                                    }
                                    activePlayers.remove(trackId);
                                }
                            }
                        });
                        // Daemon, so an unfinished song does not keep the JVM alive at exit.
                        playbackThread.setDaemon(true);
                        
                        synchronized (this) {
                            // Stored under the lock so pause() and stopCurrentPlayback() can
                            // interrupt it and drop the reference.
                            currentPlaybackThread = playbackThread;
                        }
                        
                        playbackThread.start();
                        
                        // 等待一秒
                        Thread.sleep(1000);
                        
                    } catch (Exception e) {
                        // Only thread creation, the start or the sleep can fail here; the song
                        // itself runs on the thread just started.
                        System.err.println("播放过程中发生错误: " + e.getMessage());
                        e.printStackTrace();
                    }
                    
                } catch (Exception e) {
                    // Reached when building the device or Player fails. Shared fields and the boss
                    // bar are reset before the stream is closed; an exception from that close goes
                    // to the outer catch.
                    System.err.println("JavaZoom播放器也失败: " + e.getMessage());
                    // 清理状态
                    synchronized (this) {
                        isPlaying = false;
                        currentPlayer = null;
                        currentSongId = null;
                        activePlayers.remove(trackId);
                        
                        // 重置BossBar
                        NeteaseCloudMusicAPI.getBossBarService().updateSongInfo("", "", 0, 0, false);
                    }
                    audioStream.close(); // 关闭已打开的音频流
                }
                
            } catch (Exception e) {
                // Covers stream opening failures on the direct path and any failure that escapes
                // the inner handlers; logs the message and resets shared state and the boss bar.
                System.err.println("播放失败: " + e.getMessage());
                // 清理状态
                synchronized (this) {
                    isPlaying = false;
                    currentPlayer = null;
                    currentSongId = null;
                    activePlayers.remove(trackId);
                    
                    // 重置BossBar
                    NeteaseCloudMusicAPI.getBossBarService().updateSongInfo("", "", 0, 0, false);
                }
            }
        });
        
        // Returned before the task runs, so code 200 only means the start was scheduled; later
        // failures show up in the log and the boss bar.
        return createSuccessResult("开始播放: " + trackId);
    }

    /**
     * Acts when a Player is current and playing, or when any Player is still listed in the map. It
     * records the absolute position, sends that position to the lyrics with the paused flag, and
     * closes every Player so that play() returns. currentSongId is kept so resume can restart the
     * song. The boss bar's status text is then parsed back into song name and artist to show the
     * paused state.
     */
    public JsonObject pause() {
        synchronized (this) {
            System.out.println("Pause requested - currentPlayer: " + currentPlayer + ", isPlaying: " + isPlaying + ", playbackThread: " + currentPlaybackThread + ", activePlayers: " + activePlayers.size());
            
            // 检查是否有任何活动的播放器，不只是当前的播放器
            if ((currentPlayer != null && isPlaying) || !activePlayers.isEmpty()) {
                System.out.println("Pausing playback");
                
                // 中断播放线程
                if (currentPlaybackThread != null) {
                    try {
                        // The interrupt is sent and the reference dropped either way; ending the
                        // song relies on closing the Players below.
                        currentPlaybackThread.interrupt();
                        System.out.println("Playback thread interrupted");
                    } catch (Exception e) {
                        System.err.println("Error interrupting playback thread: " + e.getMessage());
                    }
                    currentPlaybackThread = null;
                }
                
                // 关闭当前播放器
                if (currentPlayer != null) {
                    try {
                        // 记录暂停时的播放位置
                        pausePosition = currentPlayer.getPosition() + currentStartPosition;
                        System.out.println("Paused at position: " + pausePosition + "ms");
                        
                        // 暂停歌词同步
                        if (currentSongId != null) {
                            try {
                                long songId = Long.parseLong(currentSongId);
                                // The false flag tells the lyrics service that playback is paused
                                // at this position.
                                NeteaseCloudMusicAPI.getLyricsService().syncWithAudioService(pausePosition, false, songId);
                            } catch (NumberFormatException e) {
                                System.err.println("无效的歌曲ID格式: " + currentSongId);
                            }
                        }

                        // Closing makes the blocked play() return. Because currentPlayer is nulled
                        // below while the lock is still held, the playback thread then sees it is
                        // no longer current and skips its end-of-song cleanup.
                        currentPlayer.close();
                        System.out.println("Current player closed successfully");
                    } catch (Exception e) {
                        System.err.println("Error closing current player: " + e.getMessage());
                    }
                    currentPlayer = null;
                }
                
                // 关闭所有活动的播放器
                for (Player player : activePlayers.values()) {
                    try {
                        player.close();
                        System.out.println("Active player closed");
                    } catch (Exception e) {
                        System.err.println("Error closing active player: " + e.getMessage());
                    }
                }
                activePlayers.clear();
                
                isPlaying = false;
                
                // 保持BossBar显示，但更新为暂停状态
                String currentStatus = NeteaseCloudMusicAPI.getBossBarService().getCurrentStatus();
                // The status text is split on " - " and the artist part is cut at the first " (",
                // so "Song - Singer (1:02)" gives "Song" and "Singer". With fewer than two parts
                // the boss bar is left unchanged.
                if (!currentStatus.equals("无歌曲播放")) {
                    // 提取歌曲信息并更新暂停状态
                    String[] parts = currentStatus.split(" - ");
                    if (parts.length >= 2) {
                        String songName = parts[0];
                        String artistAndTime = parts[1];
                        String artist = artistAndTime.split(" \\(")[0];
                        // Shows the paused position and keeps the total duration the boss bar
                        // already holds.
                        NeteaseCloudMusicAPI.getBossBarService().updateSongInfo(songName, artist, pausePosition, NeteaseCloudMusicAPI.getBossBarService().getTotalDuration(), false);
                    }
                }
                
                return createSuccessResult("播放已暂停");
            }
            // Nothing to pause: no current playing Player and an empty map.
            return createErrorResult("没有正在播放的音频");
        }
    }

    /**
     * Requires a kept song id and no current playback. It fetches a fresh URL at a fixed bitrate
     * of 128000; a position of 0 or less restarts through playFromUrl, and any other position
     * skips an estimated byte count. Both paths pass a null player, so a resumed song always uses
     * the volume-only device. The lock is held across the network calls, so the task this starts
     * can only publish its Player after resume returns.
     */
    public JsonObject resume() {
        synchronized (this) {
            System.out.println("Resume requested - currentSongId: " + currentSongId + ", isPlaying: " + isPlaying + ", pausePosition: " + pausePosition + "ms");
            
            // 如果当前没有播放且有歌曲ID，尝试从暂停位置恢复
            if (currentSongId != null && !isPlaying) {
                System.out.println("Resuming playback: " + currentSongId + " from position: " + pausePosition + "ms");
                
                // 如果暂停位置为0，则从头开始播放
                if (pausePosition <= 0) {
                    System.out.println("Resuming from beginning (pause position is 0)");
                    try {
                        // 重新获取播放链接并从头开始播放
                        JsonObject urlResult = getSongUrl(Long.parseLong(currentSongId), 128000);
                        if (urlResult.has("code") && urlResult.get("code").getAsInt() == 200 && urlResult.has("data")) {
                            JsonElement dataElement = urlResult.get("data");
                            if (dataElement.isJsonArray()) {
                                JsonArray dataArray = dataElement.getAsJsonArray();
                                if (dataArray.size() > 0) {
                                    JsonObject firstSong = dataArray.get(0).getAsJsonObject();
                                    // Unlike playSong, a JSON null url is not filtered here;
                                    // getAsString then throws, and the catch below turns that into
                                    // an error result.
                                    if (firstSong.has("url")) {
                                        String url = firstSong.get("url").getAsString();
                                        if (!url.isEmpty()) {
                                            // 从头开始播放
                                            return playFromUrl(url, currentSongId, getSongDetail(Long.parseLong(currentSongId)), null, pausePosition);
                                        }
                                    }
                                }
                            }
                        }
                        // Also reached for a non-200 response or an empty data array.
                        return createErrorResult("无法获取歌曲链接");
                    } catch (Exception e) {
                        return createErrorResult("恢复播放失败: " + e.getMessage());
                    }
                }
                
                // 从暂停位置恢复播放
                System.out.println("从位置恢复播放: " + pausePosition + "ms");
                
                try {
                    // 同步BossBar进度
                    NeteaseCloudMusicAPI.getBossBarService().syncWithAudioService(pausePosition, true);
                    
                    // 重新获取音频URL进行跳转播放
                    JsonObject urlResult = getSongUrl(Long.parseLong(currentSongId), 128000);
                    if (urlResult.has("code") && urlResult.get("code").getAsInt() == 200 && urlResult.has("data")) {
                        JsonElement dataElement = urlResult.get("data");
                        if (dataElement.isJsonArray()) {
                            JsonArray dataArray = dataElement.getAsJsonArray();
                            if (dataArray.size() > 0) {
                                JsonObject firstSong = dataArray.get(0).getAsJsonObject();
                                if (firstSong.has("url")) {
                                    String url = firstSong.get("url").getAsString();
                                    if (!url.isEmpty()) {
                                        // 通过跳过字节实现跳转
                                        URL audioUrl = new URL(url);
                                        HttpURLConnection connection = (HttpURLConnection) audioUrl.openConnection();
                                        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                                        
                                        // 计算需要跳过的字节数（基于比特率估算）
                                        // 假设比特率为128kbps，1毫秒约等于16字节
                                        long bytesToSkip = (pausePosition * 16L * 1024) / 1000;
                                        System.out.println("需要跳过 " + bytesToSkip + " 字节");
                                        
                                        // 创建输入流并跳过指定字节
                                        InputStream originalStream = new BufferedInputStream(connection.getInputStream());
                                        long skipped = 0;
                                        // skip may return fewer bytes than asked for, so the loop
                                        // repeats; a 0 return ends it early, leaving fewer bytes
                                        // skipped than estimated.
                                        while (skipped < bytesToSkip) {
                                            long remaining = bytesToSkip - skipped;
                                            long actuallySkipped = originalStream.skip(remaining);
                                            if (actuallySkipped == 0) break;
                                            skipped += actuallySkipped;
                                        }
                                        System.out.println("实际跳过 " + skipped + " 字节");
                                        
                                        // 从跳过后的流开始播放
                                        return playFromInputStream(originalStream, currentSongId, getSongDetail(Long.parseLong(currentSongId)), null, pausePosition);
                                    }
                                }
                            }
                        }
                    }
                    
                    // No usable URL came back, so nothing was stopped or started.
                    return createErrorResult("无法获取歌曲链接");
                    
                } catch (Exception e) {
                    // Any failure on the seek path (network, parsing or skipping) falls back to
                    // restarting the song from position 0.
                    System.err.println("恢复播放失败: " + e.getMessage());
                    e.printStackTrace();
                    // 如果恢复失败，尝试从头开始播放
                    try {
                        JsonObject urlResult = getSongUrl(Long.parseLong(currentSongId), 128000);
                        if (urlResult.has("code") && urlResult.get("code").getAsInt() == 200 && urlResult.has("data")) {
                            JsonElement dataElement = urlResult.get("data");
                            if (dataElement.isJsonArray()) {
                                JsonArray dataArray = dataElement.getAsJsonArray();
                                if (dataArray.size() > 0) {
                                    JsonObject firstSong = dataArray.get(0).getAsJsonObject();
                                    if (firstSong.has("url")) {
                                        String url = firstSong.get("url").getAsString();
                                        if (!url.isEmpty()) {
                                            return playFromUrl(url, currentSongId, getSongDetail(Long.parseLong(currentSongId)), null, 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception ex) {
                        // A failure in the fallback as well reports the fallback's own error
                        // message.
                        return createErrorResult("恢复播放失败: " + ex.getMessage());
                    }
                    
                    // Reached when the fallback found no usable URL; the original error is
                    // reported.
                    return createErrorResult("恢复播放失败: " + e.getMessage());
                }
            }
            
            // Refused when no song id is kept (after stop, a natural end or a failure) or when a
            // song is already playing.
            return createErrorResult("无法恢复播放");
        }
    }

    /**
     * Unlike pause, it clears the song id, so a later resume is refused. pausePosition is left as
     * it was, so getCurrentPosition keeps reporting the last pause point.
     */
    public JsonObject stop() {
        System.out.println("Stopping all playback and clearing song ID");
        synchronized (this) {
            stopCurrentPlayback();
            currentSongId = null; // 明确清除歌曲ID，表示完全停止
        }
        return createSuccessResult("播放已停止");
    }

    public JsonObject setVolume(float volume) {
        // 确保音量在0.0到1.0之间
        float newVolume = Math.max(0.0f, Math.min(1.0f, volume));
        // Stored before taking the lock, so the next device picks up the new value even if no song
        // is playing now.
        this.volume = newVolume;
        
        synchronized (this) {
            // 立即应用音量到当前播放的音频设备
            if (currentAudioDevice != null && isPlaying) {
                // The live change only reaches a VolumeControlledAudioDevice; an
                // EqualizerAudioDevice keeps the volume it was created with until the next song
                // starts.
                if (currentAudioDevice instanceof VolumeControlledAudioDevice) {
                    VolumeControlledAudioDevice device = (VolumeControlledAudioDevice) currentAudioDevice;
                    device.setVolume(newVolume);
                    System.out.println("Volume changed to: " + newVolume + " (real-time adjustment applied)");
                }
            }
        }
        
        // Reports the stored value, which can differ from the requested one after clamping.
        return createSuccessResult("音量设置为: " + this.volume);
    }

    public JsonObject getPlaybackStatus() {
        synchronized (this) {
            JsonObject status = new JsonObject();
            status.addProperty("isPlaying", isPlaying);
            // The placeholder string stands in for a null id, so callers always get a string here.
            status.addProperty("currentSongId", currentSongId != null ? currentSongId : "无");
            status.addProperty("volume", volume);
            status.addProperty("activePlayers", activePlayers.size());
            // getCurrentPosition takes the same monitor again, which is fine because monitors are
            // re-entrant.
            status.addProperty("currentPosition", getCurrentPosition());
            return createSuccessResult(status);
        }
    }
    
    /**
     * While playing, returns the Player's position plus the start offset; otherwise the last pause
     * position, which stays after stop and after a natural end.
     */
    public int getCurrentPosition() {
        synchronized (this) {
            if (currentPlayer != null && isPlaying) {
                return currentPlayer.getPosition() + currentStartPosition;
            }
            return pausePosition; // 如果不在播放，返回暂停位置
        }
    }

    public JsonObject getSongUrl(long id, int br) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(id));
        params.put("br", String.valueOf(br));
        // Sends id and br as query parameters; callers check the response shape themselves.
        return HttpClientUtil.get("song/url", params);
    }

    public JsonObject getSongDetail(long id) throws IOException {
        Map<String, String> params = new HashMap<>();
        // The endpoint takes "ids", given a single id here.
        params.put("ids", String.valueOf(id));
        return HttpClientUtil.get("song/detail", params);
    }

    /**
     * Downloads the whole file into memory and then writes it, creating any missing parent
     * directories; Files.write with no options replaces an existing file. A relative path resolves
     * against the process working directory, and any exception becomes a 500 result.
     */
    public JsonObject downloadSong(long songId, int br, String savePath) {
        try {
            byte[] audioData = fetchSongAudio(songId, br);
            if (audioData == null) {
                return createErrorResult("无法获取歌曲播放链接");
            }
            Path path = Paths.get(savePath);
            // getParent is null for a bare file name, which is written to the working directory.
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            Files.write(path, audioData);
            return createSuccessResult("歌曲已下载到: " + savePath);
        } catch (Exception e) {
            return createErrorResult("下载失败: " + e.getMessage());
        }
    }

    /**
     * Downloads the song and stores it under the (songId, br) cache key, whatever the
     * ENABLE_AUDIO_CACHE setting is. A failure to construct the manager here is not caught locally
     * and ends up as a 500 result.
     */
    public JsonObject preloadSong(long songId, int br) {
        try {
            byte[] audioData = fetchSongAudio(songId, br);
            if (audioData == null) {
                return createErrorResult("无法获取歌曲播放链接");
            }
            synchronized (this) {
                // Same lazy creation as in playFromUrl, under the same lock, so both paths share a
                // single manager.
                if (audioCacheManager == null) {
                    audioCacheManager = new AudioCacheManager(
                        ModConfig.CACHE_MAX_SIZE_MB.get(), 
                        ModConfig.CACHE_EXPIRE_HOURS.get()
                    );
                }
            }
            audioCacheManager.cacheAudio(AudioCacheManager.generateCacheKey(songId, br),
                    new ByteArrayInputStream(audioData), audioData.length);
            return createSuccessResult("歌曲已预加载到缓存: " + songId);
        } catch (Exception e) {
            return createErrorResult("预加载失败: " + e.getMessage());
        }
    }

    // 下载歌曲的音频数据，没有播放链接时返回null
    private byte[] fetchSongAudio(long songId, int br) throws IOException {
        // Shared by downloadSong and preloadSong; both wrap it in a catch-all, so its exceptions
        // become 500 results.
        JsonObject urlResult = getSongUrl(songId, br);
        // A missing code, a non-200 code or missing data yields null, which callers report as
        // having no playback link.
        if (!urlResult.has("code") || urlResult.get("code").getAsInt() != 200 || !urlResult.has("data")) {
            return null;
        }
        // A "data" value that is not an array throws here instead of returning null.
        JsonArray dataArray = urlResult.getAsJsonArray("data");
        // An empty array, a missing url or a JSON null url yields null; an empty url string passes
        // this check and fails when the URL is constructed.
        if (dataArray.size() == 0 || !dataArray.get(0).getAsJsonObject().has("url")
                || dataArray.get(0).getAsJsonObject().get("url").isJsonNull()) {
            return null;
        }
        URL url = new URL(dataArray.get(0).getAsJsonObject().get("url").getAsString());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream networkStream = connection.getInputStream()) {
            // readAllBytes keeps the whole body in memory until the caller writes or caches it.
            return networkStream.readAllBytes();
        }
    }
    
    /**
     * Bumping playRequest first invalidates every task that has not yet published its Player. It
     * then interrupts and forgets the playback thread, closes the current Player and every listed
     * one, and tells the lyrics to pause at 0. currentSongId, currentAudioDevice and pausePosition
     * are left for the caller to handle, which is how stop() differs from a fresh start.
     */
    private void stopCurrentPlayback() {
        synchronized (this) {
            System.out.println("Stopping current playback, active players: " + activePlayers.size() + ", playbackThread: " + currentPlaybackThread);
            playRequest++;
            // 中断播放线程
            if (currentPlaybackThread != null) {
                try {
                    currentPlaybackThread.interrupt();
                    System.out.println("Playback thread interrupted");
                } catch (Exception e) {
                    System.err.println("Error interrupting playback thread: " + e.getMessage());
                }
                currentPlaybackThread = null;
            }
            
            // 关闭当前播放器
            if (currentPlayer != null) {
                currentPlayer.close();
                // Nulling it here means the playback thread, once play() returns, skips the
                // end-of-song cleanup and autoplay.
                currentPlayer = null;
            }
            
            // 重置播放状态
            isPlaying = false;
            
            // 同步歌词暂停
            if (currentSongId != null) {
                try {
                    long songId = Long.parseLong(currentSongId);
                    // Position 0 with the paused flag, sent for the song that was playing.
                    NeteaseCloudMusicAPI.getLyricsService().syncWithAudioService(0, false, songId);
                } catch (NumberFormatException e) {
                    System.err.println("无效的歌曲ID格式: " + currentSongId);
                }
            }
            
            // 关闭所有活动的播放器
            for (Player player : activePlayers.values()) {
                try {
                    player.close();
                } catch (Exception e) {
                    System.err.println("关闭播放器失败: " + e.getMessage());
                }
            }
            // Cleared under the lock, so a task cannot publish into the map between the close loop
            // and the clear.
            activePlayers.clear();
        }
    }
    
    public void shutdown() {
        // Stops first so the bumped counter makes queued or running start tasks abandon their
        // Players; ExecutorService.shutdown lets those tasks finish but accepts no new ones.
        stopCurrentPlayback();
        executorService.shutdown();
    }
    
    /**
     * Makes the service usable again after shutdown() by replacing the pool; does nothing while
     * the pool is still running.
     */
    public void init() {
        // 重新初始化线程池，确保可以重复使用
        if (executorService.isShutdown() || executorService.isTerminated()) {
            executorService = Executors.newCachedThreadPool();
            System.out.println("AudioService线程池已重新初始化");
        }
    }
    
    /**
     * Mirrors playFromUrl but plays an already opened stream, with no caching and no loading
     * state. Ownership of the stream passes to the submitted task: the Player releases it on
     * close, or the failure path closes it. resume() is the only caller, always with a null
     * player.
     */
    private JsonObject playFromInputStream(InputStream audioStream, String trackId, JsonObject songDetail, ServerPlayer player, int startPosition) {
        System.out.println("Playing from input stream: " + trackId + " from position: " + startPosition + "ms");
        
        // 停止当前播放
        stopCurrentPlayback();
        // Same snapshot as in playFromUrl, compared before the Player is published.
        int request = playRequest;
        
        // 解析歌曲信息
        String songName = "未知歌曲";
        String artists = "未知艺人";
        // Same three-minute default duration as in playFromUrl.
        int duration = 180000;
        
        // Same parsing as in playFromUrl, and artist entries without "name" throw out of this
        // method in the same way.
        if (songDetail != null && songDetail.has("songs")) {
            JsonArray songs = songDetail.getAsJsonArray("songs");
            if (songs.size() > 0) {
                JsonObject song = songs.get(0).getAsJsonObject();
                if (song.has("name")) {
                    songName = song.get("name").getAsString();
                }
                
                if (song.has("ar")) {
                    JsonArray artistsArray = song.getAsJsonArray("ar");
                    StringBuilder artistsBuilder = new StringBuilder();
                    for (JsonElement artist : artistsArray) {
                        if (artistsBuilder.length() > 0) {
                            artistsBuilder.append(", ");
                        }
                        artistsBuilder.append(artist.getAsJsonObject().get("name").getAsString());
                    }
                    artists = artistsBuilder.toString();
                }
                
                if (song.has("dt")) {
                    duration = song.get("dt").getAsInt();
                }
            }
        }
        
        // 更新BossBar信息
        NeteaseCloudMusicAPI.getBossBarService().updateSongInfo(songName, artists, startPosition, duration, true);
        
        // 在独立线程中播放
        executorService.submit(() -> {
            // The outer catch mirrors playFromUrl's and resets shared state and the boss bar.
            try {
                try {
                    // 创建音频设备
                    AudioDevice device;
                    // resume() always passes null, so this path normally builds the volume-only
                    // device.
                    if (player != null) {
                        device = new EqualizerAudioDevice(player);
                        ((EqualizerAudioDevice) device).setVolume(volume);
                        System.out.println("Created equalizer audio device for player: " + player.getName().getString());
                    } else {
                        device = new VolumeControlledAudioDevice();
                        ((VolumeControlledAudioDevice) device).setVolume(volume);
                        System.out.println("Created volume controlled audio device");
                    }
                    
                    // 测试设备是否可用
                    try {
                        // Same one-off probe as in playFromUrl; its result does not stop playback.
                        device.open(null);
                        System.out.println("Audio device opened successfully");
                        device.close();
                    } catch (Exception e) {
                        System.err.println("Audio device test failed: " + e.getMessage());
                        e.printStackTrace();
                    }
                    
                    // 创建 Player
                    Player audioPlayer = new Player(audioStream, device);
                    
                    // Same publication rule as in playFromUrl, but there is no loading state to
                    // clear when the request is stale.
                    synchronized (this) {
                        if (request != playRequest) { // 等待期间又有新的播放或停止
                            // Closing the stale Player also releases the skipped network stream it
                            // wraps.
                            audioPlayer.close();
                            return;
                        }
                        currentPlayer = audioPlayer;
                        currentAudioDevice = device;
                        currentSongId = trackId;
                        currentStartPosition = startPosition;
                        // Registered so that pause and stop can close it.
                        activePlayers.put(trackId, audioPlayer);
                        isPlaying = true;
                        System.out.println("Now playing: " + trackId + ", active players: " + activePlayers.size() + ", isPlaying: " + isPlaying);
                    }
                    
                    // 播放
                    try {
                        System.out.println("Starting playback from position: " + startPosition + "ms...");
                        // Same playback thread as in playFromUrl; positions are reported relative
                        // to startPosition.
                        Thread playbackThread = new Thread(() -> {
                            try {
                                // 启动进度更新线程
                                Thread progressThread = new Thread(() -> {
                                    // Ends once this Player is no longer current or playback
                                    // stops, at most about a second later.
                                    while (!Thread.currentThread().isInterrupted() && isPlaying && currentPlayer == audioPlayer) {
                                        try {
                                            Thread.sleep(1000); // 每秒更新一次进度
                                            if (isPlaying && currentPlayer == audioPlayer) {
                                                // 获取当前播放位置并加上起始位置
                                                int currentPos = audioPlayer.getPosition() + startPosition;
                                                // A resume at 60000 ms with the Player at 3000 ms
                                                // reports 63000 ms.
                                                NeteaseCloudMusicAPI.getBossBarService().syncWithAudioService(currentPos, true);
                                                if (currentSongId != null) {
                                                    try {
                                                        long songId = Long.parseLong(currentSongId);
                                                        NeteaseCloudMusicAPI.getLyricsService().syncWithAudioService(currentPos, true, songId);
                                                    } catch (NumberFormatException e) {
                                                        System.err.println("无效的歌曲ID格式: " + currentSongId);
                                                    }
                                                }
                                            }
                                        } catch (InterruptedException e) {
                                            break;
                                        } catch (Exception e) {
                                            System.err.println("进度更新错误: " + e.getMessage());
                                        }
                                    }
                                });
                                progressThread.setDaemon(true);
                                progressThread.start();
                                
                                // Decoding starts from wherever the skip loop left the stream.
                                audioPlayer.play();
                                System.out.println("Playback completed");
                                
                                // Same current-only cleanup as in playFromUrl, so a paused resume
                                // keeps the song id for the next resume.
                                synchronized (this) {
                                    if (currentPlayer == audioPlayer) {
                                        isPlaying = false;
                                        currentPlayer = null;
                                        currentAudioDevice = null;
                                        
                                        // 检查是否需要自动播放下一首
                                        if (currentSongId != null) {
                                            try {
                                                MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                                                if (server != null) {
                                                    for (ServerPlayer onlinePlayer : server.getPlayerList().getPlayers()) {
                                                        NeteaseCloudMusicAPI.getPlaylistPlayerService().autoPlayNext(onlinePlayer);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                System.err.println("自动播放下一首失败: " + e.getMessage());
                                            }
                                        }
                                        // Cleared after autoplay, for the same reason as in
                                        // playFromUrl.
                                        currentSongId = null;
                                        System.out.println("Playback finished and reset: " + trackId + ", isPlaying: " + isPlaying);
                                        
                                        // 重置BossBar
                                        NeteaseCloudMusicAPI.getBossBarService().updateSongInfo("", "", 0, 0, false);
                                    }
                                    // Removes this track id's entry whether or not this Player was
                                    // still current.
                                    activePlayers.remove(trackId);
                                    System.out.println("Playback finished: " + trackId + ", active players: " + activePlayers.size() + ", isPlaying: " + isPlaying);
                                }
                            } catch (Exception e) {
                                // Errors thrown by play() reset shared state only if this Player
                                // is still current.
                                System.err.println("播放过程中发生错误: " + e.getMessage());
                                e.printStackTrace();
                                synchronized (this) {
                                    if (currentPlayer == audioPlayer) {
                                        isPlaying = false;
                                        currentPlayer = null;
                                        currentAudioDevice = null;
                                        currentSongId = null;
                                        
                                        // 重置BossBar
                                        NeteaseCloudMusicAPI.getBossBarService().updateSongInfo("", "", 0, 0, false);
                                    }
                                    activePlayers.remove(trackId);
                                }
                            }
                        });
                        // Daemon, as in playFromUrl.
                        playbackThread.setDaemon(true);
                        
                        synchronized (this) {
                            // Stored so pause and stop can interrupt it.
                            currentPlaybackThread = playbackThread;
                        }
                        
                        playbackThread.start();
                        
                        // 等待一秒
                        Thread.sleep(1000);
                        
                    } catch (Exception e) {
                        System.err.println("播放过程中发生错误: " + e.getMessage());
                        e.printStackTrace();
                    }
                    
                } catch (Exception e) {
                    // Reached when building the device or Player fails; shared state is reset
                    // before the caller's stream is closed.
                    System.err.println("JavaZoom播放器也失败: " + e.getMessage());
                    // 清理状态
                    synchronized (this) {
                        isPlaying = false;
                        currentPlayer = null;
                        currentSongId = null;
                        activePlayers.remove(trackId);
                        
                        // 重置BossBar
                        NeteaseCloudMusicAPI.getBossBarService().updateSongInfo("", "", 0, 0, false);
                    }
                    // Closes the stream handed over by resume(), since no Player took ownership of
                    // it.
                    audioStream.close(); // 关闭已打开的音频流
                }
                
            } catch (Exception e) {
                // Catches anything the inner handlers let through, including a failure to close
                // the stream.
                System.err.println("播放失败: " + e.getMessage());
                // 清理状态
                synchronized (this) {
                    isPlaying = false;
                    currentPlayer = null;
                    currentSongId = null;
                    activePlayers.remove(trackId);
                    
                    // 重置BossBar
                    NeteaseCloudMusicAPI.getBossBarService().updateSongInfo("", "", 0, 0, false);
                }
            }
        });
        
        // Like playFromUrl, this only confirms the start was scheduled, and it includes the start
        // offset.
        return createSuccessResult("从位置 " + startPosition + "ms 开始播放: " + trackId);
    }

    /**
     * Success shape with a message: {"code":200,"message":...}.
     */
    private JsonObject createSuccessResult(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("code", 200);
        result.addProperty("message", message);
        return result;
    }

    /**
     * Success shape carrying a data object instead of a message, used by getPlaybackStatus.
     */
    private JsonObject createSuccessResult(JsonObject data) {
        JsonObject result = new JsonObject();
        result.addProperty("code", 200);
        result.add("data", data);
        return result;
    }

    /**
     * Errors use the key "error" rather than "message", so callers have to read a different key
     * for failures.
     */
    private JsonObject createErrorResult(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("code", 500);
        result.addProperty("error", message);
        return result;
    }
}
