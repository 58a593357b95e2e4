/*
 * Reads quest board contract definitions and their reward and equipment tables from datapack JSON
 * on each resource reload, then uses them to roll randomized contracts for a board. The reload
 * method empties every config collection, sends each file to a loader chosen by its path, and then
 * warns about references to tables that did not load. generateContracts and generateContract pick
 * a contract type by configured weights, build that type's objective data, and roll rewards. The
 * rewards then go through a value budget that rescales them against the objective's evaluated
 * cost. Each generated contract is stored in runtimeContracts and pushed to QuestManager; reload
 * does not clear that map, so those contracts are synced again afterwards.
 */
package net.norsario.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.norsario.Norsario;
import net.norsario.block.QuestBoardContract;
import net.norsario.block.QuestBoardDeliveryData;
import net.norsario.block.QuestBoardEscortData;
import net.norsario.block.QuestBoardIncursionData;
import net.norsario.block.QuestBoardProtectionData;
import net.norsario.block.QuestBoardSpawnGroupData;
import net.norsario.config.QuestBoardContractConfig;
import net.norsario.config.QuestConfig;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_5819;
import net.minecraft.class_7923;

/**
 * Loads configurable quest board contracts from datapack resources.
 * Hunt mobs are read from
 * {@code data/<namespace>/quest_board_contracts/kill/mobs.json} and the global hunt rewards from
 * {@code data/norsario/quest_board_contracts/kill/reward_tables/rewards.json}.
 */
public final class QuestBoardKillQuestManager implements SimpleSynchronousResourceReloadListener {
    /**
     * Single shared instance; the constructor is private, so all loaded configuration and all
     * runtime contracts live in this one object.
     */
    public static final QuestBoardKillQuestManager INSTANCE = new QuestBoardKillQuestManager();
    /**
     * Per-category contract definitions filled by the loaders during reload. Each list feeds one
     * contract type in contractChoices, so a list left empty removes that type from the draw.
     */
    private final List<MobConfig> mobs = new ArrayList<>();
    private final List<SpawnGroupConfig> spawnGroups = new ArrayList<>();
    private final List<DeliveryConfig> deliveries = new ArrayList<>();
    private final List<EliteContractConfig> eliteContracts = new ArrayList<>();
    private final List<ProtectionConfig> protections = new ArrayList<>();
    private final List<IncursionConfig> incursions = new ArrayList<>();
    private final List<EscortConfig> escorts = new ArrayList<>();
    /**
     * Global reward options per contract category. They are used whenever a contract has no reward
     * table id, or its id is absent from the matching map. The maps beside them hold named tables,
     * keyed by the id derived from the file path below that category's reward_tables folder.
     */
    private final List<RewardConfig> rewards = new ArrayList<>();
    private final Map<class_2960, RewardTableConfig> rewardTables = new LinkedHashMap<>();
    private final List<RewardConfig> spawnGroupRewards = new ArrayList<>();
    private final Map<class_2960, RewardTableConfig> spawnGroupRewardTables = new LinkedHashMap<>();
    private final List<RewardConfig> deliveryRewards = new ArrayList<>();
    private final Map<class_2960, RewardTableConfig> deliveryRewardTables = new LinkedHashMap<>();
    private final List<RewardConfig> eliteRewards = new ArrayList<>();
    private final Map<class_2960, RewardTableConfig> eliteRewardTables = new LinkedHashMap<>();
    private final List<RewardConfig> protectionRewards = new ArrayList<>();
    private final Map<class_2960, RewardTableConfig> protectionRewardTables = new LinkedHashMap<>();
    /**
     * Equipment tables from both the spawn_groups and elites folders share this one map. Two files
     * with the same namespace and relative path under those folders therefore map to the same key,
     * and the one read later replaces the other.
     */
    private final Map<class_2960, EquipmentTableConfig> equipmentTables = new LinkedHashMap<>();
    /**
     * Contracts generated since startup, keyed by quest id. Unlike the config collections, reload
     * never clears this map.
     */
    private final Map<class_2960, QuestBoardContract> runtimeContracts = new LinkedHashMap<>();

    /**
     * Roll ranges for the global reward lists; a global rewards.json overwrites the pair for its
     * own category. Elite and protection start at 2..3 and the rest at 1..2, and reload restores
     * exactly these values before reading files.
     */
    private int minimumRewardRolls = 1;
    private int maximumRewardRolls = 2;
    private int minimumSpawnGroupRewardRolls = 1;
    private int maximumSpawnGroupRewardRolls = 2;
    private int minimumDeliveryRewardRolls = 1;
    private int maximumDeliveryRewardRolls = 2;
    private int minimumEliteRewardRolls = 2;
    private int maximumEliteRewardRolls = 3;
    private int minimumProtectionRewardRolls = 2;
    private int maximumProtectionRewardRolls = 3;

    private QuestBoardKillQuestManager() {
    }

    /**
     * Id under which Fabric registers this reload listener.
     */
    @Override
    public class_2960 getFabricId() {
        return class_2960.method_60655("norsario", "quest_board_kill_quests");
    }

