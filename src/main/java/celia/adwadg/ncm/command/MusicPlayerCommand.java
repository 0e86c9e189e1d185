/*
 * Registers the /ncmusic command tree with Brigadier and implements each subcommand as a static
 * handler. Each handler reads its arguments from the CommandContext, calls a service (reached
 * through NeteaseCloudMusicAPI or a static service class) and turns the returned JsonObject into
 * chat feedback. Most handlers treat a "code" of 200 as success and return 1; otherwise they send
 * the "error" or "message" text, or a fixed message, as a failure and return 0. searchMusic and
 * playMusic share per-source state: a search stores a map from 1-based result index to song ID,
 * and play looks a number up there before treating it as a raw song ID. The playlist, equalizer,
 * bossbar and most lyrics commands need a ServerPlayer source, and the cache commands reach the
 * AudioService's cache manager through reflection.
 */
package celia.adwadg.ncm.command;

import celia.adwadg.ncm.NeteaseCloudMusicAPI;
import celia.adwadg.ncm.config.ModConfig;
import celia.adwadg.ncm.service.AudioService;
import celia.adwadg.ncm.service.BossBarService;
import celia.adwadg.ncm.service.EqualizerService;
import celia.adwadg.ncm.service.LyricsService;
import celia.adwadg.ncm.service.MusicService;
import celia.adwadg.ncm.service.PlaylistPlayerService;
import celia.adwadg.ncm.util.AudioCacheManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerPlayer;

/**
 * Implementing Command lets an instance act as an executor whose run shows the help text. The tree
 * built in register wires only the static handlers below, so no instance is needed for it.
 */
public class MusicPlayerCommand implements Command<CommandSourceStack> {

    // 每个命令源(玩家)各自的搜索结果: 序号 -> 歌曲ID
    private static final Map<String, Map<String, Long>> searchResultsByPlayer = new HashMap<>();
    /**
     * A single value shared by every source, unlike the per-source map above. A search overwrites
     * it only after the response passes all structural checks. getStatus shows it to whoever asks.
     */
    private static String currentSearchKeyword = "";

