/*
 * Holds the tunable numbers behind quest board estimates and rebuilds them on each resource
 * reload. method_14491 first calls resetDefaults, then applies each quest_board_values JSON file
 * through apply, so files that name the same key or scalar overwrite one another, while distinct
 * keys from several files accumulate. The public getters read the resulting maps and scalars,
 * falling back to fixed constants or to configured defaults for ids that are absent. Every number
 * read from JSON is clamped to be non-negative. INSTANCE shares this mutable state, so getters
 * report whatever the last reload produced.
 */
package net.norsario.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.norsario.Norsario;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

/**
 * Central table for the quest board generator's analytical estimates.
 *
 * Items, entities, structures, enchantments, effects and generic formula values are read
 * from quest_board_values JSON resources on every reload.
 */
public final class QuestBoardValueRegistry implements SimpleSynchronousResourceReloadListener {
    public static final QuestBoardValueRegistry INSTANCE = new QuestBoardValueRegistry();

    /**
     * Keys are ids parsed with method_12829, so keys that fail to parse never enter any map.
     * LinkedHashMap keeps entries in the order they were read.
     */
    private final Map<class_2960, Double> itemValues = new LinkedHashMap<>();
    private final Map<class_2960, Double> combatItemValues = new LinkedHashMap<>();
    private final Map<class_2960, Double> entityDanger = new LinkedHashMap<>();
    private final Map<class_2960, Double> entityBaseHealth = new LinkedHashMap<>();
    private final Map<class_2960, Double> structureDanger = new LinkedHashMap<>();
    private final Map<class_2960, EnchantmentValue> enchantmentValues = new LinkedHashMap<>();
    private final Map<class_2960, EnchantmentValue> combatEnchantmentValues = new LinkedHashMap<>();
    private final Map<class_2960, EffectValue> effectValues = new LinkedHashMap<>();

    /**
     * These starting values match resetDefaults, which sets them again in the constructor and
     * before every reload.
     */
    private double experienceValue = 0.1D;
    private double defaultItemValue = 1.0D;
    private double defaultEntityDanger = 5.0D;
    private double defaultStructureDanger = 5.0D;

    private double dangerPointValue = 2.0D;
    private double baseContractCost = 10.0D;
    private double groupContractCost = 0.0D;
    private double eliteContractCost = 20.0D;
    private double deliveryTravelCost = 10.0D;
    private double escortRiskCost = 15.0D;
    private double ironGolemProtectionCost = 220.0D;
    private int minimumContractXp = 20;
    /**
     * Each rarity maps to a two-element pair with minimum at least 0 and maximum at least the
     * minimum. common is always present because resetDefaults adds it and apply only adds or
     * replaces entries.
     */
    private final Map<String, double[]> rarityPayoutRanges = new LinkedHashMap<>();

    private QuestBoardValueRegistry() {
        resetDefaults();
    }

    @Override
    public class_2960 getFabricId() {
        return class_2960.method_60655("norsario", "quest_board_values");
    }

    @Override
    public void method_14491(class_3300 manager) {
        // Clearing first means an entry removed from the JSON disappears on reload instead of
        // keeping a stale value.
        resetDefaults();
        // Only resources under quest_board_values whose path ends in .json are loaded.
        Map<class_2960, class_3298> resources = manager.method_14488(
                "quest_board_values",
                id -> id.method_12832().endsWith(".json")
        );
        for (Map.Entry<class_2960, class_3298> entry : resources.entrySet()) {
            // Each file is parsed on its own, and try-with-resources closes the reader even when
            // parsing throws.
            try (InputStreamReader reader = new InputStreamReader(entry.getValue().method_14482(), StandardCharsets.UTF_8)) {
                // getAsJsonObject throws if the top level is not an object; the catch logs the
                // error and moves on to the next file. Values applied before an exception inside
                // apply stay in place.
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                apply(root);
            } catch (Exception exception) {
                Norsario.LOGGER.error("Failed to load quest board value registry {}.", entry.getKey(), exception);
            }
        }
        // The summary counts only four of the maps; combat items, base health, combat enchantments
        // and effects are not reported.
        Norsario.LOGGER.info(
                "Loaded quest board analytical values: {} items, {} entities, {} structures, {} enchantments.",
                itemValues.size(), entityDanger.size(), structureDanger.size(), enchantmentValues.size()
        );
    }

    public double itemValue(class_2960 id) {
        // Null ids and unlisted ids both get defaultItemValue, which is 1.0 unless defaults.item
        // overrides it.
        return id == null ? defaultItemValue : itemValues.getOrDefault(id, defaultItemValue);
    }

    public double entityDanger(class_2960 id) {
        return id == null ? defaultEntityDanger : entityDanger.getOrDefault(id, defaultEntityDanger);
    }

    public double combatItemValue(class_2960 id) {
        // Unlisted items contribute 0 here, unlike itemValue, which falls back to a positive
        // default.
        return id == null ? 0.0D : combatItemValues.getOrDefault(id, 0.0D);
    }