    /**
     * Rebuilds all configuration from the resource manager handed to the reload listener. Every
     * collection is emptied and the roll ranges are reset, so nothing from the previous load
     * survives except runtimeContracts. Each JSON file is parsed and dispatched by its path. An
     * exception that escapes a file's loader is logged against that file, and loading continues
     * with the next file.
     */
    @Override
    public void method_14491(class_3300 manager) {
        // Reloads the separate contract config, which supplies the type weights, difficulty
        // weights and difficulty bonuses that generation reads later.
        QuestBoardContractConfig.INSTANCE.load();
        this.mobs.clear();
        this.spawnGroups.clear();
        this.deliveries.clear();
        this.eliteContracts.clear();
        this.protections.clear();
        this.incursions.clear();
        this.escorts.clear();
        this.rewards.clear();
        this.rewardTables.clear();
        this.spawnGroupRewards.clear();
        this.spawnGroupRewardTables.clear();
        this.deliveryRewards.clear();
        this.deliveryRewardTables.clear();
        this.eliteRewards.clear();
        this.eliteRewardTables.clear();
        this.protectionRewards.clear();
        this.protectionRewardTables.clear();
        this.equipmentTables.clear();
        // These values repeat the field initializers; a category with no global rewards.json keeps
        // them for the whole session.
        this.minimumRewardRolls = 1;
        this.maximumRewardRolls = 2;
        this.minimumSpawnGroupRewardRolls = 1;
        this.maximumSpawnGroupRewardRolls = 2;
        this.minimumDeliveryRewardRolls = 1;
        this.maximumDeliveryRewardRolls = 2;
        this.minimumEliteRewardRolls = 2;
        this.maximumEliteRewardRolls = 3;
        this.minimumProtectionRewardRolls = 2;
        this.maximumProtectionRewardRolls = 3;

        // Collects every resource under the quest_board_contracts folder whose path ends in .json,
        // across all namespaces; the dispatch below decides what each file is from the rest of the
        // path.
        Map<class_2960, class_3298> resources = manager.method_14488("quest_board_contracts", id -> id.method_12832().endsWith(".json"));
        for (Map.Entry<class_2960, class_3298> entry : resources.entrySet()) {
            try (InputStreamReader reader = new InputStreamReader(entry.getValue().method_14482(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                // The fixed file names are matched by suffix, so a kill/mobs.json in any namespace
                // is loaded, and files from several namespaces all add to the same list. A file
                // whose path matches none of the branches is parsed and then ignored.
                if (entry.getKey().method_12832().endsWith("/kill/mobs.json")) {
                    loadMobs(json);
                } else if (entry.getKey().method_12832().endsWith("/spawn_groups/groups.json")) {
                    loadSpawnGroups(json);
                } else if (entry.getKey().method_12832().endsWith("/deliveries/deliveries.json")) {
                    loadDeliveries(json);
                } else if (entry.getKey().method_12832().endsWith("/elites/elites.json")) {
                    loadEliteContracts(json);
                } else if (entry.getKey().method_12832().endsWith("/protection/protection.json")) {
                    loadProtections(json);
                } else if (entry.getKey().method_12832().endsWith("/incursions/incursions.json")) {
                    loadIncursions(json);
                } else if (entry.getKey().method_12832().endsWith("/escorts/escorts.json")) {
                    loadEscorts(json);
                } else if (isGlobalRewardTable(entry.getKey())) {
                    loadRewards(json);
                } else if (isGlobalSpawnGroupRewardTable(entry.getKey())) {
                    loadSpawnGroupRewards(json);
                } else if (isGlobalDeliveryRewardTable(entry.getKey())) {
                    loadDeliveryRewards(json);
                } else if (isGlobalEliteRewardTable(entry.getKey())) {
                    loadEliteRewards(json);
                } else if (isGlobalProtectionRewardTable(entry.getKey())) {
                    loadProtectionRewards(json);
                } else {
                    // Each extractor returns null when its marker folder is not in the path. The
                    // chain therefore tries kill, spawn-group, delivery, elite and protection
                    // reward tables, then the two equipment folders, and the first non-null id
                    // decides the loader.
                    class_2960 rewardTableId = rewardTableId(entry.getKey());
                    if (rewardTableId != null) {
                        loadRewardTable(rewardTableId, json);
                    } else if ((rewardTableId = spawnGroupRewardTableId(entry.getKey())) != null) {
                        loadSpawnGroupRewardTable(rewardTableId, json);
                    } else if ((rewardTableId = deliveryRewardTableId(entry.getKey())) != null) {
                        loadDeliveryRewardTable(rewardTableId, json);
                    } else if ((rewardTableId = eliteRewardTableId(entry.getKey())) != null) {
                        loadEliteRewardTable(rewardTableId, json);
                    } else if ((rewardTableId = protectionRewardTableId(entry.getKey())) != null) {
                        loadProtectionRewardTable(rewardTableId, json);
                    } else if ((rewardTableId = equipmentTableId(entry.getKey())) != null) {
                        loadEquipmentTable(rewardTableId, json);
                    } else if ((rewardTableId = eliteEquipmentTableId(entry.getKey())) != null) {
                        loadEquipmentTable(rewardTableId, json);
                    }
                }
            } catch (Exception exception) {
                // Covers failures that no per-entry handler catches, such as a top-level value
                // that is not an object; entries already added from that file before the failure
                // stay loaded.
                Norsario.LOGGER.error("Failed to load quest board config {}.", entry.getKey(), exception);
            }
        }

        // Runtime contracts survive reloads and are synced to the quest manager again.
        for (QuestBoardContract contract : this.runtimeContracts.values()) {
            QuestManager.INSTANCE.putSyncedQuest(contract.toQuestDefinition());
        }

        // The reference checks run after the loop because files arrive in map order, so a mob may
        // be read before the table it names. A missing table is only reported here; at roll time
        // rollRewards falls back to the category's global list.
        for (MobConfig mob : this.mobs) {
            if (mob.rewardTableId() != null && !this.rewardTables.containsKey(mob.rewardTableId())) {
                Norsario.LOGGER.warn("Quest board mob {} references missing or empty reward table {}; using global rewards.", mob.entityId(), mob.rewardTableId());
            }
        }
        for (SpawnGroupConfig group : this.spawnGroups) {
            if (group.rewardTableId() != null && !this.spawnGroupRewardTables.containsKey(group.rewardTableId())) {
                // entities().get(0) is always present, because loadSpawnGroups drops any group
                // whose entity list comes back empty.
                Norsario.LOGGER.warn("Quest board spawn group {} references missing or empty reward table {}; using global rewards.", group.entities().get(0).entityId(), group.rewardTableId());
            }
            if (group.equipmentTableId() != null && !this.equipmentTables.containsKey(group.equipmentTableId())) {
                Norsario.LOGGER.warn("Quest board spawn group {} references missing or empty equipment table {}; mobs will use their normal equipment.", group.entities().get(0).entityId(), group.equipmentTableId());
            }
        }
        for (DeliveryConfig delivery : this.deliveries) {
            if (delivery.rewardTableId() != null && !this.deliveryRewardTables.containsKey(delivery.rewardTableId())) {
                Norsario.LOGGER.warn("Quest board delivery {} references missing or empty reward table {}; using global delivery rewards.", delivery.itemId(), delivery.rewardTableId());
            }
        }
        for (EliteContractConfig elite : this.eliteContracts) {
            if (elite.rewardTableId() != null && !this.eliteRewardTables.containsKey(elite.rewardTableId())) {
                Norsario.LOGGER.warn("Quest board elite contract references missing reward table {}; using global elite rewards.", elite.rewardTableId());
            }
        }
        for (IncursionConfig incursion : this.incursions) {
            if (incursion.equipmentTableId() != null && !this.equipmentTables.containsKey(incursion.equipmentTableId())) {
                Norsario.LOGGER.warn("Blight incursion {} references missing equipment table {}; its spawner and guards will use normal equipment.", incursion.theme(), incursion.equipmentTableId());
            }
        }

        // Counts are taken after all files have loaded; elite, protection and escort totals are
        // not part of this message.
        Norsario.LOGGER.info("Loaded {} quest board mob(s), {} spawn group(s), {} delivery contract(s), {} blight incursion(s), {} kill reward option(s), {} kill reward table(s), {} spawn-group reward option(s), {} spawn-group reward table(s), {} delivery reward option(s), {} delivery reward table(s), and {} equipment table(s).", this.mobs.size(), this.spawnGroups.size(), this.deliveries.size(), this.incursions.size(), this.rewards.size(), this.rewardTables.size(), this.spawnGroupRewards.size(), this.spawnGroupRewardTables.size(), this.deliveryRewards.size(), this.deliveryRewardTables.size(), this.equipmentTables.size());
    }

    /**
     * Reads the mobs array of a kill mobs file into MobConfig entries. min is raised to 1 and max
     * to at least min; both are then multiplied by amount_scale, floored at 0.1, and rounded up.
     * For min 3, max 5 and amount_scale 1.5 that gives ceil(4.5) = 5 and ceil(7.5) = 8. With
     * amount_scale 0.05 the floor applies, so min becomes ceil(0.3) = 1.
     */
    private void loadMobs(JsonObject json) {
        // A mobs value that is present but not an array throws here, outside the per-entry
        // handler, so the reload loop logs the whole file as failed.
        JsonArray entries = json.has("mobs") ? json.getAsJsonArray("mobs") : new JsonArray();
        for (JsonElement element : entries) {
            try {
                // A non-object entry is thrown into the per-entry catch, so it is logged together
                // with its JSON and the rest of the array still loads.
                if (!element.isJsonObject()) {
                    throw new IllegalArgumentException("entry is not an object");
                }
                JsonObject entry = element.getAsJsonObject();
                class_2960 entityId = class_2960.method_12829(requiredString(entry, "id"));
                int configuredMinimum = Math.max(1, integer(entry, "min", 1));
                int configuredMaximum = Math.max(configuredMinimum, integer(entry, "max", configuredMinimum));
                double amountScale = entry.has("amount_scale") ? Math.max(0.1D, entry.get("amount_scale").getAsDouble()) : 1.0D;
                int minimum = Math.max(1, (int) Math.ceil(configuredMinimum * amountScale));
                int maximum = Math.max(minimum, (int) Math.ceil(configuredMaximum * amountScale));
                // A reward_table that is not a string, or that yields no id, ends up null and is
                // warned about below. The mob is still kept and uses the global kill rewards.
                class_2960 rewardTableId = entry.has("reward_table")
                        && entry.get("reward_table").isJsonPrimitive()
                        && entry.getAsJsonPrimitive("reward_table").isString()
                        ? class_2960.method_12829(entry.get("reward_table").getAsString())
                        : null;
                if (entry.has("reward_table") && rewardTableId == null) {
                    Norsario.LOGGER.warn("Quest board entity {} has invalid reward_table {}; global rewards will be used.", entityId, entry.get("reward_table"));
                }
                // Entities that fail the field_41177 lookup are dropped with a warning rather than
                // failing the file.
                if (entityId != null && class_7923.field_41177.method_10250(entityId)) {
                    this.mobs.add(new MobConfig(entityId, minimum, maximum, rewardTableId));
                } else {
                    Norsario.LOGGER.warn("Ignored unknown quest board entity id {}.", entityId);
                }
            } catch (Exception exception) {
                Norsario.LOGGER.warn("Ignored invalid quest board mob entry {}.", element, exception);
            }
        }
    }

    /**
     * Replaces the global kill roll range and appends the table's options. Unlike named tables, a
     * global file is accepted even when some items were unavailable or no options remain; only the
     * options that parsed are added.
     */
    private void loadRewards(JsonObject json) {
        RewardTableConfig table = parseRewardTable(json);
        this.minimumRewardRolls = table.minimumRolls();
        this.maximumRewardRolls = table.maximumRolls();
        this.rewards.addAll(table.rewards());
    }

    /**
     * Same handling as loadRewards, for the global spawn-group list, which both spawn groups and
     * incursions roll from.
     */
    private void loadSpawnGroupRewards(JsonObject json) {
        RewardTableConfig table = parseRewardTable(json);
        this.minimumSpawnGroupRewardRolls = table.minimumRolls();
        this.maximumSpawnGroupRewardRolls = table.maximumRolls();
        this.spawnGroupRewards.addAll(table.rewards());
    }

    /**
     * Same handling for the global delivery list, which escort contracts also draw from through
     * rollDeliveryRewards.
     */
    private void loadDeliveryRewards(JsonObject json) {
        RewardTableConfig table = parseRewardTable(json);
        this.minimumDeliveryRewardRolls = table.minimumRolls();
        this.maximumDeliveryRewardRolls = table.maximumRolls();
        this.deliveryRewards.addAll(table.rewards());
    }

    /**
     * Same handling for the global elite list and its roll range.
     */
    private void loadEliteRewards(JsonObject json) {
        RewardTableConfig table = parseRewardTable(json);
        this.minimumEliteRewardRolls = table.minimumRolls();
        this.maximumEliteRewardRolls = table.maximumRolls();
        this.eliteRewards.addAll(table.rewards());
    }

    /**
     * Same handling for the global protection list and its roll range.
     */
    private void loadProtectionRewards(JsonObject json) {
        RewardTableConfig table = parseRewardTable(json);
        this.minimumProtectionRewardRolls = table.minimumRolls();
        this.maximumProtectionRewardRolls = table.maximumRolls();
        this.protectionRewards.addAll(table.rewards());
    }

    /**
     * Reads delivery contracts. An entry needs a known item and at least one parseable structure
     * id; either failure is logged and the entry skipped. ignore_current_structure defaults to
     * true here, so min_structure_distance defaults to 128 with a floor of 1. Setting the flag to
     * false stores 0, whatever distance is given.
     */
    private void loadDeliveries(JsonObject json) {
        // A missing or non-array deliveries key gives an empty array, and the file adds nothing.
        JsonArray entries = json.has("deliveries") && json.get("deliveries").isJsonArray() ? json.getAsJsonArray("deliveries") : new JsonArray();
        for (JsonElement element : entries) {
            try {
                JsonObject entry = element.getAsJsonObject();
                class_2960 itemId = class_2960.method_12829(requiredString(entry, "item"));
                if (itemId == null || !class_7923.field_41178.method_10250(itemId)) {
                    Norsario.LOGGER.warn("Ignored unavailable quest board delivery item {}.", itemId);
                    continue;
                }
                List<class_2960> structures = parseIdentifiers(entry, "structures");
                if (structures.isEmpty()) {
                    Norsario.LOGGER.warn("Ignored delivery {} without a valid destination structure.", itemId);
                    continue;
                }
                int minimum = Math.max(1, integer(entry, "min", 1));
                int maximum = Math.max(minimum, integer(entry, "max", minimum));
                boolean ignoreCurrentStructure = bool(entry, "ignore_current_structure", true);
                // When reward_table is present it is used as given, even if it yields null; a role
                // table is guessed from recipient_name only when the key is absent. With no
                // recipient_name the guess runs on an empty string and gives null, while the
                // stored recipient defaults to Village Quartermaster.
                this.deliveries.add(new DeliveryConfig(itemId, minimum, maximum, structures,
                        entry.has("reward_table") ? optionalIdentifier(entry, "reward_table")
                                : defaultDeliveryRewardTable(entry.has("recipient_name") ? entry.get("recipient_name").getAsString() : ""),
                        Math.max(1, integer(entry, "search_radius", 3_000)),
                        ignoreCurrentStructure ? Math.max(1, integer(entry, "min_structure_distance", 128)) : 0,
                        Math.max(0, integer(entry, "spawn_min_radius", 0)),
                        Math.max(0, integer(entry, "spawn_max_radius", 24)),
                        entry.has("recipient_name") ? entry.get("recipient_name").getAsString() : "Village Quartermaster"));
            } catch (Exception exception) {
                Norsario.LOGGER.warn("Ignored invalid quest board delivery entry {}.", element, exception);
            }
        }
    }

    /**
     * Reads protection contracts of type lighting or iron_golem. A lighting target is checked with
     * field_41175 and an iron_golem target with field_41177. Any other type, an unparseable target
     * or a failed lookup is logged and skipped. Entries without a structure are skipped silently.
     * completion_range defaults to 72 with a floor of 16, and ignore_current_structure defaults to
     * false, which stores a minimum structure distance of 0.
     */
    private void loadProtections(JsonObject json) {
        JsonArray entries = json.has("contracts") && json.get("contracts").isJsonArray()
                ? json.getAsJsonArray("contracts") : new JsonArray();
        for (JsonElement element : entries) {
            try {
                JsonObject entry = element.getAsJsonObject();
                String type = requiredString(entry, "type");
                class_2960 targetId = class_2960.method_12829(requiredString(entry, "target"));
                boolean lighting = "lighting".equals(type);
                if ((!lighting && !"iron_golem".equals(type)) || targetId == null || (lighting
                        ? !class_7923.field_41175.method_10250(targetId)
                        : !class_7923.field_41177.method_10250(targetId))) {
                    Norsario.LOGGER.warn("Ignored invalid protection contract {}.", element);
                    continue;
                }
                List<class_2960> structures = parseIdentifiers(entry, "structures");
                if (structures.isEmpty()) {
                    continue;
                }
                int minimum = Math.max(1, integer(entry, "min", 1));
                int maximum = Math.max(minimum, integer(entry, "max", minimum));
                boolean ignoreCurrent = bool(entry, "ignore_current_structure", false);
                this.protections.add(new ProtectionConfig(type, targetId, minimum, maximum, structures,
                        optionalIdentifier(entry, "reward_table"),
                        Math.max(1, integer(entry, "search_radius", 3_000)),
                        ignoreCurrent ? Math.max(1, integer(entry, "min_structure_distance", 128)) : 0,
                        Math.max(16, integer(entry, "completion_range", 72))));
            } catch (Exception exception) {
                Norsario.LOGGER.warn("Ignored invalid protection contract {}.", element, exception);
            }
        }
    }

    /**
     * Reads escort contracts, which need only a non-empty structures list. There is no
     * ignore_current_structure flag here: min_structure_distance is always stored and defaults to
     * 128. A missing reward_table becomes norsario:escort, which rollDeliveryRewards later looks
     * up among the delivery reward tables. completion_range defaults to 48 with a floor of 16.
     */
    private void loadEscorts(JsonObject json) {
        JsonArray entries = json.has("escorts") && json.get("escorts").isJsonArray() ? json.getAsJsonArray("escorts") : new JsonArray();
        for (JsonElement element : entries) {
            try {
                JsonObject entry = element.getAsJsonObject();
                List<class_2960> structures = parseIdentifiers(entry, "structures");
                if (structures.isEmpty()) {
                    Norsario.LOGGER.warn("Ignored escort contract without a valid safe structure.");
                    continue;
                }
                this.escorts.add(new EscortConfig(structures,
                        entry.has("reward_table") ? optionalIdentifier(entry, "reward_table") : class_2960.method_60655("norsario", "escort"),
                        Math.max(1, integer(entry, "search_radius", 3_000)),
                        Math.max(1, integer(entry, "min_structure_distance", 128)),
                        Math.max(16, integer(entry, "completion_range", 48)),
                        entry.has("villager_name") ? entry.get("villager_name").getAsString() : "Refugee Villager"));
            } catch (Exception exception) {
                Norsario.LOGGER.warn("Ignored invalid escort contract {}.", element, exception);
            }
        }
    }

    /**
     * Reads elite contracts, each made of a structure list and an elites array of targets. Every
     * target is parsed in its own try block, so a bad or unknown target is dropped without losing
     * the contract; a contract left with no targets is skipped. A target's max_health is clamped
     * to 0 or more and defaults to 0. createContract adds the difficulty health bonus only when
     * that value is positive.
     */
    private void loadEliteContracts(JsonObject json) {
        JsonArray contracts = json.has("contracts") && json.get("contracts").isJsonArray() ? json.getAsJsonArray("contracts") : new JsonArray();
        for (JsonElement contractElement : contracts) {
            try {
                JsonObject contractJson = contractElement.getAsJsonObject();
                List<class_2960> structures = parseIdentifiers(contractJson, "structures");
                if (structures.isEmpty()) {
                    Norsario.LOGGER.warn("Ignored elite contract without a valid structure.");
                    continue;
                }
                List<EliteTargetConfig> targets = new ArrayList<>();
                JsonArray elites = contractJson.has("elites") && contractJson.get("elites").isJsonArray() ? contractJson.getAsJsonArray("elites") : new JsonArray();
                for (JsonElement eliteElement : elites) {
                    try {
                        JsonObject eliteJson = eliteElement.getAsJsonObject();
                        class_2960 entityId = class_2960.method_12829(requiredString(eliteJson, "entity"));
                        if (entityId == null || !class_7923.field_41177.method_10250(entityId)) {
                            Norsario.LOGGER.warn("Ignored unavailable elite entity {}.", entityId);
                            continue;
                        }
                        int minimum = Math.max(1, integer(eliteJson, "min", 1));
                        int maximum = Math.max(minimum, integer(eliteJson, "max", minimum));
                        // scale_count_with_difficulty defaults to true, so target counts grow with
                        // the rolled difficulty unless the entry turns it off. A missing name
                        // becomes an empty string.
                        targets.add(new EliteTargetConfig(entityId, minimum, maximum,
                                eliteJson.has("name") ? eliteJson.get("name").getAsString() : "",
                                Math.max(-1.0D, nonNegative(eliteJson, "max_health", 0.0D)),
                                optionalIdentifier(eliteJson, "equipment_table"),
                                parseDifficultyTableIds(eliteJson, "equipment_tables"),
                                parseEliteEffects(eliteJson),
                                bool(eliteJson, "scale_count_with_difficulty", true)));
                    } catch (Exception exception) {
                        Norsario.LOGGER.warn("Ignored invalid elite target {}.", eliteElement, exception);
                    }
                }
                if (targets.isEmpty()) {
                    Norsario.LOGGER.warn("Ignored elite contract without an available elite target.");
                    continue;
                }
                boolean ignoreCurrentStructure = bool(contractJson, "ignore_current_structure", false);
                // Per-difficulty reward tables come from a reward_tables object keyed by
                // difficulty id. A plain reward_table serves as the fallback for difficulties the
                // object does not list.
                this.eliteContracts.add(new EliteContractConfig(List.copyOf(targets), structures,
                        optionalIdentifier(contractJson, "reward_table"),
                        parseDifficultyTableIds(contractJson, "reward_tables"),
                        Math.max(1, integer(contractJson, "search_radius", 3_000)),
                        ignoreCurrentStructure ? Math.max(1, integer(contractJson, "min_structure_distance", 128)) : 0,
                        Math.max(0, integer(contractJson, "spawn_min_radius", 0)),
                        Math.max(0, integer(contractJson, "spawn_max_radius", 24))));
            } catch (Exception exception) {
                Norsario.LOGGER.warn("Ignored invalid elite contract {}.", contractElement, exception);
            }
        }
    }

    /**
     * Builds the fixed status effects for one elite target. When duration_seconds is present it
     * wins over duration and is multiplied by 20, so 30 gives 600; otherwise duration is taken raw
     * and defaults to 12,000. Amplifier is floored at 0, ambient defaults to false, and particles
     * and icon default to true. Unknown or malformed effects are logged and skipped one at a time.
     */
    private List<QuestStatusEffectData> parseEliteEffects(JsonObject eliteJson) {
        if (!eliteJson.has("effects") || !eliteJson.get("effects").isJsonArray()) return List.of();
        List<QuestStatusEffectData> effects = new ArrayList<>();
        for (JsonElement effectElement : eliteJson.getAsJsonArray("effects")) {
            try {
                JsonObject effectJson = effectElement.getAsJsonObject();
                class_2960 effectId = class_2960.method_12829(requiredString(effectJson, "id"));
                if (effectId == null || !class_7923.field_41174.method_10250(effectId)) {
                    Norsario.LOGGER.warn("Ignored unavailable elite status effect {}.", effectId);
                    continue;
                }
                int duration = effectJson.has("duration_seconds")
                        ? Math.max(1, integer(effectJson, "duration_seconds", 600)) * 20
                        : Math.max(1, integer(effectJson, "duration", 12_000));
                effects.add(new QuestStatusEffectData(effectId, duration,
                        Math.max(0, integer(effectJson, "amplifier", 0)),
                        bool(effectJson, "ambient", false),
                        bool(effectJson, "show_particles", true),
                        bool(effectJson, "show_icon", true)));
            } catch (Exception exception) {
                Norsario.LOGGER.warn("Ignored invalid elite status effect {}.", effectElement, exception);
            }
        }
        return List.copyOf(effects);
    }

    /**
     * Reads spawn groups, which are weighted entity lists tied to structures.
     * ignore_current_structure defaults to true exactly when min_structure_distance is above 0.
     * Writing only min_structure_distance 200 therefore stores 200, writing neither stores 0, and
     * an explicit false also stores 0. search_radius defaults to 1,600 and spawn_max_radius to 28.
     */
    private void loadSpawnGroups(JsonObject json) {
        JsonArray entries = json.has("groups") && json.get("groups").isJsonArray() ? json.getAsJsonArray("groups") : new JsonArray();
        for (JsonElement element : entries) {
            try {
                JsonObject entry = element.getAsJsonObject();
                List<WeightedEntityConfig> entities = parseWeightedEntities(entry);
                if (entities.isEmpty()) {
                    Norsario.LOGGER.warn("Ignored quest board spawn group without an available entity.");
                    continue;
                }
                List<class_2960> structures = parseIdentifiers(entry, "structures");
                if (structures.isEmpty()) {
                    Norsario.LOGGER.warn("Ignored quest board spawn group {} without a valid structure.", entities.get(0).entityId());
                    continue;
                }
                int minimum = Math.max(1, integer(entry, "min", 1));
                int maximum = Math.max(minimum, integer(entry, "max", minimum));
                boolean ignoreCurrentStructure = bool(entry, "ignore_current_structure", integer(entry, "min_structure_distance", 0) > 0);
                this.spawnGroups.add(new SpawnGroupConfig(entities, minimum, maximum, structures,
                        optionalIdentifier(entry, "reward_table"),
                        parseDifficultyTableIds(entry, "reward_tables"),
                        firstOptionalIdentifier(entry, "equipment_table", "equipment_loot_table", "loot_table"),
                        parseDifficultyTableIds(entry, "equipment_tables"),
                        Math.max(1, integer(entry, "search_radius", 1_600)),
                        ignoreCurrentStructure ? Math.max(1, integer(entry, "min_structure_distance", 128)) : 0,
                        Math.max(0, integer(entry, "spawn_min_radius", 0)),
                        Math.max(0, integer(entry, "spawn_max_radius", 28))));
            } catch (Exception exception) {
                Norsario.LOGGER.warn("Ignored invalid quest board spawn-group entry {}.", element, exception);
            }
        }
    }

    /**
     * Reads blight incursions: a guard entity, structures and a block patch. An unknown entity or
     * an empty structure list share one warning. A patch that is missing, not an object or
     * reported unusable also skips the entry. Guard counts default to 1..3, spawn radii to 3..10,
     * and the theme to Blight. The IncursionConfig constructor then raises guard_max and
     * spawn_max_radius to at least their minimums.
     */
    private void loadIncursions(JsonObject json) {
        JsonArray entries = json.has("incursions") && json.get("incursions").isJsonArray()
                ? json.getAsJsonArray("incursions") : new JsonArray();
        for (JsonElement element : entries) {
            try {
                JsonObject entry = element.getAsJsonObject();
                class_2960 entityId = class_2960.method_12829(requiredString(entry, "entity"));
                List<class_2960> structures = parseIdentifiers(entry, "structures");
                if (entityId == null || !class_7923.field_41177.method_10250(entityId) || structures.isEmpty()) {
                    Norsario.LOGGER.warn("Ignored invalid blight incursion {}.", element);
                    continue;
                }
                class_2960 equipmentTableId = optionalIdentifier(entry, "equipment_table");
                QuestBlockPatchData blockPatch = parseIncursionBlockPatch(entry);

                if (blockPatch == null || !blockPatch.isUsable()) {
                    Norsario.LOGGER.warn("Ignored blight incursion {} without a usable block patch.", element);
                    continue;
                }
                boolean ignoreCurrentStructure = bool(entry, "ignore_current_structure", false);
                this.incursions.add(new IncursionConfig(
                        entry.has("theme") ? entry.get("theme").getAsString() : "Blight",
                        entityId,
                        Math.max(1, integer(entry, "guard_min", 1)),
                        Math.max(1, integer(entry, "guard_max", 3)),
                        structures,
                        optionalIdentifier(entry, "reward_table"),
                        parseDifficultyTableIds(entry, "reward_tables"),
                        equipmentTableId,
                        Math.max(1, integer(entry, "search_radius", 3_000)),
                        ignoreCurrentStructure ? Math.max(1, integer(entry, "min_structure_distance", 128)) : 0,
                        Math.max(1, integer(entry, "spawn_min_radius", 3)),
                        Math.max(1, integer(entry, "spawn_max_radius", 10)),
                        blockPatch));
            } catch (Exception exception) {
                Norsario.LOGGER.warn("Ignored invalid blight incursion entry {}.", element, exception);
            }
        }
    }

    /**
     * Returns null when block_patch is missing or not an object. Palette entries that are not
     * objects, or whose block fails the field_41175 lookup, are skipped. An object without a block
     * key throws instead, and that exception reaches loadIncursions and drops the whole incursion.
     * Radius defaults to 6 with a floor of 1, replace_solid_only to true and falloff_start to
     * 0.65.
     */
    private QuestBlockPatchData parseIncursionBlockPatch(JsonObject entry) {
        if (entry == null || !entry.has("block_patch") || !entry.get("block_patch").isJsonObject()) {
            return null;
        }
        JsonObject patchJson = entry.getAsJsonObject("block_patch");
        List<QuestBlockPatchData.Entry> palette = new ArrayList<>();
        JsonArray paletteJson = patchJson.has("palette") && patchJson.get("palette").isJsonArray()
                ? patchJson.getAsJsonArray("palette") : new JsonArray();
        for (JsonElement element : paletteJson) {
            if (!element.isJsonObject()) continue;
            JsonObject paletteEntry = element.getAsJsonObject();
            class_2960 blockId = class_2960.method_12829(requiredString(paletteEntry, "block"));
            if (blockId == null || !class_7923.field_41175.method_10250(blockId)) continue;
            palette.add(new QuestBlockPatchData.Entry(blockId, positive(paletteEntry, "weight", 1)));
        }
        return new QuestBlockPatchData(Math.max(1, integer(patchJson, "radius", 6)),
                palette,
                bool(patchJson, "replace_solid_only", true),
                nonNegative(patchJson, "falloff_start", 0.65D));
    }

    /**
     * Turns an object that maps difficulty names to table ids into a map keyed by lower-cased
     * name, so a key written as Deadly still matches the id deadly. Non-primitive values, and
     * values that give no id, are dropped. A missing field gives an empty map, and
     * tableForDifficulty then always uses the fallback.
     */
    private static Map<String, class_2960> parseDifficultyTableIds(JsonObject json, String field) {
        if (json == null || !json.has(field) || !json.get(field).isJsonObject()) {
            return Map.of();
        }
        Map<String, class_2960> tables = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject(field).entrySet()) {
            class_2960 tableId = entry.getValue().isJsonPrimitive() ? class_2960.method_12829(entry.getValue().getAsString()) : null;
            if (tableId != null) tables.put(entry.getKey().toLowerCase(Locale.ROOT), tableId);
        }
        return Map.copyOf(tables);
    }

    /**
     * Builds an equipment table from a slots object whose keys are slot aliases. Unknown slot
     * names and non-array values are warned about and skipped; within a slot each item needs a
     * known item id. A slot is kept only if at least one item survived. A table with no slots is
     * not stored, so lookups of its id return null and rollEquipment gives those mobs nothing from
     * it.
     */
    private void loadEquipmentTable(class_2960 id, JsonObject json) {
        if (!json.has("slots") || !json.get("slots").isJsonObject()) {
            Norsario.LOGGER.warn("Ignored equipment table {} without a slots object.", id);
            return;
        }
        Map<String, List<EquipmentItemConfig>> slots = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> slotEntry : json.getAsJsonObject("slots").entrySet()) {
            String slot = normalizeEquipmentSlot(slotEntry.getKey());
            if (slot == null || !slotEntry.getValue().isJsonArray()) {
                Norsario.LOGGER.warn("Ignored invalid equipment slot '{}' in table {}.", slotEntry.getKey(), id);
                continue;
            }
            List<EquipmentItemConfig> items = new ArrayList<>();
            for (JsonElement itemElement : slotEntry.getValue().getAsJsonArray()) {
                try {
                    JsonObject itemJson = itemElement.getAsJsonObject();
                    class_2960 itemId = class_2960.method_12829(requiredString(itemJson, "id"));
                    if (itemId == null || !class_7923.field_41178.method_10250(itemId)) {
                        Norsario.LOGGER.warn("Ignored unavailable equipment item {} in table {}.", itemId, id);
                        continue;
                    }
                    // min falls back to count and then to 1, so count 3 with no min or max gives
                    // exactly 3 of the item.
                    int minimum = Math.max(1, integer(itemJson, "min", integer(itemJson, "count", 1)));
                    int maximum = Math.max(minimum, integer(itemJson, "max", minimum));
                    items.add(new EquipmentItemConfig(itemId, positive(itemJson, "weight", 1), minimum, maximum,
                            parseEnchantments(itemJson)));
                } catch (Exception exception) {
                    Norsario.LOGGER.warn("Ignored invalid equipment entry {} in table {}.", itemElement, id, exception);
                }
            }
            if (!items.isEmpty()) slots.put(slot, List.copyOf(items));
        }
        if (slots.isEmpty()) {
            Norsario.LOGGER.warn("Ignored empty equipment table {}.", id);
            return;
        }
        this.equipmentTables.put(id, new EquipmentTableConfig(Map.copyOf(slots)));
    }

