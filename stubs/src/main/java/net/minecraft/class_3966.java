// Stand-in for Minecraft's net.minecraft.util.hit.EntityHitResult (intermediary class_3966): where a player's
// aim hits an entity. Fabric passes null for a plain use of an entity; nothing here makes one.
package net.minecraft;

public class class_3966 {
}
