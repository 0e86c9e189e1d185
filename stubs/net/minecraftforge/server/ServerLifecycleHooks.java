// 替身：Forge 在此拿不到，按本模组的调用写成的代用品。
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

/** 当前运行的服务器（没有时为 null）。 */
public class ServerLifecycleHooks {
    /**
     * Written here only by setCurrentServer, whereas Forge sets it from its own server start and
     * stop handlers.
     */
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() { }

    public static MinecraftServer getCurrentServer() { return currentServer; }

    /** 替身：由宿主在服务器启动与关闭时设置。 */
    public static void setCurrentServer(MinecraftServer server) { currentServer = server; }
}
