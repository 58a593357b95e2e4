// Stand-in for Minecraft's net.minecraft.entity.ai.goal.MeleeAttackGoal (intermediary class_1366): walks
// to the mob's target and hits it once it is within reach, every 20 ticks.
package net.minecraft;

import java.util.EnumSet;

public class class_1366 extends class_1352 {
    private final class_1314 mob;
    private final double speed;
    private final boolean pauseWhenMobIdle;
    private int cooldown;

    public class_1366(class_1314 mob, double speed, boolean pauseWhenMobIdle) {
        this.mob = mob;
        this.speed = speed;
        this.pauseWhenMobIdle = pauseWhenMobIdle;
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    /**
     * Starts on any living target, unlike the game's goal, which also needs a path to the target
     * or the target in reach.
     */
    @Override
    public boolean method_6264() {
        class_1309 target = mob.method_5968();
        return target != null && target.method_5805();
    }

    @Override
    public boolean method_6266() {
        class_1309 target = mob.method_5968();
        if (target == null || !target.method_5805() || target.method_7325()) {
            return false;
        }
        return !pauseWhenMobIdle || !mob.method_5942().method_6357() || isWithinReach(target);
    }

    @Override
    public void method_6269() {
        mob.method_5942().method_6335(mob.method_5968(), speed);
        cooldown = 0;
    }

    @Override
    public void method_6270() {
        mob.method_5942().method_6340();
    }

    @Override
    public void method_6268() {
        class_1309 target = mob.method_5968();
        if (target == null) {
            return;
        }
        mob.method_5988().method_6226(target, 30.0F, 30.0F);
        if (mob.method_5942().method_6357() && !isWithinReach(target)) {
            mob.method_5942().method_6335(target, speed);
        }
        cooldown = Math.max(cooldown - 1, 0);
        if (cooldown == 0 && isWithinReach(target)) {
            cooldown = 20;
            mob.method_6121(target);
        }
    }

    private boolean isWithinReach(class_1309 target) {
        double reach = mob.method_5864().method_17685() * 2.0F + target.method_5864().method_17685();
        return mob.method_5858(target) <= reach * reach;
    }
}
