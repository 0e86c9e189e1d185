// 替身：Brigadier（Mojang 的命令库）在此拿不到，按本模组的调用写成的代用品。
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** 逐字读命令行，数字和字符串的读法与出错位置都在这里。 */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public StringReader(StringReader other) { this.string = other.string; this.cursor = other.cursor; }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead(int length) { return cursor + length <= string.length(); }
    public boolean canRead() { return canRead(1); }
    public char peek() { return string.charAt(cursor); }
    public char peek(int offset) { return string.charAt(cursor + offset); }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }
    public String getRead() { return string.substring(0, cursor); }
    public String getRemaining() { return string.substring(cursor); }

    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) skip();
    }

    public static boolean isAllowedNumber(char c) { return c >= '0' && c <= '9' || c == '.' || c == '-'; }

    public static boolean isQuotedStringStart(char c) { return c == '"' || c == '\''; }

    /**
     * Brigadier's own StringReader has no error method. Its errors come from the built-in
     * exception types on CommandSyntaxException, so this helper and its message texts belong only
     * to this stub.
     */
    public CommandSyntaxException error(String message) { return new CommandSyntaxException(message, string, cursor); }

    private String readNumber() {
        int start = cursor;
        while (canRead() && isAllowedNumber(peek())) skip();
        return string.substring(start, cursor);
    }

    public long readLong() throws CommandSyntaxException {
        int start = cursor;
        String number = readNumber();
        if (number.isEmpty()) throw error("Expected long");
        try {
            return Long.parseLong(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw error("Invalid long '" + number + "'");
        }
    }

    public float readFloat() throws CommandSyntaxException {
        int start = cursor;
        String number = readNumber();
        if (number.isEmpty()) throw error("Expected float");
        try {
            return Float.parseFloat(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw error("Invalid float '" + number + "'");
        }
    }

    /** 一个词：直到空格为止（替身放宽：真品只收 0-9A-Za-z_-.+，这里收任何非空格字符，好让中文词也能用）。 */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && peek() != ' ') skip();
        return string.substring(start, cursor);
    }

    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char quote = peek();
        if (!isQuotedStringStart(quote)) throw error("Expected quote to start a string");
        skip();
        StringBuilder result = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            if (escaped) {
                if (c != quote && c != '\\') {
                    cursor--;
                    throw error("Invalid escape sequence '" + c + "' in quoted string");
                }
                result.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == quote) {
                return result.toString();
            } else {
                result.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    public String readString() throws CommandSyntaxException {
        if (!canRead()) return "";
        return isQuotedStringStart(peek()) ? readQuotedString() : readUnquotedString();
    }
}
