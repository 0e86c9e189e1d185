// 替身：Forge 在此拿不到，按本模组的调用写成的代用品。
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/** 事件总线。 */
public interface IEventBus {
    /** 登记一个对象的实例 @SubscribeEvent 方法，或一个 Class 的静态 @SubscribeEvent 方法。 */
    void register(Object target);

    /** 登记一个监听器；事件类型从监听器推不出时，对每个事件都试一下，类型不符的跳过。 */
    <T extends Event> void addListener(Consumer<T> listener);

    /** 登记一个只收 eventType（及其子类）的监听器。 */
    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    /** 把事件发给类型相符的处理者；某个处理者抛的异常打印出来，不影响其余的。 */
    boolean post(Event event);
}
