// Stand-in for Minecraft's net.minecraft.client.gui.DrawContext (intermediary class_332): what screens and the
// HUD draw with. Nothing is drawn: textures, fills and scissors are dropped, but each text drawn is kept
// (drawnText, in drawing order) until the next frame starts (the client clears it) or a screen's background
// covers it, so that a test can read what a screen or the HUD shows.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class class_332 {
    private final class_310 client;
    private final class_4587 matrices = new class_4587();
    private final List<String> drawnText = new ArrayList<>();

    public class_332(class_310 client) {
        this.client = client;
    }

    /** Stand-in: the texts drawn since the frame started, in drawing order. */
    public List<String> drawnText() {
        return Collections.unmodifiableList(drawnText);
    }

    /** Stand-in: a new frame starts, or a screen's background covers what was drawn. */
    public void clearDrawnText() {
        drawnText.clear();
    }

    private int text(class_327 textRenderer, String text, int x, boolean shadow) {
        drawnText.add(text);
        return x + textRenderer.method_1727(text) + (shadow ? 1 : 0);
    }

    public int method_51421() {
        return class_310.SCALED_WIDTH;
    }

    public int method_51443() {
        return class_310.SCALED_HEIGHT;
    }

    public class_4587 method_51448() {
        return matrices;
    }

    public int method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        return text == null ? 0 : text(textRenderer, text, x, shadow);
    }

    public int method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        return text(textRenderer, text.getString(), x, shadow);
    }

    public int method_51430(class_327 textRenderer, class_5481 text, int x, int y, int color, boolean shadow) {
        return text(textRenderer, text.asString(), x, shadow);
    }

    public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        return method_51433(textRenderer, text, x, y, color, true);
    }

    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
        method_51433(textRenderer, text, centerX - textRenderer.method_1727(text) / 2, y, color, true);
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        method_51439(textRenderer, text, centerX - textRenderer.method_27525(text) / 2, y, color, true);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
    }

    public void method_44380() {
    }

    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
    }

    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }

    public void method_52706(class_2960 texture, int x, int y, int width, int height) {
    }

    public void method_52708(class_2960 texture, int textureWidth, int textureHeight, int u, int v, int x, int y, int width, int height) {
    }
}
