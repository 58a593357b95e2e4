// Stand-in for Fabric API's net.fabricmc.fabric.api.event.Event: listeners grouped in phases, called through
// an invoker that the event's factory builds over the listeners in phase order.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.class_2960;

public final class Event<T> {
    public static final class_2960 DEFAULT_PHASE = class_2960.method_60655("fabric", "default");

    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;
    private final Map<class_2960, List<T>> phases = new LinkedHashMap<>();
    private final List<class_2960[]> orderings = new ArrayList<>();
    private volatile T invoker;

    Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        phases.put(DEFAULT_PHASE, new ArrayList<>());
        rebuildInvoker();
    }

    public T invoker() {
        return invoker;
    }

    public void register(T listener) {
        register(DEFAULT_PHASE, listener);
    }

    /**
     * Neither the phase nor the listener is checked for null here, while Fabric's event rejects
     * both with a NullPointerException.
     */
    public synchronized void register(class_2960 phase, T listener) {
        phases.computeIfAbsent(phase, key -> new ArrayList<>()).add(listener);
        rebuildInvoker();
    }

    /**
     * A phase ordered after itself is accepted here, while Fabric throws IllegalArgumentException
     * for it.
     */
    public synchronized void addPhaseOrdering(class_2960 firstPhase, class_2960 secondPhase) {
        phases.computeIfAbsent(firstPhase, key -> new ArrayList<>());
        phases.computeIfAbsent(secondPhase, key -> new ArrayList<>());
        orderings.add(new class_2960[] {firstPhase, secondPhase});
        rebuildInvoker();
    }

    /** Listeners of each phase in registration order, the phases sorted by their orderings (first added first). */
    @SuppressWarnings("unchecked")
    private void rebuildInvoker() {
        List<class_2960> pending = new ArrayList<>(phases.keySet());
        List<T> listeners = new ArrayList<>();
        while (!pending.isEmpty()) {
            class_2960 next = pending.stream()
                    .filter(phase -> orderings.stream().noneMatch(order -> order[1].equals(phase) && pending.contains(order[0])))
                    .findFirst()
                    .orElse(pending.get(0));
            pending.remove(next);
            listeners.addAll(phases.get(next));
        }
        invoker = invokerFactory.apply(listeners.toArray((T[]) Array.newInstance(type, listeners.size())));
    }
}
