/*
 * Gives quest-giving entities display names drawn from fixed pools and reads those names back as
 * dialogue titles. ensureQuestName acts only on class_1646 instances or entities
 * GuardVillagersCompat reports as guards. It skips null entities and any entity for which
 * method_16914 returns true. setConfiguredQuestName applies a trimmed, non-blank name under the
 * same skip. Both routes go through setQuestName, which wraps the name with
 * QuestTranslations.text.
 */
package net.norsario.quest;

import net.norsario.compat.GuardVillagersCompat;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_2561;
import net.minecraft.class_5819;

public final class QuestEntityNames {
    /**
     * Both pools are indexed by their length, so entries can be added or removed, but neither may
     * be empty: an empty pool makes Math.floorMod divide by zero.
     */
    private static final String[] VILLAGER_NAMES = {
            "Alden",
            "Bram",
            "Cedric",
            "Dorian",
            "Elric",
            "Garron",
            "Harlan",
            "Iven",
            "Joric",
            "Kael",
            "Lena",
            "Mira",
            "Nora",
            "Orin",
            "Perrin",
            "Rowan",
            "Selma",
            "Talia",
            "Vera",
            "Wynne"
    };

    private static final String[] GUARD_NAMES = {
            "Alric",
            "Borin",
            "Cassian",
            "Dain",
            "Edrik",
            "Galen",
            "Hadric",
            "Ivar",
            "Jarek",
            "Korrin",
            "Leof",
            "Merek",
            "Nolan",
            "Osgar",
            "Ronan",
            "Soren",
            "Torren",
            "Ulric",
            "Varyn",
            "Wulfric"
    };

    private QuestEntityNames() {
    }

    public static void ensureQuestName(class_1309 entity) {
        ensureQuestName(entity, null);
    }

    public static void ensureQuestName(class_1309 entity, class_5819 random) {
        if (entity == null || entity.method_16914()) {
            return;
        }

        // getNamePool tests the guard check first, so an entity matching both conditions gets a
        // guard name.
        if ((entity instanceof class_1646 || GuardVillagersCompat.isGuardVillager(entity))) {
            setQuestName(entity, pickName(entity, getNamePool(entity), random));
        }
    }

    public static void setConfiguredQuestName(class_1309 entity, String name) {
        if (entity == null || entity.method_16914() || name == null || name.isBlank()) {
            return;
        }

        setQuestName(entity, name.trim());
    }

    /**
     * Uses the entity's method_5797 text when it is non-blank; otherwise it uses the fallback, or
     * "Quest" when the fallback is null or blank.
     */
    public static String getDialogueTitle(class_1309 entity, String fallbackTitle) {
        if (entity != null) {
            class_2561 customName = entity.method_5797();

            if (customName != null && !customName.getString().isBlank()) {
                return customName.getString();
            }
        }

        return fallbackTitle == null || fallbackTitle.isBlank() ? "Quest" : fallbackTitle;
    }

    private static void setQuestName(class_1309 entity, String name) {
        entity.method_5665(QuestTranslations.text(name));
        entity.method_5880(false);
    }

    /**
     * Worked index: a hashCode of -3 over 20 names gives floorMod 17, where the % operator would
     * give an invalid -3.
     */
    private static String pickName(class_1309 entity, String[] pool, class_5819 random) {
        if (random != null) {
            return pool[random.method_43048(pool.length)];
        }

        // Without a random source, derive a stable name from the entity's UUID.
        return pool[Math.floorMod(entity.method_5667().hashCode(), pool.length)];
    }

    private static String[] getNamePool(class_1309 entity) {
        return GuardVillagersCompat.isGuardVillager(entity) ? GUARD_NAMES : VILLAGER_NAMES;
    }
}
