// Stand-in for Minecraft's net.minecraft.registry.SimpleRegistry (intermediary class_2370): values by id,
// in registration order, with an optional default id for unknown ids (DefaultedRegistry).
package net.minecraft;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class class_2370<T> implements class_7922<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final class_2960 defaultId;
    private final Map<class_2960, T> values = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new LinkedHashMap<>();
    private final Map<class_2960, List<class_2960>> tags = new LinkedHashMap<>();

    public class_2370(class_5321<? extends class_2378<T>> key, String defaultId) {
        this.key = key;
        this.defaultId = defaultId == null ? null : class_2960.method_60654(defaultId);
    }

    void add(class_2960 id, T value) {
        if (values.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration of " + id + " in " + key.value());
        }
        values.put(id, value);
        ids.put(value, id);
    }

    /** Lets a test take back what it registered, as a data-pack registry would forget it. */
    public void remove(class_2960 id) {
        ids.remove(values.remove(id));
    }

    @Override
    public class_5321<? extends class_2378<T>> method_30517() {
        return key;
    }

    @Override
    public class_2960 method_10221(T value) {
        class_7923.bootstrap();
        class_2960 id = ids.get(value);
        return id == null ? defaultId : id;
    }

    @Override
    public T method_10223(class_2960 id) {
        class_7923.bootstrap();
        T value = id == null ? null : values.get(id);
        return value == null && defaultId != null ? values.get(defaultId) : value;
    }

    @Override
    public Set<class_2960> method_10235() {
        class_7923.bootstrap();
        // Vanilla hands out an unmodifiable view of its ids; this stub returns the map's live key
        // set, which follows later add and remove calls.
        return values.keySet();
    }

    @Override
    public boolean method_10250(class_2960 id) {
        class_7923.bootstrap();
        return values.containsKey(id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Optional<class_6880.class_6883<T>> method_40264(class_5321<T> entryKey) {
        return method_55841(entryKey.value());
    }

    @Override
    @SuppressWarnings("unchecked")
    public Optional<class_6880.class_6883<T>> method_55841(class_2960 id) {
        class_7923.bootstrap();
        T value = values.get(id);
        // Each call builds a new reference object, whereas vanilla keeps one reference per entry
        // and returns that same object, so two references from separate calls are never identical
        // here.
        return value == null ? Optional.empty()
                : Optional.of(new class_6880.class_6883<>(new class_5321<>(key.value(), id), value));
    }

    /** Binds a tag to the ids of its values, as a data pack's tags/ file does; replaces an earlier binding. */
    public void bindTag(class_2960 tag, List<class_2960> valueIds) {
        tags.put(tag, List.copyOf(valueIds));
    }

    @Override
    public Optional<class_6885.class_6888<T>> method_40266(class_6862<T> tag) {
        class_7923.bootstrap();
        List<class_2960> valueIds = tags.get(tag.id());
        if (valueIds == null) {
            return Optional.empty();
        }
        List<class_6880<T>> entries = new ArrayList<>();
        for (class_2960 valueId : valueIds) {
            method_55841(valueId).ifPresent(entries::add);
        }
        return Optional.of(new class_6885.class_6888<>(tag, entries));
    }

    @Override
    public Iterator<T> iterator() {
        class_7923.bootstrap();
        return values.values().iterator();
    }
}
