// Stand-in for Fabric API: a list of listeners reached through one invoker.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;
    private final List<T> listeners = new ArrayList<>();
    private volatile T invoker;

    Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        rebuildInvoker();
    }

    public T invoker() {
        return invoker;
    }

    /**
     * Fabric API events also order listeners by phases; this stub has none, so listeners run in
     * registration order.
     */
    public synchronized void register(T listener) {
        listeners.add(java.util.Objects.requireNonNull(listener, "listener"));
        rebuildInvoker();
    }

    @SuppressWarnings("unchecked")
    private synchronized void rebuildInvoker() {
        T[] array = listeners.toArray((T[]) Array.newInstance(type, listeners.size()));
        invoker = invokerFactory.apply(array);
    }
}
