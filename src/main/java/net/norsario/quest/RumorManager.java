/*
 * Loads rumor definitions from JSON resources under the rumors directory on every reload and keeps
 * them in one shared map. It then picks rumors by weighted random choice, either from all of them
 * or only from those whose trait, quest, biome and unlock conditions a player meets. Each reload
 * clears the map and parses every matching file. For each file it derives an id from the file path
 * or the file's own id field, and keeps only entries whose id parses and that report themselves
 * usable. Text fields are stored as strings, with object-style translation entries rewritten into
 * the same translate: token form that QuestTranslations splits.
 */
package net.norsario.quest;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.norsario.Norsario;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_5321;
import net.minecraft.class_5819;

public final class RumorManager implements SimpleSynchronousResourceReloadListener {
    /**
     * Gestore centrale dei rumors.
     *
     * I rumors vengono caricati dalle risorse data pack di livello server:
     * data/norsario/rumors/*.json
     *
     * Questo manager non decide da solo quando un rumor deve comparire.
     * Consente solo:
     * - di conoscere tutti i rumors caricati;
     * - di scegliere un rumor random in base a peso e condizioni;
     * - di verificare se un rumor è utilizzabile per un giocatore.
     */

    public static final RumorManager INSTANCE = new RumorManager();

    /**
     * Keyed by the re-parsed rumor id. Insertion order follows resource listing order and is the
     * order chooseRandom walks. A later file with the same id replaces the earlier value but keeps
     * its original position.
     */
    private final Map<class_2960, QuestRumor> rumors = new LinkedHashMap<>();

    private RumorManager() {
    }

    @Override
    public class_2960 getFabricId() {
        // Fabric identifies this reload listener by this id.
        return class_2960.method_60655("norsario", "rumors");
    }

