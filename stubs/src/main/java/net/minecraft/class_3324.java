// Stand-in for Minecraft's net.minecraft.server.PlayerManager (intermediary class_3324): the players on the
// server. MinecraftServer.joinPlayer / disconnectPlayer add and remove them.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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

    /** The ops list: a player's permission level, 0 unless it was made an operator. */
    public int getPermissionLevel(UUID uuid) {
        return operatorLevels.getOrDefault(uuid, 0);
    }

    public void setPermissionLevel(UUID uuid, int level) {
        operatorLevels.put(uuid, level);
    }
}
