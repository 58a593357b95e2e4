// Stand-in for Minecraft's net.minecraft.text.OrderedText (intermediary class_5481): a line of text as the
// renderer takes it. The game visits its characters one by one with their style; the stand-in gives the
// characters as a string (asString).
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
    class_5481 field_26385 = () -> "";

    String asString();
}
