// 替身：Brigadier（Mojang 的命令库）在此拿不到，按本模组的调用写成的代用品。
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/** 命令语法错误：消息、输入行和出错位置。 */
public class CommandSyntaxException extends Exception {
    public static final int CONTEXT_AMOUNT = 10;
    private final String message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) { this(message, null, -1); }

    public CommandSyntaxException(String message, String input, int cursor) {
        // Stack traces and suppression are always off here, whereas Brigadier enables stack traces
        // by default.
        super(message, null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** 与真品同式：消息 + " at position N: ...上下文<--[HERE]"。 */
    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? message : message + " at position " + cursor + ": " + context;
    }

    public Message getRawMessage() { return () -> message; }

    /** 出错处前至多 10 个字符，加 "<--[HERE]"；没有输入行时为 null。 */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int end = Math.min(input.length(), cursor);
        return (end > CONTEXT_AMOUNT ? "..." : "") + input.substring(Math.max(0, end - CONTEXT_AMOUNT), end) + "<--[HERE]";
    }

    public String getInput() { return input; }
    public int getCursor() { return cursor; }
}
