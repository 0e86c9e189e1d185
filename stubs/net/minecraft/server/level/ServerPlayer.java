// 替身：Minecraft 在此拿不到，按本模组的调用写成的代用品。
package net.minecraft.server.level;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.bossevents.CustomBossEvent;
import net.minecraft.world.entity.player.Player;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 服务器上的玩家。替身没有客户端：玩家被显示的东西（聊天、动作栏、Boss 栏）都记在这里，
 * 控制台可以边收边打印（监听器），测试可以读（以下访问器都线程安全，返回副本）。
 */
public class ServerPlayer extends Player implements CommandSource {
    public enum Channel { CHAT, ACTION_BAR }

    /** 玩家每收到一条聊天或动作栏消息就被调用（在发消息的线程上）。 */
    @FunctionalInterface
    public interface Listener {
        void shown(ServerPlayer player, Channel channel, Component message);
    }

    private final MinecraftServer server;
    private volatile int permissionLevel;
    private final List<Component> chat = new ArrayList<>();
    private final List<String> actionBarHistory = new ArrayList<>();
    private String actionBar = "";
    private final List<CustomBossEvent> bossBars = new CopyOnWriteArrayList<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public ServerPlayer(MinecraftServer server, String name, int permissionLevel) {
        super(name);
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() { return server; }
    /**
     * In Minecraft this level comes from the server's operator list for the player's profile. Here
     * it is a plain field that only the constructor or setPermissionLevel sets.
     */
    public int getPermissionLevel() { return permissionLevel; }
    public void setPermissionLevel(int level) { this.permissionLevel = level; }
    public boolean hasPermissions(int level) { return permissionLevel >= level; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, server, this, permissionLevel, getScoreboardName());
    }

    @Override
    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    /** overlay 为 true 时进动作栏，否则进聊天栏。 */
    public void sendSystemMessage(Component message, boolean overlay) {
        // Minecraft sends the message to the player's client connection. This stub keeps it in
        // memory and calls the listeners instead.
        synchronized (this) {
            if (overlay) {
                String text = message.getString();
                if (actionBarHistory.isEmpty() || !text.equals(actionBar)) actionBarHistory.add(text);
                actionBar = text;
            } else {
                chat.add(message);
            }
        }
        for (Listener listener : listeners) listener.shown(this, overlay ? Channel.ACTION_BAR : Channel.CHAT, message);
    }

    public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message, actionBar); }

    // —— 以下给控制台与测试用 ——

    /** 聊天栏收到的每条消息的 getString()（含 § 颜色码），按先后。 */
    public synchronized List<String> getChatMessages() { return chat.stream().map(Component::getString).toList(); }

    /** 聊天栏收到的消息本身（可看样式：失败为红色、点击事件等）。 */
    public synchronized List<Component> getChatComponents() { return List.copyOf(chat); }

    /** 动作栏当前的文字（最后一条；从未有过时为 ""）。 */
    public synchronized String getActionBar() { return actionBar; }

    /** 动作栏文字的变化史：每当文字与上一条不同时记一条（同一条重复发送只记一次）。 */
    public synchronized List<String> getActionBarHistory() { return List.copyOf(actionBarHistory); }

    /** 玩家此刻看得到的 Boss 栏。 */
    public List<CustomBossEvent> getBossBars() { return List.copyOf(bossBars); }

    /** 清掉记下的聊天与动作栏（Boss 栏不动）。 */
    public synchronized void clearShown() {
        chat.clear();
        actionBarHistory.clear();
        actionBar = "";
    }

    public void addListener(Listener listener) { listeners.add(listener); }
    public void removeListener(Listener listener) { listeners.remove(listener); }

    /** 替身内部：CustomBossEvent 加入/移出玩家时调用。 */
    public void onBossBarShown(CustomBossEvent bar, boolean shown) {
        if (shown) bossBars.add(bar); else bossBars.remove(bar);
    }
}
