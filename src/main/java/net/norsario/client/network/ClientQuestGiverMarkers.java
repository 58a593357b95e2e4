/*
 * Holds a client-side map from entity UUID to quest id that update writes and getQuestId reads; a
 * claimed quest or missing id removes the entry rather than storing it.
 */
package net.norsario.client.network;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

/**
 * Client-side quest ids of quest giver entities, keyed by entity UUID.
 */
@Environment(EnvType.CLIENT)
public final class ClientQuestGiverMarkers {
    /**
     * ConcurrentHashMap rejects null keys and values, which is why both methods check for a null
     * UUID before touching it.
     */
    private static final Map<UUID, Marker> MARKERS = new ConcurrentHashMap<>();

    private ClientQuestGiverMarkers() {
    }

    public static void update(UUID entityUuid, class_2960 questId, boolean claimed) {
        if (entityUuid == null || questId == null || claimed) {
            if (entityUuid != null) {
                MARKERS.remove(entityUuid);
            }
            return;
        }
        MARKERS.put(entityUuid, new Marker(questId));
    }

    public static class_2960 getQuestId(UUID entityUuid) {
        Marker m = entityUuid == null ? null : MARKERS.get(entityUuid);
        return m == null ? null : m.questId();
    }

    @Environment(EnvType.CLIENT)
    private record Marker(class_2960 questId) {
    }
}
