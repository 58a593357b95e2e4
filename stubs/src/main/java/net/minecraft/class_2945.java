// Stand-in for Minecraft's net.minecraft.entity.data.DataTracker (intermediary class_2945): an entity's
// tracked values, with ids counted per class hierarchy as in the game.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2945 {
    private static final Map<Class<?>, Integer> LAST_IDS = new HashMap<>();
    private final Object[] values;

    private class_2945(Object[] values) {
        this.values = values;
    }

    /**
     * No id limit, unlike the game, which throws above 254.
     */
    public static synchronized <T> class_2940<T> method_12791(Class<? extends class_1297> owner, class_2941<T> handler) {
        int id = nextId(owner);
        LAST_IDS.put(owner, id);
        return new class_2940<>(id, handler);
    }

    private static int nextId(Class<?> owner) {
        if (LAST_IDS.containsKey(owner)) {
            return LAST_IDS.get(owner) + 1;
        }
        for (Class<?> type = owner.getSuperclass(); type != null; type = type.getSuperclass()) {
            if (LAST_IDS.containsKey(type)) {
                return LAST_IDS.get(type) + 1;
            }
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    public <T> T method_12789(class_2940<T> data) {
        return (T) values[data.id()];
    }

    /**
     * Only stores; the game also marks it dirty and notifies the entity.
     */
    public <T> void method_12778(class_2940<T> data, T value) {
        values[data.id()] = value;
    }

    public static class class_9222 {
        private final Object[] values;

        public class_9222(class_1297 entity) {
            Integer lastId = null;
            for (Class<?> type = entity.getClass(); lastId == null && type != null; type = type.getSuperclass()) {
                lastId = LAST_IDS.get(type);
            }
            this.values = new Object[lastId == null ? 0 : lastId + 1];
        }

        public <T> class_9222 method_56912(class_2940<T> data, T value) {
            values[data.id()] = value;
            return this;
        }

        /**
         * Builds with unset ids too; the game throws.
         */
        public class_2945 method_56911() {
            return new class_2945(values);
        }
    }
}
