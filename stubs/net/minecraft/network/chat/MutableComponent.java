// 替身：Minecraft 在此拿不到，按本模组的调用写成的代用品。
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/** 可改的聊天文本。 */
public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) { this.text = text; }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> modifier) { return setStyle(modifier.apply(style)); }

    public MutableComponent withStyle(Style style) { return setStyle(style); }

    public MutableComponent withStyle(ChatFormatting color) { return setStyle(style.withColor(color)); }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text);
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return List.copyOf(siblings); }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text).setStyle(style);
        copy.siblings.addAll(siblings);
        return copy;
    }

    /**
     * Gives the plain text, whereas Minecraft's toString prints a debug form listing contents,
     * siblings and style.
     */
    @Override public String toString() { return getString(); }
}
