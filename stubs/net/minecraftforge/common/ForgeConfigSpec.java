// 替身：Forge 在此拿不到，按本模组的调用写成的代用品。
package net.minecraftforge.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/** 配置规格：Builder 定义的各个值；load 从 TOML 文件读入。 */
public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values) { this.values = List.copyOf(values); }

    public List<ConfigValue<?>> getAllValues() { return values; }

    /**
     * 替身的加载：读 `key = value` 行，跳过空行与 # 注释；[节] 记作键路径的前缀；
     * 值可为 "带引号的串"、true/false、整数、小数。按完整路径找值，找不到再按末段键名找。
     * 值的类型不符或超出 defineInRange 的范围时用默认值，与 Forge 一样。
     */
    public void load(Path file) throws IOException {
        for (ConfigValue<?> value : values) value.reset();
        List<String> section = List.of();
        int lineNo = 0;
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            lineNo++;
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[")) {
                String header = line.replaceAll("^\\[+|]+\\s*(#.*)?$", "");
                section = splitKey(header);
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0) {
                System.err.println(file + ":" + lineNo + " 看不懂，跳过：" + raw);
                continue;
            }
            List<String> path = new ArrayList<>(section);
            path.addAll(splitKey(line.substring(0, eq).strip()));
            // Forge reads the file with a full TOML parser. This one has no arrays, inline tables,
            // multi-line strings or dates, so such values parse to null and the default stays in
            // place.
            Object parsed = parseValue(line.substring(eq + 1).strip());
            ConfigValue<?> target = find(path);
            if (target == null) continue;
            if (parsed == null || !target.load(parsed))
                System.err.println(file + ":" + lineNo + " 配置项 " + String.join(".", path) + " 的值无效，用默认值 " + target.getDefault());
        }
    }

    /**
     * Forge matches values only by full path. This stub also accepts a key whose last segment
     * equals that of exactly one defined value. With two or more such values it returns null, and
     * the line is skipped without a message.
     */
    private ConfigValue<?> find(List<String> path) {
        for (ConfigValue<?> value : values) if (value.getPath().equals(path)) return value;
        ConfigValue<?> byKey = null;
        for (ConfigValue<?> value : values) {
            if (!value.getPath().get(value.getPath().size() - 1).equals(path.get(path.size() - 1))) continue;
            if (byKey != null) return null;
            byKey = value;
        }
        return byKey;
    }

    /** 按 . 分段（引号里的 . 不算），去掉各段的引号。 */
    private static List<String> splitKey(String key) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        char quote = 0;
        for (char c : key.toCharArray()) {
            if (quote != 0) {
                if (c == quote) quote = 0; else part.append(c);
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '.') {
                parts.add(part.toString().strip());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        parts.add(part.toString().strip());
        return parts;
    }

    /** 值：串、布尔、整数（Long）、小数（Double）；看不懂时为 null。 */
    private static Object parseValue(String text) {
        if (text.startsWith("\"")) {
            StringBuilder out = new StringBuilder();
            for (int i = 1; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '"') return text.substring(i + 1).strip().matches("(#.*)?") ? out.toString() : null;
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                if (++i >= text.length()) return null;
                switch (text.charAt(i)) {
                    case 'n' -> out.append('\n');
                    case 't' -> out.append('\t');
                    case 'r' -> out.append('\r');
                    case '"' -> out.append('"');
                    case '\\' -> out.append('\\');
                    case 'u' -> {
                        if (i + 4 >= text.length()) return null;
                        try {
                            out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                        } catch (NumberFormatException e) {
                            return null;
                        }
                        i += 4;
                    }
                    default -> { return null; }
                }
            }
            return null;
        }
        if (text.startsWith("'")) {
            int end = text.indexOf('\'', 1);
            return end > 0 && text.substring(end + 1).strip().matches("(#.*)?") ? text.substring(1, end) : null;
        }
        int hash = text.indexOf('#');
        String bare = (hash >= 0 ? text.substring(0, hash) : text).strip().replace("_", "");
        if (bare.equals("true") || bare.equals("false")) return Boolean.parseBoolean(bare);
        try {
            return Long.parseLong(bare);
        } catch (NumberFormatException e) {
            try {
                return Double.parseDouble(bare);
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    /** 定义配置值：push/pop 分节，comment 写在下一个值前（替身只收下不用）。 */
    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        public Builder comment(String comment) { return this; }

        public Builder comment(String... comment) { return this; }

        public Builder push(String path) {
            currentPath.addAll(Arrays.asList(path.split("\\.")));
            return this;
        }

        public Builder pop() { return pop(1); }

        public Builder pop(int count) {
            if (count > currentPath.size()) throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + currentPath);
            for (int i = 0; i < count; i++) currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private List<String> pathOf(String name) {
            List<String> path = new ArrayList<>(currentPath);
            path.addAll(Arrays.asList(name.split("\\.")));
            return path;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            for (ConfigValue<?> other : values)
                if (other.getPath().equals(value.getPath())) throw new IllegalArgumentException("Config value " + value.getPath() + " defined twice");
            values.add(value);
            return value;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) { return add(new ConfigValue<>(pathOf(path), defaultValue)); }

        public BooleanValue define(String path, boolean defaultValue) { return add(new BooleanValue(pathOf(path), defaultValue)); }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(pathOf(path), defaultValue, min, max));
        }

        public ForgeConfigSpec build() { return new ForgeConfigSpec(values); }
    }

    /** 一个配置值：get 读当前值（未读入文件时即默认值），set 改当前值（替身不写回文件）。 */
    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private volatile T value;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = List.copyOf(path);
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public List<String> getPath() { return path; }
        public T getDefault() { return defaultValue; }

        @Override public T get() { return value; }
        public void set(T value) { this.value = value; }

        void reset() { value = defaultValue; }

        /** 读入文件里的值；类型不符或无效时保持默认值并返回 false。 */
        @SuppressWarnings("unchecked")
        boolean load(Object raw) {
            Object converted = convert(raw);
            if (converted == null || !isValid(converted)) return false;
            value = (T) converted;
            return true;
        }

        private Object convert(Object raw) {
            if (defaultValue instanceof Integer) return raw instanceof Long l && l == l.intValue() ? (Object) l.intValue() : null;
            if (defaultValue instanceof Long) return raw instanceof Long ? raw : null;
            if (defaultValue instanceof Double) return raw instanceof Number n ? (Object) n.doubleValue() : null;
            if (defaultValue instanceof Float) return raw instanceof Number n ? (Object) n.floatValue() : null;
            return defaultValue == null || defaultValue.getClass().isInstance(raw) ? raw : null;
        }

        protected boolean isValid(Object value) { return true; }

        @Override public String toString() { return String.join(".", path) + "=" + value; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) { super(path, defaultValue); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        protected boolean isValid(Object value) {
            int v = (Integer) value;
            return v >= min && v <= max;
        }
    }
}
