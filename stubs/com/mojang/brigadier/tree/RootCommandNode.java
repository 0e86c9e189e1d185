// 替身：Brigadier（Mojang 的命令库）在此拿不到，按本模组的调用写成的代用品。
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;

import java.util.Map;

/** 命令树的根：无名，不读任何东西。 */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() { super(null, s -> true); }

    @Override public String getName() { return ""; }
    @Override public void parse(StringReader reader, Map<String, Object> arguments) { }
    @Override public String toString() { return "<root>"; }
}
