// 替身：Forge 在此拿不到，按本模组的调用写成的代用品。
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

/** Forge 的全局事件总线（游戏事件：服务器、玩家、tick、命令注册）。 */
public class MinecraftForge {
    public static final IEventBus EVENT_BUS = new EventBus("forge");

    private MinecraftForge() { }
}
