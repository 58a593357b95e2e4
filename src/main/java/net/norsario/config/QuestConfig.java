/*
 * Holds the mod's quest settings in one shared instance that is read from and written back to JSON
 * files in the loader's config directory. load reads the main settings file or migrates a legacy
 * one, clamps and normalizes the values, and rewrites the file. It then reads the ignored-quest
 * list and the Guard Villagers quest pool from their own array files, and each of the three steps
 * falls back on its own if it fails. Game code then queries the instance to roll a villager's
 * assignment, draw a Guard Villagers quest, or add and remove ignored ids, which keeps the
 * in-memory set and its file in step.
 */
package net.norsario.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.norsario.Norsario;
import net.minecraft.class_2960;
import net.minecraft.class_5819;

// Server config for villager quest and rumor assignment, journal UI, Guard Villagers
// quest pool, and quest-board generation.
public final class QuestConfig {
    /**
     * Single shared instance; load mutates it in place, so every reader sees reloaded values
     * through this reference.
     */
    public static final QuestConfig INSTANCE = new QuestConfig();

    /**
     * Gson serializes every non-static, non-transient instance field of this class, so field names
     * below are also the JSON keys of the main config file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String[] DEFAULT_GUARD_VILLAGER_QUEST_IDS = {
        "norsario:kill_10_zombies",
        "norsario:kill_10_skeletons",
        "norsario:kill_5_creepers"
    };

    /**
     * Result of a villager roll; NONE is also returned when no random source is given.
     */
    public enum VillagerAssignment {
        QUEST,
        RUMOR,
        NONE
    }

    /**
     * Non-final so Gson can assign them when reading, and written as-is when saving; read paths
     * clamp or normalize again.
     */
    private double villagerQuestChance;
    private double villagerRumorChance;
    private boolean disableQuestCoordinateClick;
    private boolean shareQuestsBetweenPlayers;
    private String inventoryJournalButtonPosition;
    private boolean hideInventoryJournalButton;
    private double questBoardVillageChance;
    private boolean individualBoardOffers;
    private List<String> questBoardStructures;
    private boolean questBoardPreferMeetingPoint;
    private int questBoardPlacementSearchRadius;
    /**
     * Transient keeps both sets out of the main JSON; they live in their own array files, and
     * LinkedHashSet drops duplicates while keeping first-seen order for rewrites.
     */
    private final transient Set<class_2960> ignoredQuestIds = new LinkedHashSet<>();
    private final transient Set<class_2960> guardVillagerQuestIds = new LinkedHashSet<>();

    /**
     * Gson builds a fresh instance through this constructor when deserializing, so any key missing
     * from the file keeps the value set here.
     */
    private QuestConfig() {
        this.villagerQuestChance = 0.15D;
        this.villagerRumorChance = 0.15D;
        this.disableQuestCoordinateClick = false;
        this.shareQuestsBetweenPlayers = false;
        this.inventoryJournalButtonPosition = "left";
        this.hideInventoryJournalButton = false;
        this.questBoardVillageChance = 1.0D;
        this.individualBoardOffers = true;
        this.questBoardStructures = defaultQuestBoardStructures();
        this.questBoardPreferMeetingPoint = true;
        this.questBoardPlacementSearchRadius = 24;
    }

