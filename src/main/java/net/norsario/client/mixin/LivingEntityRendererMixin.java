package net.norsario.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.norsario.quest.PlayerQuestProgress;
import net.norsario.quest.QuestDefinition;
import net.norsario.quest.QuestGiver;
import net.norsario.quest.QuestManager;
import net.norsario.quest.QuestPlayer;
import net.norsario.quest.QuestThreatTarget;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_583;
import net.minecraft.class_898;
import net.minecraft.class_922;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_922.class)
public abstract class LivingEntityRendererMixin<T extends class_1309, M extends class_583<T>> {

    @Inject(
            method = "method_4054(Lnet/minecraft/class_1309;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("TAIL")
    )
    private void norsario$renderQuestIndicator(
            T entity,
            float entityYaw,
            float tickDelta,
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light,
            CallbackInfo ci
    ) {
        class_310 client = class_310.method_1551();

        if (client == null || client.field_1724 == null) {
            return;
        }

        class_898 dispatcher = client.method_1561();

        if (dispatcher == null) {
            return;
        }

        double distanceSquared = dispatcher.method_23168(entity);

        if (distanceSquared > 4096.0D) {
            return;
        }

        class_327 textRenderer = client.field_1772;

        if (textRenderer == null) {
            return;
        }

        String indicator = norsario$getIndicatorForClientPlayer(client, entity);

        if (indicator == null || indicator.isEmpty()) {
            return;
        }

        int indicatorColor = norsario$getIndicatorColorForClientPlayer(client, entity);

        matrices.method_22903();
        matrices.method_22904(0.0D, entity.method_17682() + 0.75D, 0.0D);
        matrices.method_22907(dispatcher.method_24197());
        matrices.method_22905(-0.04F, -0.04F, 0.04F);

        Matrix4f matrix = matrices.method_23760().method_23761();
        float x = -textRenderer.method_1727(indicator) / 2.0F;

        textRenderer.method_27521(
                indicator,
                x,
                0.0F,
                indicatorColor,
                false,
                matrix,
                vertexConsumers,
                class_327.class_6415.field_33993,
                0,
                15728880
        );

        matrices.method_22909();
    }

    @Unique
    private String norsario$getIndicatorForClientPlayer(class_310 client, class_1309 entity) {
        if (!(client.field_1724 instanceof QuestPlayer questPlayer)) {
            return "";
        }

        if (entity instanceof class_1646 villager && villager instanceof QuestGiver questGiver) {
            if (!questGiver.norsario$hasQuest() || questGiver.norsario$isQuestClaimed()) {
                return "";
            }

            QuestDefinition quest = QuestManager.INSTANCE.getQuest(questGiver.norsario$getQuestId());

            if (!norsario$canClientPlayerSeeQuest(questPlayer, quest)) {
                return "!";
            }

            PlayerQuestProgress progress = questPlayer.norsario$getQuestFromGiver(villager.method_5667());

            if (progress == null) {
                return "!";
            }

            if (
                    !progress.getQuestId().equals(questGiver.norsario$getQuestId())
                            && (progress.isClaimed() || progress.isFailed())
            ) {
                return "!";
            }

            if (progress.isClaimed()) {
                return "";
            }

            return "?";
        }

        if (entity instanceof QuestThreatTarget threatTarget) {
            if (
                    threatTarget.norsario$getMercyQuestId() != null
            ) {
                PlayerQuestProgress progress = questPlayer.norsario$getQuestFromGiver(entity.method_5667());

                if (progress == null) {
                    return "!";
                }

                if (
                        !progress.getQuestId().equals(threatTarget.norsario$getMercyQuestId())
                                && (progress.isClaimed() || progress.isFailed())
                ) {
                    return "!";
                }

                if (progress.isClaimed()) {
                    return "";
                }

                return "?";
            }
        }

        for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
            if (progress == null) {
                continue;
            }

            if (progress.getThreatTargetUuids().isEmpty()) {
                continue;
            }

            if (progress.isCompleted() || progress.isClaimed() || progress.isFailed()) {
                continue;
            }

            if (progress.isThreatTargetUuid(entity.method_5667())) {
                return "!";
            }
        }

        if (
                entity instanceof QuestThreatTarget threatTarget
                        && threatTarget.norsario$isQuestThreatTarget()
                        && norsario$hasActiveQuestThreatTarget(questPlayer, threatTarget)
        ) {
            return "!";
        }