    /**
     * These five wrappers differ only in the destination map and in the word used in warnings.
     */
    private void loadRewardTable(class_2960 id, JsonObject json) {
        loadRewardTable(id, json, this.rewardTables, "kill");
    }

    private void loadSpawnGroupRewardTable(class_2960 id, JsonObject json) {
        loadRewardTable(id, json, this.spawnGroupRewardTables, "spawn-group");
    }

    private void loadDeliveryRewardTable(class_2960 id, JsonObject json) {
        loadRewardTable(id, json, this.deliveryRewardTables, "delivery");
    }

    private void loadEliteRewardTable(class_2960 id, JsonObject json) {
        loadRewardTable(id, json, this.eliteRewardTables, "elite");
    }

    private void loadProtectionRewardTable(class_2960 id, JsonObject json) {
        loadRewardTable(id, json, this.protectionRewardTables, "protection");
    }

    /**
     * A named table is stored only if every item option resolved and at least one option remains.
     * A single unknown item rejects the whole table, so contracts that name it fall back to their
     * category's global list rather than rolling a partial table.
     */
    private void loadRewardTable(class_2960 id, JsonObject json, Map<class_2960, RewardTableConfig> destination, String type) {
        RewardTableConfig table = parseRewardTable(json);
        if (table.hasUnavailableRegistryEntry()) {
            Norsario.LOGGER.warn("Quest board {} reward table {} references unavailable modded content; its global rewards will be used.", type, id);
            return;
        }
        if (table.rewards().isEmpty()) {
            Norsario.LOGGER.warn("Ignored empty quest board {} reward table {}.", type, id);
            return;
        }
        destination.put(id, table);
    }

    /**
     * Parses the roll range and reward options shared by global and named tables. rolls defaults
     * to 1..2; inside a rolls object, min is floored at 1 and max at min. Only the xp, item and
     * enchanted_book types are kept. weight is at least 1, and base and per-kill amounts are
     * non-negative. per_item_min and per_item_max stand in for the per-kill keys, and max_amount
     * defaults to 256.
     */
    private RewardTableConfig parseRewardTable(JsonObject json) {
        int minimumRolls = 1;
        int maximumRolls = 2;
        if (json.has("rolls") && json.get("rolls").isJsonObject()) {
            JsonObject rolls = json.getAsJsonObject("rolls");
            minimumRolls = Math.max(1, integer(rolls, "min", 1));
            maximumRolls = Math.max(minimumRolls, integer(rolls, "max", minimumRolls));
        }
        List<RewardConfig> parsedRewards = new ArrayList<>();
        boolean hasUnavailableRegistryEntry = false;
        JsonArray entries = json.has("rewards") ? json.getAsJsonArray("rewards") : new JsonArray();
        for (JsonElement element : entries) {
            try {
                if (!element.isJsonObject()) {
                    throw new IllegalArgumentException("entry is not an object");
                }
                JsonObject entry = element.getAsJsonObject();
                String type = requiredString(entry, "type");
                if (!"xp".equals(type) && !"item".equals(type) && !"enchanted_book".equals(type)) {
                    Norsario.LOGGER.warn("Ignored unknown quest board reward type {}.", type);
                    continue;
                }
                // An enchanted_book option always uses the minecraft enchanted_book id and an item
                // option reads its own id. An xp option carries a null item id, which later
                // becomes part of the xp:null key in rollRewards.
                class_2960 itemId = "enchanted_book".equals(type) ? class_2960.method_60655("minecraft", "enchanted_book")
                        : "item".equals(type) ? class_2960.method_12829(requiredString(entry, "id")) : null;
                if ("item".equals(type) && (itemId == null || !class_7923.field_41178.method_10250(itemId))) {
                    Norsario.LOGGER.warn("Ignored unknown quest board reward item {}.", itemId);
                    // Only unknown items set this flag. Unknown types and books without
                    // enchantments are skipped without marking the table unavailable.
                    hasUnavailableRegistryEntry = true;
                    continue;
                }
                List<EnchantmentConfig> enchantments = "enchanted_book".equals(type) || "item".equals(type) ? parseEnchantments(entry) : List.of();
                if ("enchanted_book".equals(type) && enchantments.isEmpty()) {
                    Norsario.LOGGER.warn("Ignored enchanted book reward without valid enchantments.");
                    continue;
                }
                parsedRewards.add(new RewardConfig(type, itemId, positive(entry, "weight", 1),
                        nonNegative(entry, "base_min", 0.0D), nonNegative(entry, "base_max", 0.0D),
                        nonNegativeAlias(entry, "per_kill_min", "per_item_min", 0.0D),
                        nonNegativeAlias(entry, "per_kill_max", "per_item_max", 0.0D),
                        Math.max(1, integer(entry, "max_amount", 256)), enchantments));
            } catch (Exception exception) {
                Norsario.LOGGER.warn("Ignored invalid quest board reward entry {}.", element, exception);
            }
        }
        return new RewardTableConfig(minimumRolls, maximumRolls, List.copyOf(parsedRewards), hasUnavailableRegistryEntry);
    }

