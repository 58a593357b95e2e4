/*
 * Attaches quest roles to every class_1308 mob: threat target or ambush spawn, escort-controlled
 * fighter, owned companion, and holder of a quest id or rumor. Each role's state is kept in
 * `@Unique` fields, and most of it is also mirrored into data-tracker entries, with the empty
 * string meaning unset. Getters read the field first and fall back to the tracked value. Injected
 * goals and tick hooks use this state to steer movement, swimming and melee. Hooks on target
 * setting and target-type checks block targets that the current role forbids. NBT hooks save and
 * restore the state, and a conversion hook carries it over to the mob that replaces this one.
 */
package net.norsario.mixin;

import java.util.EnumSet;
import java.util.UUID;

import net.norsario.quest.QuestCompanion;
import net.norsario.quest.QuestEscortCompanion;
import net.norsario.quest.QuestGiver;
import net.norsario.quest.QuestMobQuestGiver;
import net.norsario.quest.QuestThreatTarget;
import net.norsario.quest.QuestThreatTargetSpawner;
import net.norsario.quest.dialogue.QuestDialogueFocusManager;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1347;
import net.minecraft.class_1352;
import net.minecraft.class_1355;
import net.minecraft.class_1366;
import net.minecraft.class_1400;
import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5134;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Because the mixin applies to class_1308 itself, any mob of that type or a subtype can be cast to
 * the four quest interfaces; the conversion hook and the static goal helpers rely on this.
 */
@Mixin(class_1308.class)
public abstract class MobEntityMixin extends class_1309 implements QuestThreatTarget, QuestEscortCompanion, QuestCompanion, QuestMobQuestGiver {
    /**
     * Goal selector that receives the villager-targeting class_1400 goal in the goal-registration
     * hook.
     */
    @Shadow
    protected class_1355 field_6185;

    /**
     * Goal selector that receives the swim, return-to-wait and melee goals in the
     * goal-registration hook.
     */
    @Shadow
    protected class_1355 field_6201;

    @Unique
    private static final class_2940<String> MEBAHEL_RPG_MERCY_QUEST_ID = class_2945.method_12791(class_1308.class, class_2943.field_13326);

    @Unique
    private static final class_2940<String> MEBAHEL_RPG_THREAT_QUEST_ID = class_2945.method_12791(class_1308.class, class_2943.field_13326);

    @Unique
    private static final class_2940<String> MEBAHEL_RPG_THREAT_QUEST_GIVER_UUID = class_2945.method_12791(class_1308.class, class_2943.field_13326);

    @Unique
    private static final class_2940<Boolean> MEBAHEL_RPG_AMBUSH_SPAWNED = class_2945.method_12791(class_1308.class, class_2943.field_13323);

    @Unique
    private static final class_2940<String> MEBAHEL_RPG_AMBUSH_TARGET_UUID = class_2945.method_12791(class_1308.class, class_2943.field_13326);

    @Unique
    private static final class_2940<String> MEBAHEL_RPG_AMBUSH_OWNER_PLAYER_UUID = class_2945.method_12791(class_1308.class, class_2943.field_13326);

    @Unique
    private static final class_2940<String> MEBAHEL_RPG_COMPANION_OWNER_UUID = class_2945.method_12791(class_1308.class, class_2943.field_13326);

    @Unique
    private static final class_2940<Boolean> MEBAHEL_RPG_COMPANION_FOLLOWING = class_2945.method_12791(class_1308.class, class_2943.field_13323);

    @Unique
    private static final class_2940<String> MEBAHEL_RPG_MOB_QUEST_ID = class_2945.method_12791(class_1308.class, class_2943.field_13326);

    @Unique
    private static final class_2940<String> MEBAHEL_RPG_MOB_RUMOR_QUEST_ID = class_2945.method_12791(class_1308.class, class_2943.field_13326);

    @Unique
    private static final class_2940<String> MEBAHEL_RPG_MOB_RUMOR_ID = class_2945.method_12791(class_1308.class, class_2943.field_13326);

    /**
     * Threat, ambush and companion fields are the primary copies; the matching tracker entries are
     * written alongside them by the setters and by the NBT read.
     */
    @Unique
    private class_2960 norsario$threatQuestId;

    @Unique
    private UUID norsario$threatQuestGiverUuid;

    @Unique
    private boolean norsario$threatPacified;

    @Unique
    private boolean norsario$ambushSpawned;
    @Unique
    private UUID norsario$ambushTargetUuid;
    @Unique
    private UUID norsario$ambushOwnerPlayerUuid;
    /**
     * The escort fields have no tracker mirror, so escort state exists only in these fields and in
     * NBT.
     */
    @Unique
    private UUID norsario$escortPlayerUuid;
    @Unique
    private UUID norsario$escortAllowedTargetUuid;
    @Unique
    private UUID norsario$companionOwnerUuid;
    @Unique
    private boolean norsario$companionFollowing;
    @Unique
    private class_2960 norsario$mobQuestId;
    @Unique
    private class_2960 norsario$mobRumorQuestId;
    /**
     * Starts as "" rather than null so that the rumor getter and `hasMobRumor` can call `isBlank`
     * without a null check.
     */
    @Unique
    private String norsario$mobRumorId = "";
    /**
     * Block the companion stays near while not following; null means it has not been recorded yet,
     * and the tick hook and return goal fill it in from the current block.
     */
    @Unique
    private class_2338 norsario$companionWaitPos;
    /**
     * Minimum upward speed forced on a following companion each tick while method_5869 reports
     * true.
     */
    @Unique
    private static final double MEBAHEL_RPG_COMPANION_SWIM_UPWARD_VELOCITY = 0.08;

    protected MobEntityMixin(class_1299<? extends class_1309> entityType, class_1937 world) {
        super(entityType, world);
    }

