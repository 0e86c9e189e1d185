// 替身：Minecraft 在此拿不到，按本模组的调用写成的代用品。
package net.minecraft.server.players;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** 在线玩家表（任何线程都可遍历）。 */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    /** 在线玩家（只读视图，随登入登出变化）。 */
    public List<ServerPlayer> getPlayers() { return Collections.unmodifiableList(players); }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) if (player.getUUID().equals(uuid)) return player;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getScoreboardName().equalsIgnoreCase(name)) return player;
        return null;
    }

    public int getPlayerCount() { return players.size(); }

    /** 替身：登入时由宿主调用（事件由宿主另发）。 */
    public void placeNewPlayer(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
    }

    /** 替身：登出时由宿主调用；玩家也从所有 Boss 栏里移出。 */
    public void remove(ServerPlayer player) {
        players.remove(player);
        player.getBossBars().forEach(bar -> bar.removePlayer(player));
    }
}