    /**
     * Reads an enchantments array into ids with level ranges; min_level is floored at 1 and
     * max_level at min_level. Ids are checked only for being parseable, not against any registry.
     * The returned list is a plain ArrayList, unlike most lists built in this class.
     */
    private List<EnchantmentConfig> parseEnchantments(JsonObject reward) {
        List<EnchantmentConfig> enchantments = new ArrayList<>();
        if (!reward.has("enchantments") || !reward.get("enchantments").isJsonArray()) {
            return enchantments;
        }
        for (JsonElement element : reward.getAsJsonArray("enchantments")) {
            try {
                JsonObject entry = element.getAsJsonObject();
                class_2960 id = class_2960.method_12829(requiredString(entry, "id"));
                int minimumLevel = Math.max(1, integer(entry, "min_level", 1));
                int maximumLevel = Math.max(minimumLevel, integer(entry, "max_level", minimumLevel));
                if (id != null) {
                    enchantments.add(new EnchantmentConfig(id, minimumLevel, maximumLevel));
                } else {
                    Norsario.LOGGER.warn("Ignored unknown quest board enchantment id {}.", id);
                }
            } catch (Exception exception) {
                Norsario.LOGGER.warn("Ignored invalid quest board enchantment entry {}.", element, exception);
            }
        }
        return enchantments;
    }

    /**
     * The village chance is read from QuestConfig on every call; this manager keeps no copy of it.
     */
    public double getBoardVillageChance() {
        return QuestConfig.INSTANCE.questBoardVillageChance();
    }

    /**
     * Generates count contracts for one board generation, registering each as it is made. Choices
     * are drawn without repetition until the pool runs out. With 3 available choices and count 5,
     * slots 0 to 2 get three different choices and slots 3 and 4 draw from a refilled pool. The
     * same board, generation and slot always produce the same quest id, so a repeat replaces the
     * earlier runtime contract.
     */
    public List<QuestBoardContract> generateContracts(UUID boardId, long generation, int count, int boardLevel, class_5819 random) {
        List<ContractChoice> availableChoices = contractChoices();
        if (availableChoices.isEmpty()) {
            return List.of();
        }
        // The pool is a copy, so removals below never touch availableChoices, which stays
        // available for refilling.
        List<ContractChoice> pool = new ArrayList<>(availableChoices);
        List<QuestBoardContract> contracts = new ArrayList<>();
        for (int slot = 0; slot < count; slot++) {
            // Every choice is used once before the pool is refilled.
            if (pool.isEmpty()) {
                pool.addAll(availableChoices);
            }
            ContractChoice choice = rollContractChoice(boardLevel, pool, random);
            // Removal goes by record equality and takes out one choice equal to the drawn one.
            pool.remove(choice);
            // The quest id path is quest_board_contract/, then the board UUID with its dashes
            // removed, then the generation and the slot index.
            class_2960 questId = class_2960.method_60655("norsario", "quest_board_contract/"
                    + boardId.toString().replace("-", "") + "/" + generation + "/" + slot);
            QuestBoardContract contract = createContract(questId, choice, boardLevel, random);
            register(contract);
            contracts.add(contract);
        }
        return contracts;
    }

    /**
     * Single-slot variant that draws from the full choice list with no memory of other slots, so
     * it can repeat a choice already on the board. It returns null when no contract type has any
     * loaded configuration.
     */
    public QuestBoardContract generateContract(UUID boardId, long generation, int slot, int boardLevel, class_5819 random) {
        List<ContractChoice> choices = contractChoices();
        if (choices.isEmpty()) return null;
        class_2960 questId = class_2960.method_60655("norsario", "quest_board_contract/"
                + boardId.toString().replace("-", "") + "/" + generation + "/" + slot);
        QuestBoardContract contract = createContract(questId, rollContractChoice(boardLevel, choices, random), boardLevel, random);
        register(contract);
        return contract;
    }

    /**
     * Wraps every loaded config in a ContractChoice with exactly one non-null component, which is
     * what type() and createContract rely on. The list is rebuilt on each call, so it always
     * reflects the latest reload.
     */
    private List<ContractChoice> contractChoices() {
        List<ContractChoice> choices = new ArrayList<>(mobs.size() + spawnGroups.size() + deliveries.size()
                + eliteContracts.size() + protections.size() + incursions.size() + escorts.size());
        for (MobConfig mob : mobs) choices.add(new ContractChoice(mob, null, null, null, null, null, null));
        for (SpawnGroupConfig group : spawnGroups) choices.add(new ContractChoice(null, group, null, null, null, null, null));
        for (DeliveryConfig delivery : deliveries) choices.add(new ContractChoice(null, null, delivery, null, null, null, null));
        for (EliteContractConfig elite : eliteContracts) choices.add(new ContractChoice(null, null, null, elite, null, null, null));
        for (ProtectionConfig protection : protections) choices.add(new ContractChoice(null, null, null, null, protection, null, null));
        for (IncursionConfig incursion : incursions) choices.add(new ContractChoice(null, null, null, null, null, incursion, null));
        for (EscortConfig escort : escorts) choices.add(new ContractChoice(null, null, null, null, null, null, escort));
        return choices;
    }

    /**
     * Picks a type first and then a choice within it. Choices are grouped by type(), and only
     * types present in the list add their configured weight for this board level; negative weights
     * count as 0. With hunt 5, group 3 and delivery 0 available, the total is 8. A roll of 6
     * passes hunt because 6 is not below 5, leaves 1, and lands on group. Within the chosen type
     * every choice is equally likely.
     */
    private ContractChoice rollContractChoice(int boardLevel, List<ContractChoice> availableChoices, class_5819 random) {
        if (availableChoices == null || availableChoices.isEmpty()) return null;
        Map<String, Integer> configuredWeights = QuestBoardContractConfig.INSTANCE.contractTypeWeightsForBoardLevel(boardLevel);
        Map<String, List<ContractChoice>> choicesByType = new LinkedHashMap<>();
        for (ContractChoice choice : availableChoices) choicesByType.computeIfAbsent(choice.type(), ignored -> new ArrayList<>()).add(choice);
        int totalWeight = 0;
        for (String type : choicesByType.keySet()) {
            totalWeight += Math.max(0, configuredWeights.getOrDefault(type, 0));
        }
        if (totalWeight <= 0) {
            // No available type has a weight, so pick uniformly among all choices.
            return availableChoices.get(random.method_43048(availableChoices.size()));
        }
        int roll = random.method_43048(totalWeight);
        for (Map.Entry<String, List<ContractChoice>> entry : choicesByType.entrySet()) {
            int weight = Math.max(0, configuredWeights.getOrDefault(entry.getKey(), 0));
            if (roll < weight) {
                List<ContractChoice> typeChoices = entry.getValue();
                return typeChoices.get(random.method_43048(typeChoices.size()));
            }
            roll -= weight;
        }
        return availableChoices.get(random.method_43048(availableChoices.size()));
    }

    /**
     * Builds the contract for the choice's non-null component, checking escort, incursion,
     * protection, mob, delivery and elite in that order and treating anything else as a spawn
     * group. Incursion, elite and group contracts roll a difficulty and pass it to the budget
     * step. The others use a fixed payout range id: escort, normal or basic_hunt.
     */
    private QuestBoardContract createContract(class_2960 questId, ContractChoice choice, int boardLevel, class_5819 random) {
        if (choice.escort() != null) {
            EscortConfig escort = choice.escort();
            // Escorts have a fixed amount of 1 with a villager as the entity. They roll delivery
            // rewards as if 8 items were delivered, and emerald is passed as the excluded item, so
            // emerald options are dropped from escort rolls.
            QuestBoardEscortData data = new QuestBoardEscortData(
                    escort.structures().get(random.method_43048(escort.structures().size())), escort.searchRadius(),
                    escort.minStructureDistance(), escort.completionRange(), escort.villagerName());
            QuestBoardContract generated = new QuestBoardContract(questId, class_2960.method_60655("minecraft", "villager"), 1,
                    rollDeliveryRewards(escort.rewardTableId(), class_2960.method_60655("minecraft", "emerald"), 8, random), null, null, null, null, data);
            return applyAnalyticalRewardBudget(generated, "escort", random);
        }
        if (choice.incursion() != null) {
            IncursionConfig incursion = choice.incursion();
            // The guard count is the rolled guard range plus the config's group mob bonus for this
            // difficulty. Rewards below are rolled with a count two higher than that.
            ContractDifficulty difficulty = rollContractDifficulty(boardLevel, random);
            int guardCount = randomBetween(random, incursion.guardMinimum(), incursion.guardMaximum())
                    + QuestBoardContractConfig.INSTANCE.groupMobCountBonus(difficulty.id());
            class_2960 structureId = incursion.structures().get(random.method_43048(incursion.structures().size()));
            EquipmentTableConfig equipmentTable = incursion.equipmentTableId() == null
                    ? null : equipmentTables.get(incursion.equipmentTableId());
            // Equipment is rolled once and the same map is given to every guard, while groups and
            // elites roll equipment per mob.
            Map<String, QuestItemStackData> rolledEquipment = improveEquipment(rollEquipment(equipmentTable, random), difficulty);
            List<class_2960> entityIds = new ArrayList<>();
            List<Map<String, QuestItemStackData>> equipment = new ArrayList<>();
            List<String> names = new ArrayList<>();
            List<Double> maxHealth = new ArrayList<>();
            List<List<QuestStatusEffectData>> statusEffects = new ArrayList<>();
            double healthBonus = QuestBoardContractConfig.INSTANCE.groupHealthBonus(difficulty.id());
            for (int index = 0; index < guardCount; index++) {
                entityIds.add(incursion.entityId());
                equipment.add(rolledEquipment);
                names.add(incursion.theme() + " Guardian");
                // Guard health is encoded as -1000 minus the group health bonus when a bonus
                // applies, for example -1020 for a bonus of 20, and as -1 otherwise. Spawn groups
                // use the same encoding.
                maxHealth.add(healthBonus > 0.0D ? -1000.0D - healthBonus : -1.0D);
                statusEffects.add(addDifficultyEffects(List.of(), difficulty, random));
            }
            QuestBoardSpawnGroupData guardData = new QuestBoardSpawnGroupData(structureId, incursion.searchRadius(),
                    incursion.minStructureDistance(), incursion.spawnMinRadius(), incursion.spawnMaxRadius(),
                    entityIds, equipment, false, names, maxHealth, statusEffects, difficulty.id());
            QuestBoardIncursionData incursionData = new QuestBoardIncursionData(incursion.theme(), guardData, incursion.blockPatch());
            // The reward table is chosen by difficulty, and difficultyRewards multiplies the
            // result only when this difficulty had no dedicated table.
            QuestBoardContract generated = new QuestBoardContract(questId, incursion.entityId(), guardCount,
                    difficultyRewards(rollSpawnGroupRewards(tableForDifficulty(incursion.rewardTableId(), incursion.rewardTableIds(), difficulty),
                            guardCount + 2, random), difficulty, incursion.rewardTableIds().containsKey(difficulty.id())), null, null, null, incursionData);
            return applyAnalyticalRewardBudget(generated, difficulty, random);
        }
        if (choice.protection() != null) {
            ProtectionConfig protection = choice.protection();
            // A lighting contract uses a villager as its entity id; an iron_golem contract uses
            // the configured target entity.
            int amount = randomBetween(random, protection.minimum(), protection.maximum());
            QuestBoardProtectionData data = new QuestBoardProtectionData(protection.type(), protection.targetId(),
                    protection.structures().get(random.method_43048(protection.structures().size())),
                    protection.searchRadius(), protection.minStructureDistance(), protection.completionRange());
            QuestBoardContract generated = new QuestBoardContract(questId, "lighting".equals(protection.type())
                    ? class_2960.method_60655("minecraft", "villager") : protection.targetId(), amount,
                    rollProtectionRewards(protection.rewardTableId(), amount, random,
                            "iron_golem".equals(protection.type())), null, null, data);
            return applyAnalyticalRewardBudget(generated, "normal", random);
        }
        if (choice.mob() != null) {
            MobConfig mob = choice.mob();
            // Plain hunts roll no difficulty. The amount comes from the mob entry's min and max,
            // which loadMobs has already scaled.
            int amount = randomBetween(random, mob.minimum(), mob.maximum());
            QuestBoardContract generated = new QuestBoardContract(questId, mob.entityId(), amount,
                    rollKillRewards(mob.rewardTableId(), amount, random));
            return applyAnalyticalRewardBudget(generated, "basic_hunt", random);
        }
        if (choice.delivery() != null) {
            DeliveryConfig delivery = choice.delivery();
            int amount = randomBetween(random, delivery.minimum(), delivery.maximum());
            class_2960 structureId = delivery.structures().get(random.method_43048(delivery.structures().size()));
            QuestBoardDeliveryData deliveryData = new QuestBoardDeliveryData(delivery.itemId(), structureId,
                    delivery.searchRadius(), delivery.minStructureDistance(), delivery.spawnMinRadius(), delivery.spawnMaxRadius(),
                    delivery.recipientName());
            // The delivered item is excluded from the rolled rewards.
            QuestBoardContract generated = new QuestBoardContract(questId, class_2960.method_60655("minecraft", "villager"), amount,
                    rollDeliveryRewards(delivery.rewardTableId(), delivery.itemId(), amount, random), null, deliveryData);
            return applyAnalyticalRewardBudget(generated, "normal", random);
        }
        if (choice.elite() != null) {
            EliteContractConfig elite = choice.elite();
            ContractDifficulty difficulty = rollContractDifficulty(boardLevel, random);
            class_2960 structureId = elite.structures().get(random.method_43048(elite.structures().size()));
            List<class_2960> entityIds = new ArrayList<>();
            List<Map<String, QuestItemStackData>> equipment = new ArrayList<>();
            List<String> names = new ArrayList<>();
            List<Double> maxHealth = new ArrayList<>();
            List<List<QuestStatusEffectData>> statusEffects = new ArrayList<>();
            for (EliteTargetConfig target : elite.targets()) {
                // Each target's count is rolled on its own. When scaling is on it is multiplied by
                // the difficulty's mob count factor and rounded up, so 3 at deadly becomes
                // ceil(4.05) = 5.
                int rolledTargetCount = randomBetween(random, target.minimum(), target.maximum());
                int targetCount = target.scaleCountWithDifficulty()
                        ? scaledMobCount(rolledTargetCount, difficulty) : rolledTargetCount;
                class_2960 equipmentTableId = tableForDifficulty(target.equipmentTableId(), target.equipmentTableIds(), difficulty);
                // A table defined for this exact difficulty counts as dedicated, and its items are
                // used as rolled. Tables reached through the fallback go through improveEquipment.
                boolean dedicatedEquipment = target.equipmentTableIds().containsKey(difficulty.id());
                EquipmentTableConfig equipmentTable = equipmentTableId == null ? null : equipmentTables.get(equipmentTableId);
                for (int index = 0; index < targetCount; index++) {
                    entityIds.add(target.entityId());
                    Map<String, QuestItemStackData> rolledEquipment = rollEquipment(equipmentTable, random);
                    equipment.add(dedicatedEquipment ? rolledEquipment : improveEquipment(rolledEquipment, difficulty));
                    names.add(target.name());
                    // Only a positive configured health receives the elite health bonus; a value
                    // of 0 or less is passed through unchanged.
                    maxHealth.add(target.maxHealth() > 0.0D
                            ? target.maxHealth() + QuestBoardContractConfig.INSTANCE.eliteHealthBonus(difficulty.id())
                            : target.maxHealth());
                    statusEffects.add(addDifficultyEffects(target.statusEffects(), difficulty, random));
                }
            }
            // amount is the total mob count across all targets, and the first entity becomes the
            // contract's entity. The list cannot be empty: each loaded contract has a target, and
            // each target's count is at least 1.
            int amount = entityIds.size();
            QuestBoardSpawnGroupData eliteData = new QuestBoardSpawnGroupData(structureId, elite.searchRadius(),
                    elite.minStructureDistance(), elite.spawnMinRadius(), elite.spawnMaxRadius(),
                    entityIds, equipment, true, names, maxHealth, statusEffects, difficulty.id());
            QuestBoardContract generated = new QuestBoardContract(questId, entityIds.get(0), amount,
                    difficultyRewards(rollEliteRewards(tableForDifficulty(elite.rewardTableId(), elite.rewardTableIds(), difficulty), amount, random),
                            difficulty, elite.rewardTableIds().containsKey(difficulty.id())), eliteData);
            return applyAnalyticalRewardBudget(generated, difficulty, random);
        }
        // A choice reaching this point is a spawn group, because every other kind returned above
        // and contractChoices fills exactly one component.
        SpawnGroupConfig group = choice.group();
        ContractDifficulty difficulty = rollContractDifficulty(boardLevel, random);
        // The mob count adds the configured group bonus for this difficulty. Each mob's entity is
        // then drawn by weight separately, so one group can mix entity types.
        int amount = randomBetween(random, group.minimum(), group.maximum())
                + QuestBoardContractConfig.INSTANCE.groupMobCountBonus(difficulty.id());
        class_2960 structureId = group.structures().get(random.method_43048(group.structures().size()));
        List<class_2960> entityIds = new ArrayList<>();
        List<Map<String, QuestItemStackData>> equipment = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<Double> maxHealth = new ArrayList<>();
        List<List<QuestStatusEffectData>> statusEffects = new ArrayList<>();
        double groupHealthBonus = QuestBoardContractConfig.INSTANCE.groupHealthBonus(difficulty.id());
        for (int index = 0; index < amount; index++) {
            WeightedEntityConfig selectedEntity = selectWeightedEntity(group.entities(), random);
            entityIds.add(selectedEntity.entityId());
            names.add(selectedEntity.name());
            maxHealth.add(groupHealthBonus > 0.0D ? -1000.0D - groupHealthBonus : -1.0D);
            // An entity's own equipment table overrides the group's. An entity's difficulty map,
            // when non-empty, replaces the group's map as a whole rather than merging with it.
            class_2960 baseEquipmentTableId = selectedEntity.equipmentTableId() == null
                    ? group.equipmentTableId() : selectedEntity.equipmentTableId();
            Map<String, class_2960> difficultyEquipmentTables = selectedEntity.equipmentTableIds().isEmpty()
                    ? group.equipmentTableIds() : selectedEntity.equipmentTableIds();
            class_2960 equipmentTableId = tableForDifficulty(baseEquipmentTableId, difficultyEquipmentTables, difficulty);
            boolean dedicatedEquipment = difficultyEquipmentTables.containsKey(difficulty.id());
            EquipmentTableConfig equipmentTable = equipmentTableId == null
                    ? null : equipmentTables.get(equipmentTableId);
            Map<String, QuestItemStackData> rolledEquipment = rollEquipment(equipmentTable, random);
            equipment.add(dedicatedEquipment ? rolledEquipment : improveEquipment(rolledEquipment, difficulty));
            statusEffects.add(addDifficultyEffects(List.of(), difficulty, random));
        }
        // The first spawned entity is used as the contract's primary entity.
        class_2960 primaryEntityId = entityIds.get(0);
        QuestBoardSpawnGroupData spawnGroup = new QuestBoardSpawnGroupData(structureId, group.searchRadius(),
                group.minStructureDistance(), group.spawnMinRadius(), group.spawnMaxRadius(),
                entityIds, equipment, false, names, maxHealth, statusEffects, difficulty.id());
        QuestBoardContract generated = new QuestBoardContract(questId, primaryEntityId, amount,
                difficultyRewards(rollSpawnGroupRewards(tableForDifficulty(group.rewardTableId(), group.rewardTableIds(), difficulty),
                        amount, random), difficulty, group.rewardTableIds().containsKey(difficulty.id())), spawnGroup);
        return applyAnalyticalRewardBudget(generated, difficulty, random);
    }

