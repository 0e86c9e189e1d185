// 替身：Minecraft 在此拿不到，按本模组的调用写成的代用品。
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** 服务器的命令表；literal / argument 是建树的入口。 */
public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** 像玩家在聊天栏打命令那样执行：语法错误与意外异常都以红字告诉执行者。 */
    public void performPrefixedCommand(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int cursor = Math.min(e.getInput().length(), e.getCursor());
                MutableComponent context = Component.empty().withStyle(ChatFormatting.GRAY);
                if (cursor > CommandSyntaxException.CONTEXT_AMOUNT) context.append("...");
                context.append(e.getInput().substring(Math.max(0, cursor - CommandSyntaxException.CONTEXT_AMOUNT), cursor));
                if (cursor < e.getInput().length())
                    context.append(Component.literal(e.getInput().substring(cursor)).withStyle(ChatFormatting.RED));
                context.append(Component.literal("<--[HERE]").withStyle(ChatFormatting.RED));
                source.sendFailure(context);
            }
        } catch (Exception e) {
            System.err.println("执行命令 '" + command + "' 时出错：");
            e.printStackTrace();
            // Minecraft also shows the exception's message on hover; this stub does not.
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }
}
