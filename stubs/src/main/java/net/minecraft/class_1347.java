// Stand-in for Minecraft's net.minecraft.entity.ai.goal.SwimGoal (intermediary class_1347): keeps a mob
// afloat by jumping while it is in water or lava.
package net.minecraft;

import java.util.EnumSet;

public class class_1347 extends class_1352 {
    private final class_1308 mob;

    public class_1347(class_1308 mob) {
        this.mob = mob;
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18407));
    }

    @Override
    public boolean method_6264() {
        return mob.method_5799() || mob.method_5771();
    }

    @Override
    public void method_6268() {
        if (mob.method_59922().method_43057() < 0.8F) {
            mob.method_5993().method_6233();
        }
    }
}
