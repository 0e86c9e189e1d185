// 替身：Minecraft 在此拿不到，按本模组的调用写成的代用品。
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** 能收命令反馈的一方：玩家或服务器控制台。 */
public interface CommandSource {
    void sendSystemMessage(Component message);
}
