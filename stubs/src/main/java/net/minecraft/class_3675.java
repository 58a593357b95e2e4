// Stand-in for Minecraft's net.minecraft.client.util.InputUtil (intermediary class_3675): the kinds of input
// keys and a key of a kind with its code. No keyboard or mouse is read.
package net.minecraft;

public final class class_3675 {
    private class_3675() {
    }

    /** A key: its kind and its code (GLFW key code or mouse button). */
    public static final class class_306 {
        private final class_307 type;
        private final int code;

        private class_306(class_307 type, int code) {
            this.type = type;
            this.code = code;
        }
    }

    public enum class_307 {
        field_1668,
        field_1672;

        /**
         * A new key on every call; the game caches one per code.
         */
        public class_306 method_1447(int code) {
            return new class_306(this, code);
        }
    }
}
