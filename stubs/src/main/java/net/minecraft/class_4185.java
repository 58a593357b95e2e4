// Stand-in for Minecraft's net.minecraft.client.gui.widget.ButtonWidget (intermediary class_4185): a button
// that runs its press action when clicked (or when a test calls method_25306). It draws its message.
package net.minecraft;

import java.util.function.Supplier;

public class class_4185 extends class_339 {
    public static final class_7841 field_40754 = Supplier::get;

    private final class_4241 onPress;
    private final class_7841 narrationSupplier;

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress, class_7841 narrationSupplier) {
        super(x, y, width, height, message);
        this.onPress = onPress;
        this.narrationSupplier = narrationSupplier;
    }

    public void method_25306() {
        onPress.onPress(this);
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        method_25306();
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        class_327 textRenderer = class_310.method_1551().field_1772;
        // Draws only the centred message, with no button sprite under it, unlike the game's
        // button.
        context.method_27534(textRenderer, method_25369(), method_46426() + method_25368() / 2, method_46427() + (method_25364() - 8) / 2,
                field_22763 ? 0xFFFFFF : 0xA0A0A0);
    }

    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    @FunctionalInterface
    public interface class_7841 {
        class_5250 createNarrationMessage(Supplier<class_5250> textSupplier);
    }

    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        public class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public class_4185 method_46431() {
            // The button always gets the default narration here, because this builder has no
            // setter for a narration supplier or tooltip as the game's builder does.
            return new class_4185(x, y, width, height, message, onPress, field_40754);
        }
    }
}