    // Loads the main config, migrates an older JSON path if needed, and
    // reads the helper JSON files backing the ignore list and the Guard Villagers pool.
    public void load() {
        Path configDir = FabricLoader.getInstance().getConfigDir();
        Path modConfigDir = configDir.resolve("norsario");
        Path path = modConfigDir.resolve("norsario_config.json");
        Path legacyRootPath = configDir.resolve("norsario.json");
        Path legacyModPath = modConfigDir.resolve("norsario.json");
        Path ignoredQuestsPath = modConfigDir.resolve("ignored_quests.json");
        Path guardVillagerQuestsPath = modConfigDir.resolve("guard_villagers_quests.json");

        // When the new file is absent, the legacy file under the mod folder wins over the one in
        // the config root; the legacy file is read but left in place.
        try {
            if (Files.notExists(path)) {
                Path legacyPath = Files.exists(legacyModPath) ? legacyModPath : legacyRootPath;
                if (Files.exists(legacyPath)) {
                    loadFromPath(legacyPath);
                    // Writing right after reading adds keys absent from older files and stores the
                    // clamped and normalized values.
                    save(path);
                    Norsario.LOGGER.info("Migrated config from {} to {}.", legacyPath, path);
                } else {
                    save(path);
                }
            } else {
                loadFromPath(path);
                save(path);
            }
        } catch (Exception e) {
            // Any exception, including a failed write after a successful read, lands here and
            // discards loaded values in favour of the constructor defaults.
            Norsario.LOGGER.error("Failed to load config {}, using defaults.", path, e);
            this.villagerQuestChance = 0.15D;
            this.villagerRumorChance = 0.15D;
            this.shareQuestsBetweenPlayers = false;
            this.inventoryJournalButtonPosition = "left";
            this.hideInventoryJournalButton = false;
            this.questBoardVillageChance = 1.0D;
            this.individualBoardOffers = true;
            this.questBoardStructures = defaultQuestBoardStructures();
            this.questBoardPreferMeetingPoint = true;
            this.questBoardPlacementSearchRadius = 24;
        }
        // Each helper file gets its own try, so a broken ignore list does not stop the Guard
        // Villagers pool from loading, and vice versa.
        try {
            loadIgnoredQuestIds(ignoredQuestsPath);
        } catch (Exception e) {
            Norsario.LOGGER.error("Failed to load ignored quest config {}, using empty ignored quest list.", ignoredQuestsPath, e);
            this.ignoredQuestIds.clear();
        }
        try {
            loadGuardVillagerQuestIds(guardVillagerQuestsPath);
        } catch (Exception e) {
            Norsario.LOGGER.error("Failed to load Guard Villagers quest config {}, using empty quest list.", guardVillagerQuestsPath, e);
            this.guardVillagerQuestIds.clear();
        }
    }

    public VillagerAssignment chooseVillagerAssignment(class_5819 random) {
        if (random == null) {
            return VillagerAssignment.NONE;
        }

        // Both weights are already clamped to [0, 1] by the getters.
        double questWeight = villagerQuestChance();
        double rumorWeight = villagerRumorChance();
        // Whatever probability the quest and rumor chances leave unused goes to NONE; if they sum
        // past 1, NONE gets zero and the roll range grows to their sum.
        double noneWeight = Math.max(0.0D, 1.0D - questWeight - rumorWeight);
        double totalWeight = questWeight + rumorWeight + noneWeight;
        if (totalWeight <= 0.0D) {
            return VillagerAssignment.NONE;
        }

        // Example with defaults: weights 0.15, 0.15 and 0.7 sum to 1.0; a scaled roll of 0.2 is
        // not below 0.15, becomes 0.05 after subtracting, and is below 0.15, so RUMOR.
        double roll = random.method_43058() * totalWeight;
        if (roll < questWeight) {
            return VillagerAssignment.QUEST;
        }
        roll -= questWeight;
        if (roll < rumorWeight) {
            return VillagerAssignment.RUMOR;
        }
        return VillagerAssignment.NONE;
    }

    public double villagerQuestChance() {
        return clampChance(this.villagerQuestChance);
    }

    public double villagerRumorChance() {
        return clampChance(this.villagerRumorChance);
    }

    public boolean isQuestIgnored(class_2960 questId) {
        return questId != null && this.ignoredQuestIds.contains(questId);
    }

    /**
     * Returns an unmodifiable snapshot, so callers cannot change the live set except through add
     * and remove.
     */
    public Set<class_2960> ignoredQuestIds() {
        return Set.copyOf(this.ignoredQuestIds);
    }

