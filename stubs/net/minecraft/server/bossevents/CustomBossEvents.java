// 替身：Minecraft 在此拿不到，按本模组的调用写成的代用品。
package net.minecraft.server.bossevents;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** 服务器的自定义 Boss 栏表：create 以同名新栏替换表里的旧栏（旧栏的玩家不动）。 */
public class CustomBossEvents {
    private final Map<ResourceLocation, CustomBossEvent> events = new ConcurrentHashMap<>();

    public CustomBossEvent create(ResourceLocation id, Component name) {
        CustomBossEvent event = new CustomBossEvent(id, name);
        events.put(id, event);
        return event;
    }

    public CustomBossEvent get(ResourceLocation id) { return events.get(id); }

    public void remove(CustomBossEvent event) {
        // Minecraft's remove only drops the map entry and leaves removing the players to the
        // caller.
        event.removeAllPlayers();
        events.remove(event.getTextId(), event);
    }

    public Collection<ResourceLocation> getIds() { return List.copyOf(events.keySet()); }

    public Collection<CustomBossEvent> getEvents() { return List.copyOf(events.values()); }
}