    /**
     * Resolves a difficulty to its id; a null difficulty leaves the contract unchanged.
     */
    private QuestBoardContract applyAnalyticalRewardBudget(QuestBoardContract contract, ContractDifficulty rarity, class_5819 random) {
        return rarity == null ? contract : applyAnalyticalRewardBudget(contract, rarity.id(), random);
    }

    /**
     * Scales the rolled rewards toward a value derived from the objective. A multiplier is drawn
     * uniformly from the payout range for the given id, and the objective's value times that
     * multiplier becomes the target reward value. For an objective value of 40, a range of 1.5 to
     * 2.0 and a draw of 1.75, the target is 70. The rewards are then scaled to the target, an XP
     * entry is moved or added to the front, and emerald counts are capped for high difficulties.
     */
    private QuestBoardContract applyAnalyticalRewardBudget(QuestBoardContract contract, String payoutRangeId, class_5819 random) {
        if (contract == null || payoutRangeId == null || random == null) {
            return contract;
        }
        // Rewards are left out of this copy so the evaluator values only the objective, not what
        // happened to be rolled.
        QuestBoardContract costOnly = new QuestBoardContract(contract.questId(), contract.entityId(), contract.amount(), List.of(),
                contract.spawnGroup(), contract.delivery(), contract.protection(), contract.incursion(), contract.escort());
        double requiredValue = QuestBoardContractEvaluator.evaluate(costOnly).objectiveValue();
        double[] payoutRange = QuestBoardValueRegistry.INSTANCE.rarityPayoutRange(payoutRangeId);
        double payoutMultiplier = randomDouble(random, payoutRange[0], payoutRange[1]);
        double targetRewardValue = requiredValue * payoutMultiplier;
        List<QuestReward> balancedRewards = capHighLevelEmeraldRewards(ensureMinimumXpReward(
                scaleRewardsToBudget(contract.rewards(), targetRewardValue)), payoutRangeId);
        return new QuestBoardContract(contract.questId(), contract.entityId(), contract.amount(), balancedRewards,
                contract.spawnGroup(), contract.delivery(), contract.protection(), contract.incursion(), contract.escort());
    }

    private static List<QuestReward> ensureMinimumXpReward(List<QuestReward> rewards) {
        List<QuestReward> safeRewards = rewards == null ? List.of() : rewards;
        List<QuestReward> orderedRewards = new ArrayList<>(safeRewards.size() + 1);
        for (QuestReward reward : safeRewards) {
            if (reward != null && reward.isXp()) orderedRewards.add(reward);
        }
        if (orderedRewards.isEmpty()) {
            orderedRewards.add(QuestReward.xp(QuestBoardValueRegistry.INSTANCE.minimumContractXp()));
        }
        for (QuestReward reward : safeRewards) {
            if (reward != null && !reward.isXp()) orderedRewards.add(reward);
        }
        return List.copyOf(orderedRewards);
    }

    /**
     * Multiplies every reward by targetValue / currentValue, clamped to 0.1..10. With a current
     * value of 50 and a target of 120 the scale is 2.4, so 10 XP becomes 24 and a plain stack of 5
     * becomes 12. That count is then limited by maximumStackSize and the reward's max amount.
     * Scaled amounts are kept within 1..256. Entries that are neither XP nor items with stack data
     * are not copied into the result.
     */
    private static List<QuestReward> scaleRewardsToBudget(List<QuestReward> rewards, double targetValue) {
        if (rewards == null || rewards.isEmpty() || targetValue <= 0.0D) {
            return rewards == null ? List.of() : rewards;
        }
        double currentValue = QuestBoardContractEvaluator.rewardValue(rewards);
        if (currentValue <= 0.0D) return rewards; // rewards without a value are kept unscaled.
        double scale = Math.max(0.1D, Math.min(10.0D, targetValue / currentValue));
        List<QuestReward> scaled = new ArrayList<>(rewards.size());
        for (QuestReward reward : rewards) {
            if (reward == null) continue;
            if (reward.isXp()) {
                scaled.add(QuestReward.xp(clampRewardAmount((int) Math.round(reward.getAmount() * scale))));
                continue;
            }
            if (reward.isItem() && reward.getItemStackData() != null) {
                QuestItemStackData stack = reward.getItemStackData();
                int maximumStackSize = class_7923.field_41178.method_10223(stack.getItemId()).method_7882();
                int count = stack.hasEnchantments()
                        // Enchanted stacks keep their count instead of being scaled.
                        ? Math.min(reward.getMaxAmount(), stack.getCount())
                        : Math.min(Math.min(maximumStackSize, reward.getMaxAmount()),
                        clampRewardAmount((int) Math.round(stack.getCount() * scale)));
                scaled.add(QuestReward.item(new QuestItemStackData(stack.getItemId(), count, stack.getEnchantments())));
            }
        }
        return List.copyOf(scaled);
    }

    /**
     * Keeps scaled amounts between 1 and 256, so scaling down never removes a reward: 3 XP at
     * scale 0.1 rounds to 0 and is raised to 1.
     */
    private static int clampRewardAmount(int amount) {
        return Math.max(1, Math.min(256, amount));
    }

    /**
     * Caps emerald counts at 20, 24, 32 and 40 for dangerous, deadly, nightmare and legendary.
     * Emerald blocks are capped at a ninth of that, at least 1, which gives 2, 2, 3 and 4. Any
     * other id, including escort, normal and basic_hunt, returns the list unchanged. Other items
     * are rebuilt with the same id, count and enchantments.
     */
    private static List<QuestReward> capHighLevelEmeraldRewards(List<QuestReward> rewards, String difficulty) {
        int cap = switch (difficulty == null ? "" : difficulty) {
            case "dangerous" -> 20;
            case "deadly" -> 24;
            case "nightmare" -> 32;
            case "legendary" -> 40;
            default -> Integer.MAX_VALUE;
        };
        if (cap == Integer.MAX_VALUE || rewards == null || rewards.isEmpty()) {
            return rewards == null ? List.of() : rewards;
        }
        class_2960 emerald = class_2960.method_60655("minecraft", "emerald");
        class_2960 emeraldBlock = class_2960.method_60655("minecraft", "emerald_block");
        List<QuestReward> capped = new ArrayList<>(rewards.size());
        for (QuestReward reward : rewards) {
            if (reward == null || !reward.isItem() || reward.getItemStackData() == null) {
                if (reward != null) capped.add(reward);
                continue;
            }
            QuestItemStackData stack = reward.getItemStackData();
            int cappedCount = stack.getCount();
            if (emerald.equals(stack.getItemId())) cappedCount = Math.min(cappedCount, cap);
            else if (emeraldBlock.equals(stack.getItemId())) cappedCount = Math.min(cappedCount, Math.max(1, cap / 9));
            capped.add(QuestReward.item(new QuestItemStackData(stack.getItemId(), cappedCount, stack.getEnchantments())));
        }
        return List.copyOf(capped);
    }

    /**
     * Stores the contract by quest id, replacing any earlier one with that id, and pushes its
     * quest definition to QuestManager. A null contract is ignored.
     */
    public void register(QuestBoardContract contract) {
        if (contract == null) return;
        runtimeContracts.put(contract.questId(), contract);
        QuestManager.INSTANCE.putSyncedQuest(contract.toQuestDefinition());
    }

    /**
     * Looks up only contracts held in runtimeContracts, and returns null for a null or unknown id.
     */
    public QuestBoardContract getContract(class_2960 questId) {
        return questId == null ? null : runtimeContracts.get(questId);
    }

    /**
     * Refreshes a saved protection objective with the current config's search radius, minimum
     * structure distance and completion range. A config matches on type, on target, on listing the
     * saved structure, and on whether both use a minimum distance. A saved contract bound for
     * another village is therefore never matched to a config that allows the current one. With no
     * match the saved data is returned as it is.
     */
    public QuestBoardProtectionData resolveCurrentProtectionSettings(QuestBoardProtectionData saved) {
        if (saved == null) return null;
        boolean savedTargetsOtherVillage = saved.minStructureDistance() > 0;
        for (ProtectionConfig config : protections) {
            if (config.type().equals(saved.type()) && config.targetId().equals(saved.targetId())
                    && config.structures().contains(saved.structureId())
                    && (config.minStructureDistance() > 0) == savedTargetsOtherVillage) {
                return new QuestBoardProtectionData(saved.type(), saved.targetId(), saved.structureId(),
                        config.searchRadius(), config.minStructureDistance(), config.completionRange());
            }
        }
        return saved;
    }

    /**
     * Same idea for deliveries: the first config with the same item that lists the saved structure
     * supplies the current radius, distance and spawn settings. The saved recipient name is kept.
     */
    public QuestBoardDeliveryData resolveCurrentDeliverySettings(QuestBoardDeliveryData saved) {
        if (saved == null) {
            return null;
        }
        for (DeliveryConfig config : deliveries) {
            if (config.itemId().equals(saved.itemId()) && config.structures().contains(saved.structureId())) {
                return new QuestBoardDeliveryData(saved.itemId(), saved.structureId(), config.searchRadius(),
                        config.minStructureDistance(), config.spawnMinRadius(), config.spawnMaxRadius(),
                        saved.recipientName());
            }
        }
        return saved;
    }

