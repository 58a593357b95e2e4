// Stand-in for Minecraft's net.minecraft.world.ServerWorldAccess (intermediary class_5425): a world a mob is
// initialized in, on the server.
package net.minecraft;

public interface class_5425 {
}
