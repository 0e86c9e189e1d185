// 替身：Brigadier（Mojang 的命令库）在此拿不到，按本模组的调用写成的代用品。
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** 参数类型：从读头处读出一个值。 */
public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
}
