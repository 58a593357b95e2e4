// Stand-in for Minecraft's net.minecraft.world.PersistentStateManager (intermediary class_26): the persistent
// states of a world by name. save() writes each dirty state's NBT; a state not loaded yet is read back from
// what was saved under its name (with its type's NBT reader), else made new with its type's factory.
// reload() plays a save and a load of the world: the states are saved, then read back when next asked for.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_26 {
    private final Map<String, class_18> loadedStates = new LinkedHashMap<>();
    private final Map<String, class_2487> savedStates;

    public class_26() {
        this(new LinkedHashMap<>());
    }

    /** A manager over what an earlier one saved (savedStates is written to by save()). */
    public class_26(Map<String, class_2487> savedStates) {
        this.savedStates = savedStates;
    }

    @SuppressWarnings("unchecked")
    public <T extends class_18> T method_17924(class_18.class_8645<T> type, String id) {
        class_18 loaded = loadedStates.get(id);
        if (loaded == null) {
            class_2487 saved = savedStates.get(id);
            loaded = saved == null
                    ? type.constructor().get()
                    : type.deserializer().apply(saved.method_10562("data"), class_5455.INSTANCE);
            loadedStates.put(id, loaded);
        }
        return (T) loaded;
    }

    /** Stand-in hook: saves, then forgets the loaded states, as closing and loading the world again does. */
    public void reload() {
        method_125();
        loadedStates.clear();
    }

    public void method_125() {
        loadedStates.forEach((id, state) -> {
            if (state.method_79()) {
                class_2487 nbt = new class_2487();
                nbt.method_10566("data", state.method_75(new class_2487(), class_5455.INSTANCE));
                savedStates.put(id, nbt);
                state.method_78(false);
            }
        });
    }
}
