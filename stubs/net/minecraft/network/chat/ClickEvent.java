// 替身：Minecraft 在此拿不到，按本模组的调用写成的代用品。
package net.minecraft.network.chat;

/** 点击文本时的动作，如运行一条命令。 */
public class ClickEvent {
    public enum Action { OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND, CHANGE_PAGE, COPY_TO_CLIPBOARD }

    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() { return action; }
    public String getValue() { return value; }

    @Override public String toString() { return "ClickEvent{action=" + action + ", value='" + value + "'}"; }
}
