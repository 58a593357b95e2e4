/*
 * Holds the tuning values for quest-board contracts in one shared instance. Its fields start at
 * built-in defaults and are replaced when load reads a JSON file from the Fabric config directory.
 * load passes each parsed field through a normalize method, which keeps only the default keys,
 * fills gaps from the matching default factory and clamps the values. It then writes the result
 * back to the same file, and any exception resets every field to its defaults. The getters read
 * those fields, turn reputation into a board level, clamp board levels to 1 through 5, and fall
 * back to fixed values for unknown rarity ids.
 */
package net.norsario.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.fabricmc.loader.api.FabricLoader;
import net.norsario.Norsario;

/**
 * JSON-backed quest-board contract tuning.
 */
public final class QuestBoardContractConfig {
    /**
     * Single shared instance; its fields hold the defaults until load runs.
     */
    public static final QuestBoardContractConfig INSTANCE = new QuestBoardContractConfig();

    /**
     * Used both to map the parsed JSON onto a temporary instance and to write the normalized
     * values back out, pretty-printed.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Rarity-keyed maps (common through legendary) and board-level maps keyed by the strings "1"
     * to "5"; after load each holds exactly the keys of its default factory.
     */
    private Map<String, Double> potionEffectChances = defaultPotionEffectChances();
    private Map<String, List<Integer>> potionEffectCountRanges = defaultPotionEffectCountRanges();
    private List<Integer> boardLevelReputationThresholds = defaultBoardLevelThresholds();
    private Map<String, Integer> reputationRewards = defaultReputationRewards();
    private Map<String, List<Integer>> difficultyWeightsByBoardLevel = defaultLevelDifficultyWeights();
    private Map<String, Integer> refreshMinutesByBoardLevel = defaultRefreshMinutesByBoardLevel();
    private Map<String, Integer> groupMobCountBonusByRarity = defaultGroupMobCountBonusByRarity();
    private Map<String, Double> groupHealthBonusByRarity = defaultGroupHealthBonusByRarity();
    private Map<String, Double> eliteHealthBonusByRarity = defaultEliteHealthBonusByRarity();
    /**
     * Transient, so Gson neither fills nor writes it; load sets it from the raw JSON key
     * "individualBoardOffers" instead, and a missing key means true.
     */
    private transient boolean legacyIndividualBoardOffers = true;
    private Map<String, Map<String, Integer>> contractTypeWeightsByBoardLevel = defaultContractTypeWeightsByBoardLevel();

    private QuestBoardContractConfig() {
    }