    public double entityBaseHealth(class_2960 id) {
        // 20.0 is a fixed fallback that no JSON key can change.
        return id == null ? 20.0D : entityBaseHealth.getOrDefault(id, 20.0D);
    }

    public double structureDanger(class_2960 id) {
        // A null id yields 0.0, while an unlisted non-null id yields defaultStructureDanger, 5.0
        // by default.
        return id == null ? 0.0D : structureDanger.getOrDefault(id, defaultStructureDanger);
    }

    public double experienceValue() {
        return experienceValue;
    }

    public double enchantmentValue(class_2960 id, int level) {
        EnchantmentValue value = enchantmentValues.get(id);
        // Unlisted or null ids cost 4 per level, with the level clamped to at least 1: level 3
        // gives 12, and level 0 or a negative level gives 4.
        return value == null ? Math.max(1, level) * 4.0D : value.value(level);
    }

    public double combatEnchantmentValue(class_2960 id, int level) {
        EnchantmentValue value = combatEnchantmentValues.get(id);
        // Unlisted enchantments are worth 0 here, not the 4-per-level fallback that
        // enchantmentValue uses.
        return value == null ? 0.0D : value.value(level);
    }

    public double effectDanger(class_2960 id, int amplifier) {
        EffectValue value = effectValues.get(id);
        return value == null ? 0.0D : value.value(amplifier);
    }

    public double dangerPointValue() { return dangerPointValue; }
    public double baseContractCost() { return baseContractCost; }
    public double eliteContractCost() { return eliteContractCost; }
    public double groupContractCost() { return groupContractCost; }
    public double deliveryTravelCost() { return deliveryTravelCost; }
    public double escortRiskCost() { return escortRiskCost; }
    public double ironGolemProtectionCost() { return ironGolemProtectionCost; }
    public int minimumContractXp() { return minimumContractXp; }

    /**
     * Unknown or null rarities fall back to the common range. A fresh array is returned, so
     * callers cannot change the stored pair.
     */
    public double[] rarityPayoutRange(String rarity) {
        double[] range = rarityPayoutRanges.getOrDefault(rarity, rarityPayoutRanges.get("common"));
        return new double[]{range[0], range[1]};
    }

    private void apply(JsonObject root) {
        // Sections that are missing or are not objects are skipped. Missing keys keep their
        // current value, so a file overrides only the fields it names.
        if (root.has("defaults") && root.get("defaults").isJsonObject()) {
            JsonObject defaults = root.getAsJsonObject("defaults");
            experienceValue = nonNegative(defaults, "experience", experienceValue);
            defaultItemValue = nonNegative(defaults, "item", defaultItemValue);
            defaultEntityDanger = nonNegative(defaults, "entity_danger", defaultEntityDanger);
            defaultStructureDanger = nonNegative(defaults, "structure_danger", defaultStructureDanger);
        }
        if (root.has("economy") && root.get("economy").isJsonObject()) {
            JsonObject economy = root.getAsJsonObject("economy");
            dangerPointValue = nonNegative(economy, "danger_point_value", dangerPointValue);
            baseContractCost = nonNegative(economy, "base_contract_cost", baseContractCost);
            groupContractCost = nonNegative(economy, "group_contract_cost", groupContractCost);
            eliteContractCost = nonNegative(economy, "elite_contract_cost", eliteContractCost);
            deliveryTravelCost = nonNegative(economy, "delivery_travel_cost", deliveryTravelCost);
            escortRiskCost = nonNegative(economy, "escort_risk_cost", escortRiskCost);
            ironGolemProtectionCost = nonNegative(economy, "iron_golem_protection_cost", ironGolemProtectionCost);
            // The value is truncated to an int and then raised to at least 1: 0.7 becomes 0 and
            // then 1, and 25.9 becomes 25.
            minimumContractXp = Math.max(1, (int) nonNegative(economy, "minimum_contract_xp", minimumContractXp));
        }
        if (root.has("rarity_payout_ranges") && root.get("rarity_payout_ranges").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("rarity_payout_ranges").entrySet()) {
                // Entries that are not arrays of at least two elements are ignored, as are any
                // elements after the second.
                if (entry.getValue().isJsonArray() && entry.getValue().getAsJsonArray().size() >= 2) {
                    // A non-numeric element makes getAsDouble throw, which ends this file in the
                    // catch of method_14491. For example, [-0.5, 1.0] becomes [0.0, 1.0] and [1.2,
                    // 0.9] becomes [1.2, 1.2].
                    double minimum = Math.max(0.0D, entry.getValue().getAsJsonArray().get(0).getAsDouble());
                    double maximum = Math.max(minimum, entry.getValue().getAsJsonArray().get(1).getAsDouble());
                    rarityPayoutRanges.put(entry.getKey(), new double[]{minimum, maximum});
                }
            }
        }
        // Entries merge into the existing maps, so ids from several files combine and a repeated
        // id keeps the last value read.
        readNumberMap(root, "items", itemValues);
        readNumberMap(root, "combat_items", combatItemValues);
        readNumberMap(root, "entities", entityDanger);
        readNumberMap(root, "entity_base_health", entityBaseHealth);
        readNumberMap(root, "structures", structureDanger);

