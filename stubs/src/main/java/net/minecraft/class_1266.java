// Stand-in for Minecraft's net.minecraft.world.LocalDifficulty (intermediary class_1266): the difficulty at
// a place as the game computes it on normal difficulty, from the time of day alone (nothing inhabited,
// full moon).
package net.minecraft;

public class class_1266 {
    private final float localDifficulty;

    public class_1266(long timeOfDay) {
        float dayFactor = Math.max(0.0F, Math.min((timeOfDay - 72000.0F) / 1440000.0F, 1.0F)) * 0.25F;
        float moonFactor = Math.min(0.25F, dayFactor);
        this.localDifficulty = 2 * (0.75F + dayFactor + moonFactor);
    }

    public float method_5457() {
        return localDifficulty;
    }
}
