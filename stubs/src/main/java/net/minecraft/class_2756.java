// Stand-in for Minecraft's net.minecraft.block.enums.DoubleBlockHalf (intermediary class_2756).
package net.minecraft;

/**
 * Unlike the game's, not StringIdentifiable; only toString gives its name.
 */
public enum class_2756 {
    field_12609("upper"),
    field_12607("lower");

    private final String name;

    class_2756(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
