/*
 * Declares the mod's Forge config settings for the music API connection, retries, an optional
 * proxy and an audio cache. One static initializer defines every entry on the shared BUILDER
 * inside a single pushed section and then builds SPEC. SPEC therefore exists only after all values
 * are defined. Other code reads the settings through the public ConfigValue fields.
 */
package celia.adwadg.ncm.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * 网易云音乐模组配置类
 */
public class ModConfig {
    /**
     * 配置构建器
     */
    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    
    /**
     * 配置规范
     */
    public static final ForgeConfigSpec SPEC;
    
    /**
     * API端点地址
     */
    public static final ForgeConfigSpec.ConfigValue<String> API_ENDPOINT;
    
    /**
     * 连接超时时间(毫秒)
     */
    public static final ForgeConfigSpec.ConfigValue<Integer> CONNECT_TIMEOUT;
    
    /**
     * 读取超时时间(毫秒)
     */
    public static final ForgeConfigSpec.ConfigValue<Integer> READ_TIMEOUT;
    
    /**
     * 是否启用重试机制
     */
    public static final ForgeConfigSpec.ConfigValue<Boolean> ENABLE_RETRY;
    
    /**
     * 最大重试次数
     */
    public static final ForgeConfigSpec.ConfigValue<Integer> MAX_RETRIES;
    
    /**
     * 代理服务器地址
     */
    public static final ForgeConfigSpec.ConfigValue<String> PROXY_URL;
    
    /**
     * 是否启用音频缓存
     */
    public static final ForgeConfigSpec.ConfigValue<Boolean> ENABLE_AUDIO_CACHE;
    
    /**
     * 音频缓存最大大小(MB)
     */
    public static final ForgeConfigSpec.ConfigValue<Integer> CACHE_MAX_SIZE_MB;
    
    /**
     * 缓存文件过期时间(小时)
     */
    public static final ForgeConfigSpec.ConfigValue<Integer> CACHE_EXPIRE_HOURS;
    
    static {
        // Every define until the matching pop below goes into this one section, so any new entry
        // must sit between push and pop.
        BUILDER.push("NeteaseCloudMusicAPI Configuration");
        
        // API配置
        API_ENDPOINT = BUILDER
                .comment("网易云音乐API端点地址")
                .define("apiEndpoint", "https://music-api.example/");
        
        // defineInRange limits the value to 1000 through 30000 with default 10000, and the spec
        // treats a stored value outside that span as invalid.
        CONNECT_TIMEOUT = BUILDER
                .comment("连接超时时间(毫秒)")
                .defineInRange("connectTimeout", 10000, 1000, 30000);
        
        // Allowed range is 1000 to 60000 with default 15000; the upper limit is twice the connect
        // timeout's.
        READ_TIMEOUT = BUILDER
                .comment("读取超时时间(毫秒)")
                .defineInRange("readTimeout", 15000, 1000, 60000);
        
        ENABLE_RETRY = BUILDER
                .comment("是否启用重试机制")
                .define("enableRetry", true);
        
        // The range starts at 1 and has no zero, so switching retries off goes through enableRetry
        // rather than this count.
        MAX_RETRIES = BUILDER
                .comment("最大重试次数")
                .defineInRange("maxRetries", 3, 1, 10);
        
        // Plain define with no range or validator, so any string is accepted, the empty default
        // included.
        PROXY_URL = BUILDER
                .comment("代理服务器地址(可选)")
                .define("proxyUrl", "");
        
        // 音频缓存配置
        ENABLE_AUDIO_CACHE = BUILDER
                .comment("是否启用音频缓存功能")
                .define("enableAudioCache", false);
        
        // Bounded 100 to 5000 MB, default 500.
        CACHE_MAX_SIZE_MB = BUILDER
                .comment("音频缓存最大大小(MB)")
                .defineInRange("cacheMaxSizeMB", 500, 100, 5000);
        
        // The default of 168 hours is seven days; the maximum of 720 hours is thirty days.
        CACHE_EXPIRE_HOURS = BUILDER
                .comment("缓存文件过期时间(小时)")
                .defineInRange("cacheExpireHours", 168, 1, 720);
        
        // pop closes the section opened by push, and it has to come before build so the section is
        // complete when SPEC is built.
        BUILDER.pop();
        
        // 构建配置规范
        SPEC = BUILDER.build();
    }
}