    /** Load and normalize the config.  Invalid/missing values are replaced with safe defaults. */
    public void load() {
        // The file lives at <Fabric config dir>/norsario/quest_board_contracts.json.
        Path configDirectory = FabricLoader.getInstance().getConfigDir().resolve("norsario");
        Path configFile = configDirectory.resolve("quest_board_contracts.json");

        try {
            if (Files.exists(configFile)) {
                try (Reader reader = Files.newBufferedReader(configFile)) {
                    // The raw tree is kept so keys with no matching field, such as
                    // individualBoardOffers, can be read directly.
                    JsonObject raw = JsonParser.parseReader(reader).getAsJsonObject();
                    // Gson fills a throwaway instance; its fields may be null for keys the file
                    // omits, which every normalize method treats as "use defaults".
                    QuestBoardContractConfig loaded = GSON.fromJson(raw, QuestBoardContractConfig.class);
                    if (loaded != null) {
                        potionEffectChances = normalizeChances(loaded.potionEffectChances);
                        potionEffectCountRanges = normalizeCountRanges(loaded.potionEffectCountRanges);
                        boardLevelReputationThresholds = normalizeThresholds(loaded.boardLevelReputationThresholds);
                        reputationRewards = normalizeReputationRewards(loaded.reputationRewards);
                        difficultyWeightsByBoardLevel = normalizeLevelWeights(loaded.difficultyWeightsByBoardLevel);
                        refreshMinutesByBoardLevel = normalizeRefreshMinutes(loaded.refreshMinutesByBoardLevel);
                        groupMobCountBonusByRarity = normalizeGroupMobCountBonuses(loaded.groupMobCountBonusByRarity);
                        groupHealthBonusByRarity = normalizeGroupHealthBonuses(loaded.groupHealthBonusByRarity);
                        eliteHealthBonusByRarity = normalizeEliteHealthBonuses(loaded.eliteHealthBonusByRarity);
                        // getAsBoolean throws on a value that is not a boolean, which lands in the
                        // catch block and resets every field.
                        legacyIndividualBoardOffers = !raw.has("individualBoardOffers")
                                || raw.get("individualBoardOffers").getAsBoolean();
                        contractTypeWeightsByBoardLevel = normalizeContractTypeWeights(
                                loaded.contractTypeWeightsByBoardLevel);
                    }
                }
            }

            // Runs whether or not the file existed, so a first start creates the file with
            // defaults and later starts rewrite it with the normalized values.
            Files.createDirectories(configFile.getParent());
            try (Writer writer = Files.newBufferedWriter(configFile)) {
                GSON.toJson(this, writer);
            }
        } catch (Exception exception) {
            // Any failure (unreadable file, a root that is not an object, a type mismatch, or a
            // write error) ends here and restores every field, including those already assigned
            // above.
            Norsario.LOGGER.error("Failed to load quest board contract config {}; using defaults.", configFile, exception);
            potionEffectChances = defaultPotionEffectChances();
            potionEffectCountRanges = defaultPotionEffectCountRanges();
            boardLevelReputationThresholds = defaultBoardLevelThresholds();
            reputationRewards = defaultReputationRewards();
            difficultyWeightsByBoardLevel = defaultLevelDifficultyWeights();
            refreshMinutesByBoardLevel = defaultRefreshMinutesByBoardLevel();
            groupMobCountBonusByRarity = defaultGroupMobCountBonusByRarity();
            groupHealthBonusByRarity = defaultGroupHealthBonusByRarity();
            eliteHealthBonusByRarity = defaultEliteHealthBonusByRarity();
            legacyIndividualBoardOffers = true;
            contractTypeWeightsByBoardLevel = defaultContractTypeWeightsByBoardLevel();
        }
    }

    public double potionEffectChance(String rarityId) {
        // Unknown rarity ids get a 0 chance; known ids are already clamped to 0..1 by
        // normalizeChances.
        return potionEffectChances.getOrDefault(rarityId, 0.0D);
    }

    /**
     * Returns a new two-element array {min, max}; an unknown rarity gives {1, 1}, and normalized
     * entries always have min >= 1 and max >= min.
     */
    public int[] potionEffectCountRange(String rarityId) {
        List<Integer> range = potionEffectCountRanges.getOrDefault(rarityId, List.of(1, 1));
        return new int[]{range.get(0), range.get(1)};
    }

    /**
     * The level is one plus the highest index whose threshold the reputation meets, scanning
     * upward and stopping at the first miss. With thresholds [0, 50, 150, 350, 700], a reputation
     * of 160 passes 50 and 150 and fails 350, giving level 3. The maximum level equals the list
     * size.
     */
    public int boardLevel(int playerReputation) {
        int level = 1;
        // Index 0 is skipped because normalizeThresholds pins it to 0, so level 1 always applies.
        for (int index = 1; index < boardLevelReputationThresholds.size(); index++) {
            if (playerReputation >= boardLevelReputationThresholds.get(index)) {
                level = index + 1;
            } else {
                break;
            }
        }
        return level;
    }

    /**
     * Returns the reputation needed for the level above currentLevel, or -1 once the top level is
     * reached. With the defaults, level 3 yields 350 and level 5 yields -1.
     */
    public int nextBoardLevelThreshold(int currentLevel) {
        return currentLevel >= boardLevelReputationThresholds.size()
                ? -1
                : boardLevelReputationThresholds.get(currentLevel);
    }

    public int currentBoardLevelThreshold(int currentLevel) {
        // Clamps the index into the list, so level 0 reads index 0 and level 9 reads the last
        // threshold (700 by default). Level 3 reads index 2, which is 150.
        int index = Math.max(0, Math.min(boardLevelReputationThresholds.size() - 1, currentLevel - 1));
        return boardLevelReputationThresholds.get(index);
    }