    /**
     * DebugCommand is registered on the same dispatcher before the ncmusic tree. greedyString
     * arguments take the rest of the input, spaces included, so they can only sit last in their
     * branch. The float and long bounds are enforced by Brigadier while parsing, so out-of-range
     * input such as "volume 1.5" never reaches a handler. "playlist sort shuffle" calls
     * setPlayOrder with SHUFFLE, while "playlist shuffle" calls
     * PlaylistPlayerService.shufflePlaylist; these are two separate operations.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        DebugCommand.register(dispatcher);
        dispatcher.register(Commands.literal("ncmusic")
                .then(Commands.literal("search")
                        .then(Commands.argument("keywords", StringArgumentType.greedyString())
                                .executes(MusicPlayerCommand::searchMusic)))
                .then(Commands.literal("play")
                        .then(Commands.argument("target", StringArgumentType.greedyString())
                                .executes(MusicPlayerCommand::playMusic)))
                .then(Commands.literal("control")
                        .then(Commands.literal("pause").executes(MusicPlayerCommand::pauseMusic))
                        .then(Commands.literal("resume").executes(MusicPlayerCommand::resumeMusic))
                        .then(Commands.literal("stop").executes(MusicPlayerCommand::stopMusic)))
                .then(Commands.literal("volume")
                        .then(Commands.argument("level", FloatArgumentType.floatArg(0.0f, 1.0f))
                                .executes(MusicPlayerCommand::setVolume)))
                .then(Commands.literal("status").executes(MusicPlayerCommand::getStatus))
                .then(Commands.literal("help").executes(MusicPlayerCommand::showHelp))
                .then(Commands.literal("cache")
                        .then(Commands.literal("on").executes(MusicPlayerCommand::enableCache))
                        .then(Commands.literal("off").executes(MusicPlayerCommand::disableCache))
                        .then(Commands.literal("status").executes(MusicPlayerCommand::cacheStatus))
                        .then(Commands.literal("clear").executes(MusicPlayerCommand::clearCache)))
                .then(Commands.literal("bossbar")
                        .then(Commands.literal("show").executes(MusicPlayerCommand::showBossBar))
                        .then(Commands.literal("hide").executes(MusicPlayerCommand::hideBossBar)))
                .then(Commands.literal("lyrics")
                        .then(Commands.literal("inventory").executes(MusicPlayerCommand::setLyricsInventoryMode))
                        .then(Commands.literal("chat").executes(MusicPlayerCommand::setLyricsChatMode))
                        .then(Commands.literal("off").executes(MusicPlayerCommand::setLyricsOffMode))
                        .then(Commands.literal("load")
                                .then(Commands.argument("songId", LongArgumentType.longArg())
                                        .executes(MusicPlayerCommand::loadLyrics))))
                .then(Commands.literal("equalizer")
                        .then(Commands.literal("preset")
                                .then(Commands.argument("preset_name", StringArgumentType.greedyString())
                                        .executes(MusicPlayerCommand::setEQPreset)))
                        .then(Commands.literal("band")
                                .then(Commands.literal("bass")
                                        .then(Commands.argument("gain", FloatArgumentType.floatArg(-12.0f, 12.0f))
                                                .executes(MusicPlayerCommand::setBassGain)))
                                .then(Commands.literal("low_mid")
                                        .then(Commands.argument("gain", FloatArgumentType.floatArg(-12.0f, 12.0f))
                                                .executes(MusicPlayerCommand::setLowMidGain)))
                                .then(Commands.literal("mid")
                                        .then(Commands.argument("gain", FloatArgumentType.floatArg(-12.0f, 12.0f))
                                                .executes(MusicPlayerCommand::setMidGain)))
                                .then(Commands.literal("high_mid")
                                        .then(Commands.argument("gain", FloatArgumentType.floatArg(-12.0f, 12.0f))
                                                .executes(MusicPlayerCommand::setHighMidGain)))
                                .then(Commands.literal("treble")
                                        .then(Commands.argument("gain", FloatArgumentType.floatArg(-12.0f, 12.0f))
                                                .executes(MusicPlayerCommand::setTrebleGain))))
                        .then(Commands.literal("reset").executes(MusicPlayerCommand::resetEQ))
                        .then(Commands.literal("status").executes(MusicPlayerCommand::getEQStatus))
                        .then(Commands.literal("presets").executes(MusicPlayerCommand::listEQPresets)))
                .then(Commands.literal("playlist")
                        .then(Commands.literal("load")
                                .then(Commands.argument("id", StringArgumentType.greedyString())
                                        .executes(MusicPlayerCommand::loadPlaylist)))
                        .then(Commands.literal("next").executes(MusicPlayerCommand::playlistNext))
                        .then(Commands.literal("prev").executes(MusicPlayerCommand::playlistPrev))
                        .then(Commands.literal("status").executes(MusicPlayerCommand::playlistStatus))
                        .then(Commands.literal("info").executes(MusicPlayerCommand::playlistInfo))
                        .then(Commands.literal("sort")
                                .then(Commands.literal("sequential").executes(MusicPlayerCommand::setPlayOrderSequential))
                                .then(Commands.literal("shuffle").executes(MusicPlayerCommand::setPlayOrderShuffle))
                                .then(Commands.literal("repeat_one").executes(MusicPlayerCommand::setPlayOrderRepeatOne))
                                .then(Commands.literal("repeat_all").executes(MusicPlayerCommand::setPlayOrderRepeatAll)))
                        .then(Commands.literal("shuffle").executes(MusicPlayerCommand::shufflePlaylist))
                        .then(Commands.literal("play")
                                .then(Commands.argument("songId", LongArgumentType.longArg())
                                        .executes(MusicPlayerCommand::playlistPlay)))
                        .then(Commands.literal("clear").executes(MusicPlayerCommand::clearPlaylist)))
        );
    }

    /**
     * Runs a search and checks the response in a fixed order: code present, code equals 200,
     * result present, songs present, songs is an array. Each failed check reports which step
     * failed and returns 0 without touching stored results. When the checks pass, the handler
     * lists each song as a clickable line and returns the number of songs. An empty array still
     * prints the header and footer and returns 0.
     */
    private static int searchMusic(CommandContext<CommandSourceStack> context) {
        String keywords = StringArgumentType.getString(context, "keywords");
        CommandSourceStack source = context.getSource();

        try {
            MusicService musicService = NeteaseCloudMusicAPI.getMusicService();
            // Calls search with the fixed arguments 10, 0 and 1. Any cap on the number of results
            // comes from the service, not from this handler.
            JsonObject result = musicService.search(keywords, 10, 0, 1);

            // Every search writes the full raw response to standard output, whether or not it
            // later passes validation.
            System.out.println("API响应: " + result.toString());

            if (!result.has("code")) {
                source.sendFailure(Component.literal("§cAPI响应缺少code字段"));
                return 0;
            }

            // If "code" exists but is not numeric, getAsInt throws and the generic catch below
            // reports it as a processing error.
            int code = result.get("code").getAsInt();
            if (code != 200) {
                // Failure text comes from the "message" field. playSong reads "error" instead.
                String errorMsg = result.has("message") ? result.get("message").getAsString() : "未知错误";
                source.sendFailure(Component.literal("§c搜索失败 (" + code + "): " + errorMsg));
                return 0;
            }

            if (!result.has("result")) {
                source.sendFailure(Component.literal("§cAPI响应缺少result字段"));
                return 0;
            }
            JsonObject resultObj = result.getAsJsonObject("result");
            if (!resultObj.has("songs")) {
                source.sendFailure(Component.literal("§cAPI响应缺少songs字段"));
                return 0;
            }
            JsonElement songsElement = resultObj.get("songs");
            if (!songsElement.isJsonArray()) {
                source.sendFailure(Component.literal("§cAPI响应格式错误: songs不是数组"));
                return 0;
            }
            JsonArray songs = songsElement.getAsJsonArray();

            // The previous results are cleared before any new entry is added, so indices from an
            // older search never mix with new ones. If a song fails to parse halfway through, the
            // map keeps the entries added so far. Those entries are still numbered 1..k with no
            // gaps, which is the contiguity that playMusic's range check relies on.
            Map<String, Long> searchResults = searchResultsByPlayer.computeIfAbsent(source.getTextName(), k -> new HashMap<>());
            searchResults.clear();
            currentSearchKeyword = keywords;
            source.sendSuccess(() -> Component.literal("§a搜索 '" + keywords + "' 结果:"), false);

            for (int i = 0; i < songs.size(); i++) {
                JsonObject song = songs.get(i).getAsJsonObject();
                // "id" and "name" are required. If either is missing, a NullPointerException
                // aborts the loop and the generic catch reports it, after the earlier songs have
                // already been sent.
                long id = song.get("id").getAsLong();
                String name = song.get("name").getAsString();

                StringBuilder artists = new StringBuilder();
                // Artist names from the "ar" array are joined with ", ", for example two artists
                // become "A, B". A missing "ar" leaves the text empty.
                if (song.has("ar")) {
                    JsonArray artistsArray = song.getAsJsonArray("ar");
                    for (JsonElement artist : artistsArray) {
                        if (artists.length() > 0) artists.append(", ");
                        artists.append(artist.getAsJsonObject().get("name").getAsString());
                    }
                }

                // The album name stays empty when "al" is absent, so the line ends with an empty
                // album label.
                String album = "";
                if (song.has("al")) {
                    album = song.getAsJsonObject("al").get("name").getAsString();
                }
                // The key is i + 1 so that stored indices match the printed numbers. For example,
                // the third song (i = 2) is stored under "3" and printed as "3.".
                searchResults.put(String.valueOf(i + 1), id);

                // 创建可点击的文本组件
                int finalI = i;
                String clickableText = String.format("§e%d. §b%s §7- §6%s §8(专辑: %s)",
                        i + 1, name, artists, album);

                // 创建带点击事件的文本组件
                Component clickableComponent = Component.literal(clickableText)
                        .withStyle(style -> style
                                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/ncmusic play " + (finalI + 1)))
                                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                        Component.literal("§a点击播放此歌曲\n§7ID: " + id)))
                        );
                source.sendSuccess(() -> clickableComponent, false);
            }

