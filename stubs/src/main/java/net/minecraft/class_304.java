// Stand-in for Minecraft's net.minecraft.client.option.KeyBinding (intermediary class_304): a key binding with
// its pressed state and the count of presses not yet handled. No keyboard: a test presses a key through
// setPressed and setTimesPressed, and finds a binding by its translation key with byId.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_304 {
    private static final Map<String, class_304> KEYS_BY_ID = new ConcurrentHashMap<>();

    private final String translationKey;
    private final class_3675.class_306 defaultKey;
    private final String category;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.defaultKey = type.method_1447(code);
        this.category = category;
        KEYS_BY_ID.put(translationKey, this);
    }

    /** Stand-in look-up of a binding by its translation key (the game keeps the same map), or null. */
    public static class_304 byId(String translationKey) {
        return KEYS_BY_ID.get(translationKey);
    }

    public boolean method_1434() {
        return pressed;
    }

    /** True once for each press not yet handled. */
    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    public void method_23481(boolean pressed) {
        this.pressed = pressed;
    }

    /** Stand-in: the number of presses waiting to be handled (what the keyboard handler counts up). */
    public void setTimesPressed(int timesPressed) {
        this.timesPressed = Math.max(0, timesPressed);
    }
}
