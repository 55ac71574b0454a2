// Stand-in for Ornithe's OSL event: listeners registered in order, run by invoker().
package net.ornithemc.osl.core.api.events;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final Function<List<T>, T> combiner;

    public Event(Function<List<T>, T> combiner) {
        this.combiner = combiner;
    }

    public static Event<Runnable> runnable() {
        return new Event<>(listeners -> () -> listeners.forEach(Runnable::run));
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return combiner.apply(new ArrayList<>(listeners));
    }
}
