// Stand-in for Minecraft's net.minecraft.client.font.TextRenderer (intermediary class_327): measures and wraps
// text. No font: each character is 6 pixels wide (the default font's usual advance) and a line 9 high.
// Drawing draws nothing; the texts drawn in the world (method_27521: labels above entities) are kept
// (drawnInWorld, in drawing order) until the next frame starts, so that a test can read them.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.joml.Matrix4f;

public class class_327 {
    private static final int CHAR_WIDTH = 6;

    public final int field_2000 = 9;
    private final List<String> drawnInWorld = new ArrayList<>();

    public int method_1727(String text) {
        // Every character is 6 pixels, unlike the game's font, where the width depends on the
        // glyph and on bold style.
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int method_27525(class_5348 text) {
        return method_1727(text.getString());
    }

    public int method_30880(class_5481 text) {
        return method_1727(text.asString());
    }

    /** The longest start of the text that fits in the width. */
    public String method_27523(String text, int width) {
        int chars = Math.max(0, width / CHAR_WIDTH);
        return text.codePointCount(0, text.length()) <= chars ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** Splits the text into lines of at most the width, at spaces where it can and at line breaks. */
    public List<class_5481> method_1728(class_5348 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        int maxChars = Math.max(1, width / CHAR_WIDTH);
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (rest.codePointCount(0, rest.length()) > maxChars) {
                int limit = rest.offsetByCodePoints(0, maxChars);
                int cut = rest.lastIndexOf(' ', limit);
                String line = cut > 0 ? rest.substring(0, cut) : rest.substring(0, limit);
                lines.add(orderedText(line));
                rest = cut > 0 ? rest.substring(cut + 1) : rest.substring(limit);
            }
            lines.add(orderedText(rest));
        }
        return lines;
    }

    private static class_5481 orderedText(String line) {
        return () -> line;
    }

    /** Draws nothing but keeps the text; returns the x after the text, as the game does. */
    public int method_27521(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                            class_4597 vertexConsumers, class_6415 layerType, int backgroundColor, int light) {
        drawnInWorld.add(text);
        return (int) x + method_1727(text) + (shadow ? 1 : 0);
    }

    /** Stand-in: the texts drawn in the world since the frame started, in drawing order. */
    public List<String> drawnInWorld() {
        return Collections.unmodifiableList(drawnInWorld);
    }

    /** Stand-in: a new frame starts. */
    public void clearDrawnInWorld() {
        drawnInWorld.clear();
    }

    public enum class_6415 {
        field_33993,
        field_33994
    }
}
