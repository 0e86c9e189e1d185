// 替身：Forge 在此拿不到，按本模组的调用写成的代用品。
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** 交给模组构造器的加载上下文：知道模组 id，拥有模组总线，登记配置。 */
public class FMLJavaModLoadingContext {
    private final String modId;
    private final IEventBus modEventBus;
    private final Path configDir;

    /** configDir 通常是工作目录下的 config/。 */
    public FMLJavaModLoadingContext(String modId, IEventBus modEventBus, Path configDir) {
        this.modId = modId;
        this.modEventBus = modEventBus;
        this.configDir = configDir;
    }

    public IEventBus getModEventBus() { return modEventBus; }
    public String getModId() { return modId; }

    /** 配置文件 <configDir>/<modid>-<type>.toml 存在时读入 spec，不存在则全用默认值（替身不写文件）。 */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        Path file = configDir.resolve(modId + "-" + type.extension() + ".toml");
        if (!Files.isRegularFile(file)) return;
        try {
            // Forge reads config files at fixed loading stages, and SERVER ones per world. Here
            // every type is read at once, when it is registered.
            spec.load(file);
        } catch (IOException e) {
            System.err.println("读取配置 " + file + " 失败，用默认值：" + e);
        }
    }
}