    /**
     * Gives each key its default value so that later `method_12789` reads never meet an undefined
     * entry; the "" and false values here are exactly what the getters treat as unset.
     */
    @Inject(method = "method_5693", at = @At("TAIL"))
    private void norsario$initDataTracker(class_2945.class_9222 builder, CallbackInfo ci) {
        builder.method_56912(MEBAHEL_RPG_MERCY_QUEST_ID, "");
        builder.method_56912(MEBAHEL_RPG_THREAT_QUEST_ID, "");
        builder.method_56912(MEBAHEL_RPG_THREAT_QUEST_GIVER_UUID, "");
        builder.method_56912(MEBAHEL_RPG_AMBUSH_SPAWNED, false);
        builder.method_56912(MEBAHEL_RPG_AMBUSH_TARGET_UUID, "");
        builder.method_56912(MEBAHEL_RPG_AMBUSH_OWNER_PLAYER_UUID, "");
        builder.method_56912(MEBAHEL_RPG_COMPANION_OWNER_UUID, "");
        builder.method_56912(MEBAHEL_RPG_COMPANION_FOLLOWING, false);
        builder.method_56912(MEBAHEL_RPG_MOB_QUEST_ID, "");
        builder.method_56912(MEBAHEL_RPG_MOB_RUMOR_QUEST_ID, "");
        builder.method_56912(MEBAHEL_RPG_MOB_RUMOR_ID, "");
    }

    /**
     * Runs after the mob has registered its own goals, so these are added on top of them; lower
     * numbers are higher priority, so swimming (1) outranks returning to the wait spot (2), which
     * outranks melee (4).
     */
    @Inject(method = "method_5959", at = @At("TAIL"))
    private void norsario$addAmbushVillagerTargetGoal(CallbackInfo ci) {
        this.field_6201.method_6277(1, new QuestEscortSwimGoal((class_1308) (Object) this));

        // Only class_1314 mobs get the return and melee goals, because both goals are built on
        // class_1314 and use its navigation.
        if ((Object) this instanceof class_1314 pathAwareEntity) {
            this.field_6201.method_6277(2, new QuestCompanionReturnToWaitGoal(pathAwareEntity, 1.1D));
            this.field_6201.method_6277(4, new QuestCombatMeleeAttackGoal(pathAwareEntity, 1.2D, true));
        }

        // The predicate reads the live fields each time a candidate is checked, so this
        // villager-targeting goal switches on as soon as a mob is marked as an ambush spawn and
        // switches off while any escort player is set.
        this.field_6185.method_6277(2, new class_1400<>((class_1308) (Object) this, class_1646.class, 10, true, false, target -> {
            return this.norsario$ambushSpawned && !this.norsario$isEscortCombatControlled();
        }));
    }

    /**
     * Swim goal limited to escort-controlled mobs and companions; other mobs keep whatever
     * swimming behaviour they already have.
     */
    @Unique
    private static final class QuestEscortSwimGoal extends class_1347 {
        private final class_1308 questMob;

        private QuestEscortSwimGoal(class_1308 mob) {
            super(mob);
            this.questMob = mob;
        }

        @Override
        public boolean method_6264() {
            // Starts only when the mob is escorted or a companion and either fluid check
            // (method_5799 or method_5771) holds.
            return isEscortOrCompanion(this.questMob) && (this.questMob.method_5799() || this.questMob.method_5771());
        }

        @Override
        public boolean method_6266() {
            // Re-evaluates the start condition, so the goal stops once the mob leaves the fluid or
            // loses its escort or companion role.
            return this.method_6264();
        }

        @Override
        public void method_6268() {
            // Drives the jump control every tick while the goal runs, which keeps the mob rising.
            this.questMob.method_5993().method_6233();
        }

        /**
         * A mob with an escort player set counts even if it is not a companion, and the reverse
         * also holds.
         */
        private static boolean isEscortOrCompanion(class_1308 mob) {
            return (mob instanceof QuestEscortCompanion escortCompanion && escortCompanion.norsario$isEscortCombatControlled())
                || (mob instanceof QuestCompanion companion && companion.norsario$isCompanion());
        }
    }

    /**
     * Applies only to a companion that is following and for which method_5869 is true; waiting
     * companions are left alone.
     */
    @Inject(method = "method_5773", at = @At("TAIL"))
    private void norsario$keepFollowingCompanionAfloat(CallbackInfo ci) {
        if (!this.norsario$isCompanionFollowing() || !this.method_5869()) {
            return;
        }

        class_243 velocity = this.method_18798();
        // Only raises vertical speed and never lowers it: a mob moving at y = -0.1 is set to 0.08,
        // while one rising at 0.2 keeps its 0.2; the horizontal components pass through unchanged.
        if (velocity.field_1351 < MEBAHEL_RPG_COMPANION_SWIM_UPWARD_VELOCITY) {
            this.method_18800(velocity.field_1352, MEBAHEL_RPG_COMPANION_SWIM_UPWARD_VELOCITY, velocity.field_1350);
        }
    }

