// Stand-in for Minecraft's net.minecraft.registry.RegistryWrapper (intermediary class_7225): a view of a
// registry; its WrapperLookup is what NBT and codecs are handed (the registry manager here).
package net.minecraft;

public interface class_7225<T> {
    interface class_7874 {
    }
}