    /**
     * Returns false without touching disk for null or an id already present; on a failed write the
     * id is removed again and the exception rethrown, so memory matches the file.
     */
    public boolean addIgnoredQuest(class_2960 questId) throws Exception {
        if (questId == null || !this.ignoredQuestIds.add(questId)) {
            return false;
        }

        try {
            saveIgnoredQuestIds(ignoredQuestsPath());
            return true;
        } catch (Exception exception) {
            this.ignoredQuestIds.remove(questId);
            throw exception;
        }
    }

    /**
     * Mirrors addIgnoredQuest: false for null or absent ids, and on a failed write the id is put
     * back before rethrowing.
     */
    public boolean removeIgnoredQuest(class_2960 questId) throws Exception {
        if (questId == null || !this.ignoredQuestIds.remove(questId)) {
            return false;
        }

        try {
            saveIgnoredQuestIds(ignoredQuestsPath());
            return true;
        } catch (Exception exception) {
            this.ignoredQuestIds.add(questId);
            throw exception;
        }
    }

    public boolean isQuestCoordinateClickDisabled() {
        return this.disableQuestCoordinateClick;
    }

    public boolean areQuestsSharedBetweenPlayers() {
        return this.shareQuestsBetweenPlayers;
    }

    public String inventoryJournalButtonPosition() {
        return normalizeInventoryJournalButtonPosition(this.inventoryJournalButtonPosition);
    }

    public boolean hideInventoryJournalButton() {
        return this.hideInventoryJournalButton;
    }

    // Chance that a village gets a quest board, clamped to [0, 1].
    public double questBoardVillageChance() {
        return clampChance(this.questBoardVillageChance);
    }

    public boolean individualBoardOffers() {
        return this.individualBoardOffers;
    }

    public List<String> questBoardStructures() {
        return List.copyOf(this.questBoardStructures);
    }

    public boolean questBoardPreferMeetingPoint() {
        return this.questBoardPreferMeetingPoint;
    }

    /**
     * Same bounds as loading applies, for example 100 gives 64 and 0 gives 4.
     */
    public int questBoardPlacementSearchRadius() {
        return Math.max(4, Math.min(64, this.questBoardPlacementSearchRadius));
    }

    // Picks a random non-ignored quest from the configured Guard Villagers pool.
    public Optional<class_2960> chooseGuardVillagerQuestId(class_5819 random) {
        // Ignored ids are filtered at draw time, so ignoring a quest takes effect without
        // reloading the pool.
        if (random == null || this.guardVillagerQuestIds.isEmpty()) {
            return Optional.empty();
        }

        ArrayList<class_2960> availableQuestIds = new ArrayList<>();
        for (class_2960 questId : this.guardVillagerQuestIds) {
            if (!isQuestIgnored(questId)) {
                availableQuestIds.add(questId);
            }
        }
        return availableQuestIds.isEmpty()
            ? Optional.empty()
            : Optional.of(availableQuestIds.get(random.method_43048(availableQuestIds.size())));
    }

    private void save(Path path) throws Exception {
        // Creates the norsario folder on first run, before the writer opens the file.
        Files.createDirectories(path.getParent());
        try (Writer writer = Files.newBufferedWriter(path)) {
            GSON.toJson(this, writer);
        }
    }