    /**
     * Copies quest state from this mob to the mob returned by method_29243, so that roles survive
     * the replacement.
     */
    @Inject(method = "method_29243", at = @At("RETURN"))
    private <T extends class_1308> void norsario$transferQuestDataAfterConversion(class_1299<T> entityType, boolean keepEquipment, CallbackInfoReturnable<T> cir) {
        T convertedMob = cir.getReturnValue();
        class_1308 originalMob = (class_1308) (Object) this;
        // Skips the copy when nothing was returned, when the returned mob is this same instance,
        // or off the server world, because the spawner registry update needs a class_3218.
        if (convertedMob == null || convertedMob == originalMob || !(originalMob.method_37908() instanceof class_3218 serverWorld)) {
            return;
        }

        QuestThreatTarget originalThreat = (QuestThreatTarget) originalMob;
        QuestThreatTarget convertedThreat = (QuestThreatTarget) convertedMob;
        // Threat data is copied as one block when any of the three markers is present, and the
        // spawner is then told to track the new mob under this mob's UUID.
        boolean carriesThreatData = originalThreat.norsario$isQuestThreatTarget()
            || originalThreat.norsario$getMercyQuestId() != null
            || originalThreat.norsario$isAmbushSpawned();

        if (carriesThreatData) {
            convertedThreat.norsario$setThreatTarget(
                originalThreat.norsario$getThreatQuestId(),
                originalThreat.norsario$getThreatQuestGiverUuid(),
                originalThreat.norsario$isThreatPacified()
            );
            // The mercy id is copied here even though `setThreatTarget` does not carry it, because
            // the mercy id lives only in the tracker.
            convertedThreat.norsario$setMercyQuestId(originalThreat.norsario$getMercyQuestId());
            convertedThreat.norsario$setAmbushSpawned(originalThreat.norsario$isAmbushSpawned());
            convertedThreat.norsario$setAmbushTargetUuid(originalThreat.norsario$getAmbushTargetUuid());
            convertedThreat.norsario$setAmbushOwnerPlayerUuid(originalThreat.norsario$getAmbushOwnerPlayerUuid());
            QuestThreatTargetSpawner.replaceConvertedThreatTarget(serverWorld, originalMob.method_5667(), convertedMob);
        }

        QuestCompanion originalCompanion = (QuestCompanion) originalMob;
        if (originalCompanion.norsario$isCompanion()) {
            QuestCompanion convertedCompanion = (QuestCompanion) convertedMob;
            convertedCompanion.norsario$setCompanion(
                originalCompanion.norsario$getCompanionOwnerUuid(),
                originalCompanion.norsario$isCompanionFollowing()
            );
            // `setCompanion` resets the wait position from the new mob's own block, so the
            // original wait position must be applied after that call to overwrite it.
            convertedCompanion.norsario$setCompanionWaitPos(originalCompanion.norsario$getCompanionWaitPos());
        }

        QuestEscortCompanion originalEscort = (QuestEscortCompanion) originalMob;
        if (originalEscort.norsario$isEscortCombatControlled()) {
            QuestEscortCompanion convertedEscort = (QuestEscortCompanion) convertedMob;
            convertedEscort.norsario$setEscortCombatControl(
                originalEscort.norsario$getEscortingPlayerUuid(),
                originalEscort.norsario$getEscortAllowedTargetUuid()
            );
        }

        QuestMobQuestGiver originalQuestGiver = (QuestMobQuestGiver) originalMob;
        QuestMobQuestGiver convertedQuestGiver = (QuestMobQuestGiver) convertedMob;
        // The mob quest id is copied unconditionally, so a null id clears the converted mob's id.
        convertedQuestGiver.norsario$setMobQuestId(originalQuestGiver.norsario$getMobQuestId());
        if (originalQuestGiver.norsario$hasMobRumor()) {
            convertedQuestGiver.norsario$setMobRumor(
                originalQuestGiver.norsario$getMobRumorQuestId(),
                originalQuestGiver.norsario$getMobRumorId()
            );
        }
    }

    /**
     * Keeps a waiting companion near its wait block from the tick hook, while following companions
     * are ignored.
     */
    @Inject(method = "method_5773", at = @At("TAIL"))
    private void norsario$enforceCompanionWaitRadius(CallbackInfo ci) {
        if (!this.norsario$isCompanion() || this.norsario$isCompanionFollowing()) {
            return;
        }

        class_1308 mob = (class_1308) (Object) this;
        class_2338 waitPos = this.norsario$getCompanionWaitPos();
        // The first tick without a recorded wait spot records the current block and enforces
        // nothing until the next tick.
        if (waitPos == null) {
            this.norsario$setCompanionWaitPos(mob.method_24515());
            return;
        }

        // Kvadrerade avstånd: över 6 block flyttas moben tillbaka direkt, över 5 block går den tillbaka.
        double distanceToWait = mob.method_5707(waitPos.method_46558());
        double maxDistance = 36.0D;
        double returnDistance = 25.0D;

        // Example: at 7 blocks the squared distance is 49, which is over 36, so the mob is placed
        // back on the block centre; at 5.5 blocks it is 30.25, which falls between 25 and 36, so
        // it only walks back at speed 1.1.
        if (distanceToWait > maxDistance) {
            // The target is cleared before relocating, and navigation is stopped afterwards, so
            // that neither an old target nor an old path pulls the mob straight back out.
            mob.method_5980(null);
            mob.method_5859(waitPos.method_10263() + 0.5D, waitPos.method_10264(), waitPos.method_10260() + 0.5D);
            mob.method_5942().method_6340();
        } else if (distanceToWait > returnDistance && (Object) mob instanceof class_1314 pathAwareEntity) {
            mob.method_5980(null);
            pathAwareEntity.method_5942().method_6337(waitPos.method_10263() + 0.5D, waitPos.method_10264(), waitPos.method_10260() + 0.5D, 1.1D);
        }
    }

    /**
     * Goal that paths a waiting companion back to its wait block; it complements the tick hook,
     * which handles the 5- to 6-block band and placement.
     */
    @Unique
    private static final class QuestCompanionReturnToWaitGoal extends class_1352 {
        private final class_1314 mob;
        private final double speed;

        private QuestCompanionReturnToWaitGoal(class_1314 mob, double speed) {
            this.mob = mob;
            this.speed = speed;
            // Claims the field_18405 control, so other goals that need the same control cannot run
            // at the same time.
            this.method_6265(EnumSet.of(class_1352.class_4134.field_18405));
        }

        @Override
        public boolean method_6264() {
            // Only non-following companions qualify; following companions have no wait spot to
            // return to.
            if (!(this.mob instanceof QuestCompanion companion) || !companion.norsario$isCompanion() || companion.norsario$isCompanionFollowing()) {
                return false;
            }

            class_2338 waitPos = companion.norsario$getCompanionWaitPos();
            // Records the current block as the wait spot on first use and does not start, matching
            // the tick hook's first-tick behaviour.
            if (waitPos == null) {
                companion.norsario$setCompanionWaitPos(this.mob.method_24515());
                return false;
            }

            // Drops a target standing more than 6 blocks from the wait spot even when the goal
            // does not start, which keeps a waiting companion from chasing outward.
            this.clearTargetOutsideWaitRadius(waitPos);
            // Starts only beyond 6 blocks (squared 36); between 5 and 6 blocks the tick hook's
            // walk-back does the work instead.
            return this.mob.method_5707(waitPos.method_46558()) > 36.0D;
        }

