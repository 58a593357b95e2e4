// Stand-in for Minecraft's net.minecraft.text.Style (intermediary class_2583).
package net.minecraft;

/**
 * Only color, click event and underline are kept, unlike the game's Style, which also has bold,
 * italic, font and other fields.
 */
public record class_2583(class_124 color, class_2558 clickEvent, Boolean underlined) {
    public static final class_2583 EMPTY = new class_2583(null, null, null);

    public class_2583 method_10977(class_124 color) {
        return new class_2583(color, clickEvent, underlined);
    }

    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(color, clickEvent, underlined);
    }

    public class_2583 method_30938(Boolean underlined) {
        return new class_2583(color, clickEvent, underlined);
    }
}
