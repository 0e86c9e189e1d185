// 替身：Forge 在此拿不到，按本模组的调用写成的代用品。
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** 服务器正在启动（命令已注册，tick 未开始）。 */
public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) { super(server); }
}
