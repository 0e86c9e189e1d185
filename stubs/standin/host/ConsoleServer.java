// 替身：装了 Forge 的 Minecraft 服务器在此拿不到，这是它的代用品（宿主那一份）：
// 像 Forge 那样加载模组、20 tick/秒地跑服务器、登入一个管理员玩家，从标准输入读他的命令，
// 把他看到的聊天、动作栏、Boss 栏逐行打印出来。测试在同一个 JVM 里经由下面的公开方法接入模组。
package standin.host;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.bossevents.CustomBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.server.ServerLifecycleHooks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.LockSupport;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public class ConsoleServer {
    public static final String DEFAULT_MOD = "celia.adwadg.ncm.NeteaseCloudMusicAPI";
    private static final long TICK_NANOS = 50_000_000L;
    private static final Object PRINT_LOCK = new Object();
    private static ConsoleServer instance;

    private final String modClassName;
    private final String modId;
    private final Object mod;
    private final IEventBus modBus;
    private final MinecraftServer server = new MinecraftServer();
    private final Thread thread;
    private final CountDownLatch started = new CountDownLatch(1);
    private final Object tickLock = new Object();
    private volatile boolean running = true;
    private volatile boolean stopped;
    private volatile int ticksBegun;
    private volatile int ticksDone;
    private final ServerPlayer operator;
    /** 打印其所见的玩家 → 上次打印的各 Boss 栏（只在服务器线程上读写内层表）。 */
    private final Map<ServerPlayer, Map<CustomBossEvent, String>> watched = new ConcurrentHashMap<>();

    /** 启动（或取回已在运行的）服务器：配置读自工作目录下的 config/，不打印玩家所见。 */
    public static ConsoleServer start(String modClassName) {
        return start(modClassName, Path.of("config"), false);
    }

    /**
     * 加载模组、开始 tick、登入管理员 "Steve"。每个 JVM 只能加载一次模组（事件总线是静态的）：
     * 同一模组类再调用时返回在运行的那个实例；服务器停了以后不能再启动。
     */
    public static synchronized ConsoleServer start(String modClassName, Path configDir, boolean printToConsole) {
        if (instance != null) {
            if (instance.stopped || !instance.modClassName.equals(modClassName))
                throw new IllegalStateException("一个 JVM 只能加载一次模组：已加载 " + instance.modClassName + (instance.stopped ? "，且服务器已停止" : ""));
            return instance;
        }
        instance = new ConsoleServer(modClassName, configDir, printToConsole);
        return instance;
    }

    private ConsoleServer(String modClassName, Path configDir, boolean printToConsole) {
        this.modClassName = modClassName;
        ServerLifecycleHooks.setCurrentServer(server);
        try {
            Class<?> modClass = Class.forName(modClassName);
            Mod annotation = modClass.getAnnotation(Mod.class);
            if (annotation == null) throw new IllegalArgumentException(modClassName + " 没有 @Mod 注解");
            modId = annotation.value();
            modBus = new EventBus("mod:" + modId);
            mod = construct(modClass, new FMLJavaModLoadingContext(modId, modBus, configDir));
            registerSubscribers(modClass);
        } catch (ReflectiveOperationException | IOException | URISyntaxException e) {
            throw new IllegalStateException("加载模组 " + modClassName + " 失败", e);
        }
        // Of Forge's mod-loading events, only FMLCommonSetupEvent is posted on the mod bus. Forge
        // also posts construction, registry and other setup events.
        modBus.post(new FMLCommonSetupEvent());
        thread = new Thread(this::run, "Server thread");
        thread.setDaemon(true);
        server.setServerThread(thread);
        thread.start();
        awaitUninterruptibly(started);
        operator = newPlayer("Steve", 4);
        if (printToConsole) printShown(operator);
        logIn(operator);
    }

    /** 像 Forge 那样调用取 FMLJavaModLoadingContext 的构造器（没有时用无参构造器）。 */
    private static Object construct(Class<?> modClass, FMLJavaModLoadingContext context) throws ReflectiveOperationException {
        try {
            try {
                return modClass.getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
            } catch (NoSuchMethodException e) {
                return modClass.getConstructor().newInstance();
            }
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw e;
        }
    }

    /** 像 Forge 的扫描那样：在类路径（目录与 jar）上模组类所在的包里找 @Mod.EventBusSubscriber 类，登记其静态处理方法。 */
    private void registerSubscribers(Class<?> modClass) throws IOException, URISyntaxException {
        // Forge finds @Mod.EventBusSubscriber classes anywhere in the mod file through its
        // annotation scan and skips those meant for another side. This stub looks only in the mod
        // class's package and its subpackages, and never checks sides.
        ClassLoader loader = modClass.getClassLoader();
        String pkg = modClass.getPackageName();
        String pkgPath = pkg.replace('.', '/');
        Set<String> names = new TreeSet<>();
        for (URL url : Collections.list(loader.getResources(pkgPath))) {
            if (url.getProtocol().equals("file")) scanDir(Path.of(url.toURI()), pkg, names);
            else if (url.getProtocol().equals("jar")) scanJar(Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI()), pkgPath, names);
        }
        CodeSource codeSource = modClass.getProtectionDomain().getCodeSource();
        if (codeSource != null && codeSource.getLocation().getProtocol().equals("file")) {
            Path location = Path.of(codeSource.getLocation().toURI());
            if (Files.isDirectory(location)) scanDir(location.resolve(pkgPath), pkg, names);
            else if (Files.isRegularFile(location)) scanJar(location, pkgPath, names);
        }
        for (String name : names) {
            Class<?> cls;
            Mod.EventBusSubscriber subscriber;
            try {
                cls = Class.forName(name, false, loader);
                subscriber = cls.getAnnotation(Mod.EventBusSubscriber.class);
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            if (subscriber == null || !subscriber.modid().isEmpty() && !subscriber.modid().equals(modId)) continue;
            IEventBus bus = subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS;
            try {
                bus.register(cls);
            } catch (LinkageError e) {
                System.err.println("登记事件订阅类 " + name + " 失败：" + e);
            }
        }
    }

    private static void scanDir(Path dir, String pkg, Set<String> names) throws IOException {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            files.map(dir::relativize).map(Path::toString).filter(f -> f.endsWith(".class") && !f.endsWith("-info.class"))
                    .forEach(f -> names.add(pkg + "." + f.substring(0, f.length() - 6).replace(File.separatorChar, '.')));
        }
    }

    private static void scanJar(Path jar, String pkgPath, Set<String> names) throws IOException {
        try (JarFile file = new JarFile(jar.toFile())) {
            for (JarEntry entry : Collections.list(file.entries())) {
                String f = entry.getName();
                if (f.startsWith(pkgPath + "/") && f.endsWith(".class") && !f.endsWith("-info.class"))
                    names.add(f.substring(0, f.length() - 6).replace('/', '.'));
            }
        }
    }

    // —— 服务器线程 ——

    private void run() {
        try {
            // Besides these two events, Forge also posts ServerAboutToStartEvent and
            // ServerStartedEvent around server start. Here only RegisterCommandsEvent and
            // ServerStartingEvent are posted, on the server thread, before the first tick.
            MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
            MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        } finally {
            started.countDown();
        }
        long next = System.nanoTime();
        while (running) {
            try {
                tick();
            } catch (Throwable t) {
                System.err.println("服务器 tick 出错：");
                t.printStackTrace();
            }
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            // Minecraft runs queued tasks while it waits for the next tick, and it drops a backlog
            // of more than two seconds with a warning in its log. Here queued tasks wait for the
            // next tick's runQueuedTasks, and a backlog beyond 40 ticks is dropped without any
            // message.
            if (wait > 0) LockSupport.parkNanos(wait);
            else if (wait < -40 * TICK_NANOS) next = System.nanoTime();
        }
        server.runQueuedTasks();
    }

    /** 一个 tick：跑排队的任务，发 START，tick 数加一，发 END，查看 Boss 栏的变化。 */
    private void tick() {
        ticksBegun++;
        try {
            server.runQueuedTasks();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
            server.incrementTickCount();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
            watched.forEach(this::printBossBars);
        } finally {
            ticksDone++;
            synchronized (tickLock) {
                tickLock.notifyAll();
            }
        }
    }

    /** 在服务器线程上运行并等它做完；CommandSyntaxException 与运行时异常原样抛回。 */
    private <T> T onServer(Callable<T> task) throws CommandSyntaxException {
        if (server.isSameThread()) {
            try {
                return task.call();
            } catch (CommandSyntaxException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        CompletableFuture<T> future = new CompletableFuture<>();
        server.execute(() -> {
            try {
                future.complete(task.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        while (true) {
            try {
                return future.get(100, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                if (!thread.isAlive() && !future.isDone()) throw new IllegalStateException("服务器已停止，任务没有运行");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("等服务器线程时被中断", e);
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                if (cause instanceof CommandSyntaxException c) throw c;
                if (cause instanceof RuntimeException r) throw r;
                if (cause instanceof Error err) throw err;
                throw new RuntimeException(cause);
            }
        }
    }

    private void onServerDo(Runnable task) {
        try {
            onServer(() -> {
                task.run();
                return null;
            });
        } catch (CommandSyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    // —— 给测试与控制台的公开方法 ——

    public MinecraftServer getServer() { return server; }

    /** 启动时登入的管理员（权限 4）。 */
    public ServerPlayer getPlayer() { return operator; }

    public String getModId() { return modId; }
    public Object getMod() { return mod; }
    public IEventBus getModEventBus() { return modBus; }
    public boolean isRunning() { return !stopped && thread.isAlive(); }

    /** 新建一个玩家（尚未登入）。 */
    public ServerPlayer newPlayer(String name, int permissionLevel) { return new ServerPlayer(server, name, permissionLevel); }

    /** 在服务器线程上：加入玩家表，发 PlayerLoggedInEvent。 */
    public void logIn(ServerPlayer player) {
        onServerDo(() -> {
            server.getPlayerList().placeNewPlayer(player);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        });
    }

    /** 在服务器线程上：发 PlayerLoggedOutEvent，移出玩家表与所有 Boss 栏。 */
    public void logOut(ServerPlayer player) {
        onServerDo(() -> {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            server.getPlayerList().remove(player);
        });
    }

    /** 以玩家身份在服务器线程上执行命令（开头的 / 可有可无），返回命令的数；语法错误抛 CommandSyntaxException。 */
    public int runCommand(ServerPlayer player, String line) throws CommandSyntaxException {
        return runCommand(player.createCommandSourceStack(), line);
    }

    /** 以任意命令源执行，如 getServer().createCommandSourceStack()（控制台，无玩家）。 */
    public int runCommand(CommandSourceStack source, String line) throws CommandSyntaxException {
        String command = line.startsWith("/") ? line.substring(1) : line;
        return onServer(() -> server.getCommands().getDispatcher().execute(command, source));
    }

    /** 像玩家在聊天栏打命令那样执行：错误以红字进他的聊天栏，不抛出。 */
    public void performCommand(ServerPlayer player, String line) {
        onServerDo(() -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line));
    }

    /** 等到调用之后又有 ticks 个完整的 tick 跑完（排给 server.execute 的任务在下一个 tick 跑）。 */
    public void awaitTicks(int ticks) {
        if (server.isSameThread()) throw new IllegalStateException("不能在服务器线程上等 tick");
        int target = ticksBegun + ticks;
        synchronized (tickLock) {
            while (ticksDone < target) {
                if (!thread.isAlive()) throw new IllegalStateException("服务器已停止");
                try {
                    tickLock.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("等 tick 时被中断", e);
                }
            }
        }
    }

    /** 登出所有玩家，发 ServerStoppingEvent，停止 tick（不退出 JVM）。 */
    public synchronized void stopServer() {
        if (stopped) return;
        stopped = true;
        onServerDo(() -> {
            for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                server.getPlayerList().remove(player);
            }
            // Forge also posts ServerStoppedEvent once the server has fully stopped. This stub
            // posts only ServerStoppingEvent.
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        });
        running = false;
        if (!server.isSameThread()) {
            try {
                thread.join(10_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ServerLifecycleHooks.setCurrentServer(null);
    }

    // —— 打印玩家所见 ——

    /** 把该玩家看到的聊天（每条、每行）、动作栏（变了才打）、Boss 栏（名字/进度/颜色变了才打）打印到标准输出。 */
    public void printShown(ServerPlayer player) {
        if (watched.putIfAbsent(player, new IdentityHashMap<>()) != null) return;
        String[] lastActionBar = {null};
        player.addListener((p, channel, message) -> {
            if (channel == ServerPlayer.Channel.CHAT) {
                boolean red = message.getStyle().getColor() == ChatFormatting.RED;
                String click = clickCommand(message);
                String[] lines = strip(message.getString()).split("\n", -1);
                for (int i = 0; i < lines.length; i++)
                    print(tag(p, red ? "聊天·红" : "聊天") + lines[i] + (click != null && i == lines.length - 1 ? "  [点击: " + click + "]" : ""));
            } else {
                String text = strip(message.getString()).replace('\n', ' ');
                synchronized (lastActionBar) {
                    if (text.equals(lastActionBar[0])) return;
                    lastActionBar[0] = text;
                }
                print(tag(p, "动作栏") + (text.isEmpty() ? "（清空）" : text));
            }
        });
    }

    private void printBossBars(ServerPlayer player, Map<CustomBossEvent, String> last) {
        List<CustomBossEvent> bars = player.getBossBars();
        for (CustomBossEvent bar : bars) {
            String line = strip(bar.getName().getString()).replace('\n', ' ')
                    + " (进度 " + Math.round(bar.getProgress() * 100) + "%, " + bar.getColor() + ")";
            if (!line.equals(last.put(bar, line))) print(tag(player, "Boss栏") + line);
        }
        last.entrySet().removeIf(e -> {
            if (bars.contains(e.getKey())) return false;
            print(tag(player, "Boss栏") + "已移除：" + strip(e.getKey().getName().getString()).replace('\n', ' '));
            return true;
        });
    }

    private static String clickCommand(Component component) {
        ClickEvent click = component.getStyle().getClickEvent();
        if (click != null && (click.getAction() == ClickEvent.Action.RUN_COMMAND || click.getAction() == ClickEvent.Action.SUGGEST_COMMAND))
            return click.getValue();
        for (Component sibling : component.getSiblings()) {
            String found = clickCommand(sibling);
            if (found != null) return found;
        }
        return null;
    }

    private String tag(ServerPlayer player, String kind) {
        return player == operator ? "[" + kind + "] " : "[" + player.getScoreboardName() + " " + kind + "] ";
    }

    private static String strip(String text) { return ChatFormatting.stripFormatting(text); }

    private static void print(String line) {
        synchronized (PRINT_LOCK) {
            System.out.println(line);
        }
    }

    private static void awaitUninterruptibly(CountDownLatch latch) {
        while (true) {
            try {
                latch.await();
                return;
            } catch (InterruptedException ignored) {
                // 继续等
            }
        }
    }

    // —— 控制台 ——

    /** args[0]：模组主类（默认 celia.adwadg.ncm.NeteaseCloudMusicAPI）。标准输入：/命令、stop。 */
    public static void main(String[] args) throws IOException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        ConsoleServer console;
        try {
            console = start(args.length > 0 ? args[0] : DEFAULT_MOD, Path.of("config"), true);
        } catch (RuntimeException | Error e) {
            e.printStackTrace();
            System.exit(1);
            return;
        }
        print("[控制台] 服务器已启动（模组 " + console.getModId() + "），玩家 " + console.getPlayer().getScoreboardName()
                + " 已登入（管理员）。输入 /命令 以他的身份执行，stop 关闭服务器。");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty()) continue;
            if (line.equals("stop")) break;
            // A real dedicated-server console runs its lines as the server itself and does not
            // need a leading slash. Here a line must start with / and runs as the logged-in
            // operator, so his permission level applies and any output goes to his chat.
            if (line.startsWith("/")) console.performCommand(console.getPlayer(), line);
            else print("[控制台] 玩家命令请以 / 开头；stop 关闭服务器");
        }
        console.stopServer();
        print("[控制台] 服务器已关闭");
        System.exit(0);
    }
}
