// Stand-in for Minecraft's net.minecraft.entity.effect.StatusEffectInstance (intermediary class_1293): an
// effect on an entity with its remaining duration (-1: infinite) and amplifier.
package net.minecraft;

public class class_1293 {
    private final class_6880<class_1291> type;
    private int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean showParticles;
    private final boolean showIcon;

    public class_1293(class_6880<class_1291> type, int duration, int amplifier, boolean ambient, boolean showParticles,
            boolean showIcon) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.showParticles = showParticles;
        this.showIcon = showIcon;
    }

    public class_6880<class_1291> method_5579() {
        return type;
    }

    public int method_5584() {
        return duration;
    }

    public int method_5578() {
        return amplifier;
    }

    /** Counts one tick down; false once the effect has run out. */
    public boolean method_5585(class_1309 entity, Runnable overwriteCallback) {
        // Unlike the game, which also applies the effect to the entity each tick and can swap in a
        // hidden effect through overwriteCallback, this stub ignores both arguments and only
        // counts down. An infinite duration of -1 stays -1, so it never ends.
        if (duration > 0) {
            duration--;
        }
        return duration != 0;
    }

    public class_2487 method_5582(class_2487 nbt) {
        nbt.method_10582("id", type.method_40230().map(key -> key.method_29177().toString()).orElse(""));
        nbt.method_10569("duration", duration);
        nbt.method_10569("amplifier", amplifier);
        nbt.method_10556("ambient", ambient);
        nbt.method_10556("show_particles", showParticles);
        nbt.method_10556("show_icon", showIcon);
        return nbt;
    }

    public static class_1293 method_5583(class_2487 nbt) {
        class_2960 id = class_2960.method_12829(nbt.method_10558("id"));
        if (id == null) {
            return null;
        }
        return class_5455.INSTANCE.<class_1291>method_30530(class_7924.field_41208).method_55841(id)
                .map(type -> new class_1293(type, nbt.method_10550("duration"), nbt.method_10550("amplifier"),
                        nbt.method_10577("ambient"), nbt.method_10577("show_particles"), nbt.method_10577("show_icon")))
                .orElse(null);
    }

    @Override
    public String toString() {
        return type.method_40230().map(key -> key.method_29177().toString()).orElse("?") + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}
