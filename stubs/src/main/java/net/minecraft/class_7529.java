// Stand-in for Minecraft's net.minecraft.client.gui.widget.EditBoxWidget (intermediary class_7529): a
// multi-line text box that keeps its text (cut to its maximum length) and tells its listener when the text
// changes. It draws its text, or its placeholder when empty.
package net.minecraft;

import java.util.function.Consumer;

public class class_7529 extends class_339 {
    private final class_327 textRenderer;
    private final class_2561 placeholder;
    private String text = "";
    private int maxLength = Integer.MAX_VALUE;
    private Consumer<String> changeListener = text -> {
    };

    public class_7529(class_327 textRenderer, int x, int y, int width, int height, class_2561 placeholder, class_2561 message) {
        super(x, y, width, height, message);
        this.textRenderer = textRenderer;
        this.placeholder = placeholder;
    }

    public void method_44400(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        changeListener.accept(this.text);
    }

    public String method_44405() {
        return text;
    }

    public void method_44401(Consumer<String> changeListener) {
        this.changeListener = changeListener;
    }

    public void method_44402(int maxLength) {
        if (maxLength < 0) {
            throw new IllegalArgumentException("Character limit cannot be negative");
        }
        this.maxLength = maxLength;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        if (text.isEmpty()) {
            context.method_51439(textRenderer, placeholder, method_46426() + 4, method_46427() + 4, 0xCCCCCC, false);
            return;
        }
        int y = method_46427() + 4;
        // Lines break only at newlines here; the game also wraps long lines to the box's width.
        for (String line : text.split("\n", -1)) {
            context.method_51433(textRenderer, line, method_46426() + 4, y, 0xE0E0E0, false);
            y += textRenderer.field_2000;
        }
    }
}
