// Stand-in for Minecraft's net.minecraft.entity.data.TrackedDataHandlerRegistry (intermediary class_2943).
package net.minecraft;

public final class class_2943 {
    /**
     * Handlers carry no packet codec, unlike the game's.
     */
    public static final class_2941<Boolean> field_13323 = new class_2941<>() {
    };
    public static final class_2941<String> field_13326 = new class_2941<>() {
    };

    private class_2943() {
    }
}
