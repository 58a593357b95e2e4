// Stand-in for Minecraft's net.minecraft.client.render.entity.model.EntityModel (intermediary class_583): the
// model of an entity kind (no geometry here).
package net.minecraft;

public abstract class class_583<T extends class_1297> {
}
