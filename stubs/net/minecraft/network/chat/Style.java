// 替身：Minecraft 在此拿不到，按本模组的调用写成的代用品。
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** 文本样式（不可变）：颜色、点击事件、悬停事件。 */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null);

    private final ChatFormatting color;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(ChatFormatting color, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /** 替身：真品返回 TextColor，这里直接给 ChatFormatting（没有颜色时为 null）。 */
    public ChatFormatting getColor() { return color; }
    public ClickEvent getClickEvent() { return clickEvent; }
    public HoverEvent getHoverEvent() { return hoverEvent; }
    public boolean isEmpty() { return this == EMPTY || color == null && clickEvent == null && hoverEvent == null; }

    public Style withColor(ChatFormatting color) { return new Style(color, clickEvent, hoverEvent); }
    public Style withClickEvent(ClickEvent clickEvent) { return new Style(color, clickEvent, hoverEvent); }
    public Style withHoverEvent(HoverEvent hoverEvent) { return new Style(color, clickEvent, hoverEvent); }

    @Override
    public String toString() { return "Style{color=" + color + ", clickEvent=" + clickEvent + ", hoverEvent=" + hoverEvent + "}"; }
}
