/*
 * Declares escort combat control for companions: a player UUID and an allowed target UUID, set
 * together, cleared, and queried.
 */
package net.norsario.quest;

import java.util.UUID;

public interface QuestEscortCompanion {
    void norsario$setEscortCombatControl(UUID playerUuid, UUID targetUuid);

    void norsario$clearEscortCombatControl();

    boolean norsario$isEscortCombatControlled();

    UUID norsario$getEscortingPlayerUuid();

    UUID norsario$getEscortAllowedTargetUuid();

    boolean norsario$canEscortTarget(UUID targetUuid);
}
