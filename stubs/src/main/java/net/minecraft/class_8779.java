// Stand-in for Minecraft's net.minecraft.advancement.AdvancementEntry (intermediary class_8779): an advancement
// of a data pack, here kept as its id and its requirements (lists of criterion names; an advancement is
// done when each list has one obtained criterion).
package net.minecraft;

import java.util.List;

public final class class_8779 {
    private final class_2960 id;
    private final List<List<String>> requirements;

    public class_8779(class_2960 id, List<List<String>> requirements) {
        this.id = id;
        this.requirements = List.copyOf(requirements);
    }

    List<List<String>> requirements() {
        return requirements;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