    /**
     * Draws a difficulty by the configured weights for the board level, walking the enum in
     * declaration order. With common 60, dangerous 30 and deadly 10, a roll of 75 leaves 15 after
     * common and drops to -15 after dangerous, so dangerous is chosen. A zero total or a null
     * random gives COMMON.
     */
    private ContractDifficulty rollContractDifficulty(int boardLevel, class_5819 random) {
        Map<String, Integer> configured = QuestBoardContractConfig.INSTANCE.difficultyWeightsForBoardLevel(boardLevel);
        int total = 0;
        for (ContractDifficulty difficulty : ContractDifficulty.values()) {
            total += Math.max(0, configured.getOrDefault(difficulty.id(), 0));
        }
        if (total <= 0 || random == null) return ContractDifficulty.COMMON;
        int roll = random.method_43048(total);
        for (ContractDifficulty difficulty : ContractDifficulty.values()) {
            roll -= Math.max(0, configured.getOrDefault(difficulty.id(), 0));
            if (roll < 0) return difficulty;
        }
        return ContractDifficulty.COMMON;
    }

    /**
     * Rounds up and never drops below 1: 4 at nightmare gives ceil(6.4) = 7.
     */
    private static int scaledMobCount(int baseAmount, ContractDifficulty difficulty) {
        return Math.max(1, (int) Math.ceil(baseAmount * difficulty.mobCountMultiplier()));
    }

    /**
     * Returns the table for the difficulty's id, or the fallback when the map has none. Callers
     * test containsKey on the same map to learn whether the result was a dedicated table.
     */
    private static class_2960 tableForDifficulty(class_2960 fallback, Map<String, class_2960> difficultyTables, ContractDifficulty difficulty) {
        return difficultyTables == null ? fallback : difficultyTables.getOrDefault(difficulty.id(), fallback);
    }

    /**
     * Upgrades rolled equipment for harder difficulties. COMMON has bonus 0 and returns the map
     * unchanged. For other tiers each existing enchantment gains the difficulty's bonus, up to
     * level 10, so sharpness 3 at deadly becomes 5 and level 9 becomes 10. From nightmare up the
     * material may also be upgraded and extra enchantments added. Null stacks are dropped, and
     * counts are kept.
     */
    private static Map<String, QuestItemStackData> improveEquipment(Map<String, QuestItemStackData> equipment, ContractDifficulty difficulty) {
        if (equipment == null || equipment.isEmpty() || difficulty.equipmentBonus() <= 0) return equipment == null ? Map.of() : equipment;
        Map<String, QuestItemStackData> improved = new LinkedHashMap<>();
        for (Map.Entry<String, QuestItemStackData> entry : equipment.entrySet()) {
            QuestItemStackData stack = entry.getValue();
            if (stack == null) continue;
            class_2960 improvedItemId = improveEquipmentMaterial(stack.getItemId(), difficulty);
            Map<class_2960, Integer> enchantments = new LinkedHashMap<>();
            for (Map.Entry<class_2960, Integer> enchantment : stack.getEnchantments().entrySet()) {
                enchantments.put(enchantment.getKey(), Math.min(10, enchantment.getValue() + difficulty.equipmentBonus()));
            }
            addHighRarityEquipmentEnchantments(improvedItemId, enchantments, difficulty);
            improved.put(entry.getKey(), new QuestItemStackData(improvedItemId, stack.getCount(), enchantments));
        }
        return Map.copyOf(improved);
    }

    /**
     * Acts only at nightmare and legendary. Leather, chainmail and golden armor pieces become iron
     * at nightmare and diamond at legendary; legendary also turns iron armor into diamond. Wooden,
     * stone and golden swords and axes follow the same rule. The result always uses the minecraft
     * namespace, so a leather_helmet from another namespace becomes minecraft's iron_helmet at
     * nightmare.
     */
    private static class_2960 improveEquipmentMaterial(class_2960 itemId, ContractDifficulty difficulty) {
        if (itemId == null || difficulty.ordinal() < ContractDifficulty.NIGHTMARE.ordinal()) return itemId;
        String path = itemId.method_12832();
        String armorPiece = null;
        for (String piece : List.of("helmet", "chestplate", "leggings", "boots")) if (path.endsWith("_" + piece)) { armorPiece = piece; break; }
        if (armorPiece != null && (path.startsWith("leather_") || path.startsWith("chainmail_") || path.startsWith("golden_") || difficulty == ContractDifficulty.LEGENDARY && path.startsWith("iron_"))) {
            String material = difficulty == ContractDifficulty.LEGENDARY ? "diamond" : "iron";
            return class_2960.method_60655("minecraft", material + "_" + armorPiece);
        }
        if (path.equals("wooden_sword") || path.equals("stone_sword") || path.equals("golden_sword") || difficulty == ContractDifficulty.LEGENDARY && path.equals("iron_sword")) {
            return class_2960.method_60655("minecraft", difficulty == ContractDifficulty.LEGENDARY ? "diamond_sword" : "iron_sword");
        }
        if (path.equals("wooden_axe") || path.equals("stone_axe") || path.equals("golden_axe") || difficulty == ContractDifficulty.LEGENDARY && path.equals("iron_axe")) {
            return class_2960.method_60655("minecraft", difficulty == ContractDifficulty.LEGENDARY ? "diamond_axe" : "iron_axe");
        }
        return itemId;
    }

    /**
     * Adds one matching enchantment at nightmare (level 2) or legendary (level 4): sharpness for
     * swords and axes, power for bows and impaling for tridents. quick_charge and armor protection
     * use 2 and 3 instead. putIfAbsent keeps any level already present, including one just raised
     * by improveEquipment.
     */
    private static void addHighRarityEquipmentEnchantments(class_2960 itemId, Map<class_2960, Integer> enchantments, ContractDifficulty difficulty) {
        if (itemId == null || difficulty.ordinal() < ContractDifficulty.NIGHTMARE.ordinal()) return;
        int level = difficulty == ContractDifficulty.LEGENDARY ? 4 : 2;
        String path = itemId.method_12832();
        if (path.endsWith("_sword") || path.endsWith("_axe")) {
            enchantments.putIfAbsent(class_2960.method_60655("minecraft", "sharpness"), level);
        } else if (path.equals("bow")) {
            enchantments.putIfAbsent(class_2960.method_60655("minecraft", "power"), level);
        } else if (path.equals("crossbow")) {
            enchantments.putIfAbsent(class_2960.method_60655("minecraft", "quick_charge"), difficulty == ContractDifficulty.LEGENDARY ? 3 : 2);
        } else if (path.equals("trident")) {
            enchantments.putIfAbsent(class_2960.method_60655("minecraft", "impaling"), level);
        } else if (path.endsWith("_helmet") || path.endsWith("_chestplate") || path.endsWith("_leggings") || path.endsWith("_boots")) {
            enchantments.putIfAbsent(class_2960.method_60655("minecraft", "protection"), difficulty == ContractDifficulty.LEGENDARY ? 3 : 2);
        }
    }


    /**
     * Difficulty tiers in ascending order, each carrying its config id, mob count multiplier,
     * equipment enchantment bonus and reward multiplier. The declaration order matters:
     * rollContractDifficulty walks it, and comparisons against NIGHTMARE's ordinal gate material
     * upgrades, extra enchantments, fire resistance and amplifiers.
     */
    private enum ContractDifficulty {
        COMMON("common", 1.0D, 0, 1.0D),
        DANGEROUS("dangerous", 1.15D, 1, 1.25D),
        DEADLY("deadly", 1.35D, 2, 1.60D),
        NIGHTMARE("nightmare", 1.60D, 3, 2.20D),
        LEGENDARY("legendary", 2.00D, 4, 3.00D);
        private final String id; private final double mobCountMultiplier; private final int equipmentBonus; private final double rewardMultiplier;
        ContractDifficulty(String id, double mob, int equipment, double reward) { this.id = id; this.mobCountMultiplier = mob; this.equipmentBonus = equipment; this.rewardMultiplier = reward; }
        String id() { return id; }
        double mobCountMultiplier() { return mobCountMultiplier; }
        int equipmentBonus() { return equipmentBonus; }
        double rewardMultiplier() { return rewardMultiplier; }
    }
    /**
     * Appends random difficulty effects to the configured list. A single float draw below the
     * config's potion chance enables them. A count from the config's range, floored at 1, then
     * picks that many distinct effects from strength, resistance and speed, plus fire resistance
     * from nightmare up; a count of 5 therefore still yields at most 3 or 4. Duration is 36,000,
     * which by the 20-per-second conversion used for duration_seconds is 1,800 seconds.
     */
    private static List<QuestStatusEffectData> addDifficultyEffects(List<QuestStatusEffectData> configured, ContractDifficulty difficulty, class_5819 random) {
        List<QuestStatusEffectData> effects = new ArrayList<>(configured == null ? List.of() : configured);
        if (random == null) return List.copyOf(effects);
        int duration = 36_000;
        float effectChance = (float) QuestBoardContractConfig.INSTANCE.potionEffectChance(difficulty.id());
        if (random.method_43057() >= effectChance) {
            return List.copyOf(effects);
        }
        List<String> pool = new ArrayList<>(List.of("minecraft:strength", "minecraft:resistance", "minecraft:speed"));
        if (difficulty.ordinal() >= ContractDifficulty.NIGHTMARE.ordinal()) pool.add("minecraft:fire_resistance");
        int[] effectCountRange = QuestBoardContractConfig.INSTANCE.potionEffectCountRange(difficulty.id());
        int minimumEffects = Math.max(1, effectCountRange[0]);
        int maximumEffects = Math.max(minimumEffects, effectCountRange[1]);
        // The count is drawn between the floored minimum and maximum inclusive, so a range of 1..2
        // gives 1 or 2.
        int effectCount = minimumEffects + random.method_43048(maximumEffects - minimumEffects + 1);
        for (int index = 0; index < effectCount && !pool.isEmpty(); index++) {
            String effectId = pool.remove(random.method_43048(pool.size()));
            // Amplifier 1 is given with probability 0.30 at nightmare and 0.70 at legendary, never
            // to fire resistance and never below nightmare.
            int amplifier = !"minecraft:fire_resistance".equals(effectId)
                    && difficulty.ordinal() >= ContractDifficulty.NIGHTMARE.ordinal()
                    && random.method_43057() < (difficulty == ContractDifficulty.LEGENDARY ? 0.70f : 0.30f) ? 1 : 0;
            effects.add(difficultyEffect(effectId, duration, amplifier));
        }
        return List.copyOf(effects);
    }
    /**
     * Difficulty effects are not ambient and show both particles and an icon.
     */
    private static QuestStatusEffectData difficultyEffect(String id, int duration, int amplifier) {
        return new QuestStatusEffectData(class_2960.method_60654(id), duration, amplifier, false, true, true);
    }

    /**
     * Multiplies XP amounts and item counts by the reward multiplier, rounding up with a floor of
     * 1: at dangerous (1.25), 10 XP becomes 13 and 3 items become 4. A multiplier of 1.0 or less,
     * which here means COMMON, returns the list unchanged. Rewards that are neither XP nor items
     * with stack data are left out.
     */
    private static List<QuestReward> improveRewards(List<QuestReward> rewards, ContractDifficulty difficulty) {
        if (rewards == null || rewards.isEmpty() || difficulty.rewardMultiplier() <= 1.0) return rewards == null ? List.of() : rewards;
        List<QuestReward> improved = new ArrayList<>();
        for (QuestReward reward : rewards) {
            if (reward == null) continue;
            if (reward.isXp()) {
                improved.add(QuestReward.xp(Math.max(1, (int) Math.ceil(reward.getAmount() * difficulty.rewardMultiplier()))));
                continue;
            }
            if (reward.isItem() && reward.getItemStackData() != null) {
                QuestItemStackData stack = reward.getItemStackData();
                improved.add(QuestReward.item(new QuestItemStackData(stack.getItemId(), Math.max(1, (int) Math.ceil(stack.getCount() * difficulty.rewardMultiplier())), stack.getEnchantments())));
            }
        }
        return List.copyOf(improved);
    }

    private static List<QuestReward> difficultyRewards(List<QuestReward> rewards, ContractDifficulty difficulty, boolean usedDedicatedTable) {
        // Rewards from a table dedicated to this difficulty are used as configured; others are scaled up.
        return usedDedicatedTable ? rewards : improveRewards(rewards, difficulty);
    }

    /**
     * Kill and spawn-group rolls go straight to rollRewards with their table map, global list and
     * global roll range.
     */
    private List<QuestReward> rollKillRewards(class_2960 rewardTableId, int kills, class_5819 random) {
        return rollRewards(rewardTableId, rewardTables, rewards, minimumRewardRolls, maximumRewardRolls, kills, random);
    }

    private List<QuestReward> rollSpawnGroupRewards(class_2960 rewardTableId, int kills, class_5819 random) {
        return rollRewards(rewardTableId, spawnGroupRewardTables, spawnGroupRewards,
                minimumSpawnGroupRewardRolls, maximumSpawnGroupRewardRolls, kills, random);
    }

    /**
     * Excludes the delivered item by id equality, so a contract never pays out the item it asks
     * for. With a known role table the roll range is raised to at least 2..3, so a table with
     * rolls 1..1 rolls 2 or 3 options here. Without one, the global delivery list and its own
     * range are used unchanged.
     */
    private List<QuestReward> rollDeliveryRewards(class_2960 rewardTableId, class_2960 deliveredItemId, int amount, class_5819 random) {
        RewardTableConfig specific = rewardTableId == null ? null : deliveryRewardTables.get(rewardTableId);
        if (specific != null) {
            // The role table is combined with the general delivery rewards, minus the delivered item.
            List<RewardConfig> combined = new ArrayList<>(deliveryRewards);
            combined.addAll(specific.rewards());
            combined.removeIf(reward -> deliveredItemId.equals(reward.itemId()));
            return rollRewards(null, Map.of(), combined, Math.max(2, specific.minimumRolls()),
                    Math.max(3, specific.maximumRolls()), amount, random);
        }
        List<RewardConfig> eligibleRewards = deliveryRewards.stream()
                .filter(reward -> !deliveredItemId.equals(reward.itemId())).toList();
        return rollRewards(null, Map.of(), eligibleRewards, minimumDeliveryRewardRolls,
                maximumDeliveryRewardRolls, amount, random);
    }

