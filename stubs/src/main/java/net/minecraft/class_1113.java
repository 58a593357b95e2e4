// Stand-in for Minecraft's net.minecraft.client.sound.SoundInstance (intermediary class_1113): a sound to play.
package net.minecraft;

public interface class_1113 {
}
