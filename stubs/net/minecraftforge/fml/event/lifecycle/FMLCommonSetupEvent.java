// 替身：Forge 在此拿不到，按本模组的调用写成的代用品。
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

/** 模组总线上的通用初始化事件（构造完模组之后）。 */
public class FMLCommonSetupEvent extends Event {
}