        @Override
        public boolean method_6266() {
            if (!(this.mob instanceof QuestCompanion companion) || companion.norsario$isCompanionFollowing()) {
                return false;
            }

            class_2338 waitPos = companion.norsario$getCompanionWaitPos();
            // Once started, the goal keeps running until the mob is within 2 blocks (squared 4) or
            // navigation reports method_6357, so it brings the mob much closer than the 6-block
            // start threshold.
            return waitPos != null && this.mob.method_5707(waitPos.method_46558()) > 4.0D && !this.mob.method_5942().method_6357();
        }

        @Override
        public void method_6269() {
            // Both start and every tick issue the path again, so a wait spot that changes while
            // the goal runs is picked up on the next tick.
            this.moveToWaitPos();
        }

        @Override
        public void method_6268() {
            this.moveToWaitPos();
        }

        @Override
        public void method_6270() {
            // Stops navigation when the goal ends, so any path left over is not followed
            // afterwards.
            this.mob.method_5942().method_6340();
        }

        private void moveToWaitPos() {
            if (!(this.mob instanceof QuestCompanion companion)) {
                return;
            }

            class_2338 waitPos = companion.norsario$getCompanionWaitPos();
            if (waitPos != null) {
                this.clearTargetOutsideWaitRadius(waitPos);
                this.mob.method_5942().method_6337(waitPos.method_10263() + 0.5D, waitPos.method_10264(), waitPos.method_10260() + 0.5D, this.speed);
            }
        }

        /**
         * Measures the target's distance from the wait spot, not the mob's own distance, so a
         * nearby target is kept even while the mob is far away.
         */
        private void clearTargetOutsideWaitRadius(class_2338 waitPos) {
            class_1309 target = this.mob.method_5968();
            if (target != null && target.method_5707(waitPos.method_46558()) > 36.0D) {
                this.mob.method_5980(null);
            }
        }
    }

    /**
     * Melee is allowed only when the mob has a target and the field_23721 attribute, and is either
     * a QuestGiver or an ambush spawn; any other mob gets false here.
     */
    @Unique
    private static boolean norsario$canUseQuestCombatMelee(class_1314 mob) {
        if (mob.method_5968() == null || mob.method_5996(class_5134.field_23721) == null) {
            return false;
        }

        if (mob instanceof QuestGiver) {
            return true;
        }

        return mob instanceof QuestThreatTarget threatTarget && threatTarget.norsario$isAmbushSpawned();
    }

    /**
     * Wraps the inherited class_1366 melee logic so that it runs only when the quest condition
     * holds.
     */
    @Unique
    private static final class QuestCombatMeleeAttackGoal extends class_1366 {
        private final class_1314 questMob;

        private QuestCombatMeleeAttackGoal(class_1314 mob, double speed, boolean pauseWhenMobIdle) {
            super(mob, speed, pauseWhenMobIdle);
            this.questMob = mob;
        }

        @Override
        public boolean method_6264() {
            // The quest check runs first, and `&&` short-circuits, so the inherited check is
            // skipped for mobs that do not qualify.
            return norsario$canUseQuestCombatMelee(this.questMob) && super.method_6264();
        }

        @Override
        public boolean method_6266() {
            // Checked again on every continue call, so the attack stops as soon as the target is
            // cleared or the mob loses its qualifying role.
            return norsario$canUseQuestCombatMelee(this.questMob) && super.method_6266();
        }
    }

    /**
     * Writes each identifier or UUID only when it is set; the two booleans are always written, so
     * loading reads them back unconditionally.
     */
    @Inject(method = "method_5652", at = @At("TAIL"))
    private void norsario$writeCustomDataToNbt(class_2487 nbt, CallbackInfo ci) {
        if (this.norsario$threatQuestId != null) {
            nbt.method_10582("MebahelRpgThreatQuestId", this.norsario$threatQuestId.toString());
        }
        if (this.norsario$threatQuestGiverUuid != null) {
            nbt.method_25927("MebahelRpgThreatQuestGiverUuid", this.norsario$threatQuestGiverUuid);
        }
        nbt.method_10556("MebahelRpgThreatPacified", this.norsario$threatPacified);
        nbt.method_10556("MebahelRpgAmbushSpawned", this.norsario$ambushSpawned);
        if (this.norsario$ambushTargetUuid != null) {
            nbt.method_25927("MebahelRpgAmbushTargetUuid", this.norsario$ambushTargetUuid);
        }
        if (this.norsario$ambushOwnerPlayerUuid != null) {
            nbt.method_25927("MebahelRpgAmbushOwnerPlayerUuid", this.norsario$ambushOwnerPlayerUuid);
        }
        if (this.norsario$escortPlayerUuid != null) {
            nbt.method_25927("MebahelRpgEscortPlayerUuid", this.norsario$escortPlayerUuid);
        }
        if (this.norsario$escortAllowedTargetUuid != null) {
            nbt.method_25927("MebahelRpgEscortAllowedTargetUuid", this.norsario$escortAllowedTargetUuid);
        }
        // Following flag and wait coordinates are saved only together with an owner, so data from
        // a waiting companion is never written without its owner.
        if (this.norsario$companionOwnerUuid != null) {
            nbt.method_25927("MebahelRpgCompanionOwnerUuid", this.norsario$companionOwnerUuid);
            nbt.method_10556("MebahelRpgCompanionFollowing", this.norsario$companionFollowing);
            if (this.norsario$companionWaitPos != null) {
                nbt.method_10569("MebahelRpgCompanionWaitX", this.norsario$companionWaitPos.method_10263());
                nbt.method_10569("MebahelRpgCompanionWaitY", this.norsario$companionWaitPos.method_10264());
                nbt.method_10569("MebahelRpgCompanionWaitZ", this.norsario$companionWaitPos.method_10260());
            }
        }

        // The mercy id is read through its getter because the tracker is the only place it is
        // stored.
        class_2960 mercyQuestId = this.norsario$getMercyQuestId();
        if (mercyQuestId != null) {
            nbt.method_10582("MebahelRpgMercyQuestId", mercyQuestId.toString());
        }
        class_2960 mobQuestId = this.norsario$getMobQuestId();
        if (mobQuestId != null) {
            nbt.method_10582("MebahelRpgMobQuestId", mobQuestId.toString());
        }
        class_2960 mobRumorQuestId = this.norsario$getMobRumorQuestId();
        String mobRumorId = this.norsario$getMobRumorId();
        // The rumor pair is written when either part is present, using "" for a missing quest id
        // so that the read side can restore both keys together.
        if (mobRumorQuestId != null || !mobRumorId.isBlank()) {
            nbt.method_10582("MebahelRpgMobRumorQuestId", mobRumorQuestId == null ? "" : mobRumorQuestId.toString());
            nbt.method_10582("MebahelRpgMobRumorId", mobRumorId);
        }
    }

