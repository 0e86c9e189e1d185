/*
 * Registers the /ncmdebug command tree for sources with permission level 2. It can toggle a global
 * debug flag in DebugService, call one of the DebugService test requests, print the JSON shape of
 * a sample response, or show a stored usage example. The bare command prints help. Every reply
 * goes to the player who ran the command, so sources that are not players get no chat output.
 * Handlers return 0 only for an unknown API name and 1 in every other case, including failed
 * calls.
 */
package celia.adwadg.ncm.command;

import celia.adwadg.ncm.service.DebugService;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class DebugCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The permission check sits on the root literal, so it covers every branch, including the
        // bare help. StringArgumentType.string() accepts one word or a quoted phrase. The test
        // node can run with or without param1, and without it the handler receives null.
        dispatcher.register(Commands.literal("ncmdebug")
            .requires(source -> source.hasPermission(2))
            .then(Commands.literal("mode")
                .executes(context -> toggleDebugMode(context)))
            .then(Commands.literal("test")
                .then(Commands.argument("api", StringArgumentType.string())
                    .then(Commands.argument("param1", StringArgumentType.string())
                        .executes(context -> testApi(context, StringArgumentType.getString(context, "api"), StringArgumentType.getString(context, "param1"))))
                    .executes(context -> testApi(context, StringArgumentType.getString(context, "api"), null))))
            .then(Commands.literal("structure")
                .then(Commands.argument("api", StringArgumentType.string())
                    .executes(context -> showApiStructure(context, StringArgumentType.getString(context, "api")))))
            .then(Commands.literal("example")
                .then(Commands.argument("api", StringArgumentType.string())
                    .executes(context -> showApiExample(context, StringArgumentType.getString(context, "api")))))
            .executes(context -> showHelp(context)));
    }
    
    /**
     * The flag lives in DebugService, so toggling it affects the whole server rather than only the
     * caller; the new state is echoed only when the source is a player.
     */
    private static int toggleDebugMode(CommandContext<CommandSourceStack> context) {
        boolean newMode = !DebugService.isDebugMode();
        DebugService.setDebugMode(newMode);
        
        // getPlayer returns null for non-player sources such as the console, which is why every
        // message below is guarded.
        ServerPlayer player = context.getSource().getPlayer();
        if (player != null) {
            player.sendSystemMessage(Component.literal("§6调试模式 " + (newMode ? "§a已启用" : "§c已禁用")));
        }
        return 1;
    }
    
    /**
     * Matches the lowercased API name, uses the given parameter or a fixed default, and prints a
     * short summary. For example, "test detail 12" calls testSongDetail(12), while "test detail
     * abc" throws NumberFormatException and prints the format error.
     */
    private static int testApi(CommandContext<CommandSourceStack> context, String api, String param) {
        ServerPlayer player = context.getSource().getPlayer();
        
        try {
            JsonObject result;
            
            switch (api.toLowerCase()) {
                case "search":
                    // Search passes the parameter as a keyword rather than a number and always
                    // asks for 10 results.
                    result = DebugService.testSongSearch(param != null ? param : "周杰伦", 10);
                    break;
                case "detail":
                    long songId = param != null ? Long.parseLong(param) : 347230;
                    result = DebugService.testSongDetail(songId);
                    break;
                case "url":
                    long urlSongId = param != null ? Long.parseLong(param) : 347230;
                    // The song URL request always uses a bitrate of 128000.
                    result = DebugService.testSongUrl(urlSongId, 128000);
                    break;
                case "lyric":
                    long lyricSongId = param != null ? Long.parseLong(param) : 347230;
                    result = DebugService.testLyric(lyricSongId);
                    break;
                case "album":
                    long albumId = param != null ? Long.parseLong(param) : 32311;
                    result = DebugService.testAlbum(albumId);
                    break;
                case "artist":
                    long artistId = param != null ? Long.parseLong(param) : 6452;
                    result = DebugService.testArtist(artistId);
                    break;
                case "playlist":
                    long playlistId = param != null ? Long.parseLong(param) : 156934569;
                    result = DebugService.testPlaylistDetail(playlistId);
                    break;
                case "user":
                    long userId = param != null ? Long.parseLong(param) : 123456;
                    result = DebugService.testUserDetail(userId);
                    break;
                case "comments":
                    long commentSongId = param != null ? Long.parseLong(param) : 347230;
                    result = DebugService.testComments(commentSongId);
                    break;
                case "mv":
                    long mvId = param != null ? Long.parseLong(param) : 5436712;
                    result = DebugService.testMvDetail(mvId);
                    break;
                case "dj":
                    long djId = param != null ? Long.parseLong(param) : 336355127;
                    result = DebugService.testDjProgram(djId);
                    break;
                case "login":
                    // Login status takes no argument, so any param1 is ignored.
                    result = DebugService.testLoginStatus();
                    break;
                default:
                    if (player != null) {
                        player.sendSystemMessage(Component.literal("§c未知API类型: " + api));
                        player.sendSystemMessage(Component.literal("§6可用类型: search, detail, url, lyric, album, artist, playlist, user, comments, mv, dj, login"));
                    }
                    // This is the only path that returns 0; failed calls caught below still return
                    // 1.
                    return 0;
            }
            
            if (player != null) {
                player.sendSystemMessage(Component.literal("§aAPI测试成功!"));
                // Reads the top-level "code" field; a song count line is added only when "result"
                // is an object that contains "songCount".
                player.sendSystemMessage(Component.literal("§6响应代码: " + result.get("code").getAsInt()));
                
                if (result.has("result") && result.get("result").isJsonObject()) {
                    JsonObject resultObj = result.getAsJsonObject("result");
                    if (resultObj.has("songCount")) {
                        player.sendSystemMessage(Component.literal("§6歌曲数量: " + resultObj.get("songCount").getAsInt()));
                    }
                }
                
                // The summary line points to the console for the full result, which this method
                // does not print itself.
                player.sendSystemMessage(Component.literal("§7详细结果请查看控制台日志"));
            }
            
        } catch (IOException e) {
            if (player != null) {
                // Only IOException and NumberFormatException are handled here; any other exception
                // leaves the method.
                player.sendSystemMessage(Component.literal("§cAPI调用失败: " + e.getMessage()));
            }
        } catch (NumberFormatException e) {
            if (player != null) {
                player.sendSystemMessage(Component.literal("§c参数格式错误，需要数字ID"));
            }
        }
        
        // The return value is 1 whether the call succeeded or failed.
        return 1;
    }
    
    /**
     * Covers the same APIs as testApi except login, always with fixed arguments, and search asks
     * for a single result.
     */
    private static int showApiStructure(CommandContext<CommandSourceStack> context, String api) {
        ServerPlayer player = context.getSource().getPlayer();
        
        try {
            JsonObject result;
            
            switch (api.toLowerCase()) {
                case "search":
                    result = DebugService.testSongSearch("测试", 1);
                    break;
                case "detail":
                    result = DebugService.testSongDetail(347230L);
                    break;
                case "url":
                    result = DebugService.testSongUrl(347230L, 128000);
                    break;
                case "lyric":
                    result = DebugService.testLyric(347230L);
                    break;
                case "album":
                    result = DebugService.testAlbum(32311L);
                    break;
                case "artist":
                    result = DebugService.testArtist(6452L);
                    break;
                case "playlist":
                    result = DebugService.testPlaylistDetail(156934569L);
                    break;
                case "user":
                    result = DebugService.testUserDetail(123456L);
                    break;
                case "comments":
                    result = DebugService.testComments(347230L);
                    break;
                case "mv":
                    result = DebugService.testMvDetail(5436712L);
                    break;
                case "dj":
                    result = DebugService.testDjProgram(336355127L);
                    break;
                default:
                    if (player != null) {
                        player.sendSystemMessage(Component.literal("§c未知API类型: " + api));
                        player.sendSystemMessage(Component.literal("§6可用类型: search, detail, url, lyric, album, artist, playlist, user, comments, mv, dj"));
                    }
                    return 0;
            }
            
            // The structure text is built with an empty prefix and split on newline characters for
            // display.
            String structure = DebugService.analyzeJsonStructure(result, "");
            
            if (player != null) {
                player.sendSystemMessage(Component.literal("§6=== " + api + " API结构 ==="));
                String[] lines = structure.split("\n");
                // Chat output is capped at 20 lines; for example, a 35-line structure shows 20
                // lines followed by the overflow note.
                for (int i = 0; i < Math.min(lines.length, 20); i++) { // 限制显示行数
                    player.sendSystemMessage(Component.literal("§7" + lines[i]));
                }
                
                if (lines.length > 20) {
                    player.sendSystemMessage(Component.literal("§7... (更多内容请查看控制台)"));
                }
                
                // The full structure goes to standard output, but only inside the player branch,
                // so a console invocation prints nothing.
                System.out.println("API结构分析:\n" + structure);
            }
            
        } catch (IOException e) {
            if (player != null) {
                // Only an IOException from the request is reported; it leads to the return of 1
                // below.
                player.sendSystemMessage(Component.literal("§c获取API结构失败: " + e.getMessage()));
            }
        }
        
        return 1;
    }
    
    /**
     * Makes no request; it only shows DebugService's stored example for the API name, passed
     * exactly as typed without lowercasing.
     */
    private static int showApiExample(CommandContext<CommandSourceStack> context, String api) {
        ServerPlayer player = context.getSource().getPlayer();
        
        String example = DebugService.getApiStructureExample(api);
        
        if (player != null) {
            player.sendSystemMessage(Component.literal("§6=== " + api + " API示例 ==="));
            player.sendSystemMessage(Component.literal("§a" + example));
        }
        
        return 1;
    }
    
    /**
     * Runs when /ncmdebug is given without a subcommand.
     */
    private static int showHelp(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        
        if (player != null) {
            player.sendSystemMessage(Component.literal("§6=== NCMAPI调试命令 ==="));
            player.sendSystemMessage(Component.literal("§a/ncmdebug mode §7- 切换调试模式"));
            player.sendSystemMessage(Component.literal("§a/ncmdebug test <api> [参数] §7- 测试API调用"));
            player.sendSystemMessage(Component.literal("§a/ncmdebug structure <api> §7- 显示API响应结构"));
            player.sendSystemMessage(Component.literal("§a/ncmdebug example <api> §7- 显示API使用示例"));
            player.sendSystemMessage(Component.literal("§6可用API: search, detail, url, lyric, album, artist, playlist, user, comments, mv, dj, login"));
            // Reads the same global flag that the mode subcommand toggles.
            player.sendSystemMessage(Component.literal("§7当前调试模式: " + (DebugService.isDebugMode() ? "§a启用" : "§c禁用")));
        }
        
        return 1;
    }
}
