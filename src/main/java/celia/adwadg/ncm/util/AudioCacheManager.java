/*
 * Caches downloaded audio as files in an ncm_cache folder under the working directory, one file
 * per key, and tracks each file's size, last access time and creation time in a JSON metadata file
 * in the same folder. The constructor creates the folder, loads the metadata and then purges
 * expired entries, because expiry needs the loaded creation times. cacheAudio first evicts least
 * recently accessed entries to make room, then copies the stream to disk. getCachedAudio checks
 * the file and its age, updates the access time and opens the file. Every metadata change rewrites
 * the whole JSON file from the shared concurrent map.
 */
package celia.adwadg.ncm.util;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public class AudioCacheManager {
    private static final String CACHE_DIR = "ncm_cache";
    private static final String META_FILE = "cache_meta.json";
    private static final Gson GSON = new Gson();

    private final Path cacheDirectory;
    private final Path metaFilePath;
    /**
     * Key to metadata; the only source of sizes for space accounting and of times for expiry and
     * eviction, so a file on disk with no entry here counts as expired.
     */
    private final Map<String, CacheMetaInfo> cacheMeta;
    private final long maxCacheSize; // 最大缓存大小（字节）
    private final long cacheExpireTime; // 缓存过期时间（毫秒）

    public AudioCacheManager(long maxCacheSizeMB, long cacheExpireHours) {
        // Example: 100 MB gives 100 * 1024 * 1024 = 104,857,600 bytes, computed in long
        // arithmetic.
        this.maxCacheSize = maxCacheSizeMB * 1024 * 1024;
        this.cacheExpireTime = TimeUnit.HOURS.toMillis(cacheExpireHours);
        this.cacheDirectory = Paths.get(".", CACHE_DIR);
        
        try {
            // A failure is only logged; later reads and writes in the folder then fail with
            // IOException.
            Files.createDirectories(cacheDirectory);
        } catch (IOException e) {
            System.err.println("无法创建缓存目录: " + e.getMessage());
        }

        this.metaFilePath = cacheDirectory.resolve(META_FILE);
        this.cacheMeta = new ConcurrentHashMap<>();
        
        // 加载缓存元数据
        loadCacheMeta();
        
        // 清理过期缓存
        cleanupExpiredCache();
    }

    /**
     * 加载缓存元数据
     */
    private void loadCacheMeta() {
        // With no metadata file the map stays empty.
        if (Files.exists(metaFilePath)) {
            try (Reader reader = Files.newBufferedReader(metaFilePath)) {
                JsonObject metaJson = GSON.fromJson(reader, JsonObject.class);
                for (String key : metaJson.keySet()) {
                    JsonObject metaInfo = metaJson.getAsJsonObject(key);
                    // Each entry needs all three numeric fields; a missing one throws and stops
                    // loading, but entries already put before the failure stay in the map.
                    cacheMeta.put(key, new CacheMetaInfo(
                        metaInfo.get("size").getAsLong(),
                        metaInfo.get("lastAccess").getAsLong(),
                        metaInfo.get("createTime").getAsLong()
                    ));
                }
            } catch (IOException | RuntimeException e) { // 文件为空或被截断时从空的元数据开始
                System.err.println("加载缓存元数据失败: " + e.getMessage());
            }
        }
    }

    /**
     * 保存缓存元数据
     */
    private void saveCacheMeta() {
        // The writer truncates the file, so each save replaces the whole file with the current
        // map.
        try (Writer writer = Files.newBufferedWriter(metaFilePath)) {
            JsonObject metaJson = new JsonObject();
            for (Map.Entry<String, CacheMetaInfo> entry : cacheMeta.entrySet()) {
                JsonObject metaInfo = new JsonObject();
                metaInfo.addProperty("size", entry.getValue().size);
                metaInfo.addProperty("lastAccess", entry.getValue().lastAccess);
                metaInfo.addProperty("createTime", entry.getValue().createTime);
                metaJson.add(entry.getKey(), metaInfo);
            }
            GSON.toJson(metaJson, writer);
        } catch (IOException e) {
            System.err.println("保存缓存元数据失败: " + e.getMessage());
        }
    }

    /**
     * 检查音频是否已缓存
     */
    public boolean isCached(String cacheKey) {
        Path cacheFile = getCacheFilePath(cacheKey);
        // A file without a metadata entry is reported as not cached, since isExpired returns true
        // for it.
        return Files.exists(cacheFile) && !isExpired(cacheKey);
    }

    /**
     * 获取缓存的音频流
     */
    public InputStream getCachedAudio(String cacheKey) throws IOException {
        if (!isCached(cacheKey)) {
            // Callers must check for null; a miss is not an exception.
            return null;
        }

        // 更新最后访问时间
        CacheMetaInfo metaInfo = cacheMeta.get(cacheKey);
        if (metaInfo != null) {
            // Only lastAccess changes, which affects eviction order; expiry is measured from
            // createTime, so reading never extends an entry's life.
            metaInfo.lastAccess = System.currentTimeMillis();
            saveCacheMeta();
        }

        // The caller owns the returned stream and must close it.
        return Files.newInputStream(getCacheFilePath(cacheKey));
    }

    /**
     * 缓存音频流
     */
    public void cacheAudio(String cacheKey, InputStream audioStream, long contentLength) throws IOException {
        Path cacheFile = getCacheFilePath(cacheKey);
        
        // 确保有足够的空间
        ensureCacheSpace(contentLength);
        
        // 写入缓存文件
        try (OutputStream out = Files.newOutputStream(cacheFile)) {
            byte[] buffer = new byte[8192];
            long totalBytes = 0;
            int bytesRead;
            
            while ((bytesRead = audioStream.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
                totalBytes += bytesRead;
            }
            
            // 更新元数据
            long currentTime = System.currentTimeMillis();
            // Metadata is recorded only after the stream reaches its end; both times are set to
            // now, so the entry is the newest for eviction and its expiry clock starts here.
            cacheMeta.put(cacheKey, new CacheMetaInfo(totalBytes, currentTime, currentTime));
            saveCacheMeta();
        }
    }

    /**
     * 确保有足够的缓存空间
     */
    private void ensureCacheSpace(long requiredSpace) throws IOException {
        // 数组包装以便在 lambda 中修改
        long[] currentSize = {getCurrentCacheSize()};
        
        // Example: limit 100 MB, cached 95 MB, request 10 MB gives 105 > 100, so the oldest
        // entries are removed until the total is at most 90 MB.
        if (currentSize[0] + requiredSpace > maxCacheSize) {
            // 按最后访问时间排序，删除最旧的文件
            cacheMeta.entrySet().stream()
                .sorted((e1, e2) -> Long.compare(e1.getValue().lastAccess, e2.getValue().lastAccess))
                .forEachOrdered(entry -> {
                    // Rechecked per entry so eviction stops once enough is freed; later entries
                    // are visited but left alone.
                    if (currentSize[0] + requiredSpace > maxCacheSize) {
                        try {
                            Files.deleteIfExists(getCacheFilePath(entry.getKey()));
                            cacheMeta.remove(entry.getKey());
                            // If the delete throws, the entry is kept and its size still counts.
                            currentSize[0] -= entry.getValue().size;
                        } catch (IOException e) {
                            System.err.println("删除缓存文件失败: " + e.getMessage());
                        }
                    }
                });
            
            // Saved once after all removals rather than per deleted file.
            saveCacheMeta();
        }
    }

    /**
     * 获取当前缓存大小
     */
    private long getCurrentCacheSize() {
        // Total comes from recorded sizes, not from the files on disk.
        return cacheMeta.values().stream()
            .mapToLong(meta -> meta.size)
            .sum();
    }

    /**
     * 检查缓存是否过期
     */
    private boolean isExpired(String cacheKey) {
        CacheMetaInfo metaInfo = cacheMeta.get(cacheKey);
        if (metaInfo == null) {
            return true;
        }
        // Example: with 24 hours the limit is 86,400,000 ms, so an entry created 86,400,001 ms ago
        // is expired.
        return System.currentTimeMillis() - metaInfo.createTime > cacheExpireTime;
    }

    /**
     * 清理过期缓存
     */
    public void cleanupExpiredCache() {
        // The entry is dropped only when its file deletion succeeds, so a failed delete is tried
        // again on the next cleanup.
        cacheMeta.entrySet().removeIf(entry -> {
            if (isExpired(entry.getKey())) {
                try {
                    Files.deleteIfExists(getCacheFilePath(entry.getKey()));
                    return true;
                } catch (IOException e) {
                    System.err.println("删除过期缓存文件失败: " + e.getMessage());
                    return false;
                }
            }
            return false;
        });
        
        // Saved even when nothing was removed.
        saveCacheMeta();
    }

    /**
     * 清理所有缓存
     */
    public void clearCache() {
        try {
            try (Stream<Path> paths = Files.walk(cacheDirectory)) {
                // Walks the whole tree but keeps the folder itself and the metadata file, which is
                // then rewritten as an empty object.
                paths.filter(path -> !path.equals(cacheDirectory) && !path.equals(metaFilePath))
                .sorted(Comparator.reverseOrder()) // 先删目录里的文件, 再删目录
                .forEach(path -> {
                    try {
                        Files.deleteIfExists(path);
                    } catch (IOException e) {
                        System.err.println("删除缓存文件失败: " + e.getMessage());
                    }
                });
            }
            
            cacheMeta.clear();
            saveCacheMeta();
        } catch (IOException e) {
            System.err.println("清理缓存失败: " + e.getMessage());
        }
    }

    /**
     * 获取缓存状态信息
     */
    public JsonObject getCacheStatus() {
        JsonObject status = new JsonObject();
        status.addProperty("enabled", true);
        status.addProperty("totalFiles", cacheMeta.size());
        // Integer division truncates, so 1.9 MB reports as 1.
        status.addProperty("totalSizeMB", getCurrentCacheSize() / (1024 * 1024));
        status.addProperty("maxSizeMB", maxCacheSize / (1024 * 1024));
        status.addProperty("expireHours", TimeUnit.MILLISECONDS.toHours(cacheExpireTime));
        
        // 添加内存使用信息
        Runtime runtime = Runtime.getRuntime();
        // These figures describe the JVM heap, not the cache.
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        long maxMemory = runtime.maxMemory();
        status.addProperty("usedMemoryMB", usedMemory / (1024 * 1024));
        status.addProperty("maxMemoryMB", maxMemory / (1024 * 1024));
        // Example: 512 MB used of a 2048 MB maximum gives 25; the fraction is truncated.
        status.addProperty("memoryUsagePercent", (int)((usedMemory * 100) / maxMemory));
        
        return status;
    }

    /**
     * 获取缓存文件路径
     */
    private Path getCacheFilePath(String cacheKey) {
        // The key is used directly as the file name, and every cached file gets the .mp3 suffix.
        return cacheDirectory.resolve(cacheKey + ".mp3");
    }

    /**
     * 缓存元数据信息
     */
    private static class CacheMetaInfo {
        /**
         * Fields are mutable because getCachedAudio updates lastAccess in place.
         */
        long size;
        long lastAccess;
        long createTime;

        CacheMetaInfo(long size, long lastAccess, long createTime) {
            this.size = size;
            this.lastAccess = lastAccess;
            this.createTime = createTime;
        }
    }

    /**
     * 生成缓存键
     */
    public static String generateCacheKey(long songId, int bitrate) {
        // Example: song 12345 at bitrate 320000 gives "song_12345_320000".
        return "song_" + songId + "_" + bitrate;
    }
}