    /**
     * Restores quest state from NBT; it resets everything first so that an entity loading data
     * again does not keep stale values from before.
     */
    @Inject(method = "method_5749", at = @At("TAIL"))
    private void norsario$readCustomDataFromNbt(class_2487 nbt, CallbackInfo ci) {
        // The pacified flag is not cleared here, because it is overwritten below from a key that
        // is always written.
        this.norsario$threatQuestId = null;
        this.norsario$threatQuestGiverUuid = null;
        this.norsario$ambushSpawned = false;
        this.norsario$ambushTargetUuid = null;
        this.norsario$ambushOwnerPlayerUuid = null;
        this.norsario$escortPlayerUuid = null;
        this.norsario$escortAllowedTargetUuid = null;
        this.norsario$companionOwnerUuid = null;
        this.norsario$companionFollowing = false;
        this.norsario$companionWaitPos = null;
        this.norsario$mobQuestId = null;
        this.norsario$mobRumorQuestId = null;
        this.norsario$mobRumorId = "";
        // Tracker entries are reset together with the fields, because the getters fall back to the
        // tracker and would otherwise return old values.
        this.field_6011.method_12778(MEBAHEL_RPG_MERCY_QUEST_ID, "");
        this.field_6011.method_12778(MEBAHEL_RPG_THREAT_QUEST_ID, "");
        this.field_6011.method_12778(MEBAHEL_RPG_THREAT_QUEST_GIVER_UUID, "");
        this.field_6011.method_12778(MEBAHEL_RPG_AMBUSH_SPAWNED, false);
        this.field_6011.method_12778(MEBAHEL_RPG_AMBUSH_TARGET_UUID, "");
        this.field_6011.method_12778(MEBAHEL_RPG_AMBUSH_OWNER_PLAYER_UUID, "");
        this.field_6011.method_12778(MEBAHEL_RPG_COMPANION_OWNER_UUID, "");
        this.field_6011.method_12778(MEBAHEL_RPG_COMPANION_FOLLOWING, false);
        this.field_6011.method_12778(MEBAHEL_RPG_MOB_QUEST_ID, "");
        this.field_6011.method_12778(MEBAHEL_RPG_MOB_RUMOR_QUEST_ID, "");
        this.field_6011.method_12778(MEBAHEL_RPG_MOB_RUMOR_ID, "");
        if (nbt.method_10545("MebahelRpgThreatQuestId")) {
            this.norsario$threatQuestId = class_2960.method_12829(nbt.method_10558("MebahelRpgThreatQuestId"));
            // If the stored id cannot be parsed, the field stays null and the tracker entry is
            // left as "".
            this.field_6011.method_12778(MEBAHEL_RPG_THREAT_QUEST_ID, this.norsario$threatQuestId == null ? "" : this.norsario$threatQuestId.toString());
        }
        if (nbt.method_10545("MebahelRpgThreatQuestGiverUuid")) {
            this.norsario$threatQuestGiverUuid = nbt.method_25926("MebahelRpgThreatQuestGiverUuid");
            this.field_6011.method_12778(MEBAHEL_RPG_THREAT_QUEST_GIVER_UUID, this.norsario$threatQuestGiverUuid.toString());
        }
        // Both booleans are read unconditionally; a key that is absent reads as false.
        this.norsario$threatPacified = nbt.method_10577("MebahelRpgThreatPacified");
        this.norsario$ambushSpawned = nbt.method_10577("MebahelRpgAmbushSpawned");
        this.field_6011.method_12778(MEBAHEL_RPG_AMBUSH_SPAWNED, this.norsario$ambushSpawned);
        if (nbt.method_10545("MebahelRpgAmbushTargetUuid")) {
            this.norsario$ambushTargetUuid = nbt.method_25926("MebahelRpgAmbushTargetUuid");
            this.field_6011.method_12778(MEBAHEL_RPG_AMBUSH_TARGET_UUID, this.norsario$ambushTargetUuid.toString());
        }
        if (nbt.method_10545("MebahelRpgAmbushOwnerPlayerUuid")) {
            this.norsario$ambushOwnerPlayerUuid = nbt.method_25926("MebahelRpgAmbushOwnerPlayerUuid");
            this.field_6011.method_12778(MEBAHEL_RPG_AMBUSH_OWNER_PLAYER_UUID, this.norsario$ambushOwnerPlayerUuid.toString());
        }
        // The allowed target is restored only together with an escort player, and the mob's target
        // and path are then dropped so that it restarts under escort rules.
        if (nbt.method_10545("MebahelRpgEscortPlayerUuid")) {
            this.norsario$escortPlayerUuid = nbt.method_25926("MebahelRpgEscortPlayerUuid");
            if (nbt.method_10545("MebahelRpgEscortAllowedTargetUuid")) {
                this.norsario$escortAllowedTargetUuid = nbt.method_25926("MebahelRpgEscortAllowedTargetUuid");
            }
            ((class_1308) (Object) this).method_5980(null);
            ((class_1308) (Object) this).method_5942().method_6340();
        }
        if (nbt.method_10545("MebahelRpgMercyQuestId")) {
            class_2960 parsedQuestId = class_2960.method_12829(nbt.method_10558("MebahelRpgMercyQuestId"));
            this.field_6011.method_12778(MEBAHEL_RPG_MERCY_QUEST_ID, parsedQuestId == null ? "" : parsedQuestId.toString());
        }
        // A restored companion gets method_5971 called, its target cleared and navigation stopped,
        // the same steps `setCompanion` performs.
        if (nbt.method_10545("MebahelRpgCompanionOwnerUuid")) {
            this.norsario$companionOwnerUuid = nbt.method_25926("MebahelRpgCompanionOwnerUuid");
            this.norsario$companionFollowing = nbt.method_10577("MebahelRpgCompanionFollowing");
            this.field_6011.method_12778(MEBAHEL_RPG_COMPANION_OWNER_UUID, this.norsario$companionOwnerUuid.toString());
            this.field_6011.method_12778(MEBAHEL_RPG_COMPANION_FOLLOWING, this.norsario$companionFollowing);
            ((class_1308) (Object) this).method_5971();
            ((class_1308) (Object) this).method_5980(null);
            ((class_1308) (Object) this).method_5942().method_6340();

            // The wait spot is restored only when all three coordinates exist; otherwise it stays
            // null and is recorded again on the next tick.
            if (nbt.method_10545("MebahelRpgCompanionWaitX") && nbt.method_10545("MebahelRpgCompanionWaitY") && nbt.method_10545("MebahelRpgCompanionWaitZ")) {
                this.norsario$companionWaitPos = new class_2338(nbt.method_10550("MebahelRpgCompanionWaitX"), nbt.method_10550("MebahelRpgCompanionWaitY"), nbt.method_10550("MebahelRpgCompanionWaitZ"));
            }
        }
        if (nbt.method_10545("MebahelRpgMobQuestId")) {
            this.norsario$setMobQuestId(class_2960.method_12829(nbt.method_10558("MebahelRpgMobQuestId")));
        }
        // Goes through `setMobRumor` so that the field and the tracker stay in step; a missing
        // part becomes null or "".
        if (nbt.method_10545("MebahelRpgMobRumorQuestId") || nbt.method_10545("MebahelRpgMobRumorId")) {
            this.norsario$setMobRumor(
                nbt.method_10545("MebahelRpgMobRumorQuestId") ? class_2960.method_12829(nbt.method_10558("MebahelRpgMobRumorQuestId")) : null,
                nbt.method_10545("MebahelRpgMobRumorId") ? nbt.method_10558("MebahelRpgMobRumorId") : ""
            );
        }
    }

