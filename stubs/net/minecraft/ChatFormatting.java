// 替身：Minecraft 在此拿不到，按本模组的调用写成的代用品。
package net.minecraft;

/** 聊天颜色（只有 16 种颜色）与 § 颜色码。 */
public enum ChatFormatting {
    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'), GOLD('6'), GRAY('7'),
    DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f');

    public static final char PREFIX_CODE = '§';
    private final char code;

    ChatFormatting(char code) { this.code = code; }

    public char getChar() { return code; }

    @Override public String toString() { return "" + PREFIX_CODE + code; }

    /** 去掉 § 及其后一个字符（替身放宽：不论后一个字符是什么）。 */
    public static String stripFormatting(String text) {
        // A lone § at the very end is dropped too, while Minecraft keeps it.
        return text == null ? null : text.replaceAll("(?s)§.?", "");
    }
}
