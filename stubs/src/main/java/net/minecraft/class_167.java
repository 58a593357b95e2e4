// Stand-in for Minecraft's net.minecraft.advancement.AdvancementProgress (intermediary class_167): the
// criteria a player obtained for one advancement.
package net.minecraft;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class class_167 {
    private final List<List<String>> requirements;
    private final Set<String> obtained = new LinkedHashSet<>();

    class_167(List<List<String>> requirements) {
        this.requirements = requirements;
    }

    public boolean method_740() {
        if (requirements.isEmpty()) {
            return false;
        }
        for (List<String> anyOf : requirements) {
            if (anyOf.stream().noneMatch(obtained::contains)) {
                return false;
            }
        }
        return true;
    }

    boolean obtain(String criterion) {
        boolean known = requirements.stream().anyMatch(anyOf -> anyOf.contains(criterion));
        return known && obtained.add(criterion);
    }
}