    @Override
    public boolean norsario$isQuestThreatTarget() {
        return this.norsario$getThreatQuestId() != null;
    }

    /**
     * The field wins when set; otherwise the tracked string is parsed, with blank meaning null.
     */
    @Override
    public class_2960 norsario$getThreatQuestId() {
        if (this.norsario$threatQuestId != null) {
            return this.norsario$threatQuestId;
        }
        String rawId = this.field_6011.method_12789(MEBAHEL_RPG_THREAT_QUEST_ID);
        return rawId == null || rawId.isBlank() ? null : class_2960.method_12829(rawId);
    }

    @Override
    public UUID norsario$getThreatQuestGiverUuid() {
        if (this.norsario$threatQuestGiverUuid != null) {
            return this.norsario$threatQuestGiverUuid;
        }
        return norsario$parseUuid(this.field_6011.method_12789(MEBAHEL_RPG_THREAT_QUEST_GIVER_UUID));
    }

    @Override
    public boolean norsario$isThreatPacified() {
        return this.norsario$threatPacified;
    }

    /**
     * Unlike the other getters, this one has no field behind it; the tracker entry is the only
     * copy of the mercy id.
     */
    @Override
    public class_2960 norsario$getMercyQuestId() {
        String rawId = this.field_6011.method_12789(MEBAHEL_RPG_MERCY_QUEST_ID);
        if (rawId == null || rawId.isBlank()) {
            return null;
        }
        return class_2960.method_12829(rawId);
    }

    /**
     * True if either copy is true, so a tracker value set elsewhere also counts.
     */
    @Override
    public boolean norsario$isAmbushSpawned() {
        return this.norsario$ambushSpawned || this.field_6011.method_12789(MEBAHEL_RPG_AMBUSH_SPAWNED);
    }

    @Override
    public UUID norsario$getAmbushTargetUuid() {
        if (this.norsario$ambushTargetUuid != null) {
            return this.norsario$ambushTargetUuid;
        }
        return norsario$parseUuid(this.field_6011.method_12789(MEBAHEL_RPG_AMBUSH_TARGET_UUID));
    }

    @Override
    public UUID norsario$getAmbushOwnerPlayerUuid() {
        if (this.norsario$ambushOwnerPlayerUuid != null) {
            return this.norsario$ambushOwnerPlayerUuid;
        }
        return norsario$parseUuid(this.field_6011.method_12789(MEBAHEL_RPG_AMBUSH_OWNER_PLAYER_UUID));
    }

    /**
     * Replaces all three threat values at once and clears the current target; the pacified flag is
     * stored only in the field.
     */
    @Override
    public void norsario$setThreatTarget(class_2960 questId, UUID questGiverUuid, boolean pacified) {
        this.norsario$threatQuestId = questId;
        this.norsario$threatQuestGiverUuid = questGiverUuid;
        this.norsario$threatPacified = pacified;
        this.field_6011.method_12778(MEBAHEL_RPG_THREAT_QUEST_ID, questId == null ? "" : questId.toString());
        this.field_6011.method_12778(MEBAHEL_RPG_THREAT_QUEST_GIVER_UUID, questGiverUuid == null ? "" : questGiverUuid.toString());
        ((class_1308) (Object) this).method_5980(null);
    }

