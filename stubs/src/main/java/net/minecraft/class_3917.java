// Stand-in for Minecraft's net.minecraft.screen.ScreenHandlerType (intermediary class_3917): creates the
// client's copy of a screen handler. The factory's method keeps its Yarn name (not in the fact sheet).
package net.minecraft;

public class class_3917<T extends class_1703> {
    private final class_3918<T> factory;

    /**
     * The game keeps requiredFeatures; this stub drops it.
     */
    public class_3917(class_3918<T> factory, class_7699 requiredFeatures) {
        this.factory = factory;
    }

    /** create: the client's copy of a handler of this type. */
    public T create(int syncId, class_1661 playerInventory) {
        return factory.create(syncId, playerInventory);
    }

    @FunctionalInterface
    public interface class_3918<T extends class_1703> {
        T create(int syncId, class_1661 playerInventory);
    }
}
