// Stand-in for Minecraft's net.minecraft.component.type.ItemEnchantmentsComponent (intermediary class_9304):
// enchantment levels by registry entry.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_9304 {
    public static final class_9304 field_49385 = new class_9304(Map.of());
    private final Map<class_6880<class_1887>, Integer> levels;

    private class_9304(Map<class_6880<class_1887>, Integer> levels) {
        this.levels = Map.copyOf(levels);
    }

    public int method_57536(class_6880<class_1887> enchantment) {
        return levels.getOrDefault(enchantment, 0);
    }

    Map<class_6880<class_1887>, Integer> levels() {
        return levels;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_9304 enchantments && levels.equals(enchantments.levels);
    }

    @Override
    public int hashCode() {
        return levels.hashCode();
    }

    public static class class_9305 {
        private final Map<class_6880<class_1887>, Integer> levels;

        public class_9305(class_9304 base) {
            this.levels = new LinkedHashMap<>(base.levels);
        }

        /**
         * Levels above 255 are kept as given in this stub, unlike Minecraft, which caps them at
         * 255 before merging.
         */
        public void method_57550(class_6880<class_1887> enchantment, int level) {
            if (level > 0) {
                levels.merge(enchantment, level, Math::max);
            }
        }

        public class_9304 method_57549() {
            return new class_9304(levels);
        }
    }
}
