// Stand-in for Minecraft's net.minecraft.world.border.WorldBorder (intermediary class_2784): the square the
// world ends at, the vanilla default size around 0, 0.
package net.minecraft;

public class class_2784 {
    private final double centerX = 0.0;
    private final double centerZ = 0.0;
    /**
     * Fixed here; the game's border can move and change size.
     */
    private final double size = 5.9999968E7;

    public boolean method_11952(class_2338 pos) {
        double half = size / 2.0;
        return pos.method_10263() + 1 > centerX - half && pos.method_10263() < centerX + half
                && pos.method_10260() + 1 > centerZ - half && pos.method_10260() < centerZ + half;
    }
}
