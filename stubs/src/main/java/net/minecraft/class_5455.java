// Stand-in for Minecraft's net.minecraft.registry.DynamicRegistryManager (intermediary class_5455): the
// registries by key, static and data-driven alike. A data-driven one is made on first use, empty except
// worldgen/structure, which holds the vanilla structures and their type tags as the vanilla data pack gives,
// and enchantment, which holds the vanilla enchantments.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_5455 implements class_7225.class_7874 {
    public static final class_5455 INSTANCE = new class_5455();
    private static final List<String> VANILLA_STRUCTURES = List.of("pillager_outpost", "mineshaft", "mineshaft_mesa", "mansion",
            "jungle_pyramid", "desert_pyramid", "igloo", "shipwreck", "shipwreck_beached", "swamp_hut", "stronghold", "monument",
            "ocean_ruin_cold", "ocean_ruin_warm", "fortress", "nether_fossil", "end_city", "buried_treasure", "bastion_remnant",
            "village_plains", "village_desert", "village_savanna", "village_snowy", "village_taiga", "ruined_portal",
            "ruined_portal_desert", "ruined_portal_jungle", "ruined_portal_swamp", "ruined_portal_mountain", "ruined_portal_ocean",
            "ruined_portal_nether", "ancient_city", "trail_ruins", "trial_chambers");
    private static final List<String> VANILLA_ENCHANTMENTS = List.of("protection", "fire_protection", "feather_falling",
            "blast_protection", "projectile_protection", "respiration", "aqua_affinity", "thorns", "depth_strider", "frost_walker",
            "binding_curse", "soul_speed", "swift_sneak", "sharpness", "smite", "bane_of_arthropods", "knockback", "fire_aspect",
            "looting", "sweeping_edge", "efficiency", "silk_touch", "unbreaking", "fortune", "power", "punch", "flame", "infinity",
            "luck_of_the_sea", "lure", "loyalty", "impaling", "riptide", "channeling", "multishot", "quick_charge", "piercing",
            "density", "breach", "wind_burst", "mending", "vanishing_curse");
    private static final Map<String, List<String>> VANILLA_STRUCTURE_TAGS = Map.of(
            "village", List.of("village_plains", "village_desert", "village_savanna", "village_snowy", "village_taiga"),
            "ruined_portal", List.of("ruined_portal_desert", "ruined_portal_jungle", "ruined_portal_mountain", "ruined_portal_nether",
                    "ruined_portal_ocean", "ruined_portal", "ruined_portal_swamp"),
            "mineshaft", List.of("mineshaft", "mineshaft_mesa"),
            "ocean_ruin", List.of("ocean_ruin_cold", "ocean_ruin_warm"),
            "shipwreck", List.of("shipwreck", "shipwreck_beached"));

    private final Map<class_5321<?>, class_2378<?>> registries = new ConcurrentHashMap<>();

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key) {
        bootstrap();
        class_2378<?> registry = registries.get(key);
        // A key with no registry yet gets a new, empty one here, whereas the game's manager throws
        // for a registry it lacks.
        if (registry == null) {
            class_2370 created = new class_2370<>((class_5321) key, null);
            registry = registries.putIfAbsent(key, created);
            if (registry == null) {
                registry = created;
                if (key.equals(class_7924.field_41246)) {
                    addVanillaStructures((class_2370<class_3195>) created);
                } else if (key.equals(class_7924.field_41265)) {
                    for (String id : VANILLA_ENCHANTMENTS) {
                        class_2378.method_10230(created, class_2960.method_60656(id), new class_1887(class_2561.method_43471("enchantment.minecraft." + id)));
                    }
                }
            }
        }
        return (class_2378<E>) registry;
    }

    /** The static registries (Registries) are made when first asked for. */
    private static void bootstrap() {
        Object registries = class_7923.field_41178;
    }

    private static void addVanillaStructures(class_2370<class_3195> structures) {
        for (String id : VANILLA_STRUCTURES) {
            class_2378.method_10230(structures, class_2960.method_60656(id), new class_3195());
        }
        VANILLA_STRUCTURE_TAGS.forEach((tag, ids) -> {
            List<class_2960> valueIds = new ArrayList<>();
            for (String id : ids) {
                valueIds.add(class_2960.method_60656(id));
            }
            structures.bindTag(class_2960.method_60656(tag), valueIds);
        });
    }

    <E> class_2370<E> add(class_2370<E> registry) {
        registries.put(registry.method_30517(), registry);
        return registry;
    }
}
