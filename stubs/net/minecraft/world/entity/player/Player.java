// 替身：Minecraft 在此拿不到，按本模组的调用写成的代用品。
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** 玩家：名字与 UUID（离线模式那样由名字算出）。 */
public abstract class Player {
    private final String name;
    private final UUID uuid;

    protected Player(String name) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUUID() { return uuid; }
    public Component getName() { return Component.literal(name); }
    public String getScoreboardName() { return name; }

    @Override public String toString() { return getClass().getSimpleName() + "['" + name + "']"; }
}
