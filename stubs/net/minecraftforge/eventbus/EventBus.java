// 替身：Forge 在此拿不到，按本模组的调用写成的代用品。
package net.minecraftforge.eventbus;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** IEventBus 的实现：按登记先后把事件发给类型相符的处理者。 */
public class EventBus implements IEventBus {
    /** type 为 null 表示类型未知（lambda 监听器），靠试调用判断。 */
    private record Handler(Class<?> type, Consumer<Event> call, String description, Set<Class<?>> rejected) { }

    private final String name;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public EventBus(String name) { this.name = name; }

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> owner = isClass ? (Class<?>) target : target.getClass();
        Set<String> seen = new HashSet<>();
        for (Class<?> c = owner; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (!method.isAnnotationPresent(SubscribeEvent.class) || !seen.add(method.getName() + List.of(method.getParameterTypes()))) continue;
                boolean isStatic = Modifier.isStatic(method.getModifiers());
                if (isStatic != isClass)
                    throw new IllegalArgumentException("Expected @SubscribeEvent method " + method + (isClass ? " to be static, because register was called with a class" : " to NOT be static, because register was called with an instance; pass the class instead"));
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0]))
                    throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent annotation, but requires " + params.length + " arguments; it must take exactly one Event subtype");
                method.setAccessible(true);
                Object instance = isClass ? null : target;
                handlers.add(new Handler(params[0], event -> invoke(method, instance, event), method.toString(), null));
            }
        }
    }

    private static void invoke(Method method, Object instance, Event event) {
        try {
            method.invoke(instance, event);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        // Forge works out a lambda's event type when the listener is added and refuses it if it
        // cannot. Here the type stays unknown, and event classes that fail the cast are learned
        // one by one during post.
        handlers.add(new Handler(listenerType(listener.getClass()), event -> listener.accept((T) event), listener.toString(), ConcurrentHashMap.newKeySet()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        handlers.add(new Handler(eventType, event -> listener.accept((T) event), listener.toString(), null));
    }

    /** 普通类实现 Consumer<某事件> 时可从泛型接口读出事件类型；lambda 读不出，返回 null。 */
    private static Class<?> listenerType(Class<?> cls) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass())
            for (Type type : c.getGenericInterfaces())
                if (type instanceof ParameterizedType p && p.getRawType() == Consumer.class && p.getActualTypeArguments()[0] instanceof Class<?> arg)
                    return arg;
        return null;
    }

    @Override
    public boolean post(Event event) {
        for (Handler handler : handlers) {
            if (handler.type() != null ? !handler.type().isInstance(event) : handler.rejected().contains(event.getClass())) continue;
            try {
                handler.call().accept(event);
            } catch (Throwable t) {
                // Forge hands a handler's exception to its exception handler and then rethrows it,
                // so the post stops. Here the exception is printed and later handlers still run.
                if (handler.type() == null && isTypeMismatch(t, event)) {
                    handler.rejected().add(event.getClass());
                    continue;
                }
                System.err.println("[" + name + " 事件总线] " + handler.description() + " 处理 " + event.getClass().getName() + " 时出错：");
                t.printStackTrace();
            }
        }
        // Forge returns whether the event ended up cancelled. This stub has no cancellation and
        // always returns false.
        return false;
    }

    /** lambda 入口处的类型转换失败（而不是处理方法体里的）：栈顶是本类或 lambda 类，且说的正是这个事件类。 */
    private static boolean isTypeMismatch(Throwable t, Event event) {
        if (!(t instanceof ClassCastException) || t.getMessage() == null || !t.getMessage().contains(event.getClass().getName())) return false;
        StackTraceElement[] stack = t.getStackTrace();
        return stack.length == 0 || stack[0].getClassName().startsWith(EventBus.class.getName()) || stack[0].getClassName().contains("$$Lambda");
    }

    @Override public String toString() { return "EventBus[" + name + "]"; }
}
