// Stand-in for Minecraft's net.minecraft.server.PlayerManager (intermediary class_3324): the players on the
// server. MinecraftServer.joinPlayer / disconnectPlayer add and remove them; respawnPlayer replaces one.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;

public class class_3324 {
    private final List<class_3222> players = new ArrayList<>();
    private final Map<UUID, Integer> operatorLevels = new HashMap<>();

    public List<class_3222> method_14571() {
        return players;
    }

    public class_3222 method_14602(UUID uuid) {
        for (class_3222 player : players) {
            if (player.method_5667().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public void method_14611(class_3222 player) {
        players.remove(player);
        player.method_31472();
    }

    /**
     * Respawn, as the game's respawnPlayer does: the player leaves the list and its world; a new player of the
     * same profile, at the world spawn, takes over its connection (whose player it becomes, as the network
     * handler makes the answer its player) and copies it (copyFrom: COPY_FROM), joins the world and the
     * list, then Fabric's AFTER_RESPAWN is fired.
     */
    public class_3222 method_14556(class_3222 player, boolean alive, class_1297.class_5529 removalReason) {
        players.remove(player);
        player.method_5650(removalReason);
        // The new player stays in the old one's world, unlike the game, which uses the player's
        // spawn point.
        class_3218 world = player.method_51469();
        class_3222 newPlayer = new class_3222(player.method_5682(), world, player.method_7334().getName());
        newPlayer.field_13987 = player.field_13987;
        newPlayer.field_13987.field_14140 = newPlayer;
        newPlayer.method_14203(player, alive);
        world.method_8649(newPlayer);
        players.add(newPlayer);
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(player, newPlayer, alive);
        return newPlayer;
    }

    /** The ops list: a player's permission level, 0 unless it was made an operator. */
    public int getPermissionLevel(UUID uuid) {
        return operatorLevels.getOrDefault(uuid, 0);
    }

    public void setPermissionLevel(UUID uuid, int level) {
        operatorLevels.put(uuid, level);
    }
}