    @Override
    public void method_14491(class_3300 manager) {
        // Cleared before loading so rumors whose files were removed, or that now fail to parse,
        // disappear instead of lingering from the previous reload.
        rumors.clear();

        Map<class_2960, class_3298> resources = manager.method_14488(
                "rumors",
                id -> id.method_12832().endsWith(".json")
        );

        for (Map.Entry<class_2960, class_3298> entry : resources.entrySet()) {
            class_2960 fileId = entry.getKey();

            // Any exception here, from malformed JSON, a non-object root, a bad path or a
            // non-numeric weight, is logged and only that file is skipped.
            try (InputStreamReader reader = new InputStreamReader(entry.getValue().method_14482(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();

                class_2960 rumorId = jsonFileToRumorId(fileId);
                QuestRumor rumor = parseRumor(rumorId, json);

                // The id string is parsed again; a result that does not parse, or a rumor that is
                // not usable, is dropped without a log line.
                class_2960 loadedId = class_2960.method_12829(rumor.id());

                if (loadedId != null && rumor.isUsable()) {
                    rumors.put(loadedId, rumor);
                    Norsario.LOGGER.info("Loaded rumor: {}", loadedId);
                }
            } catch (Exception exception) {
                Norsario.LOGGER.error("Failed to load rumor JSON: {}", fileId, exception);
            }
        }

        Norsario.LOGGER.info("Loaded {} rumor(s).", rumors.size());
    }

    public Collection<QuestRumor> getAllRumors() {
        // Returns the map's live values view, so callers see the contents change on the next
        // reload.
        return rumors.values();
    }

    public Optional<QuestRumor> getRumor(class_2960 id) {
        return Optional.ofNullable(id == null ? null : rumors.get(id));
    }

    /**
     * Sceglie un rumor usato per flavour testuale.
     *
     * A differenza di getRandomRumor, non controlla le condizioni del giocatore.
     */
    public Optional<QuestRumor> getRandomSpawnRumor(class_5819 random) {
        // Uses the same weighting and usable check as getRandomRumor, only without the player
        // filter.
        return chooseRandom(rumors.values(), random);
    }

    /**
     * Sceglie un rumor casuale tra quelli validi per il giocatore.
     */
    public Optional<QuestRumor> getRandomRumor(
            class_3222 player,
            class_3218 world,
            class_2338 pos,
            class_5819 random
    ) {
        // Filter first, then weight: a rumor that fails its conditions never takes part in the
        // roll, and no passing rumor means an empty result.
        List<QuestRumor> list = new ArrayList<>();

        for (QuestRumor rumor : rumors.values()) {
            if (canUseRumor(player, world, pos, rumor)) {
                list.add(rumor);
            }
        }

        return chooseRandom(list, random);
    }

    /**
     * Controlla se un rumor può essere usato per il giocatore.
     */
    public boolean canUseRumor(class_3222 player, class_3218 world, class_2338 pos, QuestRumor rumor) {
        if (rumor == null || !rumor.isUsable()) {
            return false;
        }

        // Non-quest players, including a null player, cannot use any rumor; the checks below run
        // in order and the first failing one ends the method.
        if (!(player instanceof QuestPlayer questPlayer)) {
            return false;
        }

        // Every required trait must be present and no forbidden one may be; empty lists impose
        // nothing.
        for (String trait : rumor.requiredTraits()) {
            if (!questPlayer.norsario$hasTrait(trait)) {
                return false;
            }
        }

        for (String trait : rumor.forbiddenTraits()) {
            if (questPlayer.norsario$hasTrait(trait)) {
                return false;
            }
        }

        // Completion here means a claimed progress entry, so an accepted but unclaimed quest
        // counts as not completed for both lists.
        for (class_2960 questId : rumor.requiredCompletedQuestIds()) {
            if (!hasClaimedQuest(questPlayer, questId)) {
                return false;
            }
        }

        for (class_2960 questId : rumor.notCompletedQuestIds()) {
            if (hasClaimedQuest(questPlayer, questId)) {
                return false;
            }
        }

        // The biome test runs only when biomes are listed, and with a null world or position it
        // passes.
        if (!rumor.requiredBiomeIds().isEmpty() && !isInRequiredBiome(world, pos, rumor.requiredBiomeIds())) {
            return false;
        }

        class_2960 unlockQuestId = rumor.unlockQuestId();

        // Once the player already has the quest this rumor unlocks, the rumor is no longer
        // offered; a rumor without an unlock quest has no such limit.
        return unlockQuestId == null || !questPlayer.norsario$hasQuest(unlockQuestId);
    }

    /**
     * Sceglie una entry casuale da una collezione usando il peso.
     *
     * Se tutti i pesi sono 0, non viene scelta nessuna entry.
     * Questo permette di disattivare temporaneamente un rumor impostando weight 0.
     */
    private Optional<QuestRumor> chooseRandom(Collection<QuestRumor> source, class_5819 random) {
        if (source == null || source.isEmpty() || random == null) {
            return Optional.empty();
        }

        // Usable rumors are collected together with the running total of their clamped weights.
        List<QuestRumor> list = new ArrayList<>();
        double totalWeight = 0.0;

        for (QuestRumor rumor : source) {
            if (rumor == null || !rumor.isUsable()) {
                continue;
            }

            list.add(rumor);
            totalWeight += getRumorWeight(rumor);
        }

        if (list.isEmpty() || totalWeight <= 0.0) {
            return Optional.empty();
        }

        // Worked case: weights 1, 3 and 0 give a total of 4, and a random fraction of 0.5 makes
        // the roll 2. The roll stays positive after the first rumor (2 minus 1 is 1) and drops to
        // -2 at the second, so the second is chosen.
        double roll = random.method_43058() * totalWeight;

        for (QuestRumor rumor : list) {
            roll -= getRumorWeight(rumor);

            if (roll <= 0.0) {
                return Optional.of(rumor);
            }
        }

        // Reached only if floating-point rounding leaves the roll just above zero after the last
        // subtraction; the last candidate takes that remainder.
        return Optional.of(list.get(list.size() - 1));
    }

    private double getRumorWeight(QuestRumor rumor) {
        // Negative weights count as zero, so they cannot shrink the total or the roll.
        if (rumor == null || rumor.weight() <= 0.0) {
            return 0.0;
        }

        return rumor.weight();
    }

    private QuestRumor parseRumor(class_2960 rumorId, JsonObject json) {
        // Condition lists may sit in a nested conditions object or at the top level; id, enabled,
        // weight, lines and unlock_quest are always read from the top level.
        JsonObject conditionsJson = json.has("conditions") && json.get("conditions").isJsonObject()
                ? json.getAsJsonObject("conditions")
                : json;

        return new QuestRumor(
                normalizeRumorId(rumorId, getOptionalString(json, "id", "")),
                getOptionalBoolean(json, "enabled", true),

                /*
                 * Se il JSON ha weight, usiamo weight direttamente.
                 *
                 * Altrimenti chance e priority vengono convertiti in peso
                 * moltiplicando chance per (priority + 1), con minimo 1.
                 */
                getRumorJsonWeight(json),

                getOptionalString(json, "line", ""),
                getOptionalString(json, "discovered_line", ""),
                parseOptionalIdentifier(json, "unlock_quest"),
                parseStringList(conditionsJson, "required_traits"),
                parseStringList(conditionsJson, "forbidden_traits"),
                parseOptionalIdentifierList(conditionsJson, "required_completed_quests"),
                parseOptionalIdentifierList(conditionsJson, "not_completed_quests"),
                parseOptionalIdentifierList(conditionsJson, "required_biomes")
        );
    }

    private double getRumorJsonWeight(JsonObject json) {
        if (json.has("weight") && json.get("weight").isJsonPrimitive()) {
            return getOptionalDouble(json, "weight", 1.0);
        }

        double chance = getOptionalDouble(json, "chance", 1.0);
        int priority = getOptionalInt(json, "priority", 0);

        // Example: chance 0.5 with priority 2 gives 0.5 times 3 = 1.5. A priority of -3 is lifted
        // to a multiplier of 1, giving 0.5. With neither key the weight is 1.0.
        return chance * Math.max(1.0, priority + 1.0);
    }

    /**
     * The fallback is the id derived from the file path; a blank or unparseable id field falls
     * back to it entirely.
     */
    private String normalizeRumorId(class_2960 fallbackId, String rawId) {
        if (rawId == null || rawId.isBlank()) {
            return fallbackId.toString();
        }

        class_2960 parsed = class_2960.method_12829(rawId.trim());

        if (parsed == null) {
            return fallbackId.toString();
        }

        /*
         * Se il file scrive:
         *
         * id: norsario:morthosh/sosta
         *
         * usiamo l'id completo.
         *
         * Se scrive solo:
         *
         * id: morthosh/sosta
         *
         * usiamo il namespace del file corrente.
         */
        if (rawId.contains(":")) {
            return parsed.toString();
        }

        return class_2960.method_60655(fallbackId.method_12836(), parsed.method_12832()).toString();
    }

    /**
     * Example: file norsario:rumors/morthosh/sosta.json becomes norsario:morthosh/sosta; a path
     * outside rumors/ throws, which the reload loop logs.
     */
    private class_2960 jsonFileToRumorId(class_2960 fileId) {
        String path = fileId.method_12832();

        if (!path.startsWith("rumors/")) {
            throw new IllegalArgumentException("Invalid rumor path: " + fileId);
        }

        path = path.substring("rumors/".length());

        if (path.endsWith(".json")) {
            path = path.substring(0, path.length() - ".json".length());
        }

        return class_2960.method_60655(fileId.method_12836(), path);
    }

    private boolean hasClaimedQuest(QuestPlayer questPlayer, class_2960 questId) {
        if (questPlayer == null || questId == null) {
            return false;
        }

        // Any matching progress entry that is claimed is enough; null entries and unclaimed
        // matches are skipped.
        for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
            if (progress == null) {
                continue;
            }

            if (questId.equals(progress.getQuestId()) && progress.isClaimed()) {
                return true;
            }
        }

        return false;
    }

    private boolean isInRequiredBiome(class_3218 world, class_2338 pos, List<class_2960> requiredBiomeIds) {
        if (world == null || pos == null || requiredBiomeIds == null || requiredBiomeIds.isEmpty()) {
            return true;
        }

        // A position whose biome has no registry key never matches; otherwise the key's identifier
        // must equal one in the list exactly.
        Optional<class_5321<class_1959>> biomeKey = world.method_23753(pos).method_40230();

        return biomeKey.isPresent() && requiredBiomeIds.contains(biomeKey.get().method_29177());
    }

    /**
     * Legge stringhe localizzabili da JSON.
     *
     * Formato consigliato:
     * "line": "translate:norsario.rumor.id.line|Testo fallback con %s|arg1"
     *
     * Altri formati accettati:
     * - stringa semplice, solo per stringhe già formattate o testi non tradotti;
     * - oggetto { "translate": "chiave", "fallback": "testo" } o { "key": "chiave", "fallback": "testo" };
     * - stringa senza spazi contenente punto/namespace, interpretata come chiave tradotta.
     */
    private String getOptionalString(JsonObject json, String key, String fallback) {
        if (!json.has(key)) {
            return fallback;
        }

        JsonElement element = json.get(key);

        if (element.isJsonPrimitive()) {
            // Any primitive, including a number or boolean, is returned as its string form
            // unchanged.
            return element.getAsString();
        }

        if (!element.isJsonObject()) {
            return fallback;
        }

        JsonObject textJson = element.getAsJsonObject();
        String translationKey = null;

        // translate takes precedence over key, and a blank or missing key returns the method's
        // fallback.
        if (textJson.has("translate") && textJson.get("translate").isJsonPrimitive()) {
            translationKey = textJson.get("translate").getAsString();
        } else if (textJson.has("key") && textJson.get("key").isJsonPrimitive()) {
            translationKey = textJson.get("key").getAsString();
        }

        if (translationKey == null || translationKey.isBlank()) {
            return fallback;
        }

        StringBuilder token = new StringBuilder("translate:")
                .append(translationKey.trim());

        String translationFallback = "";

        if (textJson.has("fallback") && textJson.get("fallback").isJsonPrimitive()) {
            translationFallback = textJson.get("fallback").getAsString();
        } else if (textJson.has("text") && textJson.get("text").isJsonPrimitive()) {
            translationFallback = textJson.get("text").getAsString();
        }

        // The pipe is always written, so an empty fallback yields an empty token fallback rather
        // than one derived from the key. A pipe inside the fallback text would be split off as an
        // argument when the token is parsed.
        token.append('|').append(translationFallback);

        return token.toString();
    }

    private int getOptionalInt(JsonObject json, String key, int fallback) {
        if (json.has(key) && json.get(key).isJsonPrimitive()) {
            // A non-numeric primitive makes getAsInt throw, which fails the whole file.
            return json.get(key).getAsInt();
        }

        return fallback;
    }

    private boolean getOptionalBoolean(JsonObject json, String key, boolean fallback) {
        if (json.has(key) && json.get(key).isJsonPrimitive()) {
            return json.get(key).getAsBoolean();
        }

        return fallback;
    }

    private double getOptionalDouble(JsonObject json, String key, double fallback) {
        if (json.has(key) && json.get(key).isJsonPrimitive()) {
            return json.get(key).getAsDouble();
        }

        return fallback;
    }

    private class_2960 parseOptionalIdentifier(JsonObject json, String key) {
        if (json.has(key) && json.get(key).isJsonPrimitive()) {
            // An unparseable string yields null, which means the rumor has no unlock quest.
            return class_2960.method_12829(json.get(key).getAsString());
        }

        return null;
    }

    /**
     * Accetta sia:
     *
     * "required_completed_quests": "norsario:quest"
     *
     * sia:
     *
     * "required_completed_quests": ["norsario:quest_a", "norsario:quest_b"]
     */
    private List<class_2960> parseOptionalIdentifierList(JsonObject json, String key) {
        if (!json.has(key)) {
            return List.of();
        }

        JsonElement element = json.get(key);
        List<class_2960> identifiers = new ArrayList<>();

        // A single string becomes a one-element list; invalid identifiers, non-string entries and
        // objects are dropped without notice.
        if (element.isJsonPrimitive()) {
            class_2960 identifier = class_2960.method_12829(element.getAsString());
            return identifier == null ? List.of() : List.of(identifier);
        }

        if (!element.isJsonArray()) {
            return List.of();
        }

        for (JsonElement arrayElement : element.getAsJsonArray()) {
            if (!arrayElement.isJsonPrimitive()) {
                continue;
            }

            class_2960 identifier = class_2960.method_12829(arrayElement.getAsString());

            if (identifier != null) {
                identifiers.add(identifier);
            }
        }

        return identifiers;
    }

    /**
     * Accetta sia:
     *
     * "required_traits": "ally_morthosh"
     *
     * sia:
     *
     * "required_traits": ["ally_morthosh", "ally_yuma"]
     */
    private List<String> parseStringList(JsonObject json, String key) {
        if (!json.has(key)) {
            return List.of();
        }

        JsonElement element = json.get(key);
        List<String> values = new ArrayList<>();

        if (element.isJsonPrimitive()) {
            String value = element.getAsString();
            // Values are trimmed and blank ones skipped; duplicates are kept.
            return value == null || value.isBlank() ? List.of() : List.of(value.trim());
        }

        if (!element.isJsonArray()) {
            return List.of();
        }

        for (JsonElement arrayElement : element.getAsJsonArray()) {
            if (!arrayElement.isJsonPrimitive()) {
                continue;
            }

            String value = arrayElement.getAsString();

            if (value == null || value.isBlank()) {
                continue;
            }

            values.add(value.trim());
        }

        return values;
    }
}
