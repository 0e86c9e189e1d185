// 替身：Brigadier（Mojang 的命令库）在此拿不到，按本模组的调用写成的代用品。
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** 命令树的一个节点：子节点、可选的命令体、使用条件。 */
public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private Command<S> command;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    public abstract String getName();

    /** 从读头处读本节点（字面词或参数值），参数值放进 arguments。 */
    public abstract void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;

    public Command<S> getCommand() { return command; }
    public Predicate<S> getRequirement() { return requirement; }
    public boolean canUse(S source) { return requirement.test(source); }
    public Collection<CommandNode<S>> getChildren() { return Collections.unmodifiableCollection(children.values()); }
    public CommandNode<S> getChild(String name) { return children.get(name); }

    /** 加子节点；同名的已有节点则合并：新命令体替换旧的，子节点逐个并入。 */
    public void addChild(CommandNode<S> node) {
        // Adding a RootCommandNode is not refused here, unlike Brigadier, which throws
        // UnsupportedOperationException.
        CommandNode<S> existing = children.get(node.getName());
        if (existing == null) {
            children.put(node.getName(), node);
            return;
        }
        if (node.getCommand() != null) existing.command = node.getCommand();
        for (CommandNode<S> child : node.getChildren()) existing.addChild(child);
    }

    /** 下一个词正好是某个字面子节点时只取它（字面优先），否则取全部参数子节点。 */
    public List<CommandNode<S>> getRelevantNodes(StringReader input) {
        int start = input.getCursor();
        int end = start;
        while (end < input.getString().length() && input.getString().charAt(end) != ' ') end++;
        CommandNode<S> literal = children.get(input.getString().substring(start, end));
        if (literal instanceof LiteralCommandNode) return List.of(literal);
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : children.values()) if (child instanceof ArgumentCommandNode) arguments.add(child);
        return arguments;
    }
}
