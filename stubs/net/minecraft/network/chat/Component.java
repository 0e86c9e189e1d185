// 替身：Minecraft 在此拿不到，按本模组的调用写成的代用品。
package net.minecraft.network.chat;

import java.util.List;

/** 聊天文本：自身文字 + 样式 + 后接的子文本。 */
public interface Component {
    static MutableComponent literal(String text) { return new MutableComponent(text); }

    static MutableComponent empty() { return new MutableComponent(""); }

    /** 全部文字（含子文本），§ 颜色码原样保留。 */
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();
}
