// 替身：Brigadier（Mojang 的命令库）在此拿不到，按本模组的调用写成的代用品。
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** 长整数参数（如超过 int 范围的歌曲ID）。 */
public class LongArgumentType implements ArgumentType<Long> {
    private LongArgumentType() {}

    public static LongArgumentType longArg() { return new LongArgumentType(); }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        // Brigadier's LongArgumentType also checks optional minimum and maximum bounds, but this
        // stub has none.
        return reader.readLong();
    }
}
