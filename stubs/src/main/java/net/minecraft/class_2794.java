// Stand-in for Minecraft's net.minecraft.world.gen.chunk.ChunkGenerator (intermediary class_2794): generates
// nothing; locating a structure answers the nearest start of the world's list.
package net.minecraft;

import com.mojang.datafixers.util.Pair;

public class class_2794 {
    /** The nearest start of one of the structures within radius chunks of center, at its locate position. */
    public Pair<class_2338, class_6880<class_3195>> method_12103(class_3218 world, class_6885<class_3195> structures, class_2338 center,
            int radius, boolean skipReferencedStructures) {
        // skipReferencedStructures is ignored here; the game passes over starts already
        // referenced.
        int centerX = center.method_10263() >> 4;
        int centerZ = center.method_10260() >> 4;
        Pair<class_2338, class_6880<class_3195>> nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (class_3449 start : world.structureStarts()) {
            class_1923 pos = start.method_34000();
            if (Math.abs(pos.field_9181 - centerX) > radius || Math.abs(pos.field_9180 - centerZ) > radius) {
                continue;
            }
            for (class_6880<class_3195> entry : structures) {
                if (entry.comp_349() != start.method_16656()) {
                    continue;
                }
                class_2338 locatePos = new class_2338(pos.field_9181 << 4, 0, pos.field_9180 << 4);
                double distance = locatePos.method_10262(center);
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = Pair.of(locatePos, entry);
                }
            }
        }
        return nearest;
    }
}
