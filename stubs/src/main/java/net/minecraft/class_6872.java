// Stand-in for Minecraft's net.minecraft.world.gen.chunk.placement.RandomSpreadStructurePlacement (intermediary class_6872):
// one start chunk per square region of `spacing` chunks. The stand-in's start chunk of a region is the
// chunk of a start of its structure that the world holds there (else the region's corner chunk), and a chunk
// generates the structure when the world holds such a start in it.
package net.minecraft;

public class class_6872 extends class_6874 {
    private final class_3218 world;
    private final class_3195 structure;
    private final int spacing;

    class_6872(class_3218 world, class_3195 structure, int spacing) {
        this.world = world;
        this.structure = structure;
        this.spacing = spacing;
    }

    public int method_41632() {
        return spacing;
    }

    /**
     * The seed is ignored here: the world's stored starts decide, not the game's seeded offset
     * within the region.
     */
    public class_1923 method_40169(long seed, int regionX, int regionZ) {
        for (class_3449 start : world.structureStarts()) {
            class_1923 pos = start.method_34000();
            if (start.method_16656() == structure && Math.floorDiv(pos.field_9181, spacing) == regionX
                    && Math.floorDiv(pos.field_9180, spacing) == regionZ) {
                return pos;
            }
        }
        return new class_1923(regionX * spacing, regionZ * spacing);
    }

    @Override
    boolean isStartChunk(class_7869 calculator, int chunkX, int chunkZ) {
        for (class_3449 start : world.structureStarts()) {
            class_1923 pos = start.method_34000();
            if (start.method_16656() == structure && pos.field_9181 == chunkX && pos.field_9180 == chunkZ) {
                return true;
            }
        }
        return false;
    }
}
