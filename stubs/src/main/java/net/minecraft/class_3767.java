// Stand-in for Minecraft's net.minecraft.village.raid.RaidManager (intermediary class_3767): the raids of a
// server world by id, kept after they end.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_3767 {
    private final Map<Integer, class_3765> raids = new LinkedHashMap<>();
    private int nextAvailableId = 1;

    public class_3765 method_16541(int id) {
        return raids.get(id);
    }

    /** The ongoing raid within searchDistance of pos (compared, as the game does, with the squared distance). */
    public class_3765 method_19209(class_2338 pos, int searchDistance) {
        class_3765 nearest = null;
        double nearestDistance = searchDistance;
        for (class_3765 raid : raids.values()) {
            double distance = raid.center().method_10262(pos);
            if (raid.active() && distance < nearestDistance) {
                nearest = raid;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /** The ongoing raid at pos, else a new one centred there; none for a spectator. */
    public class_3765 method_16540(class_3222 player, class_2338 pos) {
        // Only spectators are refused; the game also checks the raids game rule and the dimension.
        if (player.method_7325()) {
            return null;
        }
        class_3765 raid = method_19209(pos, 9216);
        if (raid == null) {
            raid = new class_3765(nextAvailableId++, pos);
            raids.put(raid.method_16494(), raid);
        }
        return raid;
    }
}
