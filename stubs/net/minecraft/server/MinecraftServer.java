// 替身：Minecraft 在此拿不到，按本模组的调用写成的代用品。
package net.minecraft.server;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.bossevents.CustomBossEvents;
import net.minecraft.server.players.PlayerList;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** 服务器：玩家表、Boss 栏表、命令表、任务队列与 tick 计数。tick 循环由宿主（standin.host.ConsoleServer）驱动。 */
public class MinecraftServer implements CommandSource {
    private final PlayerList playerList = new PlayerList(this);
    private final CustomBossEvents customBossEvents = new CustomBossEvents();
    private final Commands commands = new Commands();
    /**
     * Every execute call queues here, even on the server thread, where Minecraft may run the task
     * at once.
     */
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile int tickCount;
    private volatile Thread serverThread;

    public PlayerList getPlayerList() { return playerList; }
    public CustomBossEvents getCustomBossEvents() { return customBossEvents; }
    public Commands getCommands() { return commands; }
    public int getTickCount() { return tickCount; }

    /** 把任务排进队列，在服务器线程的下一个 tick 运行（任何线程都可调用）。 */
    public void execute(Runnable task) { tasks.add(task); }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** 以控制台身份（权限 4，无玩家）执行命令的命令源。 */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, this, null, 4, "Server");
    }

    /** 发给控制台的消息打印到标准输出。 */
    @Override
    public void sendSystemMessage(Component message) {
        // The text is split into lines, stripped of § codes and printed with a prefix, whereas
        // Minecraft logs it unchanged through its logger.
        for (String line : ChatFormatting.stripFormatting(message.getString()).split("\n", -1)) System.out.println("[服务器] " + line);
    }

    // —— 替身：以下由宿主的 tick 循环调用 ——

    public void setServerThread(Thread thread) { this.serverThread = thread; }

    /** 运行本 tick 开始时已在队列里的任务（任务里再排的任务留到下一 tick）；任务的异常打印后继续。 */
    public void runQueuedTasks() {
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) break;
            try {
                task.run();
            } catch (Throwable t) {
                System.err.println("服务器任务出错：");
                t.printStackTrace();
            }
        }
    }

    public int incrementTickCount() { return ++tickCount; }
}
