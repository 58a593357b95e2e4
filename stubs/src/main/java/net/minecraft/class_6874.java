// Stand-in for Minecraft's net.minecraft.world.gen.chunk.placement.StructurePlacement (intermediary class_6874):
// which chunks a structure starts in, and where locating it points.
package net.minecraft;

public abstract class class_6874 {
    abstract boolean isStartChunk(class_7869 calculator, int chunkX, int chunkZ);

    public boolean method_41639(class_7869 calculator, int chunkX, int chunkZ) {
        return isStartChunk(calculator, chunkX, chunkZ);
    }

    public class_2338 method_41636(class_1923 chunkPos) {
        return new class_2338(chunkPos.field_9181 << 4, 0, chunkPos.field_9180 << 4);
    }
}
