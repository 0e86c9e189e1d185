// 替身：Minecraft 在此拿不到，按本模组的调用写成的代用品。
package net.minecraft.world;

import net.minecraft.network.chat.Component;

import java.util.UUID;

/** Boss 栏：标题、进度、颜色、样式（可被多个线程改，字段都是 volatile）。 */
public abstract class BossEvent {
    public enum BossBarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }

    public enum BossBarOverlay { PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20 }

    private final UUID id;
    protected volatile Component name;
    protected volatile float progress = 1.0f;
    protected volatile BossBarColor color;
    protected volatile BossBarOverlay overlay;

    protected BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    public UUID getId() { return id; }
    public Component getName() { return name; }
    public void setName(Component name) { this.name = name; }
    public float getProgress() { return progress; }
    public void setProgress(float progress) { this.progress = progress; }
    public BossBarColor getColor() { return color; }
    public void setColor(BossBarColor color) { this.color = color; }
    public BossBarOverlay getOverlay() { return overlay; }
    public void setOverlay(BossBarOverlay overlay) { this.overlay = overlay; }
}
