// Stand-in for Minecraft's net.minecraft.client.render.GameRenderer (intermediary class_757): no world is
// rendered; it keeps the camera and answers the field of view (70 degrees, the default option).
package net.minecraft;

public class class_757 {
    private static final double DEFAULT_FOV = 70.0;

    private final class_4184 camera = new class_4184();

    public double method_3196(class_4184 camera, float tickDelta, boolean changingFov) {
        // Fixed here, whatever the field of view option or any effect would give in the game.
        return DEFAULT_FOV;
    }

    public class_4184 method_19418() {
        return camera;
    }
}
