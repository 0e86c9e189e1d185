// 替身：Forge 在此拿不到，按本模组的调用写成的代用品。
package net.minecraftforge.eventbus.api;

/** 一切事件的基类。 */
public class Event {
}
