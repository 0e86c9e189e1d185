// 替身：Forge 在此拿不到，按本模组的调用写成的代用品。
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 模组主类的标记，value 是模组 id。 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String value();

    /** 标在类上：加载模组时把该类的静态 @SubscribeEvent 方法登记到事件总线（默认 Forge 总线）。 */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface EventBusSubscriber {
        /** 属于哪个模组；空则属于所在的模组。 */
        String modid() default "";

        Bus bus() default Bus.FORGE;

        enum Bus { FORGE, MOD }
    }
}