    public int reputationReward(String rarityId) {
        return Math.max(0, reputationRewards.getOrDefault(rarityId, 0));
    }

    public int villageQuestReputationReward() {
        // Uses the "villageQuest" entry of the same reward map that holds the per-rarity rewards.
        return Math.max(0, reputationRewards.getOrDefault("villageQuest", 0));
    }

    public Map<String, Integer> difficultyWeightsForBoardLevel(int boardLevel) {
        // Levels outside 1..5 are clamped; the normalized map always has all five keys, each
        // holding exactly five values, so the fallback list and the index reads below cannot run
        // short.
        int normalizedLevel = Math.max(1, Math.min(5, boardLevel));
        List<Integer> values = difficultyWeightsByBoardLevel.getOrDefault(
                Integer.toString(normalizedLevel), List.of(60, 25, 10, 4, 1));
        // The five values are matched by position to these rarity ids, in this order.
        String[] ids = {"common", "dangerous", "deadly", "nightmare", "legendary"};
        Map<String, Integer> result = new LinkedHashMap<>();
        for (int index = 0; index < ids.length; index++) {
            result.put(ids[index], values.get(index));
        }
        return result;
    }

    public int refreshMinutesForBoardLevel(int boardLevel) {
        int normalizedLevel = Math.max(1, Math.min(5, boardLevel));
        // The per-level default is looked up only when the stored map lacks the key; the result is
        // floored at 0.
        return Math.max(0, refreshMinutesByBoardLevel.getOrDefault(Integer.toString(normalizedLevel),
                defaultRefreshMinutesByBoardLevel().get(Integer.toString(normalizedLevel))));
    }

    public int groupMobCountBonus(String rarityId) {
        return Math.max(0, groupMobCountBonusByRarity.getOrDefault(rarityId, 0));
    }

    public double groupHealthBonus(String rarityId) {
        return Math.max(0.0D, groupHealthBonusByRarity.getOrDefault(rarityId, 0.0D));
    }

    public double eliteHealthBonus(String rarityId) {
        return Math.max(0.0D, eliteHealthBonusByRarity.getOrDefault(rarityId, 0.0D));
    }

    public boolean legacyIndividualBoardOffers() {
        return legacyIndividualBoardOffers;
    }

    public Map<String, Integer> contractTypeWeightsForBoardLevel(int boardLevel) {
        String key = Integer.toString(Math.max(1, Math.min(5, boardLevel)));
        // Map.copyOf gives callers an unmodifiable snapshot, but it does not keep the
        // LinkedHashMap's key order.
        return Map.copyOf(contractTypeWeightsByBoardLevel.getOrDefault(
                key, defaultContractTypeWeightsByBoardLevel().get(key)));
    }

    private static Map<String, Double> defaultPotionEffectChances() {
        Map<String, Double> values = new LinkedHashMap<>();
        values.put("common", 0.05D);
        values.put("dangerous", 0.20D);
        values.put("deadly", 0.35D);
        values.put("nightmare", 0.50D);
        values.put("legendary", 0.75D);
        return values;
    }

    private static Map<String, List<Integer>> defaultPotionEffectCountRanges() {
        Map<String, List<Integer>> values = new LinkedHashMap<>();
        values.put("common", List.of(1, 1));
        values.put("dangerous", List.of(1, 1));
        values.put("deadly", List.of(1, 2));
        values.put("nightmare", List.of(1, 3));
        values.put("legendary", List.of(2, 4));
        return values;
    }

    private static Map<String, Integer> defaultReputationRewards() {
        Map<String, Integer> values = new LinkedHashMap<>();
        values.put("common", 10);
        values.put("dangerous", 20);
        values.put("deadly", 40);
        values.put("nightmare", 80);
        values.put("legendary", 150);
        values.put("villageQuest", 15);
        return values;
    }

    private static List<Integer> defaultBoardLevelThresholds() {
        return List.of(0, 50, 150, 350, 700);
    }

