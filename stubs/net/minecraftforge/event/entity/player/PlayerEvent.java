// 替身：Forge 在此拿不到，按本模组的调用写成的代用品。
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

/** 关于某个玩家的事件。 */
public class PlayerEvent extends Event {
    /**
     * Stub extends Event directly; Forge's extends LivingEvent.
     */
    private final Player entity;

    public PlayerEvent(Player player) { this.entity = player; }

    public Player getEntity() { return entity; }

    /** 玩家登入（已在玩家表里）。 */
    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) { super(player); }
    }

    /** 玩家登出（发完事件才从玩家表移出）。 */
    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) { super(player); }
    }
}