    // Uses a raw JSON object so keys missing from older configs fall back to
    // defaults or legacy settings.
    private void loadFromPath(Path path) throws Exception {
        try (Reader reader = Files.newBufferedReader(path)) {
            // A file whose top level is not a JSON object throws here, and load then falls back to
            // defaults.
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            QuestConfig loaded = GSON.fromJson(root, QuestConfig.class);
            if (loaded != null) {
                this.villagerQuestChance = loaded.villagerQuestChance;
                this.villagerRumorChance = loaded.villagerRumorChance;
                this.disableQuestCoordinateClick = loaded.disableQuestCoordinateClick;
                this.shareQuestsBetweenPlayers = loaded.shareQuestsBetweenPlayers;
                this.inventoryJournalButtonPosition = loaded.inventoryJournalButtonPosition;
                this.hideInventoryJournalButton = loaded.hideInventoryJournalButton;
                this.questBoardVillageChance = loaded.questBoardVillageChance;
                // When the key is absent, the value comes from whatever
                // QuestBoardContractConfig.INSTANCE reports as its legacy setting at this moment.
                this.individualBoardOffers = root.has("individualBoardOffers")
                    ? loaded.individualBoardOffers
                    : QuestBoardContractConfig.INSTANCE.legacyIndividualBoardOffers();
                this.questBoardStructures = normalizeQuestBoardStructures(loaded.questBoardStructures);
                this.questBoardPreferMeetingPoint = !root.has("questBoardPreferMeetingPoint") || loaded.questBoardPreferMeetingPoint;
                this.questBoardPlacementSearchRadius = root.has("questBoardPlacementSearchRadius") ? loaded.questBoardPlacementSearchRadius : 24;
            }
        }
        // Example: NaN becomes 0, 1.5 becomes 1 and -0.2 becomes 0; these clamps also run on
        // values kept from before the read.
        this.villagerQuestChance = clampChance(this.villagerQuestChance);
        this.villagerRumorChance = clampChance(this.villagerRumorChance);
        this.inventoryJournalButtonPosition = normalizeInventoryJournalButtonPosition(this.inventoryJournalButtonPosition);
        this.questBoardVillageChance = clampChance(this.questBoardVillageChance);
        this.questBoardStructures = normalizeQuestBoardStructures(this.questBoardStructures);
        this.questBoardPlacementSearchRadius = Math.max(4, Math.min(64, this.questBoardPlacementSearchRadius));
    }

    private static List<String> defaultQuestBoardStructures() {
        return List.of(
            "minecraft:village_plains",
            "minecraft:village_desert",
            "minecraft:village_savanna",
            "minecraft:village_snowy",
            "minecraft:village_taiga"
        );
    }

    private static Path ignoredQuestsPath() {
        return FabricLoader.getInstance().getConfigDir()
            .resolve("norsario")
            .resolve("ignored_quests.json");
    }

    /**
     * A null or empty list yields the built-in village list; otherwise blank entries are dropped,
     * the rest trimmed, and repeats after trimming removed in order.
     */
    private static List<String> normalizeQuestBoardStructures(List<String> configured) {
        if (configured == null || configured.isEmpty()) {
            return defaultQuestBoardStructures();
        }
        return configured.stream()
            .filter(value -> value != null && !value.isBlank())
            .map(String::trim)
            .distinct()
            .toList();
    }

    // Reads the ignored-quest file and rewrites it with only the valid entries.
    private void loadIgnoredQuestIds(Path path) throws Exception {
        // Cleared first so a reload never keeps ids removed from the file.
        this.ignoredQuestIds.clear();
        if (Files.notExists(path)) {
            // A missing file is created holding an empty array, and nothing is ignored.
            saveIgnoredQuestIds(path);
            return;
        }

        try (Reader reader = Files.newBufferedReader(path)) {
            JsonElement root = JsonParser.parseReader(reader);
            // A non-array top level throws; load catches it and leaves the ignored set empty.
            if (!root.isJsonArray()) {
                throw new IllegalArgumentException("Expected a JSON array of quest ids.");
            }

            for (JsonElement element : root.getAsJsonArray()) {
                // Numbers, booleans, objects and nested arrays are skipped with a warning rather
                // than failing the whole file.
                if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                    Norsario.LOGGER.warn("Ignored invalid quest id entry in {}. Entries must be strings.", path);
                    continue;
                }

                String rawQuestId = element.getAsString();
                class_2960 questId = class_2960.method_12829(rawQuestId);
                // Strings the parser rejects come back null and are skipped, so one bad id never
                // blocks the rest.
                if (questId == null) {
                    Norsario.LOGGER.warn("Ignored invalid quest id '{}' in {}.", rawQuestId, path);
                    continue;
                }

                this.ignoredQuestIds.add(questId);
            }
        }