    @Override
    public void norsario$setMercyQuestId(class_2960 questId) {
        this.field_6011.method_12778(MEBAHEL_RPG_MERCY_QUEST_ID, questId == null ? "" : questId.toString());
    }

    @Override
    public void norsario$setAmbushSpawned(boolean ambushSpawned) {
        this.norsario$ambushSpawned = ambushSpawned;
        this.field_6011.method_12778(MEBAHEL_RPG_AMBUSH_SPAWNED, ambushSpawned);
    }

    /**
     * Example: with a current target whose UUID is A, passing B clears the target, while passing A
     * or null leaves it.
     */
    @Override
    public void norsario$setAmbushTargetUuid(UUID targetUuid) {
        this.norsario$ambushTargetUuid = targetUuid;
        this.field_6011.method_12778(MEBAHEL_RPG_AMBUSH_TARGET_UUID, targetUuid == null ? "" : targetUuid.toString());

        class_1309 currentTarget = ((class_1308) (Object) this).method_5968();
        if (currentTarget != null && targetUuid != null && !targetUuid.equals(currentTarget.method_5667())) {
            ((class_1308) (Object) this).method_5980(null);
        }
    }

    @Override
    public void norsario$setAmbushOwnerPlayerUuid(UUID playerUuid) {
        this.norsario$ambushOwnerPlayerUuid = playerUuid;
        this.field_6011.method_12778(MEBAHEL_RPG_AMBUSH_OWNER_PLAYER_UUID, playerUuid == null ? "" : playerUuid.toString());
    }

    /**
     * Clears only the pacified flag, so the quest id and giver stay and the mob can target again.
     */
    @Override
    public void norsario$setThreatProvoked() {
        this.norsario$threatPacified = false;
    }

