// Stand-in for Minecraft's net.minecraft.advancement.PlayerAdvancementTracker (intermediary class_2985): one
// player's advancement progress (kept in memory for the session).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2985 {
    private final class_3222 owner;
    private final Map<class_8779, class_167> progress = new HashMap<>();

    public class_2985(class_3222 owner) {
        this.owner = owner;
    }

    public boolean method_12878(class_8779 advancement, String criterionName) {
        // No rewards or announcement when this completes it, unlike the game.
        return method_12882(advancement).obtain(criterionName);
    }

    public class_167 method_12882(class_8779 advancement) {
        return progress.computeIfAbsent(advancement, entry -> new class_167(entry.requirements()));
    }
}