            source.sendSuccess(() -> Component.literal("§a使用 /ncmusic play <序号> 播放歌曲"), false);
            // The number of songs becomes the command result. A non-empty search returns more than
            // 1, while the other handlers return 1 on success.
            return songs.size();

        } catch (IOException e) {
            source.sendFailure(Component.literal("§c搜索时发生错误: " + e.getMessage()));
            return 0;
        } catch (Exception e) {
            source.sendFailure(Component.literal("§c处理响应时发生错误: " + e.getMessage()));
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Turns a digit string into a song ID and delegates to playSong. A number counts as a search
     * index when the source has stored results and the number falls within 1..size; any other
     * number is used directly as a song ID.
     */
    private static int playMusic(CommandContext<CommandSourceStack> context) {
        String target = StringArgumentType.getString(context, "target");
        CommandSourceStack source = context.getSource();

        try {
            long songId;

            // 验证输入是否为非负整数
            if (!target.matches("^\\d+$")) {
                // The regex allows only ASCII digits, so "-5", "12a" and inputs with spaces
                // (possible because target is greedy) are rejected before parsing.
                source.sendFailure(Component.literal("§c无效的参数，请输入数字序号或歌曲ID"));
                return 0;
            }

            // 当前逻辑是：如果有搜索结果，优先尝试用作序号；如果序号无效，则直接用作歌曲ID
            long number = Long.parseLong(target);

            // 优先检查搜索结果
            Map<String, Long> searchResults = searchResultsByPlayer.computeIfAbsent(source.getTextName(), k -> new HashMap<>());
            // A small number is ambiguous. After a 10-result search, "5" plays the fifth result,
            // not song ID 5, while "347230" is out of range and is used as an ID. With no stored
            // results, every number is used as an ID.
            if (!searchResults.isEmpty() && number >= 1 && number <= searchResults.size()) {
                // 用作搜索结果序号
                songId = searchResults.get(String.valueOf(number));
                source.sendSuccess(() -> Component.literal("§a播放搜索结果的第" + number + "首歌曲"), false);
            } else {
                // 直接用作歌曲ID
                songId = number;
                source.sendSuccess(() -> Component.literal("§a播放歌曲 ID: " + songId), false);
            }

            return playSong(source, songId);
        } catch (NumberFormatException e) {
            source.sendFailure(Component.literal("§c无效的数字格式"));
            return 0;
        }
    }

    /**
     * Shared by playMusic and called with an already resolved song ID. It passes the fixed second
     * argument 128000 to AudioService.playSong. Success requires both a "code" field and a value
     * of 200; otherwise the "error" field, or a default text, is reported.
     */
    private static int playSong(CommandSourceStack source, long songId) {
        try {
            AudioService audioService = NeteaseCloudMusicAPI.getAudioService();
            // playMusic has already sent its "playing item N / ID" message before this call, so a
            // failure here follows a success line in chat.
            JsonObject result = audioService.playSong(songId, 128000);

            if (result.has("code") && result.get("code").getAsInt() == 200) {
                source.sendSuccess(() -> Component.literal("§a开始播放歌曲 ID: " + songId), false);
                return 1;
            } else {
                String errorMsg = result.has("error") ? result.get("error").getAsString() : "未知错误";
                source.sendFailure(Component.literal("§c播放失败: " + errorMsg));
                return 0;
            }
        } catch (IOException e) {
            source.sendFailure(Component.literal("§c播放时发生错误: " + e.getMessage()));
            return 0;
        } catch (Exception e) {
            source.sendFailure(Component.literal("§c播放处理错误: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Pauses through AudioService. Unlike playSong, this handler does not check that "code" or
     * "error" exist, and it has no try block, so any exception from these reads propagates out of
     * the handler.
     */
    private static int pauseMusic(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        AudioService audioService = NeteaseCloudMusicAPI.getAudioService();
        JsonObject result = audioService.pause();

        if (result.get("code").getAsInt() == 200) {
            source.sendSuccess(() -> Component.literal("§a音乐已暂停"), false);
            return 1;
        } else {
            source.sendFailure(Component.literal("§c暂停失败: " + result.get("error").getAsString()));
            return 0;
        }
    }

    /**
     * Same shape as pauseMusic, calling resume. The "error" field is read only on the failure
     * path.
     */
    private static int resumeMusic(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        AudioService audioService = NeteaseCloudMusicAPI.getAudioService();
        JsonObject result = audioService.resume();

        if (result.get("code").getAsInt() == 200) {
            source.sendSuccess(() -> Component.literal("§a音乐已恢复播放"), false);
            return 1;
        } else {
            source.sendFailure(Component.literal("§c恢复失败: " + result.get("error").getAsString()));
            return 0;
        }
    }

    /**
     * Same shape as pauseMusic, calling stop.
     */
    private static int stopMusic(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        AudioService audioService = NeteaseCloudMusicAPI.getAudioService();
        JsonObject result = audioService.stop();

        if (result.get("code").getAsInt() == 200) {
            source.sendSuccess(() -> Component.literal("§a音乐已停止"), false);
            return 1;
        } else {
            source.sendFailure(Component.literal("§c停止失败: " + result.get("error").getAsString()));
            return 0;
        }
    }

    private static int setVolume(CommandContext<CommandSourceStack> context) {
        // Brigadier has already bounded the value to 0.0..1.0 inclusive, so AudioService.setVolume
        // only ever receives values in that range from this command.
        float volume = FloatArgumentType.getFloat(context, "level");
        CommandSourceStack source = context.getSource();

        AudioService audioService = NeteaseCloudMusicAPI.getAudioService();
        JsonObject result = audioService.setVolume(volume);

        if (result.get("code").getAsInt() == 200) {
            source.sendSuccess(() -> Component.literal("§a音量已设置为: " + volume), false);
            return 1;
        } else {
            source.sendFailure(Component.literal("§c音量设置失败: " + result.get("error").getAsString()));
            return 0;
        }
    }

    /**
     * Builds a multi-line status from the "data" object. isPlaying, volume and activePlayers are
     * required fields; currentSongId is optional and shows "无" when it is not usable.
     */
    private static int getStatus(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        AudioService audioService = NeteaseCloudMusicAPI.getAudioService();
        JsonObject result = audioService.getPlaybackStatus();

        if (result.get("code").getAsInt() == 200) {
            JsonObject data = result.getAsJsonObject("data");

            boolean isPlaying = data.get("isPlaying").getAsBoolean();
            String currentSongId = "无";

            // currentSongId is shown only when it is a non-null JSON primitive whose string form
            // is neither empty nor the literal "null". For example, 12345 is shown as "12345",
            // while a JSON null or the string "null" keeps "无".
            if (data.has("currentSongId") && !data.get("currentSongId").isJsonNull()) {
                JsonElement songIdElement = data.get("currentSongId");
                if (songIdElement.isJsonPrimitive()) {
                    String songIdStr = songIdElement.getAsString();
                    if (songIdStr != null && !songIdStr.equals("null") && !songIdStr.isEmpty()) {
                        currentSongId = songIdStr;
                    }
                }
            }

            float volume = data.get("volume").getAsFloat();
            int activePlayers = data.get("activePlayers").getAsInt();

            // Volume is formatted with one decimal place, so 0.5 appears as "0.5". The play flag
            // maps to "正在播放" or "已暂停/停止".
            String statusMessage = String.format(
                    "§a播放状态: §e%s" + "\n§a当前歌曲: §e%s" + "\n§a音量: §e%.1f" + "\n§a活跃播放器: §e%d",
                    isPlaying ? "正在播放" : "已暂停/停止",
                    currentSongId,
                    volume,
                    activePlayers
            );

            // 添加最近搜索信息
            if (!currentSearchKeyword.isEmpty()) {
                // The keyword is the most recent search by any source, not necessarily by the one
                // asking for status.
                statusMessage += "\n§a最近搜索: §e" + currentSearchKeyword;
            }

            // statusMessage is reassigned above, so the lambda must capture a separate effectively
            // final copy.
            String finalStatusMessage = statusMessage;
            source.sendSuccess(() -> Component.literal(finalStatusMessage), false);
            return 1;
        } else {
            source.sendFailure(Component.literal("§c获取状态失败"));
            return 0;
        }
    }

    private static int showBossBar(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        // getPlayer() returns null for console and other non-player sources. instanceof is false
        // for null, so those sources get the failure branch.
        if (source.getPlayer() instanceof ServerPlayer player) {
            BossBarService.showBossBar(player);
            source.sendSuccess(() -> Component.literal("§a已显示BossBar歌曲信息"), false);
            return 1;
        } else {
            source.sendFailure(Component.literal("§c只有玩家可以使用此命令"));
            return 0;
        }
    }

    /**
     * Mirrors showBossBar, calling hideBossBar for the same player-only case.
     */
    private static int hideBossBar(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        if (source.getPlayer() instanceof ServerPlayer player) {
            BossBarService.hideBossBar(player);
            source.sendSuccess(() -> Component.literal("§a已隐藏BossBar歌曲信息"), false);
            return 1;
        } else {
            source.sendFailure(Component.literal("§c只有玩家可以使用此命令"));
            return 0;
        }
    }

    /**
     * Builds the help text once per call and sends it as a single multi-line component. run also
     * uses this handler.
     */
    private static int showHelp(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        String helpMessage = "§6=== NeteaseCloudMusic 播放器帮助 ===\n" +
                "§a/ncmusic search <关键词> §7- 搜索音乐\n" +
                "§a/ncmusic play <序号或ID> §7- 播放歌曲 (自动识别搜索序号或歌曲ID)\n" +
                "§a/ncmusic control pause §7- 暂停播放\n" +
                "§a/ncmusic control resume §7- 恢复播放\n" +
                "§a/ncmusic control stop §7- 停止播放\n" +
                "§a/ncmusic volume <0.0-1.0> §7- 设置音量\n" +
                "§a/ncmusic status §7- 查看播放状态\n" +
                "§a/ncmusic bossbar show §7- 显示BossBar歌曲信息\n" +
                "§a/ncmusic bossbar hide §7- 隐藏BossBar歌曲信息\n" +
                "§a/ncmusic lyrics inventory §7- 物品栏上方显示歌词\n" +
                "§a/ncmusic lyrics chat §7- 聊天框显示歌词\n" +
                "§a/ncmusic lyrics off §7- 关闭歌词显示\n" +
                "§a/ncmusic lyrics load <歌曲ID> §7- 手动加载歌词\n" +
                "§a/ncmusic equalizer preset <预设名> §7- 设置均衡器预设\n" +
                "§a/ncmusic equalizer band <频段> <增益> §7- 设置频段增益\n" +
                "§a/ncmusic equalizer reset §7- 重置均衡器\n" +
                "§a/ncmusic equalizer status §7- 查看均衡器状态\n" +
                "§a/ncmusic equalizer presets §7- 列出可用预设\n" +
                "§a/ncmusic help §7- 显示帮助信息\n" +
                "§a/ncmusic cache on §7- 启用音频缓存\n" +
                "§a/ncmusic cache off §7- 禁用音频缓存\n" +
                "§a/ncmusic cache status §7- 查看缓存状态\n" +
                "§a/ncmusic cache clear §7- 清理缓存文件\n";

        source.sendSuccess(() -> Component.literal(helpMessage), false);
        return 1;
    }

    /**
     * The display mode is set through a static call before the player check, so a console source
     * also changes it for everyone. Only a player source additionally turns lyrics on for itself.
     */
    private static int setLyricsInventoryMode(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        LyricsService.setDisplayMode(LyricsService.DisplayMode.INVENTORY);

        if (source.getPlayer() instanceof ServerPlayer player) {
            LyricsService.setLyricsEnabled(player, true);
            source.sendSuccess(() -> Component.literal("§a歌词显示模式已设置为: 物品栏上方 (已启用)"), false);
        } else {
            source.sendSuccess(() -> Component.literal("§a歌词显示模式已设置为: 物品栏上方"), false);
        }
        return 1;
    }

    /**
     * Same pattern as the inventory mode: a global mode switch, plus enabling lyrics for the
     * calling player only.
     */
    private static int setLyricsChatMode(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        LyricsService.setDisplayMode(LyricsService.DisplayMode.CHAT);

        if (source.getPlayer() instanceof ServerPlayer player) {
            LyricsService.setLyricsEnabled(player, true);
            source.sendSuccess(() -> Component.literal("§a歌词显示模式已设置为: 聊天框 (已启用)"), false);
        } else {
            source.sendSuccess(() -> Component.literal("§a歌词显示模式已设置为: 聊天框"), false);
        }
        return 1;
    }

    /**
     * Requires a player. It disables lyrics for that player and then clears that player's lyric
     * data. The global display mode set by the two handlers above is left unchanged.
     */
    private static int setLyricsOffMode(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        if (source.getPlayer() instanceof ServerPlayer player) {
            LyricsService.setLyricsEnabled(player, false);

            // 清除当前歌词
            LyricsService.clearLyricsForPlayer(player);

            source.sendSuccess(() -> Component.literal("§a已关闭歌词显示并清除歌词数据"), false);
            return 1;
        } else {
            source.sendFailure(Component.literal("§c只有玩家可以使用此命令"));
            return 0;
        }
    }

    /**
     * The song ID is a Brigadier long argument, so non-numeric input fails during parsing. Any
     * exception thrown by loadAndDisplayLyrics is caught and reported. The "loading" message is
     * sent only after the call returns without throwing.
     */
    private static int loadLyrics(CommandContext<CommandSourceStack> context) {
        long songId = LongArgumentType.getLong(context, "songId");
        CommandSourceStack source = context.getSource();

        if (source.getPlayer() instanceof ServerPlayer player) {
            try {
                LyricsService.loadAndDisplayLyrics(player, songId);
                source.sendSuccess(() -> Component.literal("§a正在加载歌曲 " + songId + " 的歌词..."), false);
                return 1;
            } catch (Exception e) {
                source.sendFailure(Component.literal("§c加载歌词失败: " + e.getMessage()));
                return 0;
            }
        } else {
            source.sendFailure(Component.literal("§c只有玩家可以使用此命令"));
            return 0;
        }
    }

    /**
     * The ID is taken as a greedy string and parsed here rather than by Brigadier. Non-numeric
     * text, or a number that overflows long, produces the "invalid playlist ID" message instead of
     * a parse error. On success "totalSongs" is required, while "playlistName" falls back to
     * "未知歌单".
     */
    private static int loadPlaylist(CommandContext<CommandSourceStack> context) {
        String idString = StringArgumentType.getString(context, "id");
        CommandSourceStack source = context.getSource();

        if (source.getPlayer() instanceof ServerPlayer player) {
            try {
                long playlistId = Long.parseLong(idString);

                JsonObject result = PlaylistPlayerService.loadPlaylist(player, playlistId);

                if (result.get("code").getAsInt() == 200) {
                    String playlistName = result.has("playlistName") ? result.get("playlistName").getAsString() : "未知歌单";
                    int totalSongs = result.get("totalSongs").getAsInt();
                    source.sendSuccess(() -> Component.literal("§a已加载歌单: §e" + playlistName + " §a(共 " + totalSongs + " 首歌曲)"), false);
                    return 1;
                } else {
                    source.sendFailure(Component.literal("§c加载歌单失败: " + result.get("error").getAsString()));
                    return 0;
                }
            } catch (NumberFormatException e) {
                source.sendFailure(Component.literal("§c无效的歌单ID格式，请输入数字ID"));
                return 0;
            } catch (IOException e) {
                source.sendFailure(Component.literal("§c加载歌单失败: " + e.getMessage()));
                return 0;
            }
        } else {
            source.sendFailure(Component.literal("§c只有玩家可以使用此命令"));
            return 0;
        }
    }

    /**
     * Advances the caller's playlist through the service and reports songId, position and total
     * exactly as the service returns them. Failures report the service's "error" text.
     */
    private static int playlistNext(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        if (source.getPlayer() instanceof ServerPlayer player) {
            JsonObject result = PlaylistPlayerService.playNext(player);

            if (result.get("code").getAsInt() == 200) {
                long songId = result.get("songId").getAsLong();
                int position = result.get("position").getAsInt();
                int total = result.get("total").getAsInt();
                source.sendSuccess(() -> Component.literal("§a正在播放下一首: §e" + songId + " §a(第 " + position + "/" + total + " 首)"), false);
                return 1;
            } else {
                source.sendFailure(Component.literal("§c播放下一首失败: " + result.get("error").getAsString()));
                return 0;
            }
        } else {
            source.sendFailure(Component.literal("§c只有玩家可以使用此命令"));
            return 0;
        }
    }

    /**
     * Mirrors playlistNext, calling playPrevious.
     */
    private static int playlistPrev(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        if (source.getPlayer() instanceof ServerPlayer player) {
            JsonObject result = PlaylistPlayerService.playPrevious(player);

            if (result.get("code").getAsInt() == 200) {
                long songId = result.get("songId").getAsLong();
                int position = result.get("position").getAsInt();
                int total = result.get("total").getAsInt();
                source.sendSuccess(() -> Component.literal("§a正在播放上一首: §e" + songId + " §a(第 " + position + "/" + total + " 首)"), false);
                return 1;
            } else {
                source.sendFailure(Component.literal("§c播放上一首失败: " + result.get("error").getAsString()));
                return 0;
            }
        } else {
            source.sendFailure(Component.literal("§c只有玩家可以使用此命令"));
            return 0;
        }
    }

    /**
     * Every field read here is required on success, and a missing one throws out of the handler.
     * The isPlaying flag maps to "正在播放" or "已暂停" only.
     */
    private static int playlistStatus(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        if (source.getPlayer() instanceof ServerPlayer player) {
            JsonObject result = PlaylistPlayerService.getPlaylistStatus(player);

            if (result.get("code").getAsInt() == 200) {
                long playlistId = result.get("playlistId").getAsLong();
                long currentSongId = result.get("currentSongId").getAsLong();
                int position = result.get("currentPosition").getAsInt();
                int total = result.get("totalSongs").getAsInt();
                String playOrder = result.get("playOrder").getAsString();
                boolean isPlaying = result.get("isPlaying").getAsBoolean();

                String status = String.format("§a歌单状态:\n§a歌单ID: §e%d\n§a当前歌曲: §e%d\n§a位置: §e%d/%d\n§a播放顺序: §e%s\n§a播放状态: §e%s",
                        playlistId, currentSongId, position, total, playOrder, isPlaying ? "正在播放" : "已暂停");

                source.sendSuccess(() -> Component.literal(status), false);
                return 1;
            } else {
                source.sendFailure(Component.literal("§c获取歌单状态失败: " + result.get("error").getAsString()));
                return 0;
            }
        } else {
            source.sendFailure(Component.literal("§c只有玩家可以使用此命令"));
            return 0;
        }
    }

    /**
     * Requires a loaded playlist, where state is null before playlist load. The handler fetches
     * the playlist detail once, then song details one at a time in stored order, so a playlist of
     * 50 songs makes 51 requests before the command returns. Lines are sent as each song is
     * resolved.
     */
    private static int playlistInfo(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        if (source.getPlayer() instanceof ServerPlayer player) {
            PlaylistPlayerService.PlaylistState state = PlaylistPlayerService.getPlayerPlaylist(player);

            if (state == null) {
                source.sendFailure(Component.literal("§c请先加载歌单"));
                return 0;
            }

            try {
                MusicService musicService = NeteaseCloudMusicAPI.getMusicService();
                JsonObject playlistDetail = musicService.getPlaylistDetail(state.playlistId);

                if (playlistDetail.has("code") && playlistDetail.get("code").getAsInt() == 200 && playlistDetail.has("playlist")) {
                    JsonObject playlist = playlistDetail.getAsJsonObject("playlist");
                    String playlistName = playlist.has("name") ? playlist.get("name").getAsString() : "未知歌单";
                    // When "creator" is present, its "nickname" is required. playCount is read as
                    // an int, and 0 is shown when it is absent.
                    String creator = playlist.has("creator") ? 
                        playlist.getAsJsonObject("creator").get("nickname").getAsString() : "未知创建者";
                    int playCount = playlist.has("playCount") ? playlist.get("playCount").getAsInt() : 0;

                    // 显示歌单基本信息
                    source.sendSuccess(() -> Component.literal("§6=== 歌单信息 ==="), false);
                    source.sendSuccess(() -> Component.literal("§a歌单名称: §e" + playlistName), false);
                    source.sendSuccess(() -> Component.literal("§a创建者: §e" + creator), false);
                    source.sendSuccess(() -> Component.literal("§a播放次数: §e" + playCount), false);
                    // The song count comes from the locally held state, not from the fetched
                    // playlist detail, so the two can differ.
                    source.sendSuccess(() -> Component.literal("§a歌曲数量: §e" + state.getTotalSongs()), false);
                    source.sendSuccess(() -> Component.literal("§6=== 歌曲列表 ==="), false);


                    for (int i = 0; i < state.songIds.size(); i++) {
                        long songId = state.songIds.get(i);
                        // An IOException from any song lookup jumps to the catch below. Lines
                        // already sent stay in chat and the remaining songs are not listed.
                        JsonObject songDetail = musicService.getSongDetail(songId);

                        String songName = "未知歌曲";
                        String artists = "未知艺人";

                        // The name and artists default to "未知歌曲" and "未知艺人" when "songs" is
                        // missing or empty. Only the first entry of the array is used.
                        if (songDetail.has("songs")) {
                            JsonArray songs = songDetail.getAsJsonArray("songs");
                            if (songs.size() > 0) {
                                JsonObject song = songs.get(0).getAsJsonObject();
                                songName = song.has("name") ? song.get("name").getAsString() : "未知歌曲";

                                if (song.has("ar")) {
                                    JsonArray artistsArray = song.getAsJsonArray("ar");
                                    StringBuilder artistsBuilder = new StringBuilder();
                                    for (JsonElement artist : artistsArray) {
                                        if (artistsBuilder.length() > 0) artistsBuilder.append(", ");
                                        artistsBuilder.append(artist.getAsJsonObject().get("name").getAsString());
                                    }
                                    artists = artistsBuilder.toString();
                                }
                            }
                        }

                        // 创建可点击的歌曲文本组件
                        int finalI = i;
                        String clickableText = String.format("§e%d. §b%s §7- §6%s", i + 1, songName, artists);
                        Component clickableComponent = Component.literal(clickableText)
                                .withStyle(style -> style
                                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/ncmusic playlist play " + songId))
                                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                                Component.literal("§a点击播放此歌曲\n§7ID: " + songId + "\n§7位置: " + (finalI + 1) + "/" + state.getTotalSongs())))
                                );
                        source.sendSuccess(() -> clickableComponent, false);
                    }
                    return 1;
                } else {
                    source.sendFailure(Component.literal("§c获取歌单详情失败"));
                    return 0;
                }
            } catch (IOException e) {
                source.sendFailure(Component.literal("§c获取歌单信息失败: " + e.getMessage()));
                return 0;
            }
        } else {
            source.sendFailure(Component.literal("§c只有玩家可以使用此命令"));
            return 0;
        }
    }

    private static int setPlayOrderSequential(CommandContext<CommandSourceStack> context) {
        return setPlayOrder(context, PlaylistPlayerService.PlayOrder.SEQUENTIAL);
    }

    private static int setPlayOrderShuffle(CommandContext<CommandSourceStack> context) {
        return setPlayOrder(context, PlaylistPlayerService.PlayOrder.SHUFFLE);
    }

    private static int setPlayOrderRepeatOne(CommandContext<CommandSourceStack> context) {
        return setPlayOrder(context, PlaylistPlayerService.PlayOrder.REPEAT_ONE);
    }

    private static int setPlayOrderRepeatAll(CommandContext<CommandSourceStack> context) {
        return setPlayOrder(context, PlaylistPlayerService.PlayOrder.REPEAT_ALL);
    }

    /**
     * Shared by the four sort subcommands. On success it echoes the service's own "message" text,
     * so the wording for each order comes from PlaylistPlayerService.
     */
    private static int setPlayOrder(CommandContext<CommandSourceStack> context, PlaylistPlayerService.PlayOrder order) {
        CommandSourceStack source = context.getSource();

        if (source.getPlayer() instanceof ServerPlayer player) {
            JsonObject result = PlaylistPlayerService.setPlayOrder(player, order);

            if (result.get("code").getAsInt() == 200) {
                source.sendSuccess(() -> Component.literal("§a" + result.get("message").getAsString()), false);
                return 1;
            } else {
                source.sendFailure(Component.literal("§c设置播放顺序失败: " + result.get("error").getAsString()));
                return 0;
            }
        } else {
            source.sendFailure(Component.literal("§c只有玩家可以使用此命令"));
            return 0;
        }
    }

    /**
     * Calls the service's shufflePlaylist, which is a separate call from setting the SHUFFLE play
     * order, and echoes its "message" or "error".
     */
    private static int shufflePlaylist(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        if (source.getPlayer() instanceof ServerPlayer player) {
            JsonObject result = PlaylistPlayerService.shufflePlaylist(player);

            if (result.get("code").getAsInt() == 200) {
                source.sendSuccess(() -> Component.literal("§a" + result.get("message").getAsString()), false);
                return 1;
            } else {
                source.sendFailure(Component.literal("§c随机排序失败: " + result.get("error").getAsString()));
                return 0;
            }
        } else {
            source.sendFailure(Component.literal("§c只有玩家可以使用此命令"));
            return 0;
        }
    }

    /**
     * The song ID comes from a Brigadier long argument. Whether it must belong to the loaded
     * playlist is decided by playSongFromPlaylist, which reports its own "error" text.
     */
    private static int playlistPlay(CommandContext<CommandSourceStack> context) {
        long songId = LongArgumentType.getLong(context, "songId");
        CommandSourceStack source = context.getSource();

        if (source.getPlayer() instanceof ServerPlayer player) {
            JsonObject result = PlaylistPlayerService.playSongFromPlaylist(player, songId);

            if (result.get("code").getAsInt() == 200) {
                source.sendSuccess(() -> Component.literal("§a" + result.get("message").getAsString()), false);
                return 1;
            } else {
                source.sendFailure(Component.literal("§c" + result.get("error").getAsString()));
                return 0;
            }
        } else {
            source.sendFailure(Component.literal("§c只有玩家可以使用此命令"));
            return 0;
        }
    }

    /**
     * Always reports success for a player source. No result is checked, because clearPlaylist
     * returns nothing here.
     */
    private static int clearPlaylist(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        if (source.getPlayer() instanceof ServerPlayer player) {
            PlaylistPlayerService.clearPlaylist(player);

            source.sendSuccess(() -> Component.literal("§a已清除当前歌单"), false);
            return 1;
        } else {
            source.sendFailure(Component.literal("§c只有玩家可以使用此命令"));
            return 0;
        }
    }

    /**
     * The preset name is greedy, so multi-word names arrive in one piece and are passed through
     * unchanged. listEQPresets prints the keys that can be used.
     */
    private static int setEQPreset(CommandContext<CommandSourceStack> context) {
        String presetName = StringArgumentType.getString(context, "preset_name");
        CommandSourceStack source = context.getSource();

        if (source.getPlayer() instanceof ServerPlayer player) {
            JsonObject result = EqualizerService.setEQPreset(player, presetName);

            if (result.get("code").getAsInt() == 200) {
                source.sendSuccess(() -> Component.literal("§a" + result.get("message").getAsString()), false);
                return 1;
            } else {
                source.sendFailure(Component.literal("§c" + result.get("error").getAsString()));
                return 0;
            }
        } else {
            source.sendFailure(Component.literal("§c只有玩家可以使用此命令"));
            return 0;
        }
    }

    private static int setBassGain(CommandContext<CommandSourceStack> context) {
        return setBandGain(context, EqualizerService.FrequencyBand.BASS);
    }

    private static int setLowMidGain(CommandContext<CommandSourceStack> context) {
        return setBandGain(context, EqualizerService.FrequencyBand.LOW_MID);
    }

    private static int setMidGain(CommandContext<CommandSourceStack> context) {
        return setBandGain(context, EqualizerService.FrequencyBand.MID);
    }

    private static int setHighMidGain(CommandContext<CommandSourceStack> context) {
        return setBandGain(context, EqualizerService.FrequencyBand.HIGH_MID);
    }

    private static int setTrebleGain(CommandContext<CommandSourceStack> context) {
        return setBandGain(context, EqualizerService.FrequencyBand.TREBLE);
    }

    /**
     * Shared by the five band subcommands, which differ only in the enum constant. Brigadier has
     * already limited gain to -12.0..12.0. Failures show a fixed message rather than the service's
     * error text.
     */
    private static int setBandGain(CommandContext<CommandSourceStack> context, EqualizerService.FrequencyBand band) {
        float gain = FloatArgumentType.getFloat(context, "gain");
        CommandSourceStack source = context.getSource();

        if (source.getPlayer() instanceof ServerPlayer player) {
            JsonObject result = EqualizerService.setBandGain(player, band, gain);

            if (result.get("code").getAsInt() == 200) {
                source.sendSuccess(() -> Component.literal("§a" + result.get("message").getAsString()), false);
                return 1;
            } else {
                source.sendFailure(Component.literal("§c设置均衡器失败"));
                return 0;
            }
        } else {
            source.sendFailure(Component.literal("§c只有玩家可以使用此命令"));
            return 0;
        }
    }

    /**
     * On success it echoes the service message. A failure sends a fixed message.
     */
    private static int resetEQ(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        if (source.getPlayer() instanceof ServerPlayer player) {
            JsonObject result = EqualizerService.resetEQ(player);

            if (result.get("code").getAsInt() == 200) {
                source.sendSuccess(() -> Component.literal("§a" + result.get("message").getAsString()), false);
                return 1;
            } else {
                source.sendFailure(Component.literal("§c重置均衡器失败"));
                return 0;
            }
        } else {
            source.sendFailure(Component.literal("§c只有玩家可以使用此命令"));
            return 0;
        }
    }

    private static int getEQStatus(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        if (source.getPlayer() instanceof ServerPlayer player) {
            // Band gains are read from "bands" under the enum constant names BASS, LOW_MID, MID,
            // HIGH_MID and TREBLE, and each is required. The frequencies in the labels are fixed
            // display text and are not read from the result.
            JsonObject result = EqualizerService.getEQStatus(player);

            if (result.get("code").getAsInt() == 200) {
                JsonObject bands = result.getAsJsonObject("bands");
                String status = String.format("§a均衡器状态:\n§a低音(60Hz): §e%.1fdB\n§a中低音(250Hz): §e%.1fdB\n§a中音(1kHz): §e%.1fdB\n§a中高音(4kHz): §e%.1fdB\n§a高音(16kHz): §e%.1fdB",
                        bands.get("BASS").getAsFloat(),
                        bands.get("LOW_MID").getAsFloat(),
                        bands.get("MID").getAsFloat(),
                        bands.get("HIGH_MID").getAsFloat(),
                        bands.get("TREBLE").getAsFloat());

                source.sendSuccess(() -> Component.literal(status), false);
                return 1;
            } else {
                source.sendFailure(Component.literal("§c获取均衡器状态失败"));
                return 0;
            }
        } else {
            source.sendFailure(Component.literal("§c只有玩家可以使用此命令"));
            return 0;
        }
    }

    /**
     * The only equalizer command that works without a player source. Each preset is printed as
     * key, then display name, in the order the "presets" object iterates.
     */
    private static int listEQPresets(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        JsonObject result = EqualizerService.getPresetList();
        if (result.get("code").getAsInt() == 200) {
            JsonObject presets = result.getAsJsonObject("presets");

            source.sendSuccess(() -> Component.literal("§a可用均衡器预设:"), false);

            for (String presetKey : presets.keySet()) {
                String presetName = presets.get(presetKey).getAsString();
                source.sendSuccess(() -> Component.literal("§e" + presetKey + " §7- §a" + presetName), false);
            }

            source.sendSuccess(() -> Component.literal("§a使用 /ncmusic equalizer preset <预设名> 应用预设"), false);
            return 1;
        } else {
            source.sendFailure(Component.literal("§c获取预设列表失败"));
            return 0;
        }
    }

    /**
     * Only writes the config value and always returns 1. The handler does not touch the cache
     * manager.
     */
    private static int enableCache(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ModConfig.ENABLE_AUDIO_CACHE.set(true);

        source.sendSuccess(() -> Component.literal("§a音频缓存已启用"), false);
        return 1;
    }

    /**
     * Mirrors enableCache with false.
     */
    private static int disableCache(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ModConfig.ENABLE_AUDIO_CACHE.set(false);

        source.sendSuccess(() -> Component.literal("§a音频缓存已禁用"), false);
        return 1;
    }

    /**
     * Combines three config values with live figures from the AudioService's cache manager. Every
     * path returns 1, including when the outer catch reports a failure.
     */
    private static int cacheStatus(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        try {
            boolean enabled = ModConfig.ENABLE_AUDIO_CACHE.get();
            int maxSize = ModConfig.CACHE_MAX_SIZE_MB.get();
            int expireHours = ModConfig.CACHE_EXPIRE_HOURS.get();

            // 获取实际的缓存管理器状态
            AudioService audioService = NeteaseCloudMusicAPI.getAudioService();
            String cacheDetails = "";

            // 尝试获取缓存管理器信息
            try {
                // getDeclaredField looks only at fields declared on the runtime class of the
                // service object, not on its superclasses. Any reflection failure, or a missing or
                // non-numeric status field, falls to the catch and prints "缓存管理器未初始化".
                Field cacheField = audioService.getClass().getDeclaredField("audioCacheManager");
                cacheField.setAccessible(true);
                AudioCacheManager cacheManager = (AudioCacheManager) cacheField.get(audioService);

                // If the field exists but holds null, the details stay empty and only the config
                // lines are shown, with no "not initialised" note.
                if (cacheManager != null) {
                    JsonObject cacheStatus = cacheManager.getCacheStatus();
                    int totalFiles = cacheStatus.get("totalFiles").getAsInt();
                    int totalSizeMB = cacheStatus.get("totalSizeMB").getAsInt();
                    int usedMemoryMB = cacheStatus.get("usedMemoryMB").getAsInt();
                    int maxMemoryMB = cacheStatus.get("maxMemoryMB").getAsInt();
                    int memoryUsagePercent = cacheStatus.get("memoryUsagePercent").getAsInt();

                    // The five figures are printed as whole numbers, for example "12MB/64MB (18%)"
                    // for 12 of 64 MB used.
                    cacheDetails = String.format("\n§a缓存文件数: §e%d\n§a缓存大小: §e%dMB\n§a内存使用: §e%dMB/%dMB (%d%%)",
                        totalFiles, totalSizeMB, usedMemoryMB, maxMemoryMB, memoryUsagePercent);
                }
            } catch (Exception e) {
                cacheDetails = "\n§c缓存管理器未初始化";
            }

            String statusMessage = String.format(
                    "§a缓存状态:\n§a启用状态: §e%s\n§a最大缓存: §e%dMB\n§a过期时间: §e%d小时%s",
                    enabled ? "已启用" : "已禁用",
                    maxSize,
                    expireHours,
                    cacheDetails
            );

            source.sendSuccess(() -> Component.literal(statusMessage), false);
        } catch (Exception e) {
            source.sendFailure(Component.literal("§c获取缓存状态失败: " + e.getMessage()));
        }

        return 1;
    }

    /**
     * Clears the cache manager's records first, then deletes files under ./ncm_cache relative to
     * the working directory. If the reflective lookup throws, the outer catch reports it and the
     * directory cleanup is skipped. Every path returns 1.
     */
    private static int clearCache(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        try {
            // 同时清空缓存管理器中的记录
            Field cacheField = AudioService.class.getDeclaredField("audioCacheManager");
            cacheField.setAccessible(true);
            AudioCacheManager cacheManager = (AudioCacheManager) cacheField.get(NeteaseCloudMusicAPI.getAudioService());
            if (cacheManager != null) {
                cacheManager.clearCache();
            }

            Path cacheDir = Paths.get(".", "ncm_cache");
            if (Files.exists(cacheDir)) {
                try (Stream<Path> paths = Files.walk(cacheDir)) {
                    // The cache directory itself is filtered out, so it survives the cleanup and
                    // only its contents are removed.
                    paths.filter(path -> !path.equals(cacheDir))
                        .sorted(Comparator.reverseOrder()) // 先删目录里的文件, 再删目录
                        .forEach(path -> {
                            try {
                                // Each delete failure is logged and skipped, so one locked file
                                // does not stop the rest. The success message is still sent
                                // afterwards.
                                Files.deleteIfExists(path);
                            } catch (IOException e) {
                                System.err.println("删除缓存文件失败: " + e.getMessage());
                            }
                        });
                }

                source.sendSuccess(() -> Component.literal("§a缓存目录已清理"), false);
            } else {
                source.sendSuccess(() -> Component.literal("§a缓存目录不存在，无需清理"), false);
            }
        } catch (Exception e) {
            source.sendFailure(Component.literal("§c清理缓存失败: " + e.getMessage()));
        }

        return 1;
    }

    @Override
    public int run(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Falls back to the help text, the same result as "/ncmusic help".
        return showHelp(context);
    }
}
