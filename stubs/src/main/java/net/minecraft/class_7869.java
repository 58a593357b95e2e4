// Stand-in for Minecraft's net.minecraft.world.gen.chunk.placement.StructurePlacementCalculator (intermediary class_7869):
// the placement of each structure of a world (one random spread placement per structure, with a spacing of
// 32 chunks) and the structure seed (the world's seed).
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class class_7869 {
    private static final int SPACING = 32;

    private final class_3218 world;
    private final Map<class_3195, class_6872> placements = new IdentityHashMap<>();

    public class_7869(class_3218 world) {
        this.world = world;
    }

    public List<class_6874> method_46708(class_6880<class_3195> structure) {
        // Every structure gets a 32-chunk spread here, whatever placement its structure set gives
        // in the game.
        return List.of(placements.computeIfAbsent(structure.comp_349(), value -> new class_6872(world, value, SPACING)));
    }

    public long method_46714() {
        return world.method_8412();
    }
}
