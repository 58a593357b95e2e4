// Stand-in for Minecraft's net.minecraft.entity.ai.goal.ActiveTargetGoal (intermediary class_1400): picks
// the closest entity of a class within 16 blocks that the mob may target and makes it the mob's target.
// No line-of-sight or path check.
package net.minecraft;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.function.Predicate;

public class class_1400<T extends class_1309> extends class_1352 {
    /**
     * Fixed at 16 blocks, where the game's goal reads the mob's follow range attribute.
     */
    private static final double FOLLOW_RANGE = 16.0;
    private final class_1308 mob;
    private final Class<T> targetClass;
    private final int reciprocalChance;
    private final Predicate<class_1309> targetPredicate;
    private class_1309 targetEntity;

    /**
     * checkVisibility and checkCanNavigate are ignored here, unlike the game, where they require
     * sight of the target and a path to it.
     */
    public class_1400(class_1308 mob, Class<T> targetClass, int reciprocalChance, boolean checkVisibility,
            boolean checkCanNavigate, Predicate<class_1309> targetPredicate) {
        this.mob = mob;
        this.targetClass = targetClass;
        this.reciprocalChance = reciprocalChance;
        this.targetPredicate = targetPredicate;
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18408));
    }

    @Override
    public boolean method_6264() {
        if (reciprocalChance > 0 && mob.method_59922().method_43048(reciprocalChance) != 0) {
            return false;
        }
        class_1937 world = mob.method_37908();
        if (world == null) {
            return false;
        }
        targetEntity = world.method_8390(targetClass, mob.method_5829().method_1014(FOLLOW_RANGE), this::canTarget)
                .stream()
                .min(Comparator.comparingDouble(mob::method_5858))
                .orElse(null);
        return targetEntity != null;
    }

    private boolean canTarget(class_1309 candidate) {
        return candidate != mob
                && candidate.method_5805()
                && mob.method_5858(candidate) <= FOLLOW_RANGE * FOLLOW_RANGE
                && mob.method_18395(candidate)
                && mob.method_5973(candidate.method_5864())
                && (targetPredicate == null || targetPredicate.test(candidate));
    }

    @Override
    public boolean method_6266() {
        class_1309 target = mob.method_5968();
        return target != null && target.method_5805() && mob.method_18395(target)
                && mob.method_5858(target) <= FOLLOW_RANGE * FOLLOW_RANGE;
    }

    @Override
    public void method_6269() {
        mob.method_5980(targetEntity);
    }

    @Override
    public void method_6270() {
        mob.method_5980(null);
        targetEntity = null;
    }
}
