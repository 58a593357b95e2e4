// Stand-in for Minecraft's net.minecraft.resource.ResourceManager (intermediary class_3300): the files of the
// enabled packs, later packs over earlier ones.
package net.minecraft;

import java.util.Map;
import java.util.function.Predicate;

public interface class_3300 {
    /** Every file under <type folder>/<namespace>/<startingPath>/ whose id (namespace:startingPath/...) passes. */
    Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> allowedPathPredicate);
}
