/*
 * Per-mob companion state read and written through norsario$ methods: whether the mob is a
 * companion, its owner UUID, whether it follows, and the block position it waits at.
 */
package net.norsario.quest;

import java.util.UUID;

import net.minecraft.class_2338;

/** Owner, follow and wait state for a recruited mob. */
public interface QuestCompanion {
    boolean norsario$isCompanion();

    UUID norsario$getCompanionOwnerUuid();

    boolean norsario$isCompanionFollowing();

    void norsario$setCompanion(UUID ownerUuid, boolean following);

    void norsario$setCompanionFollowing(boolean following);

    class_2338 norsario$getCompanionWaitPos();

    void norsario$setCompanionWaitPos(class_2338 pos);
}
