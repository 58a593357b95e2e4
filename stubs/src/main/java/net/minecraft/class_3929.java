// Stand-in for Minecraft's net.minecraft.client.gui.screen.ingame.HandledScreens (intermediary class_3929): the
// screen provider of each screen handler type, and the opening of a screen the server asks for.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_3929 {
    private static final Map<class_3917<?>, class_3930<?, ?>> PROVIDERS = new HashMap<>();

    private class_3929() {
    }

    public static <M extends class_1703, U extends class_437> void method_17542(class_3917<? extends M> type, class_3930<M, U> provider) {
        if (PROVIDERS.put(type, provider) != null) {
            throw new IllegalStateException("Duplicate registration for " + type);
        }
    }

    /**
     * open: the client opens the screen of a handler the server opened (OpenScreenS2CPacket): the provider
     * registered for the type makes it over the client's copy of the handler; nothing for an unknown type.
     */
    @SuppressWarnings("unchecked")
    public static <T extends class_1703> void open(class_3917<T> type, class_310 client, int syncId, class_2561 title) {
        class_3930<T, ?> provider = (class_3930<T, ?>) PROVIDERS.get(type);
        // An unknown type returns silently here; the game logs a warning first.
        if (provider == null || client.field_1724 == null) {
            return;
        }
        T handler = type.create(syncId, client.field_1724.method_31548());
        client.field_1724.field_7512 = handler;
        client.method_1507(provider.create(handler, client.field_1724.method_31548(), title));
    }

    /** Stand-in look-up: the provider registered for the type, or null. */
    public static class_3930<?, ?> getProvider(class_3917<?> type) {
        return PROVIDERS.get(type);
    }

    @FunctionalInterface
    public interface class_3930<T extends class_1703, U extends class_437> {
        U create(T handler, class_1661 playerInventory, class_2561 title);
    }
}
