// 替身：Brigadier（Mojang 的命令库）在此拿不到，按本模组的调用写成的代用品。
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** 命令体：返回一个数，失败时抛语法异常。 */
@FunctionalInterface
public interface Command<S> {
    int SINGLE_SUCCESS = 1;

    int run(CommandContext<S> context) throws CommandSyntaxException;
}