        saveIgnoredQuestIds(path);
    }

    /**
     * Writes ids in the set's insertion order, one string each, overwriting the whole file.
     */
    private void saveIgnoredQuestIds(Path path) throws Exception {
        Files.createDirectories(path.getParent());
        JsonArray ignoredQuestIdsJson = new JsonArray();
        for (class_2960 questId : this.ignoredQuestIds) {
            ignoredQuestIdsJson.add(questId.toString());
        }

        try (Writer writer = Files.newBufferedWriter(path)) {
            GSON.toJson(ignoredQuestIdsJson, writer);
        }
    }

    // Falls back to the built-in Guard Villagers quests when the pool file is
    // missing or has no valid entries.
    private void loadGuardVillagerQuestIds(Path path) throws Exception {
        this.guardVillagerQuestIds.clear();
        // A missing pool file is created filled with the built-in ids.
        if (Files.notExists(path)) {
            addDefaultGuardVillagerQuestIds();
            saveGuardVillagerQuestIds(path);
            return;
        }

        try (Reader reader = Files.newBufferedReader(path)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (!root.isJsonArray()) {
                throw new IllegalArgumentException("Expected a JSON array of quest ids.");
            }

            for (JsonElement element : root.getAsJsonArray()) {
                // Example: a file of [5, true] has no string entries, so the set stays empty,
                // defaults are added below, and those ids are written back.
                if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                    Norsario.LOGGER.warn("Ignored invalid Guard Villagers quest id entry in {}. Entries must be strings.", path);
                    continue;
                }

                String rawQuestId = element.getAsString();
                class_2960 questId = class_2960.method_12829(rawQuestId);
                if (questId == null) {
                    Norsario.LOGGER.warn("Ignored invalid Guard Villagers quest id '{}' in {}.", rawQuestId, path);
                    continue;
                }

                this.guardVillagerQuestIds.add(questId);
            }
        }
        if (this.guardVillagerQuestIds.isEmpty()) {
            addDefaultGuardVillagerQuestIds();
        }

        saveGuardVillagerQuestIds(path);
    }

    /**
     * Any built-in string the parser rejects is skipped rather than added as null.
     */
    private void addDefaultGuardVillagerQuestIds() {
        for (String rawQuestId : DEFAULT_GUARD_VILLAGER_QUEST_IDS) {
            class_2960 questId = class_2960.method_12829(rawQuestId);
            if (questId != null) {
                this.guardVillagerQuestIds.add(questId);
            }
        }
    }

    private void saveGuardVillagerQuestIds(Path path) throws Exception {
        Files.createDirectories(path.getParent());
        JsonArray guardVillagerQuestIdsJson = new JsonArray();
        for (class_2960 questId : this.guardVillagerQuestIds) {
            guardVillagerQuestIdsJson.add(questId.toString());
        }

        try (Writer writer = Files.newBufferedWriter(path)) {
            GSON.toJson(guardVillagerQuestIdsJson, writer);
        }
    }

    /**
     * NaN is checked first because Math.max and Math.min would pass NaN through unchanged.
     */
    private static double clampChance(double value) {
        if (Double.isNaN(value)) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Example: " RIGHT " trims and lowercases to "right"; "center", an empty string or null all
     * give "left".
     */
    private static String normalizeInventoryJournalButtonPosition(String position) {
        if (position == null) {
            return "left";
        }
        String normalized = position.trim().toLowerCase(Locale.ROOT);
        return "right".equals(normalized) ? "right" : "left";
    }
}
