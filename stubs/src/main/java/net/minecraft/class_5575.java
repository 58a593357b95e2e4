// Stand-in for Minecraft's net.minecraft.util.TypeFilter (intermediary class_5575): picks the objects of one
// type out of a base type (an EntityType is one for its entities).
package net.minecraft;

public interface class_5575<B, T extends B> {
    T method_31796(B obj);

    Class<? extends B> method_31794();
}
