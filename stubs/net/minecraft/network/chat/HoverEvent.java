// 替身：Minecraft 在此拿不到，按本模组的调用写成的代用品。
package net.minecraft.network.chat;

/** 悬停文本时显示的内容（只有 SHOW_TEXT）。 */
public class HoverEvent {
    public static final class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text");

        private final String name;

        private Action(String name) { this.name = name; }

        public String getName() { return name; }

        @Override public String toString() { return "<action " + name + ">"; }
    }

    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> getAction() { return action; }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> action) { return this.action == action ? (T) value : null; }

    @Override public String toString() { return "HoverEvent{action=" + action + ", value='" + value + "'}"; }
}
