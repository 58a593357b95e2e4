// Stand-in for Minecraft's net.minecraft.block.ShapeContext (intermediary class_3726): the context a shape is
// asked for; the stand-in's shapes do not depend on it.
package net.minecraft;

public interface class_3726 {
    static class_3726 method_16194() {
        return new class_3726() {
        };
    }
}
