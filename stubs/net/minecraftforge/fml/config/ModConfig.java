// 替身：Forge 在此拿不到，按本模组的调用写成的代用品。
package net.minecraftforge.fml.config;

import java.util.Locale;

/** 模组配置；这里只要它的类型。 */
public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER;

        /** 配置文件名里的那一段：common / client / server。 */
        public String extension() { return name().toLowerCase(Locale.ROOT); }
    }

    /**
     * Unlike Forge's ModConfig, which has public constructors, no instance can be made here.
     */
    private ModConfig() { }
}