    private static Map<String, List<Integer>> defaultLevelDifficultyWeights() {
        Map<String, List<Integer>> values = new LinkedHashMap<>();
        values.put("1", List.of(80, 18, 2, 1, 1));
        values.put("2", List.of(55, 32, 11, 2, 1));
        values.put("3", List.of(25, 45, 23, 6, 1));
        values.put("4", List.of(10, 30, 38, 18, 4));
        values.put("5", List.of(5, 20, 40, 27, 8));
        return values;
    }

    private static Map<String, Integer> defaultRefreshMinutesByBoardLevel() {
        Map<String, Integer> values = new LinkedHashMap<>();
        values.put("1", 15);
        values.put("2", 13);
        values.put("3", 11);
        values.put("4", 9);
        values.put("5", 8);
        return values;
    }

    private static Map<String, Integer> defaultGroupMobCountBonusByRarity() {
        Map<String, Integer> values = new LinkedHashMap<>();
        values.put("common", 0);
        values.put("dangerous", 1);
        values.put("deadly", 2);
        values.put("nightmare", 4);
        values.put("legendary", 6);
        return values;
    }

    private static Map<String, Double> defaultGroupHealthBonusByRarity() {
        Map<String, Double> values = new LinkedHashMap<>();
        values.put("common", 0.0D);
        values.put("dangerous", 5.0D);
        values.put("deadly", 10.0D);
        values.put("nightmare", 20.0D);
        values.put("legendary", 40.0D);
        return values;
    }

    private static Map<String, Double> defaultEliteHealthBonusByRarity() {
        Map<String, Double> values = new LinkedHashMap<>();
        values.put("common", 0.0D);
        values.put("dangerous", 20.0D);
        values.put("deadly", 50.0D);
        values.put("nightmare", 75.0D);
        values.put("legendary", 150.0D);
        return values;
    }

    private static Map<String, Map<String, Integer>> defaultContractTypeWeightsByBoardLevel() {
        Map<String, Map<String, Integer>> values = new LinkedHashMap<>();
        // Argument order is hunt, group, delivery, protection, elite, incursion, escort.
        values.put("1", contractTypeWeights(35, 20, 30, 10, 15, 5, 15));
        values.put("2", contractTypeWeights(30, 25, 25, 10, 15, 8, 18));
        values.put("3", contractTypeWeights(20, 30, 20, 10, 15, 12, 20));
        values.put("4", contractTypeWeights(15, 30, 15, 10, 20, 15, 22));
        values.put("5", contractTypeWeights(10, 30, 15, 10, 25, 18, 25));
        return values;
    }

    private static Map<String, Integer> contractTypeWeights(int hunt, int group, int delivery,
                                                           int protection, int elite,
                                                           int incursion, int escort) {
        Map<String, Integer> values = new LinkedHashMap<>();
        values.put("hunt", hunt);
        values.put("group", group);
        values.put("delivery", delivery);
        values.put("protection", protection);
        values.put("elite", elite);
        values.put("incursion", incursion);
        values.put("escort", escort);
        return values;
    }

    /**
     * Only the default rarity keys survive; other keys in the file are dropped. Missing values
     * take the default, and every value is clamped to 0..1, so 1.4 becomes 1.0 and -0.2 becomes
     * 0.0.
     */
    private static Map<String, Double> normalizeChances(Map<String, Double> configured) {
        Map<String, Double> normalized = new LinkedHashMap<>();
        for (Map.Entry<String, Double> entry : defaultPotionEffectChances().entrySet()) {
            Double candidate = configured == null ? null : configured.get(entry.getKey());
            normalized.put(entry.getKey(), Math.max(0.0D, Math.min(1.0D, candidate == null ? entry.getValue() : candidate)));
        }
        return normalized;
    }