    /**
     * Guesses a role table from the lower-cased recipient name by substring, checked in this
     * order: leather, shepherd, librarian or enchanter, farmer or baker, mason or builder, smith
     * or engineer. The first match wins, so Leather Smith maps to norsario:leatherworker, not
     * smith. No match, or an empty name, gives null and the global delivery rewards apply.
     */
    private static class_2960 defaultDeliveryRewardTable(String recipientName) {
        String name = recipientName == null ? "" : recipientName.toLowerCase(Locale.ROOT);
        String table = name.contains("leather") ? "leatherworker"
                : name.contains("shepherd") ? "shepherd"
                : name.contains("librarian") || name.contains("enchanter") ? "librarian"
                : name.contains("farmer") || name.contains("baker") ? "farmer"
                : name.contains("mason") || name.contains("builder") ? "mason"
                : name.contains("smith") || name.contains("engineer") ? "smith" : null;
        return table == null ? null : class_2960.method_60655("norsario", table);
    }

    private List<QuestReward> rollEliteRewards(class_2960 rewardTableId, int amount, class_5819 random) {
        return rollRewards(rewardTableId, eliteRewardTables, eliteRewards,
                minimumEliteRewardRolls, maximumEliteRewardRolls, amount, random);
    }

    /**
     * Uses the named protection table when its id resolves, otherwise the global protection list,
     * each with its own roll range. For iron_golem contracts, options whose item path is
     * iron_ingot or iron_block are removed, whatever their namespace. The filtered list is passed
     * as the default list with an empty table map, so rollRewards does not look the table up
     * again.
     */
    private List<QuestReward> rollProtectionRewards(class_2960 rewardTableId, int amount, class_5819 random, boolean ironGolemContract) {
        RewardTableConfig table = rewardTableId == null ? null : protectionRewardTables.get(rewardTableId);
        List<RewardConfig> availableRewards = new ArrayList<>(table == null ? protectionRewards : table.rewards());
        if (ironGolemContract) {
            // Iron golem contracts never pay out iron ingots or iron blocks.
            availableRewards.removeIf(reward -> reward.itemId() != null && ("iron_ingot".equals(reward.itemId().method_12832())
                    || "iron_block".equals(reward.itemId().method_12832())));
        }
        return rollRewards(null, Map.of(), availableRewards, table == null ? minimumProtectionRewardRolls : table.minimumRolls(),
                table == null ? maximumProtectionRewardRolls : table.maximumRolls(), amount, random);
    }

    /**
     * Core reward roll. A named table, when found, supplies both the options and the roll range;
     * otherwise the defaults do. Each roll removes its pick, so an option is chosen at most once.
     * The amount is round(base + kills × perKill), at least 1. With base 2..4 drawing 3.0 and
     * per-kill 0.5..1 drawing 0.8 over 5 kills, that is 3 + 4 = 7.
     */
    private List<QuestReward> rollRewards(class_2960 rewardTableId, Map<class_2960, RewardTableConfig> tables,
            List<RewardConfig> defaultRewards, int defaultMinimumRolls, int defaultMaximumRolls,
            int kills, class_5819 random) {
        RewardTableConfig table = rewardTableId == null ? null : tables.get(rewardTableId);
        List<RewardConfig> availableRewards = table == null ? defaultRewards : table.rewards();
        int minimumRolls = table == null ? defaultMinimumRolls : table.minimumRolls();
        int maximumRolls = table == null ? defaultMaximumRolls : table.maximumRolls();
        if (availableRewards.isEmpty()) return List.of();
        // The roll count never exceeds the option count: 2 options with a roll range of 3..4 give
        // only 2 rolls.
        int rolls = Math.min(availableRewards.size(), randomBetween(random, minimumRolls, maximumRolls));
        List<RewardConfig> pool = new ArrayList<>(availableRewards);
        Map<String, QuestReward> selected = new LinkedHashMap<>();
        for (int roll = 0; roll < rolls && !pool.isEmpty(); roll++) {
            RewardConfig config = removeWeighted(pool, random);
            int amount = Math.max(1, (int) Math.round(
                    randomDouble(random, config.baseMinimum(), config.baseMaximum())
                            + kills * randomDouble(random, config.perKillMinimum(), config.perKillMaximum())));
            QuestReward reward;
            if ("xp".equals(config.type())) {
                reward = QuestReward.xp(amount);
            } else if ("enchanted_book".equals(config.type())) {
                // An enchanted book gets one enchantment chosen uniformly from its list, at a
                // level in its range. Item options with enchantments get all of them, each with
                // its own level. Item counts are capped at max_amount, while XP keeps the full
                // amount.
                EnchantmentConfig enchantment = config.enchantments().get(random.method_43048(config.enchantments().size()));
                int level = randomBetween(random, enchantment.minimumLevel(), enchantment.maximumLevel());
                reward = QuestReward.item(new QuestItemStackData(config.itemId(),
                        Math.min(amount, config.maxAmount()), Map.of(enchantment.id(), level)), config.maxAmount());
            } else if (!config.enchantments().isEmpty()) {
                Map<class_2960, Integer> enchantments = new LinkedHashMap<>();
                for (EnchantmentConfig enchantment : config.enchantments()) {
                    enchantments.put(enchantment.id(), randomBetween(random, enchantment.minimumLevel(), enchantment.maximumLevel()));
                }
                reward = QuestReward.item(new QuestItemStackData(config.itemId(),
                        Math.min(amount, config.maxAmount()), enchantments), config.maxAmount());
            } else if (isEquipmentReward(config.itemId())) {
                // Equipment without configured enchantments gets default level-1 enchantments.
                reward = QuestReward.item(new QuestItemStackData(config.itemId(),
                        Math.min(amount, config.maxAmount()), defaultEquipmentRewardEnchantments(config.itemId())), config.maxAmount());
            } else {
                reward = QuestReward.item(new QuestItemStackData(config.itemId(),
                        Math.min(amount, config.maxAmount()), Map.of()), config.maxAmount());
            }
            // Rewards are keyed by type and item id, so two options for the same item keep only
            // the later roll; all XP options share the key xp:null, so only the last XP roll
            // remains.
            selected.put(config.type() + ":" + config.itemId(), reward);
        }
        return List.copyOf(selected.values());
    }

    /**
     * Recognizes tools, weapons and armor by item path suffix or exact name, in any namespace.
     */
    private static boolean isEquipmentReward(class_2960 itemId) {
        if (itemId == null) return false;
        String path = itemId.method_12832();
        return path.endsWith("_sword") || path.endsWith("_axe") || path.endsWith("_pickaxe")
                || path.endsWith("_shovel") || path.endsWith("_hoe") || path.endsWith("_helmet")
                || path.endsWith("_chestplate") || path.endsWith("_leggings") || path.endsWith("_boots")
                || path.equals("bow") || path.equals("crossbow") || path.equals("trident") || path.equals("shears");
    }

    /**
     * Gives level-1 unbreaking plus one primary enchantment. Armor gets protection, swords
     * sharpness, and bow, crossbow and trident get power, quick_charge and impaling. Everything
     * else gets efficiency, which covers axes, pickaxes, shovels, hoes and shears.
     */
    private static Map<class_2960, Integer> defaultEquipmentRewardEnchantments(class_2960 itemId) {
        String path = itemId.method_12832();
        class_2960 enchantment = path.endsWith("_helmet") || path.endsWith("_chestplate") || path.endsWith("_leggings") || path.endsWith("_boots")
                ? class_2960.method_60655("minecraft", "protection")
                : path.endsWith("_sword") ? class_2960.method_60655("minecraft", "sharpness")
                : path.equals("bow") ? class_2960.method_60655("minecraft", "power")
                : path.equals("crossbow") ? class_2960.method_60655("minecraft", "quick_charge")
                : path.equals("trident") ? class_2960.method_60655("minecraft", "impaling")
                : class_2960.method_60655("minecraft", "efficiency");
        return Map.of(enchantment, 1, class_2960.method_60655("minecraft", "unbreaking"), 1);
    }

    /**
     * Rolls one item per slot in the table by weight, with a count from its range and each listed
     * enchantment at a level in its range. A null table gives an empty map.
     */
    private Map<String, QuestItemStackData> rollEquipment(EquipmentTableConfig table, class_5819 random) {
        if (table == null) return Map.of();
        Map<String, QuestItemStackData> equipment = new LinkedHashMap<>();
        for (Map.Entry<String, List<EquipmentItemConfig>> slot : table.slots().entrySet()) {
            List<EquipmentItemConfig> pool = new ArrayList<>(slot.getValue());
            EquipmentItemConfig item = removeWeightedEquipment(pool, random);
            int count = randomBetween(random, item.minimumCount(), item.maximumCount());
            Map<class_2960, Integer> enchantments = new LinkedHashMap<>();
            for (EnchantmentConfig enchantment : item.enchantments()) {
                enchantments.put(enchantment.id(), randomBetween(random, enchantment.minimumLevel(), enchantment.maximumLevel()));
            }
            equipment.put(slot.getKey(), new QuestItemStackData(item.itemId(), count, enchantments));
        }
        return Map.copyOf(equipment);
    }

    /**
     * Weighted pick by walking cumulative weights: with weights 3 and 1, draws of 0 to 2 pick the
     * first item and 3 picks the second. The list is not modified. Weights come from positive()
     * and are at least 1.
     */
    private EquipmentItemConfig removeWeightedEquipment(List<EquipmentItemConfig> pool, class_5819 random) {
        int totalWeight = pool.stream().mapToInt(EquipmentItemConfig::weight).sum();
        int choice = random.method_43048(Math.max(1, totalWeight));
        for (EquipmentItemConfig item : pool) {
            choice -= item.weight();
            if (choice < 0) return item;
        }
        return pool.get(pool.size() - 1);
    }

    /**
     * Same cumulative walk over a group's entities. Object entries have weights of at least 1 from
     * positive(), and plain string entries use 1.
     */
    private WeightedEntityConfig selectWeightedEntity(List<WeightedEntityConfig> entities, class_5819 random) {
        int totalWeight = entities.stream().mapToInt(WeightedEntityConfig::weight).sum();
        int choice = random.method_43048(Math.max(1, totalWeight));
        for (WeightedEntityConfig entity : entities) {
            choice -= entity.weight();
            if (choice < 0) return entity;
        }
        return entities.get(entities.size() - 1);
    }

    /**
     * Same walk as the equipment picker, but the chosen option is removed from the pool, which is
     * what limits each option to one selection in rollRewards.
     */
    private RewardConfig removeWeighted(List<RewardConfig> pool, class_5819 random) {
        int totalWeight = pool.stream().mapToInt(RewardConfig::weight).sum();
        int choice = random.method_43048(Math.max(1, totalWeight));
        for (int i = 0; i < pool.size(); i++) {
            choice -= pool.get(i).weight();
            if (choice < 0) return pool.remove(i);
        }
        return pool.remove(pool.size() - 1);
    }

    /**
     * Inclusive range. Callers rely on the loaders' max(minimum, ...) clamps to keep maximum at or
     * above minimum.
     */
    private static int randomBetween(class_5819 random, int minimum, int maximum) {
        return minimum + random.method_43048((maximum - minimum) + 1);
    }

    /**
     * Accepts the bounds in either order, so 4..2 is treated as 2..4 and a draw of 0.5 gives 3.0.
     * Equal bounds return that value.
     */
    private static double randomDouble(class_5819 random, double minimum, double maximum) {
        double low = Math.min(minimum, maximum);
        double high = Math.max(minimum, maximum);
        return low + (random.method_43058() * (high - low));
    }

    /**
     * Floors a present value at 1; a missing key returns the fallback as given.
     */
    private static int positive(JsonObject json, String key, int fallback) {
        return json.has(key) ? Math.max(1, json.get(key).getAsInt()) : fallback;
    }

    /**
     * Floors a present value at 0; a missing key returns the fallback as given.
     */
    private static double nonNegative(JsonObject json, String key, double fallback) {
        return json.has(key) ? Math.max(0.0D, json.get(key).getAsDouble()) : fallback;
    }

    /**
     * The primary key wins whenever it is present. The alias is read only when the primary key is
     * absent, and the fallback applies if the alias is missing too.
     */
    private static double nonNegativeAlias(JsonObject json, String primaryKey, String aliasKey, double fallback) {
        return json.has(primaryKey) ? nonNegative(json, primaryKey, fallback) : nonNegative(json, aliasKey, fallback);
    }

    /**
     * A present value that Gson cannot read as an int throws, and the nearest enclosing catch
     * decides whether one entry or the whole file is skipped.
     */
    private static int integer(JsonObject json, String key, int fallback) {
        return json.has(key) ? json.get(key).getAsInt() : fallback;
    }

    /**
     * A missing key gives the fallback. A present value that Gson cannot read as a boolean throws
     * to the nearest enclosing catch.
     */
    private static boolean bool(JsonObject json, String key, boolean fallback) {
        return json.has(key) ? json.get(key).getAsBoolean() : fallback;
    }

    /**
     * Accepts any primitive, so a number or boolean comes back as its string form. A missing key,
     * a JSON null, an object or an array throws.
     */
    private static String requiredString(JsonObject json, String key) {
        if (json.has(key) && json.get(key).isJsonPrimitive()) return json.get(key).getAsString();
        throw new IllegalArgumentException("missing or invalid '" + key + "'");
    }

    /**
     * Only string primitives are read; any other type returns null without a warning.
     */
    private static class_2960 optionalIdentifier(JsonObject json, String key) {
        if (json.has(key) && json.get(key).isJsonPrimitive() && json.getAsJsonPrimitive(key).isString()) {
            return class_2960.method_12829(json.get(key).getAsString());
        }
        return null;
    }

    /**
     * Returns the id from the first key that yields one, so equipment_table beats
     * equipment_loot_table, which beats loot_table.
     */
    private static class_2960 firstOptionalIdentifier(JsonObject json, String... keys) {
        for (String key : keys) {
            class_2960 id = optionalIdentifier(json, key);
            if (id != null) return id;
        }
        return null;
    }

