// Stand-in for Minecraft's net.minecraft.resource.SynchronousResourceReloader (intermediary class_4013): a
// reload listener that reads the resource manager in one call.
package net.minecraft;

public interface class_4013 {
    void method_14491(class_3300 manager);
}