    /**
     * Returns null for null, blank or malformed input instead of throwing, so callers only have to
     * handle null.
     */
    @Unique
    private static UUID norsario$parseUuid(String rawUuid) {
        if (rawUuid == null || rawUuid.isBlank()) {
            return null;
        }

        try {
            return UUID.fromString(rawUuid);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Drops a current target that the new escort rules forbid, so the mob does not keep fighting
     * something it may no longer pick.
     */
    @Override
    public void norsario$setEscortCombatControl(UUID escortingPlayerUuid, UUID allowedTargetUuid) {
        this.norsario$escortPlayerUuid = escortingPlayerUuid;
        this.norsario$escortAllowedTargetUuid = allowedTargetUuid;

        class_1309 currentTarget = ((class_1308) (Object) this).method_5968();
        if (currentTarget != null && !this.norsario$canTargetWhileEscorting(currentTarget)) {
            ((class_1308) (Object) this).method_5980(null);
        }
    }

    /**
     * Clears only the two UUIDs and does not touch the current target.
     */
    @Override
    public void norsario$clearEscortCombatControl() {
        this.norsario$escortPlayerUuid = null;
        this.norsario$escortAllowedTargetUuid = null;
    }

    @Override
    public boolean norsario$isEscortCombatControlled() {
        return this.norsario$escortPlayerUuid != null;
    }

    @Override
    public UUID norsario$getEscortingPlayerUuid() {
        return this.norsario$escortPlayerUuid;
    }

    @Override
    public UUID norsario$getEscortAllowedTargetUuid() {
        return this.norsario$escortAllowedTargetUuid;
    }

    /**
     * Example: with no escort player, any UUID, even null, is allowed; with an escort player and
     * allowed target X, only X is allowed, and null is refused.
     */
    @Override
    public boolean norsario$canEscortTarget(UUID targetUuid) {
        return this.norsario$escortPlayerUuid == null || targetUuid != null && targetUuid.equals(this.norsario$escortAllowedTargetUuid);
    }

    @Override
    public boolean norsario$isCompanion() {
        return this.norsario$getCompanionOwnerUuid() != null;
    }

    @Override
    public UUID norsario$getCompanionOwnerUuid() {
        if (this.norsario$companionOwnerUuid != null) {
            return this.norsario$companionOwnerUuid;
        }
        return norsario$parseUuid(this.field_6011.method_12789(MEBAHEL_RPG_COMPANION_OWNER_UUID));
    }

    /**
     * True if either the field or the tracked flag is set, mirroring `isAmbushSpawned`.
     */
    @Override
    public boolean norsario$isCompanionFollowing() {
        return this.norsario$companionFollowing || this.field_6011.method_12789(MEBAHEL_RPG_COMPANION_FOLLOWING);
    }

    /**
     * Following requires a non-null owner; a waiting companion gets its current block as the wait
     * spot. Becoming a companion wipes the threat quest state and pacified flag, then clears the
     * target and calls method_5971.
     */
    @Override
    public void norsario$setCompanion(UUID ownerUuid, boolean following) {
        this.norsario$companionOwnerUuid = ownerUuid;
        this.norsario$companionFollowing = ownerUuid != null && following;
        this.norsario$companionWaitPos = this.norsario$companionFollowing ? null : ((class_1308) (Object) this).method_24515();
        this.norsario$threatPacified = false;
        this.norsario$threatQuestId = null;
        this.norsario$threatQuestGiverUuid = null;
        this.field_6011.method_12778(MEBAHEL_RPG_THREAT_QUEST_ID, "");
        this.field_6011.method_12778(MEBAHEL_RPG_THREAT_QUEST_GIVER_UUID, "");
        this.field_6011.method_12778(MEBAHEL_RPG_COMPANION_OWNER_UUID, ownerUuid == null ? "" : ownerUuid.toString());
        this.field_6011.method_12778(MEBAHEL_RPG_COMPANION_FOLLOWING, this.norsario$companionFollowing);
        ((class_1308) (Object) this).method_5980(null);
        ((class_1308) (Object) this).method_5971();
    }

    @Override
    public void norsario$setCompanionFollowing(boolean following) {
        // Checks the owner field, not the tracker fallback, so following can only be enabled where
        // the owner field itself is set.
        this.norsario$companionFollowing = this.norsario$companionOwnerUuid != null && following;
        this.field_6011.method_12778(MEBAHEL_RPG_COMPANION_FOLLOWING, this.norsario$companionFollowing);

        class_1308 mob = (class_1308) (Object) this;
        if (this.norsario$companionFollowing) {
            this.norsario$companionWaitPos = null;
        } else {
            // Switching to waiting anchors the wait spot at the current block and stops navigation
            // so that the mob stays there.
            this.norsario$companionWaitPos = mob.method_24515();
            mob.method_5942().method_6340();
        }

    }

    @Override
    public class_2338 norsario$getCompanionWaitPos() {
        return this.norsario$companionWaitPos;
    }

    @Override
    public void norsario$setCompanionWaitPos(class_2338 pos) {
        this.norsario$companionWaitPos = pos == null ? null : pos.method_10062();
    }

    @Override
    public class_2960 norsario$getMobQuestId() {
        if (this.norsario$mobQuestId != null) {
            return this.norsario$mobQuestId;
        }
        String rawId = this.field_6011.method_12789(MEBAHEL_RPG_MOB_QUEST_ID);
        return rawId == null || rawId.isBlank() ? null : class_2960.method_12829(rawId);
    }

    @Override
    public void norsario$setMobQuestId(class_2960 questId) {
        this.norsario$mobQuestId = questId;
        this.field_6011.method_12778(MEBAHEL_RPG_MOB_QUEST_ID, questId == null ? "" : questId.toString());
    }

    /**
     * A rumor counts if either the quest id or the rumor id is present.
     */
    @Override
    public boolean norsario$hasMobRumor() {
        return this.norsario$getMobRumorQuestId() != null || !this.norsario$getMobRumorId().isBlank();
    }

    @Override
    public class_2960 norsario$getMobRumorQuestId() {
        if (this.norsario$mobRumorQuestId != null) {
            return this.norsario$mobRumorQuestId;
        }
        String rawId = this.field_6011.method_12789(MEBAHEL_RPG_MOB_RUMOR_QUEST_ID);
        return rawId == null || rawId.isBlank() ? null : class_2960.method_12829(rawId);
    }

    @Override
    public String norsario$getMobRumorId() {
        // A blank field falls through to the tracker, and the result is never null.
        if (this.norsario$mobRumorId != null && !this.norsario$mobRumorId.isBlank()) {
            return this.norsario$mobRumorId;
        }
        String rawId = this.field_6011.method_12789(MEBAHEL_RPG_MOB_RUMOR_ID);
        return rawId == null ? "" : rawId;
    }

    @Override
    public void norsario$setMobRumor(class_2960 questId, String rumorId) {
        this.norsario$mobRumorQuestId = questId;
        // A null rumor id is stored as "", keeping the non-null rule the getter and NBT writer
        // rely on.
        this.norsario$mobRumorId = rumorId == null ? "" : rumorId;
        this.field_6011.method_12778(MEBAHEL_RPG_MOB_RUMOR_QUEST_ID, questId == null ? "" : questId.toString());
        this.field_6011.method_12778(MEBAHEL_RPG_MOB_RUMOR_ID, this.norsario$mobRumorId);
    }

    /**
     * Decides whether a target may be set: a null target always passes; a companion with no escort
     * player may set nothing else; without an escort player any target passes; under escort only
     * the allowed UUID passes.
     */
    @Unique
    private boolean norsario$canTargetWhileEscorting(class_1309 target) {
        if (this.norsario$isCompanion() && this.norsario$escortPlayerUuid == null) {
            return target == null;
        }

        if (this.norsario$escortPlayerUuid == null || target == null) {
            return true;
        }
        return this.norsario$canEscortTarget(target.method_5667());
    }

    /**
     * Guards every target change: a pacified non-companion cannot take a non-null target, and
     * escort or companion rules cancel anything else disallowed, while clearing to null always
     * goes through.
     */
    @Inject(method = "method_5980", at = @At("HEAD"), cancellable = true)
    private void norsario$preventTargetWhilePacified(class_1309 target, CallbackInfo ci) {
        if (this.norsario$threatPacified && !this.norsario$isCompanion() && target != null) {
            ci.cancel();
            return;
        }

        if (!this.norsario$canTargetWhileEscorting(target)) {
            ci.cancel();
        }
    }

    /**
     * Silences ambient sounds while `QuestDialogueFocusManager` reports this mob as focused.
     */
    @Inject(method = "method_5966", at = @At("HEAD"), cancellable = true)
    private void norsario$disableAmbientSoundDuringDialogue(CallbackInfo ci) {
        if (QuestDialogueFocusManager.isFocused((class_1308) (Object) this)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_5973(Lnet/minecraft/class_1299;)Z", at = @At("HEAD"), cancellable = true)
    private void norsario$cannotTargetTypeWhilePacified(class_1299<?> type, CallbackInfoReturnable<Boolean> cir) {
        // Ambush spawns answer the field_6077 type directly, false under escort control and true
        // otherwise, before the companion and pacified rules are checked.
        if (this.norsario$ambushSpawned && type == class_1299.field_6077) {
            if (this.norsario$isEscortCombatControlled()) {
                cir.setReturnValue(false);
                return;
            }
            cir.setReturnValue(true);
            return;
        }

        // A companion without an escort player refuses every type; an escorted companion falls
        // through to the pacified check and then the normal logic.
        if (this.norsario$isCompanion() && !this.norsario$isEscortCombatControlled()) {
            cir.setReturnValue(false);
            return;
        }

        // Pacified non-companions refuse every type; in all other cases the return value is left
        // alone and the injected method runs as usual.
        if (this.norsario$threatPacified && !this.norsario$isCompanion()) {
            cir.setReturnValue(false);
        }
    }
}
