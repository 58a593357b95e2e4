// Stand-in for Minecraft's net.minecraft.network.packet.s2c.play.GameMessageS2CPacket (intermediary class_7439):
// a message for the player's chat, or for its action bar (overlay).
package net.minecraft;

public record class_7439(class_2561 content, boolean overlay) implements class_2596<Object> {
}