    /**
     * An empty list keeps both defaults and a one-element list keeps the default max; elements
     * past the second are ignored. min is raised to at least 1 and max to at least min. For
     * legendary, [3] becomes [3, 4]; for common, [3] becomes [3, 3]; and [0, 5] becomes [1, 5].
     */
    private static Map<String, List<Integer>> normalizeCountRanges(Map<String, List<Integer>> configured) {
        Map<String, List<Integer>> normalized = new LinkedHashMap<>();
        for (Map.Entry<String, List<Integer>> entry : defaultPotionEffectCountRanges().entrySet()) {
            List<Integer> candidate = configured == null ? null : configured.get(entry.getKey());
            int minimum = candidate == null || candidate.isEmpty() ? entry.getValue().get(0) : candidate.get(0);
            int maximum = candidate == null || candidate.size() < 2 ? entry.getValue().get(1) : candidate.get(1);
            minimum = Math.max(1, minimum);
            maximum = Math.max(minimum, maximum);
            normalized.put(entry.getKey(), List.of(minimum, maximum));
        }
        return normalized;
    }

    private static List<Integer> normalizeThresholds(List<Integer> configured) {
        // A list equal to legacyDefaults is handled like an absent one and replaced by the current
        // defaults.
        List<Integer> legacyDefaults = List.of(0, 100, 300, 700, 1500);
        List<Integer> source = configured == null || configured.isEmpty() || configured.equals(legacyDefaults)
                ? defaultBoardLevelThresholds()
                : configured;
        ArrayList<Integer> normalized = new ArrayList<>();
        int previous = 0;
        for (int index = 0; index < source.size(); index++) {
            // The first threshold is forced to 0 and each later one to at least the previous plus
            // one, keeping the list strictly increasing as boardLevel needs. [0, 50, 40, 350]
            // becomes [0, 50, 51, 350].
            int threshold = index == 0 ? 0 : Math.max(previous + 1, source.get(index));
            normalized.add(threshold);
            previous = threshold;
        }
        return List.copyOf(normalized);
    }

