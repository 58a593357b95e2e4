// Stand-in for Minecraft's net.minecraft.registry.DynamicRegistryManager (intermediary class_5455): the
// registries by key, static and data-driven alike.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_5455 {
    public static final class_5455 INSTANCE = new class_5455();
    private final Map<class_5321<?>, class_2378<?>> registries = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key) {
        Object staticRegistries = class_7923.field_41178;
        return (class_2378<E>) registries.computeIfAbsent(key, ignored -> new class_2370<>((class_5321) key, null));
    }

    <E> class_2370<E> add(class_2370<E> registry) {
        registries.put(registry.method_30517(), registry);
        return registry;
    }
}
