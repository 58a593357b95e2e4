// Stand-in for Minecraft's net.minecraft.client.gui.widget.TextFieldWidget (intermediary class_342): a one-line
// text field that keeps its text (cut to its maximum length) and tells its listener when the text changes.
// It draws its text, or its placeholder when empty. No keyboard: a test sets the text with method_1852.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private boolean editable = true;
    private Consumer<String> changedListener;
    private class_2561 placeholder;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
        this.textRenderer = textRenderer;
    }

    /**
     * Keeps no cursor, unlike the game's setText, which also moves the cursor to the end.
     */
    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        onChanged(this.text);
    }

    public String method_1882() {
        return text;
    }

    public void method_1863(Consumer<String> changedListener) {
        this.changedListener = changedListener;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            onChanged(text);
        }
    }

    public void method_1888(boolean editable) {
        this.editable = editable;
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    private void onChanged(String newText) {
        if (changedListener != null) {
            changedListener.accept(newText);
        }
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int textY = method_46427() + (method_25364() - 8) / 2;
        if (text.isEmpty() && placeholder != null) {
            context.method_51439(textRenderer, placeholder, method_46426() + 4, textY, 0x707070, true);
        } else {
            context.method_51433(textRenderer, text, method_46426() + 4, textY, editable ? 0xE0E0E0 : 0x707070, true);
        }
    }
}