    /**
     * Silently skips non-string and unparseable entries, so callers treat a list of only bad ids
     * the same as a missing list.
     */
    private static List<class_2960> parseIdentifiers(JsonObject json, String key) {
        if (!json.has(key) || !json.get(key).isJsonArray()) return List.of();
        List<class_2960> identifiers = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray(key)) {
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                class_2960 id = class_2960.method_12829(element.getAsString());
                if (id != null) identifiers.add(id);
            }
        }
        return List.copyOf(identifiers);
    }

    /**
     * Accepts an entities array whose items are either plain id strings with weight 1, or objects
     * with id, weight, name and equipment tables. Each bad or unknown item is logged and skipped.
     * Without an entities array a single entity field is read instead; a non-primitive value there
     * throws to the caller, and with neither key the list is empty.
     */
    private static List<WeightedEntityConfig> parseWeightedEntities(JsonObject json) {
        List<WeightedEntityConfig> entities = new ArrayList<>();
        if (json.has("entities") && json.get("entities").isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray("entities")) {
                try {
                    class_2960 entityId;
                    int weight = 1;
                    String name = "";
                    class_2960 equipmentTableId = null;
                    Map<String, class_2960> equipmentTableIds = Map.of();
                    if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                        entityId = class_2960.method_12829(element.getAsString());
                    } else {
                        JsonObject entityJson = element.getAsJsonObject();
                        entityId = class_2960.method_12829(requiredString(entityJson, "id"));
                        weight = positive(entityJson, "weight", 1);
                        name = entityJson.has("name") ? entityJson.get("name").getAsString() : "";
                        equipmentTableId = firstOptionalIdentifier(entityJson, "equipment_table", "equipment_loot_table", "loot_table");
                        equipmentTableIds = parseDifficultyTableIds(entityJson, "equipment_tables");
                    }
                    if (entityId != null && class_7923.field_41177.method_10250(entityId)) {
                        entities.add(new WeightedEntityConfig(entityId, weight, name, equipmentTableId, equipmentTableIds));
                    } else {
                        Norsario.LOGGER.warn("Ignored unavailable quest board spawn-group entity {}.", entityId);
                    }
                } catch (Exception exception) {
                    Norsario.LOGGER.warn("Ignored invalid weighted spawn-group entity {}.", element, exception);
                }
            }
        } else if (json.has("entity")) {
            class_2960 entityId = class_2960.method_12829(requiredString(json, "entity"));
            if (entityId != null && class_7923.field_41177.method_10250(entityId)) {
                entities.add(new WeightedEntityConfig(entityId, 1, "", null, Map.of()));
            } else {
                Norsario.LOGGER.warn("Ignored unavailable quest board spawn-group entity {}.", entityId);
            }
        }
        return List.copyOf(entities);
    }

    /**
     * Maps slot aliases to six canonical names after trimming and lower-casing, so Main_Hand
     * becomes mainhand and Boots becomes feet. Unknown names return null, and the caller skips
     * that slot.
     */
    private static String normalizeEquipmentSlot(String rawSlot) {
        if (rawSlot == null) return null;
        return switch (rawSlot.trim().toLowerCase(Locale.ROOT)) {
            case "mainhand", "main_hand", "hand", "weapon", "right_hand" -> "mainhand";
            case "offhand", "off_hand", "left_hand" -> "offhand";
            case "head", "helmet" -> "head";
            case "chest", "chestplate" -> "chest";
            case "legs", "leggings" -> "legs";
            case "feet", "boots" -> "feet";
            default -> null;
        };
    }

    /**
     * Derives a named table id from a resource path: the part after the marker, without .json,
     * under the resource's own namespace. For
     * ns:quest_board_contracts/kill/reward_tables/bosses/zombie.json the id is ns:bosses/zombie. A
     * path without the marker, or one that ends right after it, returns null.
     */
    private static class_2960 rewardTableId(class_2960 resourceId) {
        String marker = "/kill/reward_tables/";
        String path = resourceId.method_12832();
        int markerIndex = path.indexOf(marker);
        if (markerIndex < 0 || !path.endsWith(".json")) return null;
        String tablePath = path.substring(markerIndex + marker.length(), path.length() - ".json".length());
        return tablePath.isEmpty() ? null : class_2960.method_12829(resourceId.method_12836() + ":" + tablePath);
    }

    /**
     * Same derivation under the spawn_groups equipment marker. Ids from here and from the elites
     * equipment folder land in the same map.
     */
    private static class_2960 equipmentTableId(class_2960 resourceId) {
        String marker = "/spawn_groups/equipment_tables/";
        String path = resourceId.method_12832();
        int markerIndex = path.indexOf(marker);
        if (markerIndex < 0 || !path.endsWith(".json")) return null;
        String tablePath = path.substring(markerIndex + marker.length(), path.length() - ".json".length());
        return tablePath.isEmpty() ? null : class_2960.method_12829(resourceId.method_12836() + ":" + tablePath);
    }

    /**
     * Same derivation for spawn-group reward tables, whose ids are looked up in
     * spawnGroupRewardTables.
     */
    private static class_2960 spawnGroupRewardTableId(class_2960 resourceId) {
        String marker = "/spawn_groups/reward_tables/";
        String path = resourceId.method_12832();
        int markerIndex = path.indexOf(marker);
        if (markerIndex < 0 || !path.endsWith(".json")) return null;
        String tablePath = path.substring(markerIndex + marker.length(), path.length() - ".json".length());
        return tablePath.isEmpty() ? null : class_2960.method_12829(resourceId.method_12836() + ":" + tablePath);
    }

    /**
     * Same derivation for delivery reward tables, which both the role tables and the escort
     * default are looked up in.
     */
    private static class_2960 deliveryRewardTableId(class_2960 resourceId) {
        String marker = "/deliveries/reward_tables/";
        String path = resourceId.method_12832();
        int markerIndex = path.indexOf(marker);
        if (markerIndex < 0 || !path.endsWith(".json")) return null;
        String tablePath = path.substring(markerIndex + marker.length(), path.length() - ".json".length());
        return tablePath.isEmpty() ? null : class_2960.method_12829(resourceId.method_12836() + ":" + tablePath);
    }

    /**
     * Same derivation for elite reward tables.
     */
    private static class_2960 eliteRewardTableId(class_2960 resourceId) {
        String marker = "/elites/reward_tables/";
        String path = resourceId.method_12832();
        int markerIndex = path.indexOf(marker);
        if (markerIndex < 0 || !path.endsWith(".json")) return null;
        String tablePath = path.substring(markerIndex + marker.length(), path.length() - ".json".length());
        return tablePath.isEmpty() ? null : class_2960.method_12829(resourceId.method_12836() + ":" + tablePath);
    }

    /**
     * Same derivation for protection reward tables.
     */
    private static class_2960 protectionRewardTableId(class_2960 resourceId) {
        String marker = "/protection/reward_tables/";
        String path = resourceId.method_12832();
        int markerIndex = path.indexOf(marker);
        if (markerIndex < 0 || !path.endsWith(".json")) return null;
        String tablePath = path.substring(markerIndex + marker.length(), path.length() - ".json".length());
        return tablePath.isEmpty() ? null : class_2960.method_12829(resourceId.method_12836() + ":" + tablePath);
    }

    /**
     * Same derivation under the elites equipment marker, feeding the shared equipment map.
     */
    private static class_2960 eliteEquipmentTableId(class_2960 resourceId) {
        String marker = "/elites/equipment_tables/";
        String path = resourceId.method_12832();
        int markerIndex = path.indexOf(marker);
        if (markerIndex < 0 || !path.endsWith(".json")) return null;
        String tablePath = path.substring(markerIndex + marker.length(), path.length() - ".json".length());
        return tablePath.isEmpty() ? null : class_2960.method_12829(resourceId.method_12836() + ":" + tablePath);
    }

    /**
     * Matches only this exact namespace and path. The same file name in another namespace falls
     * through to the extractors and becomes a named table called rewards in that namespace.
     */
    private static boolean isGlobalRewardTable(class_2960 resourceId) {
        return "norsario".equals(resourceId.method_12836())
                && "quest_board_contracts/kill/reward_tables/rewards.json".equals(resourceId.method_12832());
    }

    private static boolean isGlobalSpawnGroupRewardTable(class_2960 resourceId) {
        return "norsario".equals(resourceId.method_12836())
                && "quest_board_contracts/spawn_groups/reward_tables/rewards.json".equals(resourceId.method_12832());
    }

    private static boolean isGlobalDeliveryRewardTable(class_2960 resourceId) {
        return "norsario".equals(resourceId.method_12836())
                && "quest_board_contracts/deliveries/reward_tables/rewards.json".equals(resourceId.method_12832());
    }

    private static boolean isGlobalEliteRewardTable(class_2960 resourceId) {
        return "norsario".equals(resourceId.method_12836())
                && "quest_board_contracts/elites/reward_tables/rewards.json".equals(resourceId.method_12832());
    }

    private static boolean isGlobalProtectionRewardTable(class_2960 resourceId) {
        return "norsario".equals(resourceId.method_12836())
                && "quest_board_contracts/protection/reward_tables/rewards.json".equals(resourceId.method_12832());
    }

    /**
     * min and max here have already been scaled by amount_scale and clamped to at least 1.
     */
    private record MobConfig(class_2960 entityId, int minimum, int maximum, class_2960 rewardTableId) {}

    /**
     * type() returns the keys looked up in the board level's contract type weights. protection is
     * the result whenever every other component is null.
     */
    private record ContractChoice(MobConfig mob, SpawnGroupConfig group, DeliveryConfig delivery, EliteContractConfig elite, ProtectionConfig protection, IncursionConfig incursion, EscortConfig escort) {
        private String type() {
            if (mob != null) return "hunt";
            if (group != null) return "group";
            if (delivery != null) return "delivery";
            if (elite != null) return "elite";
            if (incursion != null) return "incursion";
            if (escort != null) return "escort";
            return "protection";
        }
    }

    /**
     * Holds escort settings after the floors applied in loadEscorts.
     */
    private record EscortConfig(List<class_2960> structures, class_2960 rewardTableId, int searchRadius, int minStructureDistance, int completionRange, String villagerName) {
    }

    private record IncursionConfig(String theme, class_2960 entityId, int guardMinimum, int guardMaximum, List<class_2960> structures, class_2960 rewardTableId, Map<String, class_2960> rewardTableIds, class_2960 equipmentTableId, int searchRadius, int minStructureDistance, int spawnMinRadius, int spawnMaxRadius, QuestBlockPatchData blockPatch) {
        /**
         * Re-applies the loader's floors and adds max clamps, so guard_min 4 with guard_max 2
         * becomes 4..4, and spawn radii 10 and 3 become 10..10. A null or blank theme becomes
         * Blight, and a null difficulty table map becomes empty.
         */
        private IncursionConfig { theme = theme == null || theme.isBlank() ? "Blight" : theme; guardMinimum = Math.max(1, guardMinimum); guardMaximum = Math.max(guardMinimum, guardMaximum); spawnMinRadius = Math.max(1, spawnMinRadius); spawnMaxRadius = Math.max(spawnMinRadius, spawnMaxRadius); rewardTableIds = rewardTableIds == null ? Map.of() : Map.copyOf(rewardTableIds); }
    }

    private record ProtectionConfig(String type, class_2960 targetId, int minimum, int maximum, List<class_2960> structures, class_2960 rewardTableId, int searchRadius, int minStructureDistance, int completionRange) {}
    /**
     * Maps each canonical slot name to a non-empty weighted item list.
     */
    private record EquipmentTableConfig(Map<String, List<EquipmentItemConfig>> slots) {}
    private record EquipmentItemConfig(class_2960 itemId, int weight, int minimumCount, int maximumCount, List<EnchantmentConfig> enchantments) {}

    /**
     * hasUnavailableRegistryEntry is consulted only when storing named tables; global files ignore
     * it.
     */
    private record RewardTableConfig(int minimumRolls, int maximumRolls, List<RewardConfig> rewards, boolean hasUnavailableRegistryEntry) {
    }

    /**
     * For xp options itemId is null and enchantments is empty. Amount bounds stay as configured
     * and are combined on each roll in rollRewards.
     */
    private record RewardConfig(String type, class_2960 itemId, int weight, double baseMinimum, double baseMaximum,
                                double perKillMinimum, double perKillMaximum, int maxAmount, List<EnchantmentConfig> enchantments) {
    }

    private record EnchantmentConfig(class_2960 id, int minimumLevel, int maximumLevel) {
    }

    private record SpawnGroupConfig(List<WeightedEntityConfig> entities, int minimum, int maximum, List<class_2960> structures, class_2960 rewardTableId,
                                    Map<String, class_2960> rewardTableIds, class_2960 equipmentTableId, Map<String, class_2960> equipmentTableIds, int searchRadius,
                                    int minStructureDistance, int spawnMinRadius, int spawnMaxRadius) {
        /**
         * Raises spawnMaxRadius to at least spawnMinRadius, so 30 and 10 become 30..30, and turns
         * null difficulty maps into empty ones.
         */
        private SpawnGroupConfig {
            spawnMaxRadius = Math.max(spawnMinRadius, spawnMaxRadius);
            rewardTableIds = rewardTableIds == null ? Map.of() : Map.copyOf(rewardTableIds);
            equipmentTableIds = equipmentTableIds == null ? Map.of() : Map.copyOf(equipmentTableIds);
        }
    }

    private record WeightedEntityConfig(class_2960 entityId, int weight, String name, class_2960 equipmentTableId, Map<String, class_2960> equipmentTableIds) {
        /**
         * name is never null, and a null difficulty equipment map becomes empty.
         */
        private WeightedEntityConfig { name = name == null ? "" : name; equipmentTableIds = equipmentTableIds == null ? Map.of() : Map.copyOf(equipmentTableIds); }
    }

    private record DeliveryConfig(class_2960 itemId, int minimum, int maximum, List<class_2960> structures, class_2960 rewardTableId,
                                  int searchRadius, int minStructureDistance, int spawnMinRadius, int spawnMaxRadius,
                                  String recipientName) {
        /**
         * spawn_max_radius is raised to at least spawn_min_radius here, so 10 and 4 become 10..10.
         */
        private DeliveryConfig {
            spawnMaxRadius = Math.max(spawnMinRadius, spawnMaxRadius);
        }
    }

    private record EliteContractConfig(List<EliteTargetConfig> targets, List<class_2960> structures,
                                       class_2960 rewardTableId, Map<String, class_2960> rewardTableIds, int searchRadius,
                                       int minStructureDistance, int spawnMinRadius,
                                       int spawnMaxRadius) {
        /**
         * Same radius clamp as the other configs, with a null difficulty reward map turned into an
         * empty one.
         */
        private EliteContractConfig {
            spawnMaxRadius = Math.max(spawnMinRadius, spawnMaxRadius);
            rewardTableIds = rewardTableIds == null ? Map.of() : Map.copyOf(rewardTableIds);
        }
    }

    /**
     * statusEffects holds only the configured effects; createContract adds difficulty effects to
     * each spawned mob separately.
     */
    private record EliteTargetConfig(class_2960 entityId, int minimum, int maximum, String name, double maxHealth,
                                     class_2960 equipmentTableId, Map<String, class_2960> equipmentTableIds, List<QuestStatusEffectData> statusEffects,
                                     boolean scaleCountWithDifficulty) {
    }
}
