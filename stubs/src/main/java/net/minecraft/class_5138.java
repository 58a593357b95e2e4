// Stand-in for Minecraft's net.minecraft.world.gen.StructureAccessor (intermediary class_5138): the structure
// look-ups of a server world, answered from the world's list of structure starts.
package net.minecraft;

import java.util.function.Predicate;

public class class_5138 {
    private final class_3218 world;

    public class_5138(class_3218 world) {
        this.world = world;
    }

    public class_3449 method_26975(class_4076 pos, class_3195 structure, class_2810 holder) {
        return holder.method_12181(structure);
    }

    /** The first start of that structure one of whose pieces holds the position, else StructureStart.DEFAULT. */
    public class_3449 method_38854(class_2338 pos, class_3195 structure) {
        for (class_3449 start : world.structureStarts()) {
            if (start.method_16656() == structure && start.contains(pos)) {
                return start;
            }
        }
        return class_3449.field_16713;
    }

    public class_3449 method_41413(class_2338 pos, Predicate<class_6880<class_3195>> predicate) {
        class_2378<class_3195> registry = world.method_30349().method_30530(class_7924.field_41246);
        for (class_3449 start : world.structureStarts()) {
            class_2960 id = registry.method_10221(start.method_16656());
            class_6880<class_3195> entry = id == null ? null : registry.method_55841(id).orElse(null);
            if (entry != null && entry.comp_349() == start.method_16656() && predicate.test(entry) && start.contains(pos)) {
                return start;
            }
        }
        return class_3449.field_16713;
    }

    /**
     * Placement and skipReferencedStructures are ignored, and the answer is only whether a start
     * sits at this chunk position, whereas the game's check can also answer that a chunk load is
     * needed.
     */
    public class_6833 method_39783(class_1923 pos, class_3195 structure, class_6874 placement, boolean skipReferencedStructures) {
        for (class_3449 start : world.structureStarts()) {
            if (start.method_16656() == structure && pos.equals(start.method_34000())) {
                return class_6833.field_36239;
            }
        }
        return class_6833.field_36240;
    }
}
