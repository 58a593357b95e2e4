// Stand-in for Minecraft's net.minecraft.world.chunk.ChunkStatus (intermediary class_2806): how far a chunk
// was generated. The stand-in's chunks have no generation; every chunk is at FULL.
package net.minecraft;

public class class_2806 {
    public static final class_2806 field_16423 = new class_2806("structure_starts");
    public static final class_2806 field_12803 = new class_2806("full");

    private final String id;

    private class_2806(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "minecraft:" + id;
    }
}
