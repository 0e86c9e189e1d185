// 替身：Brigadier（Mojang 的命令库）在此拿不到，按本模组的调用写成的代用品。
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/** 命令树与执行：register 建树（同名字面词合并），execute 解析一行并运行。 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** 一次解析的结果：停在哪个节点、读到哪、参数、（若有）出错。 */
    private record Parse<S>(CommandNode<S> node, int cursor, Map<String, Object> arguments, CommandSyntaxException error) {
        boolean complete(int length) { return error == null && cursor == length; }
    }

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** 解析并运行一行命令（不带开头的 /），返回命令体的数。 */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parseNodes(root, new StringReader(input), new LinkedHashMap<>(), source);
        if (!parse.complete(input.length())) {
            if (parse.error() != null) throw parse.error();
            if (parse.node() == root) throw new CommandSyntaxException("Unknown or incomplete command, see below for error", input, parse.cursor());
            throw new CommandSyntaxException("Incorrect argument for command", input, parse.cursor());
        }
        if (parse.node().getCommand() == null)
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error", input, input.length());
        // Only the matched node's own command runs, and its result is returned as is; this stub
        // has no redirects or forks, which Brigadier follows at this point.
        return parse.node().getCommand().run(new CommandContext<>(source, input, parse.arguments()));
    }

    /** 读头在 node 之后的下一个词上：逐个试可用的子节点，取最好的一条路。 */
    private Parse<S> parseNodes(CommandNode<S> node, StringReader original, Map<String, Object> arguments, S source) {
        int start = original.getCursor();
        int length = original.getString().length();
        CommandSyntaxException firstError = null;
        Parse<S> best = null;
        Comparator<Parse<S>> order = Comparator.<Parse<S>, Boolean>comparing(p -> p.complete(length))
                .thenComparing(p -> p.error() == null)
                .thenComparingInt(Parse::cursor);
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(original);
            Map<String, Object> args = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, args);
                if (reader.canRead() && reader.peek() != ' ')
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
            } catch (CommandSyntaxException e) {
                if (firstError == null) firstError = e;
                continue;
            }
            Parse<S> found;
            if (reader.canRead(2)) {
                reader.skip();
                found = parseNodes(child, reader, args, source);
            } else {
                found = new Parse<>(child, reader.getCursor(), args, null);
            }
            if (best == null || order.compare(found, best) > 0) best = found;
        }
        return best != null ? best : new Parse<>(node, start, arguments, firstError);
    }
}
