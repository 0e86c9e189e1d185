// 替身：Brigadier（Mojang 的命令库）在此拿不到，按本模组的调用写成的代用品。
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.LiteralCommandNode;

/** 字面词节点的构造器。 */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) { this.literal = literal; }

    public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }

    public String getLiteral() { return literal; }

    @Override protected LiteralArgumentBuilder<S> getThis() { return this; }

    @Override
    public LiteralCommandNode<S> build() {
        return withChildren(new LiteralCommandNode<>(literal, getCommand(), getRequirement()));
    }
}
