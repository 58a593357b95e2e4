// Stand-in for Minecraft's net.minecraft.util.math.random.Random (intermediary class_5819).
package net.minecraft;

import java.util.Random;

public interface class_5819 {
    static class_5819 method_43049(long seed) {
        Random random = new Random(seed);
        return new class_5819() {
            @Override
            public int method_43048(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public float method_43057() {
                return random.nextFloat();
            }

            @Override
            public double method_43058() {
                return random.nextDouble();
            }
        };
    }

    int method_43048(int bound);

    float method_43057();

    double method_43058();

    default int method_39332(int min, int max) {
        return min + method_43048(max - min + 1);
    }
}
