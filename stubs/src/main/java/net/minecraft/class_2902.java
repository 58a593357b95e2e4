// Stand-in for Minecraft's net.minecraft.world.Heightmap (intermediary class_2902): which blocks count for a
// column's top.
package net.minecraft;

import java.util.function.Predicate;

public final class class_2902 {
    private class_2902() {
    }

    public enum class_2903 {
        field_13202(state -> !state.method_26215()),
        field_13203(state -> state.method_26204().field_23155.collidable);

        private final Predicate<class_2680> blockPredicate;

        class_2903(Predicate<class_2680> blockPredicate) {
            this.blockPredicate = blockPredicate;
        }

        boolean counts(class_2680 state) {
            return blockPredicate.test(state);
        }
    }
}
