/*
 * Static helpers run the lifecycle of mobs that implement QuestCompanion. recruit marks a mob as
 * owned and following and registers it with QuestEvents. setFollowing switches between following
 * and waiting at a stored position, and openEquipment opens a gear menu for owners standing
 * nearby. tickCompanion and tickWaitingCompanion are per-tick steps: they path or move a following
 * mob toward its owner and keep a waiting mob tied to its wait position. Ownership checks compare
 * the player's UUID with the stored owner UUID.
 */
package net.norsario.quest;

import net.norsario.screen.QuestCompanionEquipmentScreenHandler;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3908;

/** Recruitment, ownership checks, following and equipment access for quest companions. */
public final class QuestCompanionManager {
    /**
     * Compared squared: a following mob with no method_5968 result starts pathing once it is more
     * than 6 blocks (36 squared) from its owner.
     */
    private static final double FOLLOW_DISTANCE = 6.0D;
    /**
     * 400 is 20 squared; beyond 20 blocks the mob is moved straight to its owner.
     */
    private static final double TELEPORT_DISTANCE_SQUARED = 400.0D;
    /**
     * 64 is 8 squared, the farthest the owner can stand and still open the gear menu.
     */
    private static final double INTERACTION_DISTANCE_SQUARED = 64.0D;
    /**
     * tickWaitingCompanion squares this to 36 and compares it with the distance from the
     * method_5968 result to the center of the wait position.
     */
    public static final double WAIT_RADIUS = 6.0D;
    public static final double WAIT_RETURN_RADIUS = 5.0D;

    private QuestCompanionManager() {
    }

    /**
     * Applies the same type requirements as recruit, so with a non-null player a true result means
     * recruit will act on this entity.
     */
    public static boolean canRecruitFromQuest(QuestDefinition quest, class_1309 entity) {
        return quest != null
                && quest.recruitCompanion()
                && entity instanceof class_1308
                && entity instanceof QuestCompanion;
    }

    /**
     * A companion with no stored owner never matches, because equals on the player's UUID returns
     * false for null.
     */
    public static boolean isOwnedCompanion(class_3222 player, class_1297 entity) {
        return player != null
                && entity instanceof QuestCompanion companion
                && companion.norsario$isCompanion()
                && player.method_5667().equals(companion.norsario$getCompanionOwnerUuid());
    }

    public static void recruit(class_3222 player, class_1309 entity) {
        if (player == null || !(entity instanceof class_1308 mob) || !(entity instanceof QuestCompanion companion)) {
            return;
        }
        // Recruiting always starts in follow mode and clears any wait position, so a mob that was
        // waiting stops being tied to it.
        companion.norsario$setCompanion(player.method_5667(), true);
        companion.norsario$setCompanionWaitPos(null);
        if (mob instanceof QuestEscortCompanion escortCompanion) {
            escortCompanion.norsario$setEscortCombatControl(player.method_5667(), null);
        }
        mob.method_5980(null);
        mob.method_5942().method_6340();
        QuestEvents.trackCompanion(player, mob);
        player.method_7353(class_2561.method_43470(getDisplayName(entity) + " is now following you."), false);
    }

    public static void setFollowing(class_3222 player, class_1309 entity, boolean following) {
        if (!isOwnedCompanion(player, entity) || !(entity instanceof QuestCompanion companion)) {
            return;
        }
        companion.norsario$setCompanionFollowing(following);
        if (entity instanceof class_1308 mob) {
            // Stopping records the mob's current block as its wait position. Resuming clears it,
            // so a later wait records a fresh position instead of reusing an old one.
            companion.norsario$setCompanionWaitPos(following ? null : mob.method_24515());
            mob.method_5980(null);
            mob.method_5942().method_6340();
            QuestEvents.trackCompanion(player, mob);
        }
        player.method_7353(class_2561.method_43470(getDisplayName(entity) + (following ? " is following you." : " will wait here.")), false);
    }

    public static void openEquipment(class_3222 player, class_1309 entity) {
        if (!isOwnedCompanion(player, entity) || !(entity instanceof class_1308 mob)) {
            return;
        }
        // A squared distance above 64 (8 blocks) sends a message instead of opening the menu.
        if (player.method_5858(entity) > INTERACTION_DISTANCE_SQUARED) {
            player.method_7353(class_2561.method_43470("Your companion is too far away."), false);
            return;
        }
        // The anonymous factory supplies the menu title and builds a
        // QuestCompanionEquipmentScreenHandler bound to this mob.
        player.method_17355(new class_3908() {
            @Override
            public class_2561 method_5476() {
                return class_2561.method_43470(QuestCompanionManager.getDisplayName(entity) + "'s Gear");
            }

            @Override
            public class_1703 createMenu(int syncId, class_1661 playerInventory, class_1657 playerEntity) {
                return new QuestCompanionEquipmentScreenHandler(syncId, playerInventory, mob);
            }
        });
    }

    public static void tickCompanion(class_3222 owner, class_1308 mob, QuestCompanion companion) {
        if (owner == null || mob == null || companion == null) {
            return;
        }
        // Mobs in a different world from their owner are left alone; they neither path nor get
        // moved.
        if (mob.method_37908() != owner.method_37908()) {
            return;
        }
        if (!companion.norsario$isCompanionFollowing()) {
            tickWaitingCompanion(mob, companion);
            return;
        }
        // Pathing starts only when method_5968 returns null and the mob is over 6 blocks away: at
        // 7 blocks the squared distance is 49, which exceeds 36. 1.2 is the speed argument passed
        // to method_6335.
        if (mob.method_5968() == null && mob.method_5858(owner) > FOLLOW_DISTANCE * FOLLOW_DISTANCE) {
            mob.method_5942().method_6335(owner, 1.2D);
        }
        // This check ignores method_5968. A mob 25 blocks away (625 > 400) is placed at the center
        // of its owner's block, and method_6340 then halts its navigation.
        if (mob.method_5858(owner) > TELEPORT_DISTANCE_SQUARED) {
            class_2338 pos = owner.method_24515();
            mob.method_5859(pos.method_10263() + 0.5D, pos.method_10264(), pos.method_10260() + 0.5D);
            mob.method_5942().method_6340();
        }
    }

    public static void tickWaitingCompanion(class_1308 mob, QuestCompanion companion) {
        if (mob == null || companion == null || companion.norsario$isCompanionFollowing()) {
            return;
        }
        class_2338 waitPos = companion.norsario$getCompanionWaitPos();
        // On the first waiting tick with no stored position, the mob's current block is adopted
        // and nothing else is checked.
        if (waitPos == null) {
            companion.norsario$setCompanionWaitPos(mob.method_24515());
            return;
        }
        // A method_5968 result is dropped only when its squared distance to the center of the wait
        // position exceeds 36; one 5 blocks away (25) is kept.
        if (mob.method_5968() != null && mob.method_5968().method_5707(waitPos.method_46558()) > WAIT_RADIUS * WAIT_RADIUS) {
            mob.method_5980(null);
        }
    }

    public static String getDisplayName(class_1309 entity) {
        if (entity == null) {
            return "Companion";
        }
        class_2561 customName = entity.method_5797();
        // A missing or blank custom name falls back to the name of the entity's type from
        // method_5864.
        return customName == null || customName.getString().isBlank()
                ? entity.method_5864().method_5897().getString()
                : customName.getString();
    }
}
