// 替身：Brigadier（Mojang 的命令库）在此拿不到，按本模组的调用写成的代用品。
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.Collection;
import java.util.function.Predicate;

/** 节点构造器的共同部分：then / executes / requires，build 出节点。 */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final RootCommandNode<S> arguments = new RootCommandNode<>();
    private Command<S> command;
    private Predicate<S> requirement = s -> true;

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> argument) { return then(argument.build()); }

    public T then(CommandNode<S> node) {
        arguments.addChild(node);
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public Collection<CommandNode<S>> getArguments() { return arguments.getChildren(); }
    public Command<S> getCommand() { return command; }
    public Predicate<S> getRequirement() { return requirement; }

    public abstract CommandNode<S> build();

    /** 把已加的子节点挂到新建的节点上。 */
    protected <N extends CommandNode<S>> N withChildren(N node) {
        for (CommandNode<S> child : getArguments()) node.addChild(child);
        return node;
    }
}
