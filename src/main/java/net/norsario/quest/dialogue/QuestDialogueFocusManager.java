/*
 * Tracks, for each mob, the players in a quest dialogue with it and an optional exclusive owner,
 * all in one static map. Dialogue code adds and removes players with the start and stop calls. At
 * the end of every server tick, mobs that are removed or dead are dropped. Players who are
 * offline, dead, in another world or over 16 blocks away are pruned. Each remaining mob has its
 * navigation stopped and looks at its first valid player. A mob left with no players is released,
 * which makes isFocused false.
 */
package net.norsario.quest.dialogue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1308;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Keeps a mob still and facing the players it is speaking with while a quest dialogue is open.
 * With shared quests, one player at a time may speak with a mob (exclusive focus).
 */
public final class QuestDialogueFocusManager {
    /**
     * 16 blocks, squared to compare against squared entity distance without a square root.
     */
    private static final double MAX_FOCUS_DISTANCE_SQUARED = 16.0 * 16.0;
    /**
     * Keyed by the mob object itself. An entry lives from the first start call until its player
     * set empties or the mob is gone.
     */
    private static final Map<class_1308, Focus> FOCUSES = new HashMap<>();

    private static final class Focus {
        /**
         * Insertion order decides which player the mob faces: the earliest added who is still
         * valid.
         */
        private final Set<UUID> players = new LinkedHashSet<>();
        private UUID exclusiveOwner;
    }

    private QuestDialogueFocusManager() {
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(QuestDialogueFocusManager::tick);
    }

    public static boolean isFocused(class_1308 mob) {
        return FOCUSES.containsKey(mob);
    }

    public static void startFocus(class_1308 mob, class_3222 player) {
        FOCUSES.computeIfAbsent(mob, ignored -> new Focus()).players.add(player.method_5667());
    }

    /**
     * Succeeds when no one owns the mob or the caller already does, so plain startFocus players
     * never block it. A refused call changes nothing, because a new Focus always starts without an
     * owner.
     */
    public static boolean tryStartExclusiveFocus(class_1308 mob, class_3222 player) {
        Focus focus = FOCUSES.computeIfAbsent(mob, ignored -> new Focus());
        if (focus.exclusiveOwner != null && !focus.exclusiveOwner.equals(player.method_5667())) {
            return false;
        }
        focus.exclusiveOwner = player.method_5667();
        focus.players.add(player.method_5667());
        return true;
    }

    public static void stopFocus(class_1308 mob, class_3222 player) {
        Focus focus = FOCUSES.get(mob);
        if (focus == null) {
            return;
        }
        focus.players.remove(player.method_5667());
        // Ownership is released only when the leaving player held it.
        if (player.method_5667().equals(focus.exclusiveOwner)) {
            focus.exclusiveOwner = null;
        }
        // The last player leaving drops the entry at once, rather than waiting for the tick.
        if (focus.players.isEmpty()) {
            FOCUSES.remove(mob);
        }
    }

    /**
     * Drops the whole entry regardless of players or owner.
     */
    public static void stopFocus(class_1308 mob) {
        FOCUSES.remove(mob);
    }

    private static void tick(MinecraftServer server) {
        Iterator<Map.Entry<class_1308, Focus>> iterator = FOCUSES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<class_1308, Focus> entry = iterator.next();
            class_1308 mob = entry.getKey();
            Focus focus = entry.getValue();
            // Removed or dead mobs are dropped before any player is checked.
            if (mob.method_31481() || !mob.method_5805()) {
                iterator.remove();
                continue;
            }
            class_3222 facing = null;
            Iterator<UUID> players = focus.players.iterator();
            while (players.hasNext()) {
                UUID playerId = players.next();
                class_3222 player = server.method_3760().method_14602(playerId);
                // A player is pruned when offline, dead, in a different world or over 16 blocks
                // away; pruning the owner frees exclusivity for others.
                if (player == null || !player.method_5805() || player.method_37908() != mob.method_37908()
                        || player.method_5858(mob) > MAX_FOCUS_DISTANCE_SQUARED) {
                    players.remove();
                    if (playerId.equals(focus.exclusiveOwner)) {
                        focus.exclusiveOwner = null;
                    }
                } else if (facing == null) {
                    facing = player;
                }
            }
            // With no valid player left, the mob is released and no longer held still.
            if (facing == null) {
                iterator.remove();
                continue;
            }
            // Navigation is stopped every tick to keep the mob in place; 30 and 30 limit how far
            // it turns per call.
            mob.method_5942().method_6340();
            mob.method_5988().method_6226(facing, 30.0F, 30.0F);
        }
    }
}
