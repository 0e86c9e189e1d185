// 替身：Forge 在此拿不到，按本模组的调用写成的代用品。
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** 服务器正在关闭。 */
public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) { super(server); }
}