        // This differs from readEnchantmentMap only in the per_level default: 4.0 here, matching
        // the unlisted fallback in enchantmentValue, versus 0.0 for combat enchantments.
        if (root.has("enchantments") && root.get("enchantments").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("enchantments").entrySet()) {
                // A null from method_12829 marks a key that cannot be parsed; it is skipped, as
                // are values that are not objects.
                class_2960 id = class_2960.method_12829(entry.getKey());
                if (id == null || !entry.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject value = entry.getValue().getAsJsonObject();
                enchantmentValues.put(id, new EnchantmentValue(
                        nonNegative(value, "base", 0.0D),
                        nonNegative(value, "per_level", 4.0D)
                ));
            }
        }

        readEnchantmentMap(root, "combat_enchantments", combatEnchantmentValues);

        if (root.has("effects") && root.get("effects").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("effects").entrySet()) {
                class_2960 id = class_2960.method_12829(entry.getKey());
                if (id == null || !entry.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject value = entry.getValue().getAsJsonObject();
                // Missing base and per_amplifier both default to 0, so an entry with neither gives
                // 0 danger at every amplifier.
                effectValues.put(id, new EffectValue(
                        nonNegative(value, "base", 0.0D),
                        nonNegative(value, "per_amplifier", 0.0D)
                ));
            }
        }
    }

    private static void readEnchantmentMap(JsonObject root, String key, Map<class_2960, EnchantmentValue> destination) {
        if (!root.has(key) || !root.get(key).isJsonObject()) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject(key).entrySet()) {
            class_2960 id = class_2960.method_12829(entry.getKey());
            if (id != null && entry.getValue().isJsonObject()) {
                JsonObject value = entry.getValue().getAsJsonObject();
                destination.put(id, new EnchantmentValue(
                        nonNegative(value, "base", 0.0D),
                        nonNegative(value, "per_level", 0.0D)
                ));
            }
        }
    }

    private static void readNumberMap(JsonObject root, String key, Map<class_2960, Double> destination) {
        if (!root.has(key) || !root.get(key).isJsonObject()) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject(key).entrySet()) {
            class_2960 id = class_2960.method_12829(entry.getKey());
            // Strings, booleans, nulls and nested values are skipped, and negative numbers are
            // stored as 0.
            if (id != null && entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isNumber()) {
                destination.put(id, Math.max(0.0D, entry.getValue().getAsDouble()));
            }
        }
    }

    private static double nonNegative(JsonObject json, String key, double fallback) {
        // A non-numeric value, such as a string holding digits, counts as absent and the fallback
        // is kept.
        return json.has(key) && json.get(key).isJsonPrimitive() && json.getAsJsonPrimitive(key).isNumber()
                ? Math.max(0.0D, json.get(key).getAsDouble())
                : fallback;
    }

    /**
     * Runs from the constructor and at the start of each reload. The values set here are what the
     * getters return until a file overrides them.
     */
    private void resetDefaults() {
        itemValues.clear();
        combatItemValues.clear();
        entityDanger.clear();
        entityBaseHealth.clear();
        structureDanger.clear();
        enchantmentValues.clear();
        combatEnchantmentValues.clear();
        effectValues.clear();
        experienceValue = 0.1D;
        defaultItemValue = 1.0D;
        defaultEntityDanger = 5.0D;
        defaultStructureDanger = 5.0D;
        dangerPointValue = 2.0D;
        baseContractCost = 10.0D;
        groupContractCost = 0.0D;
        eliteContractCost = 20.0D;
        deliveryTravelCost = 10.0D;
        escortRiskCost = 15.0D;
        ironGolemProtectionCost = 220.0D;
        minimumContractXp = 20;
        rarityPayoutRanges.clear();
        rarityPayoutRanges.put("common", new double[]{0.90D, 1.05D});
        rarityPayoutRanges.put("dangerous", new double[]{0.95D, 1.10D});
        rarityPayoutRanges.put("deadly", new double[]{1.00D, 1.20D});
        rarityPayoutRanges.put("nightmare", new double[]{0.88D, 1.04D});
        rarityPayoutRanges.put("legendary", new double[]{0.96D, 1.16D});
        rarityPayoutRanges.put("escort", new double[]{1.05D, 1.15D});
    }

    private record EnchantmentValue(double base, double perLevel) {
        private double value(int level) {
            // The level is clamped to at least 1: base 2 and per_level 3 give 5 at level 0 or 1,
            // and 11 at level 3.
            return base + Math.max(1, level) * perLevel;
        }
    }

    private record EffectValue(double base, double perAmplifier) {
        private double value(int amplifier) {
            // The amplifier is clamped to at least 0: base 1 and per_amplifier 2 give 1 at
            // amplifier 0 or -1, and 5 at amplifier 2.
            return base + Math.max(0, amplifier) * perAmplifier;
        }
    }
}
