// 替身：Forge 在此拿不到，按本模组的调用写成的代用品。
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

/** 服务器生命周期事件，带着服务器。 */
public abstract class ServerLifecycleEvent extends Event {
    protected final MinecraftServer server;

    protected ServerLifecycleEvent(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
}
