// 替身：Minecraft 在此拿不到，按本模组的调用写成的代用品。
package net.minecraft.commands;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.function.Supplier;

/** 执行命令的一方：反馈发往哪里、是哪个玩家（控制台时为 null）、权限等级。 */
public class CommandSourceStack {
    private final CommandSource source;
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;
    private final String textName;

    public CommandSourceStack(CommandSource source, MinecraftServer server, ServerPlayer player, int permissionLevel, String textName) {
        this.source = source;
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
    }

    /** 成功反馈进执行者的聊天栏（broadcast 在替身里不转发给其他管理员）。 */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) {
        // Unlike Minecraft, which skips sources that do not accept success output or are silent,
        // this stub always delivers the message.
        source.sendSystemMessage(message.get());
    }

    /** 失败反馈以红色进执行者的聊天栏。 */
    public void sendFailure(Component message) {
        source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    public void sendSystemMessage(Component message) { source.sendSystemMessage(message); }

    public ServerPlayer getPlayer() { return player; }
    public MinecraftServer getServer() { return server; }
    public int getPermissionLevel() { return permissionLevel; }
    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public String getTextName() { return textName; }
}
