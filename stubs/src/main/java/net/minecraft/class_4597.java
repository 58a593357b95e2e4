// Stand-in for Minecraft's net.minecraft.client.render.VertexConsumerProvider (intermediary class_4597): where
// rendered vertices go. Nothing is rendered here.
package net.minecraft;

public interface class_4597 {
}