    private static Map<String, Integer> normalizeReputationRewards(Map<String, Integer> configured) {
        Map<String, Integer> normalized = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : defaultReputationRewards().entrySet()) {
            // A missing key takes the default; the result is then floored at 0. The villageQuest
            // reward goes through the same path.
            Integer candidate = configured == null ? entry.getValue() : configured.getOrDefault(entry.getKey(), entry.getValue());
            normalized.put(entry.getKey(), Math.max(0, candidate));
        }
        return normalized;
    }

    private static Map<String, List<Integer>> normalizeLevelWeights(Map<String, List<Integer>> configured) {
        Map<String, List<Integer>> legacyDefaults = new LinkedHashMap<>();
        legacyDefaults.put("1", List.of(80, 18, 2, 0, 0));
        legacyDefaults.put("2", List.of(55, 32, 11, 2, 0));
        legacyDefaults.put("3", List.of(25, 45, 23, 6, 1));
        legacyDefaults.put("4", List.of(10, 30, 38, 18, 4));
        legacyDefaults.put("5", List.of(5, 20, 40, 27, 8));
        // A map equal to legacyDefaults in full is treated as unconfigured. It differs from the
        // current defaults only in the last entries of levels 1 and 2.
        Map<String, List<Integer>> sourceConfig = configured != null && configured.equals(legacyDefaults)
                ? null
                : configured;

        Map<String, List<Integer>> normalized = new LinkedHashMap<>();
        for (Map.Entry<String, List<Integer>> entry : defaultLevelDifficultyWeights().entrySet()) {
            List<Integer> candidate = sourceConfig == null ? null : sourceConfig.get(entry.getKey());
            // A level list with fewer than five entries is replaced in full by that level's
            // defaults rather than padded; longer lists keep only their first five values.
            if (candidate == null || candidate.size() < 5) {
                candidate = entry.getValue();
            }
            List<Integer> selectedValues = candidate;
            // Negative weights become 0; the stored list is immutable.
            normalized.put(entry.getKey(), IntStream.range(0, 5)
                    .mapToObj(index -> Math.max(0, selectedValues.get(index)))
                    .toList());
        }
        return normalized;
    }

    private static Map<String, Integer> normalizeRefreshMinutes(Map<String, Integer> configured) {
        Map<String, Integer> normalized = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : defaultRefreshMinutesByBoardLevel().entrySet()) {
            Integer candidate = configured == null ? null : configured.get(entry.getKey());
            normalized.put(entry.getKey(), Math.max(0, candidate == null ? entry.getValue() : candidate));
        }
        return normalized;
    }

    private static Map<String, Integer> normalizeGroupMobCountBonuses(Map<String, Integer> configured) {
        Map<String, Integer> normalized = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : defaultGroupMobCountBonusByRarity().entrySet()) {
            Integer candidate = configured == null ? null : configured.get(entry.getKey());
            normalized.put(entry.getKey(), Math.max(0, candidate == null ? entry.getValue() : candidate));
        }
        return normalized;
    }

    private static Map<String, Double> normalizeGroupHealthBonuses(Map<String, Double> configured) {
        Map<String, Double> legacyDefaults = new LinkedHashMap<>();
        legacyDefaults.put("common", 0.0D);
        legacyDefaults.put("dangerous", 2.0D);
        legacyDefaults.put("deadly", 4.0D);
        legacyDefaults.put("nightmare", 7.0D);
        legacyDefaults.put("legendary", 10.0D);
        // As with the other legacyDefaults checks, only an exact whole-map match is discarded; a
        // partly edited map is used key by key.
        Map<String, Double> sourceConfig = configured != null
                && configured.equals(legacyDefaults)
                ? null
                : configured;
        Map<String, Double> normalized = new LinkedHashMap<>();
        for (Map.Entry<String, Double> entry : defaultGroupHealthBonusByRarity().entrySet()) {
            Double candidate = sourceConfig == null ? null : sourceConfig.get(entry.getKey());
            // Missing rarities take the default and negatives become 0; no upper bound is applied.
            normalized.put(entry.getKey(), Math.max(0.0D, candidate == null ? entry.getValue() : candidate));
        }
        return normalized;
    }

    private static Map<String, Double> normalizeEliteHealthBonuses(Map<String, Double> configured) {
        Map<String, Double> legacyDefaults = new LinkedHashMap<>();
        legacyDefaults.put("common", 0.0D);
        legacyDefaults.put("dangerous", 10.0D);
        legacyDefaults.put("deadly", 25.0D);
        legacyDefaults.put("nightmare", 45.0D);
        legacyDefaults.put("legendary", 70.0D);
        // A map exactly equal to these values falls back to the current defaults in full.
        Map<String, Double> sourceConfig = configured != null
                && configured.equals(legacyDefaults)
                ? null
                : configured;
        Map<String, Double> normalized = new LinkedHashMap<>();
        for (Map.Entry<String, Double> entry : defaultEliteHealthBonusByRarity().entrySet()) {
            Double candidate = sourceConfig == null ? null : sourceConfig.get(entry.getKey());
            normalized.put(entry.getKey(), Math.max(0.0D, candidate == null ? entry.getValue() : candidate));
        }
        return normalized;
    }

    private static Map<String, Map<String, Integer>> normalizeContractTypeWeights(
            Map<String, Map<String, Integer>> configured) {
        Map<String, Map<String, Integer>> normalized = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Integer>> levelDefault
                : defaultContractTypeWeightsByBoardLevel().entrySet()) {
            // Both the level and each contract type fall back on their own, so a file listing only
            // "elite" for level 3 keeps the other six default weights for that level.
            Map<String, Integer> configuredLevel = configured == null
                    ? null
                    : configured.get(levelDefault.getKey());
            Map<String, Integer> level = new LinkedHashMap<>();
            for (Map.Entry<String, Integer> typeDefault : levelDefault.getValue().entrySet()) {
                Integer candidate = configuredLevel == null
                        ? null
                        : configuredLevel.get(typeDefault.getKey());
                level.put(typeDefault.getKey(), Math.max(0,
                        candidate == null ? typeDefault.getValue() : candidate));
            }
            // If every weight at a level is 0 after clamping, hunt is set to 1 so each level keeps
            // at least one positive weight.
            if (level.values().stream().allMatch(weight -> weight <= 0)) {
                level.put("hunt", 1);
            }
            normalized.put(levelDefault.getKey(), level);
        }
        return normalized;
    }
}
