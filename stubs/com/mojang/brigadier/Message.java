// 替身：Brigadier（Mojang 的命令库）在此拿不到，按本模组的调用写成的代用品。
package com.mojang.brigadier;

/** 异常里的消息文本。 */
@FunctionalInterface
public interface Message {
    String getString();
}
