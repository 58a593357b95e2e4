// Stand-in for Minecraft's net.minecraft.client.render.Camera (intermediary class_4184): the point of view of
// the rendered world (no world is rendered here).
package net.minecraft;

public class class_4184 {
}
