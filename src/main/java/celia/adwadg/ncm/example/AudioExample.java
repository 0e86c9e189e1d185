/*
 * Demonstrates AudioService end to end. main starts a ConsoleServer host and fetches the service
 * from NeteaseCloudMusicAPI. It then runs the play, control and status demos in sequence and stops
 * the host. Each demo catches every exception itself and prints the message, so one failing demo
 * does not stop the ones after it. Results arrive as JsonObject values whose integer code is
 * compared with 200, and message, error or data are read from them accordingly. playFromUrlExample
 * is public and is not called from main.
 */
package celia.adwadg.ncm.example;

import celia.adwadg.ncm.NeteaseCloudMusicAPI;
import celia.adwadg.ncm.service.AudioService;

import com.google.gson.JsonObject;

import standin.host.ConsoleServer;

/**
 * 音频播放功能使用示例
 */
public class AudioExample {
    
    /**
     * The service is fetched only after start returns, and stopServer runs last, once all three
     * demos have finished or failed.
     */
    public static void main(String[] args) {
        // 像宿主一样加载模组(控制台服务器)
        ConsoleServer host = ConsoleServer.start(ConsoleServer.DEFAULT_MOD);
        
        // 获取音频服务
        AudioService audioService = NeteaseCloudMusicAPI.getAudioService();
        
        // 示例1: 播放指定歌曲
        playSongExample(audioService, 33894312L);
        
        // 示例2: 播放控制
        controlPlaybackExample(audioService);
        
        // 示例3: 获取播放状态
        getStatusExample(audioService);
        
        // 像宿主一样关闭服务器
        host.stopServer();
    }
    
    /**
     * 播放歌曲示例
     */
    private static void playSongExample(AudioService audioService, long songId) {
        // The five-second sleep at the end keeps this demo running while the song plays, before
        // the control demo pauses it.
        try {
            System.out.println("正在播放歌曲: " + songId);
            
            // 播放128kbps音质的歌曲
            JsonObject result = audioService.playSong(songId, 128000);
            
            // The 128000 passed above is 128 kbps in bits per second. Any code other than 200 is
            // treated as failure, and the error field is read instead of message.
            if (result.get("code").getAsInt() == 200) {
                System.out.println("播放命令已发送: " + result.get("message").getAsString());
            } else {
                // If error is absent, Gson's get returns null, and the getAsString call on it
                // throws into the catch below.
                System.out.println("播放失败: " + result.get("error").getAsString());
            }
            
            // 等待一段时间
            Thread.sleep(5000);
            
        } catch (Exception e) {
            // Catching Exception covers API failures as well as InterruptedException from the
            // sleep.
            System.err.println("播放示例出错: " + e.getMessage());
        }
    }
    
    /**
     * 播放控制示例
     */
    private static void controlPlaybackExample(AudioService audioService) {
        // Pause, resume, volume and stop run strictly in this order with 2 s, 3 s and 2 s gaps; if
        // one call throws, the remaining steps are skipped.
        try {
            // 暂停播放
            JsonObject pauseResult = audioService.pause();
            System.out.println("暂停结果: " + pauseResult);
            
            Thread.sleep(2000);
            
            // 恢复播放
            JsonObject resumeResult = audioService.resume();
            System.out.println("恢复结果: " + resumeResult);
            
            Thread.sleep(3000);
            
            // 设置音量
            JsonObject volumeResult = audioService.setVolume(0.7f);
            System.out.println("音量设置: " + volumeResult);
            
            Thread.sleep(2000);
            
            // 停止播放
            JsonObject stopResult = audioService.stop();
            System.out.println("停止结果: " + stopResult);
            
        } catch (Exception e) {
            System.err.println("控制示例出错: " + e.getMessage());
        }
    }
    
    /**
     * 获取状态示例
     */
    private static void getStatusExample(AudioService audioService) {
        try {
            JsonObject statusResult = audioService.getPlaybackStatus();
            
            // Fields are printed only on code 200; any other code prints nothing at all.
            if (statusResult.get("code").getAsInt() == 200) {
                // data must hold isPlaying, currentSongId, volume and activePlayers, or a null get
                // throws into the catch. currentSongId is read as a string, so a numeric id prints
                // as its text.
                JsonObject data = statusResult.getAsJsonObject("data");
                System.out.println("播放状态:");
                System.out.println("  正在播放: " + data.get("isPlaying").getAsBoolean());
                System.out.println("  当前歌曲: " + data.get("currentSongId").getAsString());
                System.out.println("  音量: " + data.get("volume").getAsFloat());
                System.out.println("  活跃播放器: " + data.get("activePlayers").getAsInt());
            }
            
        } catch (Exception e) {
            System.err.println("状态查询出错: " + e.getMessage());
        }
    }
    
    /**
     * 从URL播放音频的示例
     */
    public static void playFromUrlExample(AudioService audioService, String audioUrl) {
        try {
            System.out.println("从URL播放音频: " + audioUrl);
            
            // Passes the literal label custom_track and null for both trailing arguments.
            JsonObject result = audioService.playFromUrl(audioUrl, "custom_track", null, null);
            
            // Only success is reported; a non-200 result is dropped without output.
            if (result.get("code").getAsInt() == 200) {
                System.out.println("URL播放开始: " + result.get("message").getAsString());
            }
            
        } catch (Exception e) {
            System.err.println("URL播放出错: " + e.getMessage());
        }
    }
}
