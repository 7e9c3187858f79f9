/* Stand-in for Fabric API's net.fabricmc.fabric.api.event.Event (Fabric can't be fetched here): a list of listeners and an invoker
 * that calls them all. */
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(listeners);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Calls every registered listener. */
    public T invoker() {
        return invoker;
    }
}