        return "";
    }

    @Unique
    private boolean norsario$isClientThreatTarget(class_310 client, class_1309 entity) {
        if (!(client.field_1724 instanceof QuestPlayer questPlayer)) {
            return false;
        }

        for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
            if (progress == null) {
                continue;
            }

            if (
                    progress.isThreatTargetUuid(entity.method_5667())
                            && !progress.isCompleted()
                            && !progress.isClaimed()
                            && !progress.isFailed()
            ) {
                return true;
            }
        }

        return false;
    }

    @Unique
    private boolean norsario$hasActiveQuestThreatTarget(
            QuestPlayer questPlayer,
            QuestThreatTarget threatTarget
    ) {
        if (questPlayer == null || threatTarget == null || threatTarget.norsario$getThreatQuestId() == null) {
            return false;
        }

        for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
            if (progress == null) {
                continue;
            }

            if (progress.isCompleted() || progress.isClaimed() || progress.isFailed()) {
                continue;
            }

            if (!threatTarget.norsario$getThreatQuestId().equals(progress.getQuestId())) {
                continue;
            }

            if (
                    threatTarget.norsario$getThreatQuestGiverUuid() != null
                            && !threatTarget.norsario$getThreatQuestGiverUuid().equals(progress.getQuestGiverUuid())
            ) {
                continue;
            }

            return true;
        }

        return false;
    }

    @Unique
    private boolean norsario$canClientPlayerSeeQuest(
            QuestPlayer questPlayer,
            QuestDefinition quest
    ) {
        if (quest == null || !quest.hasUnlockRequirements()) {
            return true;
        }

        for (class_2960 requiredQuestId : quest.requiredCompletedQuestIds()) {
            if (!norsario$hasClientClaimedQuest(questPlayer, requiredQuestId)) {
                return false;
            }
        }

        for (String requiredTrait : quest.requiredTraits()) {
            if (requiredTrait == null || requiredTrait.isBlank()) {
                continue;
            }

            if (questPlayer == null || !questPlayer.norsario$hasTrait(requiredTrait)) {
                return false;
            }
        }

        return true;
    }

    @Unique
    private boolean norsario$hasClientClaimedQuest(
            QuestPlayer questPlayer,
            class_2960 questId
    ) {
        if (questPlayer == null || questId == null) {
            return false;
        }

        for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
            if (progress == null) {
                continue;
            }

            if (!questId.equals(progress.getQuestId())) {
                continue;
            }

            if (progress.isClaimed()) {
                return true;
            }
        }

        return false;
    }

    @Unique
    private int norsario$getIndicatorColorForClientPlayer(class_310 client, class_1309 entity) {
        if (norsario$isClientThreatTarget(client, entity)) {
            return 0xFFFF5555;
        }

        if (
                client.field_1724 instanceof QuestPlayer questPlayer
                        && entity instanceof QuestThreatTarget threatTarget
                        && threatTarget.norsario$isQuestThreatTarget()
                        && norsario$hasActiveQuestThreatTarget(questPlayer, threatTarget)
        ) {
            return 0xFFFF5555;
        }

        if (!(client.field_1724 instanceof QuestPlayer questPlayer)) {
            return 0xFFFF55;
        }

        if (entity instanceof class_1646 villager) {
            if (villager instanceof QuestGiver questGiver && questGiver.norsario$hasQuest()) {
                QuestDefinition quest = QuestManager.INSTANCE.getQuest(questGiver.norsario$getQuestId());

                if (quest != null && !norsario$canClientPlayerSeeQuest(questPlayer, quest)) {
                    return 0xFF777777;
                }

                PlayerQuestProgress progress = questPlayer.norsario$getQuestFromGiver(villager.method_5667());

                if (
                        progress != null
                                && !progress.getQuestId().equals(questGiver.norsario$getQuestId())
                                && (progress.isClaimed() || progress.isFailed())
                ) {
                    return 0xFFFF55;
                }
            }

            PlayerQuestProgress progress = questPlayer.norsario$getQuestFromGiver(villager.method_5667());

            if (
                    progress != null
                            && !progress.isClaimed()
                            && !progress.isFailed()
                            && norsario$isReadyForGreenQuestionMark(progress)
            ) {
                return 0x55FF55;
            }
        }

        if (entity instanceof QuestThreatTarget threatTarget) {
            if (
                    threatTarget.norsario$getMercyQuestId() != null
            ) {
                PlayerQuestProgress progress = questPlayer.norsario$getQuestFromGiver(entity.method_5667());

                if (
                        progress != null
                                && !progress.isClaimed()
                                && !progress.isFailed()
                                && norsario$isReadyForGreenQuestionMark(progress)
                ) {
                    return 0x55FF55;
                }
            }
        }

        return 0xFFFF55;
    }

    @Unique
    private boolean norsario$isReadyForGreenQuestionMark(PlayerQuestProgress progress) {
        if (progress == null) {
            return false;
        }

        if (progress.isCompleted()) {
            return true;
        }

        QuestDefinition quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());

        return progress.isCurrentSequentialStageComplete(quest)
                && progress.hasNextSequentialStage(quest);
    }
}
