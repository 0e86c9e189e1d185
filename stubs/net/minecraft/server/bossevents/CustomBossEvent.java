// 替身：Minecraft 在此拿不到，按本模组的调用写成的代用品。
package net.minecraft.server.bossevents;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/** 服务器上按名字建的 Boss 栏，显示给加进来的玩家（玩家那边也记着自己看到哪些栏）。 */
public class CustomBossEvent extends BossEvent {
    private final ResourceLocation id;
    private final Collection<ServerPlayer> players = new CopyOnWriteArraySet<>();

    public CustomBossEvent(ResourceLocation id, Component name) {
        super(UUID.randomUUID(), name, BossBarColor.WHITE, BossBarOverlay.PROGRESS);
        this.id = id;
    }

    public ResourceLocation getTextId() { return id; }

    /**
     * Minecraft notifies a newly added player only while the bar is visible, but this stub has no
     * visibility flag and always notifies.
     */
    public void addPlayer(ServerPlayer player) {
        if (players.add(player)) player.onBossBarShown(this, true);
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player)) player.onBossBarShown(this, false);
    }

    public void removeAllPlayers() {
        for (ServerPlayer player : List.copyOf(players)) removePlayer(player);
    }

    /** 看得到此栏的玩家（副本）。 */
    public Collection<ServerPlayer> getPlayers() { return List.copyOf(players); }

    @Override
    public String toString() {
        return "CustomBossEvent{" + id + ", name='" + getName().getString() + "', progress=" + getProgress() + ", color=" + getColor() + "}";
    }
}
