/*
 * Keeps the set of quest definitions loaded from JSON resources and answers lookups and random
 * picks over it. On each reload, method_14491 reloads QuestConfig, clears all state, reads every
 * .json under quests, derives the quest id from the file name, rewrites compact shorthand into
 * full field names with normalizeQuestJson and builds a QuestDefinition from the result. It then
 * records ids reached only through chain or mercy links so getRandomQuest skips them.
 * putSyncedQuest can later replace entries unless the local copy is richer, and the
 * unavailable-structure set is supplied from outside. Lookups accept unique path-suffix aliases.
 */
package net.norsario.quest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.norsario.Norsario;
import net.norsario.config.QuestConfig;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_5819;
import net.minecraft.class_7923;

/**
 * A process-wide singleton whose maps and sets are all cleared and rebuilt by the reload override.
 * After a reload, only what callers push back in through putSyncedQuest or
 * setUnavailableStructureQuests is added on top of the freshly parsed files.
 */
public class QuestManager implements SimpleSynchronousResourceReloadListener {
    /**
     * The single shared instance; the constructor is private, so every reload and lookup acts on
     * this one object's collections.
     */
    public static final QuestManager INSTANCE = new QuestManager();

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Loaded quests keyed by id. The LinkedHashMap keeps insertion order, so getAllQuests and the
     * candidate list in getRandomQuest follow the order in which reload and putSyncedQuest added
     * entries.
     */
    private final Map<class_2960, QuestDefinition> quests = new LinkedHashMap<>();
    /**
     * Ids named by any loaded quest as next_quest, next_quest_on_kill or next_quest_on_spare. It
     * is filled after all files are read and only used to exclude those quests from
     * getRandomQuest. putSyncedQuest does not update it.
     */
    private final Set<class_2960> chainedQuestIds = new HashSet<>();
    /**
     * Ids that some threat target's mercy outcome offers. Like chainedQuestIds, it is rebuilt on
     * reload and only consulted by getRandomQuest.
     */
    private final Set<class_2960> mercyQuestIds = new HashSet<>();
    /**
     * Replaced as a whole immutable set, never mutated. volatile makes each replacement visible to
     * threads reading it in getRandomQuest and isStructurallyAvailable. It starts empty and is
     * reset to empty on every reload.
     */
    private volatile Set<class_2960> unavailableStructureQuestIds = Set.of();

    private QuestManager() {
    }

    /**
     * Fixed id norsario:quests under which this listener identifies itself to the Fabric resource
     * API.
     */
    @Override
    public class_2960 getFabricId() {
        return class_2960.method_60655("norsario", "quests");
    }

    /**
     * Overrides the listener's reload method and rebuilds every piece of state from the resources
     * in manager. QuestConfig is loaded first so that isQuestIgnored sees the current ignore list.
     * All collections are cleared before parsing, so quests removed from the resources disappear
     * instead of lingering from the previous load.
     */
    @Override
    public void method_14491(class_3300 manager) {
        QuestConfig.INSTANCE.load();
        quests.clear();
        chainedQuestIds.clear();
        mercyQuestIds.clear();
        // Structure availability belonged to the previous quest set, so it is dropped here rather
        // than carried over to quests that may have changed.
        unavailableStructureQuestIds = Set.of();

        // Collects resources under the quests folder whose path ends in .json, including files in
        // subfolders; other files there are never opened.
        Map<class_2960, class_3298> resources = manager.method_14488(
                "quests",
                identifier -> identifier.method_12832().endsWith(".json")
        );

        // Maps each quest id to the file that first defined it during this reload, only for
        // duplicate reports. Entries are added after a successful parse, so a file that fails to
        // parse does not block a later file with the same name.
        Map<class_2960, class_2960> questFilesById = new HashMap<>();

        for (Map.Entry<class_2960, class_3298> entry : resources.entrySet()) {
            class_2960 fileId = entry.getKey();
            class_3298 resource = entry.getValue();

            // try-with-resources closes the reader even when parsing throws. Any exception lands
            // in the catch below: from reading, from getAsJsonObject on a non-object root, or from
            // parseQuest. One broken file is logged and skipped while the loop goes on with the
            // others.
            try (InputStreamReader reader = new InputStreamReader(resource.method_14482(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();

                // Example: norsario:quests/village/wolf_hunt.json becomes quest id
                // norsario:wolf_hunt, so wolf_hunt.json in two subfolders of one namespace
                // collides.
                class_2960 questId = jsonFileToQuestId(fileId);
                // The ignore check runs before the duplicate check. An ignored file therefore
                // never claims an id, and a second file with the same name is then treated as the
                // first.
                if (QuestConfig.INSTANCE.isQuestIgnored(questId)) {
                    Norsario.LOGGER.info("Ignored quest {} because it is listed in ignored_quests.json.", questId);
                    continue;
                }

                // The first successfully parsed file for an id wins and later ones are logged and
                // skipped. Which file counts as first depends on the iteration order of the map
                // returned by method_14488.
                class_2960 previousFileId = questFilesById.get(questId);
                if (previousFileId != null) {
                    Norsario.LOGGER.error(
                            "Ignored duplicate quest id {} from {}; it is already defined by {}. Quest filenames must be unique within a namespace, including across subfolders.",
                            questId,
                            fileId,
                            previousFileId
                    );
                    continue;
                }

                // parseQuest throws IllegalArgumentException for missing required fields; that
                // reaches the catch, so nothing is stored for this id.
                QuestDefinition quest = parseQuest(questId, json);
                questFilesById.put(questId, fileId);
                quests.put(questId, quest);
                Norsario.LOGGER.info("Loaded quest: {}", questId);
            } catch (Exception e) {
                Norsario.LOGGER.error("Failed to load quest JSON: {}", fileId, e);
            }
        }

        // Quests reached only through chains or mercy outcomes are excluded from random offers.
        for (QuestDefinition quest : quests.values()) {
            // Ids are added whether or not a quest with that id was loaded; a link to an unknown
            // id has no effect on random offers.
            if (quest != null && quest.hasNextQuest()) {
                chainedQuestIds.add(quest.nextQuestId());
            }

            if (quest != null && quest.hasNextQuestOnKill()) {
                chainedQuestIds.add(quest.nextQuestOnKillId());
            }

            if (quest != null && quest.hasNextQuestOnSpare()) {
                chainedQuestIds.add(quest.nextQuestOnSpareId());
            }

            // Every threat target is checked, not only the first, so a quest offered by a mercy
            // outcome at any stage is excluded.
            if (quest != null) {
                for (QuestThreatTargetData target : quest.allThreatTargets()) {
                    // Only outcomes that name a non-null offered quest id add to the set; targets
                    // and outcomes without one are passed over.
                    if (target != null && target.hasMercyOutcome() && target.getMercyOutcome().getOfferedQuestId() != null) {
                        mercyQuestIds.add(target.getMercyOutcome().getOfferedQuestId());
                    }
                }
            }
        }

        // The count covers only successfully parsed quests; ignored, duplicate and failed files
        // never reach the map.
        Norsario.LOGGER.info("Loaded {} quest(s).", quests.size());
    }

    /**
     * Public entry to the same parse path the reload uses, for checking a quest JSON without
     * registering it. It touches neither the quests map nor the id sets. Because
     * normalizeQuestJson works on a deep copy, the caller's JsonObject stays unchanged. Invalid
     * input surfaces as an IllegalArgumentException or as a runtime exception from a Gson
     * accessor, thrown to the caller.
     */
    public QuestDefinition parseQuestForValidation(class_2960 questId, JsonObject json) {
        return parseQuest(questId, json);
    }

    /**
     * Builds one QuestDefinition from raw JSON. The JSON is normalized first, so every read below
     * sees only the long field names. Plain text fields then pass through getQuestText, which
     * turns them into translation references that keep the literal text as fallback.
     */
    private QuestDefinition parseQuest(class_2960 questId, JsonObject json) {
        json = normalizeQuestJson(questId, json);

        // title is required. The offer summary may come from offer_summary_line (which the compact
        // summary field fills during normalization) or from description; a quest with none of them
        // is rejected.
        String title = getQuestText(questId, "title", getRequiredString(json, "title", questId));
        String offerSummaryLine = getQuestText(questId, "offer_summary", getRequiredOfferSummaryLine(json, questId));
        // Any steps array forces sequential mode regardless of sequential_objectives; otherwise
        // the flag defaults to false.
        boolean sequentialObjectives = hasStepObjectives(json) || getOptionalBoolean(json, "sequential_objectives", false);
        List<QuestObjective> objectives = parseObjectives(questId, json, sequentialObjectives);
        // Index 0 is always a primary objective. parseObjectives adds primary objectives before
        // optional ones and throws when there is no primary objective, so this get never sees an
        // empty list.
        QuestObjective objective = objectives.get(0);
        // The first parsed threat target is also passed on separately, or null when the quest has
        // none.
        List<QuestThreatTargetData> threatTargets = parseThreatTargets(questId, json);
        QuestThreatTargetData threatTarget = threatTargets.isEmpty() ? null : threatTargets.get(0);

        List<QuestDialogueStep> offerDialogueSteps = parseDialogueSteps(questId, json, "offer_dialogue_steps");
        List<QuestDialogueStep> returnDialogueSteps = parseDialogueSteps(questId, json, "return_dialogue_steps");
        List<QuestDialogueStep> returnDialogueStepsOnKill = parseDialogueSteps(questId, json, "return_dialogue_steps_on_kill");
        List<QuestDialogueStep> returnDialogueStepsOnSpare = parseDialogueSteps(questId, json, "return_dialogue_steps_on_spare");

        List<QuestReward> rewards = parseRewards(questId, json);

        // Follow-up ids are optional; a missing key and a string that fails to parse as an id both
        // give null.
        class_2960 nextQuestId = parseOptionalIdentifier(json, "next_quest");
        class_2960 nextQuestOnKillId = parseOptionalIdentifier(json, "next_quest_on_kill");
        class_2960 nextQuestOnSpareId = parseOptionalIdentifier(json, "next_quest_on_spare");
        // recruit_companion wins over companion_recruitable, which is read only as its fallback;
        // both default to false. The four *_line texts default to an empty string, which
        // getQuestText returns unchanged.
        return new QuestDefinition(
                questId,
                title,
                offerSummaryLine,
                objective,
                objectives,
                threatTarget,
                threatTargets,
                sequentialObjectives,
                offerDialogueSteps,
                returnDialogueSteps,
                returnDialogueStepsOnKill,
                returnDialogueStepsOnSpare,
                getQuestText(questId, "offer_intro", getOptionalString(json, "offer_intro_line", "")),
                getQuestText(questId, "return_dialogue", getOptionalString(json, "return_dialogue_line", "")),
                getQuestText(questId, "reward_dialogue", getOptionalString(json, "reward_dialogue_line", "")),
                getQuestText(questId, "already_completed", getOptionalString(json, "already_completed_line", "")),
                nextQuestId,
                nextQuestOnKillId,
                nextQuestOnSpareId,
                getOptionalBoolean(json, "recruit_companion", getOptionalBoolean(json, "companion_recruitable", false)),
                parseOptionalIdentifierList(json, "required_completed_quests"),
                parseOptionalIdentifierList(json, "required_advancements"),
                parseStringList(json, "required_traits"),
                parseStringList(json, "traits_on_accept"),
                parseStringList(json, "traits_on_complete"),
                parseStringList(json, "traits_on_fail"),
                parseStringList(json, "traits_on_spare"),
                parseStringList(json, "traits_on_attack"),
                rewards,
                parseStructureSearchPolicy(json)
        );
    }

    /**
     * Reads the policy from a structure_search object when present, otherwise from the quest root
     * itself. The keys may sit at either level, but once structure_search exists, root-level keys
     * are ignored. Each missing key takes its value from QuestStructureSearchPolicy.defaults();
     * the default mode is passed by name, so Mode.parse handles configured and default text the
     * same way.
     */
    private QuestStructureSearchPolicy parseStructureSearchPolicy(JsonObject questJson) {
        JsonObject policy = questJson.has("structure_search") && questJson.get("structure_search").isJsonObject()
                ? questJson.getAsJsonObject("structure_search")
                : questJson;
        QuestStructureSearchPolicy defaults = QuestStructureSearchPolicy.defaults();
        return new QuestStructureSearchPolicy(
                QuestStructureSearchPolicy.Mode.parse(getOptionalString(policy, "structure_failure_policy", defaults.mode().name())),
                getOptionalInt(policy, "max_search_radius", defaults.maxSearchRadius()),
                getOptionalDouble(policy, "search_radius_multiplier", defaults.radiusMultiplier()),
                getOptionalInt(policy, "max_search_expansions", defaults.maxExpansions()),
                parseOptionalIdentifier(policy, "fallback_structure")
        );
    }

    // Rewrites the compact quest format into the full field layout before parsing.
    private JsonObject normalizeQuestJson(class_2960 questId, JsonObject source) {
        // Works on a deep copy, so the caller's JSON, including the one handed to
        // parseQuestForValidation, is never modified. The order of steps matters. Goals become
        // objectives before optional objectives are normalized. Threats are expanded into
        // threat_target or threat_targets before normalizeChoice, which attaches attack and spare
        // data to the first threat target. The copy helpers never overwrite an existing long-form
        // key, so fields written in full win over compact aliases.
        JsonObject json = source.deepCopy();
        // The compact summary fills offer_summary_line only when that is absent. The summary key
        // itself stays in the JSON and is ignored later.
        copyPrimitiveAlias(json, "summary", "offer_summary_line");
        normalizeFlow(json);
        normalizeDialogue(json);
        normalizeRequirements(json);
        normalizeTraits(json);
        normalizeGoals(questId, json);
        normalizeOptionalObjectives(json);
        normalizeThreats(json);
        normalizeChoice(json);
        normalizeRewardField(json, "rewards");
        return json;
    }

    /**
     * Copies json[compactKey] to json[legacyKey] when the long key is missing and the compact
     * value is a primitive or a translation object. Arrays, plain objects and missing keys leave
     * the JSON as it was, and the compact key is never removed.
     */
    private void copyPrimitiveAlias(JsonObject json, String compactKey, String legacyKey) {
        if (json.has(legacyKey) || !json.has(compactKey)) {
            return;
        }

        if (isPrimitiveOrTranslationObject(json.get(compactKey))) {
            json.add(legacyKey, json.get(compactKey).deepCopy());
        }
    }

    /**
     * Moves flow.next, flow.on_kill and flow.on_spare onto the root next_quest fields, keeping any
     * root value already present. Within flow, on_kill and on_spare are tried before kill and
     * spare, so when both on_kill and kill are given, on_kill wins.
     */
    private void normalizeFlow(JsonObject json) {
        if (!json.has("flow") || !json.get("flow").isJsonObject()) {
            return;
        }

        JsonObject flow = json.getAsJsonObject("flow");
        copyPrimitiveAlias(flow, "next", "next_quest");
        copyPrimitiveAlias(flow, "on_kill", "next_quest_on_kill");
        copyPrimitiveAlias(flow, "on_spare", "next_quest_on_spare");
        copyPrimitiveAlias(flow, "kill", "next_quest_on_kill");
        copyPrimitiveAlias(flow, "spare", "next_quest_on_spare");
        // copyFromObject copies a value of any JSON type; a non-primitive one later reaches
        // parseOptionalIdentifier, which yields null for it.
        copyFromObject(json, flow, "next_quest");
        copyFromObject(json, flow, "next_quest_on_kill");
        copyFromObject(json, flow, "next_quest_on_spare");
    }

    /**
     * Maps dialogue.intro, return, reward and done to the four *_line fields, and dialogue.offer,
     * return_steps, return_steps_on_kill and return_steps_on_spare to the step arrays. Each is
     * applied only when the root does not already have that field.
     */
    private void normalizeDialogue(JsonObject json) {
        if (!json.has("dialogue") || !json.get("dialogue").isJsonObject()) {
            return;
        }

        JsonObject dialogue = json.getAsJsonObject("dialogue");
        copyPrimitiveFromObject(json, dialogue, "intro", "offer_intro_line");
        copyPrimitiveFromObject(json, dialogue, "return", "return_dialogue_line");
        copyPrimitiveFromObject(json, dialogue, "reward", "reward_dialogue_line");
        copyPrimitiveFromObject(json, dialogue, "done", "already_completed_line");

        if (!json.has("offer_dialogue_steps") && dialogue.has("offer")) {
            JsonArray steps = normalizeDialogueSteps(dialogue.get("offer"));
            // An array with no usable entries is not written, so the root key stays absent rather
            // than holding an empty array; parseDialogueSteps returns an empty list either way.
            if (steps.size() > 0) {
                json.add("offer_dialogue_steps", steps);
            }
        }

        if (!json.has("return_dialogue_steps") && dialogue.has("return_steps")) {
            JsonArray steps = normalizeDialogueSteps(dialogue.get("return_steps"));
            if (steps.size() > 0) {
                json.add("return_dialogue_steps", steps);
            }
        }

        normalizeConditionalReturnSteps(json, dialogue, "return_steps_on_kill", "return_dialogue_steps_on_kill");
        normalizeConditionalReturnSteps(json, dialogue, "return_steps_on_spare", "return_dialogue_steps_on_spare");
    }

    /**
     * The same absent-only rule as the offer and return branches above, shared by the kill and
     * spare variants.
     */
    private void normalizeConditionalReturnSteps(JsonObject json, JsonObject dialogue, String compactKey, String normalizedKey) {
        if (json.has(normalizedKey) || !dialogue.has(compactKey)) {
            return;
        }

        JsonArray steps = normalizeDialogueSteps(dialogue.get(compactKey));
        if (steps.size() > 0) {
            json.add(normalizedKey, steps);
        }
    }

    /**
     * Returns a new array; anything other than an array yields an empty one. Entries rejected by
     * normalizeDialogueStep are dropped without a warning, unlike those rejected later by
     * parseDialogueSteps.
     */
    private JsonArray normalizeDialogueSteps(JsonElement element) {
        JsonArray normalized = new JsonArray();
        if (element == null || !element.isJsonArray()) {
            return normalized;
        }

        for (JsonElement stepElement : element.getAsJsonArray()) {
            JsonObject step = normalizeDialogueStep(stepElement);
            if (step != null) {
                normalized.add(step);
            }
        }

        return normalized;
    }

    // Accepts either a full step object or a [choice, line] pair.
    private JsonObject normalizeDialogueStep(JsonElement element) {
        // Example: ["Who are you?", "A traveller."] becomes {choice: "Who are you?", line: "A
        // traveller."}. Objects are copied as they are. A pair shorter than two items, or one
        // whose first two items are neither primitives nor translation objects, gives null and is
        // dropped. Items after the second are ignored.
        if (element == null) {
            return null;
        }

        if (element.isJsonObject()) {
            return element.getAsJsonObject().deepCopy();
        }

        if (!element.isJsonArray()) {
            return null;
        }

        JsonArray pair = element.getAsJsonArray();

        if (pair.size() < 2 || !isPrimitiveOrTranslationObject(pair.get(0)) || !isPrimitiveOrTranslationObject(pair.get(1))) {
            return null;
        }

        JsonObject step = new JsonObject();
        step.add("choice", pair.get(0).deepCopy());
        step.add("line", pair.get(1).deepCopy());
        return step;
    }

    /**
     * requires.quests, requires.advancements and requires.traits fill the required_* fields. Each
     * may be a single primitive or an array, shapes that parseOptionalIdentifierList and
     * parseStringList both accept.
     */
    private void normalizeRequirements(JsonObject json) {
        if (!json.has("requires") || !json.get("requires").isJsonObject()) {
            return;
        }

        JsonObject requires = json.getAsJsonObject("requires");

        copyArrayOrPrimitiveFromObject(json, requires, "quests", "required_completed_quests");
        copyArrayOrPrimitiveFromObject(json, requires, "advancements", "required_advancements");
        copyArrayOrPrimitiveFromObject(json, requires, "traits", "required_traits");
    }

    /**
     * traits.accept, complete, fail, spare and attack fill the matching traits_on_* fields.
     * normalizeChoice can later fill traits_on_attack and traits_on_spare only if these have not.
     */
    private void normalizeTraits(JsonObject json) {
        if (!json.has("traits") || !json.get("traits").isJsonObject()) {
            return;
        }

        JsonObject traits = json.getAsJsonObject("traits");

        copyArrayOrPrimitiveFromObject(json, traits, "accept", "traits_on_accept");
        copyArrayOrPrimitiveFromObject(json, traits, "complete", "traits_on_complete");
        copyArrayOrPrimitiveFromObject(json, traits, "fail", "traits_on_fail");
        copyArrayOrPrimitiveFromObject(json, traits, "spare", "traits_on_spare");
        copyArrayOrPrimitiveFromObject(json, traits, "attack", "traits_on_attack");
    }

    /**
     * Builds objectives from goals only when neither objectives nor objective is given and goals
     * is an array. Each goal's index is the number of objectives produced so far, so a rejected
     * goal leaves no gap in the generated ids. If no goal survives, no objectives key is written,
     * and parseObjectives later rejects the quest unless steps are present.
     */
    private void normalizeGoals(class_2960 questId, JsonObject json) {
        if (json.has("objectives") || json.has("objective") || !json.has("goals") || !json.get("goals").isJsonArray()) {
            return;
        }

        JsonArray objectives = new JsonArray();
        for (JsonElement goalElement : json.getAsJsonArray("goals")) {
            JsonObject objective = normalizeGoal(questId, goalElement, objectives.size());
            if (objective != null) {
                objectives.add(objective);
            }
        }

        if (objectives.size() > 0) {
            json.add("objectives", objectives);
        }
    }

    // Compact goal strings look like "<type> [amount] <target> [from threats]".
    private JsonObject normalizeGoal(class_2960 questId, JsonElement element, int index) {
        // Example: "kill 5 minecraft:zombie from threats" at index 0 splits into five words. The
        // second word is all digits and there are more than two words, so amount is 5 and the
        // target is the third word. The result has type kill_entity, entity minecraft:zombie,
        // threat_target_only true and id kill_entity_0.
        if (element == null) {
            return null;
        }

        if (element.isJsonObject()) {
            return normalizeGoalObject(element.getAsJsonObject());
        }

        if (!element.isJsonPrimitive()) {
            return null;
        }

        String text = element.getAsString();
        if (text == null || text.isBlank()) {
            return null;
        }

        String[] parts = text.trim().split("\\s+");
        // A one-word goal such as "return" becomes an auto-advancing objective whose id and type
        // are that word unchanged. parseObjective later maps the type through
        // normalizeObjectiveType, while the id keeps the raw word.
        if (parts.length == 1) {
            JsonObject objective = new JsonObject();
            objective.addProperty("id", parts[0]);
            objective.addProperty("type", parts[0]);
            objective.addProperty("auto_advance", true);
            return objective;
        }

        int offset = 1;
        int amount = 1;
        // With exactly two words, the second is the target even if numeric, so "collect
        // minecraft:apple" gives amount 1 and item minecraft:apple. A digit run too large for an
        // int makes parseInt throw, which fails the whole quest file in the reload loop.
        if (parts.length > 2 && isInteger(parts[1])) {
            amount = Integer.parseInt(parts[1]);
            offset = 2;
        }

        if (parts.length <= offset) {
            Norsario.LOGGER.warn("Ignored compact goal '{}' in quest {}.", text, questId);
            return null;
        }

        JsonObject objective = new JsonObject();
        String type = normalizeObjectiveType(parts[0]);
        objective.addProperty("type", type);
        objective.addProperty("amount", amount);

        // Only the first word after the optional amount is used as the target; later words matter
        // only through the from threats check below.
        String target = parts[offset];
        // Types that addObjectiveTarget does not list, such as return_to_quest_giver, get no
        // target field.
        addObjectiveTarget(objective, type, target);

        // The phrase is searched anywhere in the original text, not at a fixed word position.
        if (text.contains(" from threats")) {
            objective.addProperty("threat_target_only", true);
        }

        // The generated id uses the normalized type and the index, e.g. collect_item_2 for the
        // third surviving goal.
        objective.addProperty("id", type + "_" + index);
        return objective;
    }

    /**
     * Expands shortcut keys in a goal object. {"kill": "minecraft:zombie"} becomes type
     * kill_entity with entity minecraft:zombie and, lacking amount, amount 1. An explicit type or
     * target field is kept, and the shortcut key is removed either way. If several shortcuts
     * appear, all their keys are removed, but only the first to run sets type.
     */
    private JsonObject normalizeGoalObject(JsonObject source) {
        JsonObject objective = source.deepCopy();

        normalizeGoalShortcut(objective, "kill", "kill_entity", "entity");
        normalizeGoalShortcut(objective, "collect", "collect_item", "item");
        normalizeGoalShortcut(objective, "break", "break_block", "block");
        normalizeGoalShortcut(objective, "place", "place_block", "block");
        normalizeGoalShortcut(objective, "bring", "bring_entity", "entity");
        normalizeGoalShortcut(objective, "talk", "talk_to_entity", "entity");
        normalizeGoalShortcut(objective, "escort", "escort_entity", "structure");
        normalizeGoalShortcut(objective, "reach", "reach_structure", "structure");

        // Short aliases fill the long objective keys only when those are absent; near is one more
        // way to give structure.
        copyPrimitiveAlias(objective, "radius", "search_radius");
        copyPrimitiveAlias(objective, "range", "completion_range");
        copyPrimitiveAlias(objective, "say", "completion_dialogue_line");
        copyPrimitiveAlias(objective, "name", "quest_item_name");
        copyPrimitiveAlias(objective, "tag", "quest_item_tag");
        copyPrimitiveAlias(objective, "in_chest", "spawn_in_chest");
        copyPrimitiveAlias(objective, "near", "structure");

        // return and wait apply only when neither a shortcut nor the JSON set a type. {"wait":
        // "next_day"} becomes type wait_time with wait_until next_day. It gets no amount here;
        // getObjectiveAmount supplies 1200 later.
        if (!objective.has("type") && objective.has("return")) {
            objective.addProperty("type", "return_to_quest_giver");
            objective.remove("return");
        }
        if (!objective.has("type") && objective.has("wait")) {
            objective.addProperty("type", "wait_time");
            objective.add("wait_until", objective.get("wait").deepCopy());
            objective.remove("wait");
        }

        // from_threats overwrites any threat_target_only already present, unlike the absent-only
        // alias helpers above.
        if (objective.has("from_threats")) {
            objective.add("threat_target_only", objective.get("from_threats").deepCopy());
            objective.remove("from_threats");
        }
        // Compact bonus_rewards objects become reward arrays, the same way as quest-level rewards.
        normalizeRewardField(objective, "bonus_rewards");

        String type = getOptionalString(objective, "type", "");
        // Only counted types get a default amount of 1. The rest either need no amount or get one
        // in getObjectiveAmount, which throws for any other type that lacks it.
        if (!objective.has("amount") && compactObjectiveDefaultsToOne(type)) {
            objective.addProperty("amount", 1);
        }

        return objective;
    }

    /**
     * Each object entry is normalized like a goal object. Non-object entries are copied unchanged,
     * so parseObjectives can still warn about them at their original index. The array is rebuilt
     * and written back under the same key.
     */
    private void normalizeOptionalObjectives(JsonObject json) {
        if (json.has("optional_objectives") && json.get("optional_objectives").isJsonArray()) {
            JsonArray optionalObjectives = new JsonArray();
            for (JsonElement objectiveElement : json.getAsJsonArray("optional_objectives")) {
                if (!objectiveElement.isJsonObject()) {
                    optionalObjectives.add(objectiveElement.deepCopy());
                    continue;
                }

                JsonObject objective = normalizeGoalObject(objectiveElement.getAsJsonObject());
                optionalObjectives.add(objective);
            }
            json.add("optional_objectives", optionalObjectives);
        }
    }

    /**
     * Types whose compact forms imply a count of one. This is the same set of types that
     * addObjectiveTarget gives an entity, block or item target.
     */
    private boolean compactObjectiveDefaultsToOne(String type) {
        return "kill_entity".equals(type)
                || "collect_item".equals(type)
                || "break_block".equals(type)
                || "place_block".equals(type)
                || "bring_entity".equals(type)
                || "talk_to_entity".equals(type)
                || "detonate_tnt".equals(type)
                || "read_book".equals(type);
    }

    /**
     * Shared shortcut rule: the compact key sets type when none exists and copies its value into
     * targetKey when that is absent. The compact key is then always removed, so it never reaches
     * parseObjective.
     */
    private void normalizeGoalShortcut(JsonObject objective, String compactKey, String type, String targetKey) {
        if (!objective.has(compactKey)) {
            return;
        }

        if (!objective.has("type")) {
            objective.addProperty("type", type);
        }

        if (!objective.has(targetKey)) {
            objective.add(targetKey, objective.get(compactKey).deepCopy());
        }

        objective.remove(compactKey);
    }

    /**
     * Puts a compact goal's target under the key parseObjective checks for that type;
     * escort_entity takes a structure, matching its missing-structure check. Unlisted types get no
     * target.
     */
    private void addObjectiveTarget(JsonObject objective, String type, String target) {
        if ("kill_entity".equals(type) || "bring_entity".equals(type) || "talk_to_entity".equals(type)) {
            objective.addProperty("entity", target);
        } else if ("break_block".equals(type) || "place_block".equals(type) || "detonate_tnt".equals(type)) {
            objective.addProperty("block", target);
        } else if ("collect_item".equals(type) || "read_book".equals(type)) {
            objective.addProperty("item", target);
        } else if ("escort_entity".equals(type) || "reach_structure".equals(type)) {
            objective.addProperty("structure", target);
        }
    }

    /**
     * Handles two sources: a single threat object becomes threat_target, and a threats array
     * becomes threat_targets. Each is skipped when its long form already exists, and non-object
     * entries in threats are dropped without a warning.
     */
    private void normalizeThreats(JsonObject json) {
        if (!json.has("threat_target") && json.has("threat") && json.get("threat").isJsonObject()) {
            json.add("threat_target", normalizeThreat(json.getAsJsonObject("threat")));
        }

        if (json.has("threat_targets") || !json.has("threats") || !json.get("threats").isJsonArray()) {
            return;
        }

        JsonArray threatTargets = new JsonArray();
        for (JsonElement threatElement : json.getAsJsonArray("threats")) {
            if (!threatElement.isJsonObject()) {
                continue;
            }

            // "count" expands a threat into several copies; "name_first" only names the first one.
            JsonObject threat = normalizeThreat(threatElement.getAsJsonObject());
            // Example: count 3 with name_first "Boss" yields three copies; the first is named Boss
            // and the others have no name. A count of 0 or below still yields one copy. count is
            // removed before copying so it never appears in the copies, and a name already set is
            // kept on all of them.
            int count = getOptionalInt(threat, "count", 1);
            threat.remove("count");
            for (int i = 0; i < Math.max(1, count); i++) {
                JsonObject copy = threat.deepCopy();
                if (i == 0 && copy.has("name_first") && !copy.has("name")) {
                    copy.add("name", copy.get("name_first").deepCopy());
                }
                copy.remove("name_first");
                threatTargets.add(copy);
            }
        }

        // An empty result writes nothing, so a threats array with no objects leaves the quest
        // without threat targets unless threat is also given.
        if (threatTargets.size() > 0) {
            json.add("threat_targets", threatTargets);
        }
    }

    /**
     * Expands compact threat keys on a copy. spare, line, target and rewards_from_giver fill their
     * long names, talk becomes dialogue_steps, and reward fields become arrays. Equipment entries
     * get their enchants converted, and a mercy object becomes mercy_outcome unless one is already
     * present.
     */
    private JsonObject normalizeThreat(JsonObject source) {
        JsonObject threat = source.deepCopy();

        copyPrimitiveAlias(threat, "spare", "spare_enabled");
        copyPrimitiveAlias(threat, "line", "offer_line");
        copyPrimitiveAlias(threat, "target", "target_line");
        copyPrimitiveAlias(threat, "rewards_from_giver", "spare_rewards_from_giver");

        normalizeDialogueArrayField(threat, "talk", "dialogue_steps");
        normalizeRewardField(threat, "spare_rewards");
        normalizeRewardField(threat, "drop_on_death");
        normalizeEquipmentField(threat, "equipment");
        normalizeEquipmentField(threat, "attack_ambush_equipment");

        if (threat.has("mercy") && threat.get("mercy").isJsonObject() && !threat.has("mercy_outcome")) {
            threat.add("mercy_outcome", normalizeMercyOutcome(threat.getAsJsonObject("mercy")));
        }

        return threat;
    }

    /**
     * Applies choice.attack and choice.spare to the first threat target. Labels and lines go on
     * the threat, while next and traits go on the quest root. Each copy keeps a value already set,
     * so flow, traits and the threat's own fields take precedence over the choice block.
     */
    private void normalizeChoice(JsonObject json) {
        if (!json.has("choice") || !json.get("choice").isJsonObject()) {
            return;
        }

        JsonObject choice = json.getAsJsonObject("choice");
        // When the quest defines no threat, an empty threat_target is created here;
        // parseThreatTarget requires entity, so a choice block needs a threat with an entity or
        // the quest fails to load.
        JsonObject threat = getOrCreateThreatTarget(json);

        if (choice.has("attack") && choice.get("attack").isJsonObject()) {
            JsonObject attack = choice.getAsJsonObject("attack");
            copyPrimitiveFromObject(threat, attack, "label", "attack_choice_label");
            copyPrimitiveFromObject(threat, attack, "return", "attack_return_line");
            copyPrimitiveFromObject(json, attack, "next", "next_quest_on_kill");
            copyArrayOrPrimitiveFromObject(json, attack, "traits", "traits_on_attack");
        }

        if (choice.has("spare") && choice.get("spare").isJsonObject()) {
            JsonObject spare = choice.getAsJsonObject("spare");
            copyPrimitiveFromObject(threat, spare, "label", "spare_choice_label");
            copyPrimitiveFromObject(threat, spare, "line", "spared_line");
            copyPrimitiveFromObject(threat, spare, "post", "post_spare_line");
            copyPrimitiveFromObject(threat, spare, "villager", "villager_spared_line");
            copyPrimitiveFromObject(json, spare, "next", "next_quest_on_spare");
            copyArrayOrPrimitiveFromObject(json, spare, "traits", "traits_on_spare");
            copyPrimitiveFromObject(threat, spare, "rewards_from_giver", "spare_rewards_from_giver");

            // Compact spare rewards are copied and then converted to an array here, because
            // normalizeThreat has already run over the threat's own reward fields.
            if (spare.has("rewards") && !threat.has("spare_rewards")) {
                threat.add("spare_rewards", spare.get("rewards").deepCopy());
                normalizeRewardField(threat, "spare_rewards");
            }

            // spare.after is an alternative to threat.mercy, and whichever is processed first
            // fills mercy_outcome. normalizeThreats runs earlier, so a mercy object on the threat
            // wins.
            if (spare.has("after") && spare.get("after").isJsonObject() && !threat.has("mercy_outcome")) {
                threat.add("mercy_outcome", normalizeMercyOutcome(spare.getAsJsonObject("after")));
            }
        }
    }

    /**
     * Prefers threat_target, then the first object in threat_targets. The returned object is the
     * one stored in json, so writes to it change the quest being normalized.
     */
    private JsonObject getOrCreateThreatTarget(JsonObject json) {
        if (json.has("threat_target") && json.get("threat_target").isJsonObject()) {
            return json.getAsJsonObject("threat_target");
        }

        if (json.has("threat_targets") && json.get("threat_targets").isJsonArray()) {
            JsonArray threatTargets = json.getAsJsonArray("threat_targets");
            if (threatTargets.size() > 0 && threatTargets.get(0).isJsonObject()) {
                return threatTargets.get(0).getAsJsonObject();
            }
        }

        JsonObject threat = new JsonObject();
        json.add("threat_target", threat);
        return threat;
    }

    /**
     * Short mercy keys fill their long names on a copy: offer_chance becomes offer_quest_chance,
     * ambush becomes ambush_entity and count becomes ambush_count. Ambush equipment entries are
     * normalized as item stacks.
     */
    private JsonObject normalizeMercyOutcome(JsonObject source) {
        JsonObject outcome = source.deepCopy();
        copyPrimitiveAlias(outcome, "offer_chance", "offer_quest_chance");
        copyPrimitiveAlias(outcome, "ambush", "ambush_entity");
        copyPrimitiveAlias(outcome, "ambush_name", "ambush_name");
        copyPrimitiveAlias(outcome, "count", "ambush_count");
        copyPrimitiveAlias(outcome, "line", "offer_line");
        copyPrimitiveAlias(outcome, "ambush_line", "ambush_player_line");
        copyPrimitiveAlias(outcome, "nothing", "nothing_line");
        copyPrimitiveAlias(outcome, "nothing_chance", "nothing_chance");
        copyPrimitiveAlias(outcome, "ambush_chance", "ambush_player");
        normalizeEquipmentField(outcome, "ambush_equipment");
        return outcome;
    }

    /**
     * Same absent-only rule as copyPrimitiveAlias, except that the compact value goes through
     * normalizeDialogueSteps and nothing is written when no step survives.
     */
    private void normalizeDialogueArrayField(JsonObject json, String compactKey, String legacyKey) {
        if (json.has(legacyKey) || !json.has(compactKey)) {
            return;
        }

        JsonArray steps = normalizeDialogueSteps(json.get(compactKey));
        if (steps.size() > 0) {
            json.add(legacyKey, steps);
        }
    }

    // Turns a compact { "xp": n, "items": ... } object into a reward array.
    private void normalizeRewardField(JsonObject json, String key) {
        // Arrays and missing keys are left alone; any other value is replaced. An object yields xp
        // and item entries: {"xp": 10, "items": {"minecraft:apple": 2}} becomes [{type: xp,
        // amount: 10}, {type: item, item: minecraft:apple, count: 2}]. A primitive, or an object
        // with neither key, becomes an empty array.
        if (!json.has(key) || json.get(key).isJsonArray()) {
            return;
        }

        JsonElement rewardsElement = json.get(key);
        JsonArray rewards = new JsonArray();

        if (rewardsElement.isJsonObject()) {
            JsonObject compactRewards = rewardsElement.getAsJsonObject();
            if (compactRewards.has("xp") && compactRewards.get("xp").isJsonPrimitive()) {
                JsonObject xp = new JsonObject();
                xp.addProperty("type", "xp");
                xp.add("amount", compactRewards.get("xp").deepCopy());
                rewards.add(xp);
            }

            if (compactRewards.has("items")) {
                addCompactRewardItems(rewards, compactRewards.get("items"));
            }
        }

        json.add(key, rewards);
    }

    /**
     * items may be an object keyed by item id, whose value is a count or an item-stack object, or
     * an array of entries handled by normalizeRewardItem; anything else adds nothing. In the
     * object form the item id comes from the key, so count and enchantments are the only fields
     * read from an object value.
     */
    private void addCompactRewardItems(JsonArray rewards, JsonElement itemsElement) {
        if (itemsElement == null) {
            return;
        }

        if (itemsElement.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : itemsElement.getAsJsonObject().entrySet()) {
                JsonObject reward = new JsonObject();
                reward.addProperty("type", "item");
                reward.addProperty("item", entry.getKey());
                if (entry.getValue().isJsonPrimitive()) {
                    reward.add("count", entry.getValue().deepCopy());
                } else if (entry.getValue().isJsonObject()) {
                    JsonObject itemJson = normalizeItemStack(entry.getValue().getAsJsonObject());
                    copyFromObject(reward, itemJson, "count");
                    copyFromObject(reward, itemJson, "enchantments");
                }
                rewards.add(reward);
            }
            return;
        }

        if (!itemsElement.isJsonArray()) {
            return;
        }

        for (JsonElement itemElement : itemsElement.getAsJsonArray()) {
            JsonObject reward = normalizeRewardItem(itemElement);
            if (reward != null) {
                rewards.add(reward);
            }
        }
    }

    /**
     * "3 minecraft:bread" becomes count 3 and item minecraft:bread. Any other string, such as
     * "minecraft:bread", is used whole as the item, and parseRewardArray then defaults count to 1.
     * Object entries keep only item, count and enchantments.
     */
    private JsonObject normalizeRewardItem(JsonElement itemElement) {
        if (itemElement == null) {
            return null;
        }

        JsonObject reward = new JsonObject();
        reward.addProperty("type", "item");

        if (itemElement.isJsonPrimitive()) {
            String text = itemElement.getAsString();
            String[] parts = text.trim().split("\\s+");
            if (parts.length == 2 && isInteger(parts[0])) {
                reward.addProperty("count", Integer.parseInt(parts[0]));
                reward.addProperty("item", parts[1]);
            } else {
                reward.addProperty("item", text);
            }
            return reward;
        }

        if (!itemElement.isJsonObject()) {
            return null;
        }

        JsonObject itemJson = normalizeItemStack(itemElement.getAsJsonObject());
        copyFromObject(reward, itemJson, "item");
        copyFromObject(reward, itemJson, "count");
        copyFromObject(reward, itemJson, "enchantments");
        return reward;
    }

    /**
     * Normalizes each object-valued slot in place; string slots are left for parseItemStack. The
     * loop walks a copied entry list, so replacing values in equipment cannot disturb the
     * iteration.
     */
    private void normalizeEquipmentField(JsonObject json, String key) {
        if (!json.has(key) || !json.get(key).isJsonObject()) {
            return;
        }

        JsonObject equipment = json.getAsJsonObject(key);
        for (Map.Entry<String, JsonElement> entry : new ArrayList<>(equipment.entrySet())) {
            if (entry.getValue().isJsonObject()) {
                equipment.add(entry.getKey(), normalizeItemStack(entry.getValue().getAsJsonObject()));
            }
        }
    }

    /**
     * Example: {"item": "minecraft:iron_sword", "enchants": {"minecraft:sharpness": 3}} gains
     * enchantments [{id: minecraft:sharpness, level: 3}]. enchants is removed in every case, even
     * when enchantments already existed and the conversion was skipped.
     */
    private JsonObject normalizeItemStack(JsonObject source) {
        JsonObject item = source.deepCopy();

        if (item.has("enchants") && !item.has("enchantments") && item.get("enchants").isJsonObject()) {
            JsonArray enchantments = new JsonArray();
            for (Map.Entry<String, JsonElement> enchantment : item.getAsJsonObject("enchants").entrySet()) {
                JsonObject enchantmentJson = new JsonObject();
                enchantmentJson.addProperty("id", enchantment.getKey());
                enchantmentJson.add("level", enchantment.getValue().deepCopy());
                enchantments.add(enchantmentJson);
            }
            item.add("enchantments", enchantments);
        }

        item.remove("enchants");
        return item;
    }

    /**
     * Copies a deep-copied value of any JSON type, and only when the target lacks the key.
     */
    private void copyFromObject(JsonObject target, JsonObject source, String key) {
        if (!target.has(key) && source.has(key)) {
            target.add(key, source.get(key).deepCopy());
        }
    }

    /**
     * Like copyPrimitiveAlias but across two objects: only primitives and translation objects are
     * copied, and an existing target key is kept.
     */
    private void copyPrimitiveFromObject(JsonObject target, JsonObject source, String sourceKey, String targetKey) {
        if (target.has(targetKey) || !source.has(sourceKey)) {
            return;
        }

        if (isPrimitiveOrTranslationObject(source.get(sourceKey))) {
            target.add(targetKey, source.get(sourceKey).deepCopy());
        }
    }

    /**
     * True for any JSON primitive and for objects with a primitive translate or key field, the
     * same shapes getJsonStringOrTranslation turns into text; null gives false.
     */
    private boolean isPrimitiveOrTranslationObject(JsonElement element) {
        if (element == null || element.isJsonPrimitive()) {
            return element != null;
        }
        if (!element.isJsonObject()) {
            return false;
        }

        JsonObject object = element.getAsJsonObject();
        return (object.has("translate") && object.get("translate").isJsonPrimitive())
                || (object.has("key") && object.get("key").isJsonPrimitive());
    }

    /**
     * Copies arrays and single primitives; objects and JSON null are skipped. Nothing is validated
     * here, because the list parsers drop bad entries later.
     */
    private void copyArrayOrPrimitiveFromObject(JsonObject target, JsonObject source, String sourceKey, String targetKey) {
        if (target.has(targetKey) || !source.has(sourceKey)) {
            return;
        }

        JsonElement element = source.get(sourceKey);
        if (element.isJsonArray() || element.isJsonPrimitive()) {
            target.add(targetKey, element.deepCopy());
        }
    }

    /**
     * True only for a non-blank string of digit characters, so signs, spaces and decimals give
     * false. It does not check that the value fits in an int.
     */
    private boolean isInteger(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }

        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Primary objectives come from exactly one source, in this priority: steps, then objectives,
     * then objective. Optional objectives are appended after them, with mandatory and sequential
     * defaulting to false. Their index continues from the list size, so with two primary
     * objectives the first optional kill gets id kill_entity_2.
     */
    private List<QuestObjective> parseObjectives(class_2960 questId, JsonObject json, boolean sequentialObjectives) {
        List<QuestObjective> objectives = new ArrayList<>();
        int primaryObjectiveCount = 0;

        if (hasStepObjectives(json)) {
            objectives.addAll(parseStepObjectives(questId, json));
            primaryObjectiveCount = objectives.size();
        } else if (json.has("objectives") && json.get("objectives").isJsonArray()) {
            JsonArray objectivesJson = json.getAsJsonArray("objectives");
            for (int i = 0; i < objectivesJson.size(); i++) {
                JsonElement element = objectivesJson.get(i);
                if (!element.isJsonObject()) {
                    Norsario.LOGGER.warn("Ignored invalid objective {} in quest {}.", i, questId);
                    continue;
                }

                // i is the position in the JSON array, so a skipped invalid entry does not shift
                // the default ids or stages of later ones.
                objectives.add(parseObjective(questId, element.getAsJsonObject(), i, true, sequentialObjectives));
            }
            primaryObjectiveCount = objectives.size();
        } else if (json.has("objective") && json.get("objective").isJsonObject()) {
            objectives.add(parseObjective(questId, json.getAsJsonObject("objective"), 0, true, sequentialObjectives));
            primaryObjectiveCount = objectives.size();
        }

        if (json.has("optional_objectives") && json.get("optional_objectives").isJsonArray()) {
            JsonArray objectivesJson = json.getAsJsonArray("optional_objectives");
            for (int i = 0; i < objectivesJson.size(); i++) {
                JsonElement element = objectivesJson.get(i);
                if (!element.isJsonObject()) {
                    Norsario.LOGGER.warn("Ignored invalid optional objective {} in quest {}.", i, questId);
                    continue;
                }

                objectives.add(parseObjective(questId, element.getAsJsonObject(), objectives.size(), false, false));
            }
        }

        // Optional objectives do not count here, so a quest with only optional ones is rejected.
        // This throw is what lets parseQuest take index 0 as a primary objective.
        if (primaryObjectiveCount == 0) {
            throw new IllegalArgumentException("Quest " + questId + " is missing object 'objective', array 'objectives', or array 'steps'.");
        }

        return objectives;
    }

    /**
     * Null-tolerant check used both to force sequential mode in parseQuest and to choose the step
     * branch in parseObjectives.
     */
    private boolean hasStepObjectives(JsonObject json) {
        return json != null && json.has("steps") && json.get("steps").isJsonArray();
    }

    // Each step becomes one stage; a step holds either an "objectives" array, an "objective" object, or is itself the objective.
    private List<QuestObjective> parseStepObjectives(class_2960 questId, JsonObject json) {
        // stage is the step's position in the steps array, so a skipped non-object step leaves a
        // gap in stage numbers. The index passed to parseObjective is the running objective count
        // instead.
        List<QuestObjective> objectives = new ArrayList<>();
        JsonArray stepsJson = json.getAsJsonArray("steps");

        for (int stage = 0; stage < stepsJson.size(); stage++) {
            JsonElement element = stepsJson.get(stage);
            if (!element.isJsonObject()) {
                Norsario.LOGGER.warn("Ignored invalid quest step {} in quest {}.", stage, questId);
                continue;
            }

            JsonObject stepJson = element.getAsJsonObject();
            if (stepJson.has("objectives") && stepJson.get("objectives").isJsonArray()) {
                JsonArray stepObjectives = stepJson.getAsJsonArray("objectives");
                for (int i = 0; i < stepObjectives.size(); i++) {
                    JsonElement objectiveElement = stepObjectives.get(i);
                    if (!objectiveElement.isJsonObject()) {
                        Norsario.LOGGER.warn("Ignored invalid objective {} in step {} of quest {}.", i, stage, questId);
                        continue;
                    }

                    objectives.add(parseObjective(
                            questId,
                            normalizeStepObjective(stepJson, objectiveElement.getAsJsonObject(), stage, i),
                            objectives.size(),
                            true,
                            true
                    ));
                }
            } else {
                // Without an objective object the step is its own objective, so keys such as type
                // and amount sit directly on the step.
                JsonObject objectiveJson = stepJson.has("objective") && stepJson.get("objective").isJsonObject()
                        ? stepJson.getAsJsonObject("objective")
                        : stepJson;
                objectives.add(parseObjective(
                        questId,
                        normalizeStepObjective(stepJson, objectiveJson, stage, 0),
                        objectives.size(),
                        true,
                        true
                ));
            }
        }

        return objectives;
    }

    /**
     * Fills defaults from the step without overriding the objective. The id comes from the step
     * id, with _1, _2 added for later objectives in the same step (step find_camp gives find_camp,
     * then find_camp_1). stage is the step position, and sequential and mandatory both default to
     * true.
     */
    private JsonObject normalizeStepObjective(JsonObject stepJson, JsonObject objectiveJson, int stage, int indexInStep) {
        JsonObject normalized = objectiveJson.deepCopy();
        if (!normalized.has("id") && stepJson.has("id") && stepJson.get("id").isJsonPrimitive()) {
            String suffix = indexInStep <= 0 ? "" : "_" + indexInStep;
            normalized.addProperty("id", stepJson.get("id").getAsString() + suffix);
        }
        if (!normalized.has("stage")) {
            normalized.addProperty("stage", stage);
        }
        if (!normalized.has("sequential")) {
            normalized.addProperty("sequential", true);
        }
        if (!normalized.has("mandatory")) {
            normalized.addProperty("mandatory", true);
        }
        return normalized;
    }

    /**
     * Builds one objective. defaultSequential applies only to mandatory objectives. The default
     * stage is the index when sequential and 0 otherwise, and explicit stage, sequential and
     * mandatory keys override these. threat_target_only defaults to true; search_radius and
     * completion_range default to 2000 and 16.
     */
    private QuestObjective parseObjective(
            class_2960 questId,
            JsonObject objectiveJson,
            int index,
            boolean defaultMandatory,
            boolean defaultSequential
    ) {
        // type is required, and compact names are mapped here, so kill and kill_entity are
        // equivalent from this point on.
        String objectiveType = normalizeObjectiveType(getRequiredString(objectiveJson, "type", questId));
        String id = getOptionalString(objectiveJson, "id", objectiveType + "_" + index);
        String waitUntil = getOptionalString(objectiveJson, "wait_until", "");
        // Computed before the target checks, so a missing amount is reported before a missing
        // target.
        int amount = getObjectiveAmount(questId, objectiveJson, objectiveType, waitUntil);
        boolean mandatory = getOptionalBoolean(objectiveJson, "mandatory", defaultMandatory);
        boolean attackOnly = getOptionalBoolean(objectiveJson, "attack_only", false);
        boolean threatTargetOnly = getOptionalBoolean(objectiveJson, "threat_target_only", true);
        boolean forcePlaceBlock = getOptionalBoolean(objectiveJson, "force_place_block", false);
        boolean sequential = getOptionalBoolean(objectiveJson, "sequential", defaultSequential && mandatory);
        int stage = getOptionalInt(objectiveJson, "stage", sequential ? index : 0);
        class_2960 entityId = parseOptionalIdentifier(objectiveJson, "entity");
        class_2960 blockId = parseOptionalIdentifier(objectiveJson, "block");
        class_2960 itemId = parseOptionalIdentifier(objectiveJson, "item");
        class_2960 requiredMobId = parseOptionalIdentifier(objectiveJson, "required_mob");
        class_2960 structureId = parseOptionalIdentifier(objectiveJson, "structure");
        int searchRadius = getOptionalInt(objectiveJson, "search_radius", 2000);
        int completionRange = getOptionalInt(objectiveJson, "completion_range", 16);
        // container is preferred; container_block is read only when container is absent or does
        // not parse as an id.
        class_2960 containerBlockId = parseOptionalIdentifier(objectiveJson, "container");
        if (containerBlockId == null) {
            containerBlockId = parseOptionalIdentifier(objectiveJson, "container_block");
        }

        // Each type family must name its target or the quest is rejected; types outside these
        // lists, such as return_to_quest_giver, need none.
        if (("kill_entity".equals(objectiveType) || "bring_entity".equals(objectiveType) || "talk_to_entity".equals(objectiveType)) && entityId == null) {
            throw new IllegalArgumentException("Quest " + questId + " objective " + id + " is missing entity.");
        }

        if (("break_block".equals(objectiveType) || "detonate_tnt".equals(objectiveType) || "place_block".equals(objectiveType)) && blockId == null) {
            throw new IllegalArgumentException("Quest " + questId + " objective " + id + " is missing block.");
        }

        if (("collect_item".equals(objectiveType) || "read_book".equals(objectiveType)) && itemId == null) {
            throw new IllegalArgumentException("Quest " + questId + " objective " + id + " is missing item.");
        }

        if (("escort_entity".equals(objectiveType) || "reach_structure".equals(objectiveType)) && structureId == null) {
            throw new IllegalArgumentException("Quest " + questId + " objective " + id + " is missing structure.");
        }

        // wait_until may be empty; when given, it must be next_day or next_night.
        if ("wait_time".equals(objectiveType) && !waitUntil.isBlank() && !isValidWaitUntil(waitUntil)) {
            throw new IllegalArgumentException("Quest " + questId + " objective " + id + " has invalid wait_until: " + waitUntil);
        }

        return new QuestObjective(
                id,
                objectiveType,
                entityId,
                blockId,
                itemId,
                requiredMobId,
                structureId,
                amount,
                searchRadius,
                completionRange,
                mandatory,
                attackOnly,
                threatTargetOnly,
                forcePlaceBlock,
                getOptionalBoolean(objectiveJson, "auto_advance", false),
                sequential,
                stage,
                getQuestText(questId, "objective." + id + ".completion", getOptionalString(objectiveJson, "completion_dialogue_line", "")),
                waitUntil,
                getQuestText(questId, "objective." + id + ".item_name", getOptionalString(objectiveJson, "quest_item_name", "")),
                getOptionalString(objectiveJson, "quest_item_tag", ""),
                getOptionalBoolean(objectiveJson, "spawn_in_chest", false),
                containerBlockId,
                parseBlockPatch(questId, objectiveJson),
                parseQuestBook(questId, objectiveJson),
                parseEquipment(questId, objectiveJson, "spawn_equipment"),
                parseRewardArray(questId, objectiveJson, "bonus_rewards")
        );
    }

    /**
     * Returns null when quest_book is absent or not an object, or when QuestBookData reports the
     * parsed book unusable. Translation keys are book.title, book.author and book.page.<i> per
     * quest, not per objective, so two books in one quest share keys.
     */
    private QuestBookData parseQuestBook(class_2960 questId, JsonObject objectiveJson) {
        if (!objectiveJson.has("quest_book") || !objectiveJson.get("quest_book").isJsonObject()) {
            return null;
        }

        JsonObject bookJson = objectiveJson.getAsJsonObject("quest_book");
        String title = getQuestText(questId, "book.title", getOptionalString(bookJson, "title", ""));
        String author = getQuestText(questId, "book.author", getOptionalString(bookJson, "author", ""));
        List<String> pages = new ArrayList<>();

        if (bookJson.has("pages") && bookJson.get("pages").isJsonArray()) {
            for (int i = 0; i < bookJson.getAsJsonArray("pages").size(); i++) {
                JsonElement page = bookJson.getAsJsonArray("pages").get(i);
                // Page keys use the position in the pages array, so a skipped non-text page leaves
                // a gap in the numbering.
                String pageText = getJsonStringOrTranslation(page, null);
                if (pageText != null) {
                    pages.add(getQuestText(questId, "book.page." + i, pageText));
                }
            }
        }

        QuestBookData book = new QuestBookData(title, author, pages);
        if (!book.isUsable()) {
            Norsario.LOGGER.warn("Ignored incomplete quest_book in quest {}.", questId);
            return null;
        }

        return book;
    }

    /**
     * Returns null with a warning when radius is not positive or the palette has no valid entry.
     * replace_solid_only defaults to true and falloff_start to 0.62.
     */
    private QuestBlockPatchData parseBlockPatch(class_2960 questId, JsonObject objectiveJson) {
        if (!objectiveJson.has("block_patch") || !objectiveJson.get("block_patch").isJsonObject()) {
            return null;
        }

        JsonObject patchJson = objectiveJson.getAsJsonObject("block_patch");
        int radius = getOptionalInt(patchJson, "radius", 0);
        boolean replaceSolidOnly = getOptionalBoolean(patchJson, "replace_solid_only", true);
        double falloffStart = getOptionalDouble(patchJson, "falloff_start", 0.62D);
        List<QuestBlockPatchData.Entry> palette = parseBlockPatchPalette(questId, patchJson);

        if (radius <= 0 || palette.isEmpty()) {
            Norsario.LOGGER.warn("Ignored incomplete block_patch in quest {}.", questId);
            return null;
        }

        return new QuestBlockPatchData(radius, palette, replaceSolidOnly, falloffStart);
    }

    /**
     * An entry is either an id string with weight 1 or an object with block and an optional
     * weight. Entries whose id does not parse are skipped with a warning; weights are not
     * range-checked here.
     */
    private List<QuestBlockPatchData.Entry> parseBlockPatchPalette(class_2960 questId, JsonObject patchJson) {
        if (!patchJson.has("palette") || !patchJson.get("palette").isJsonArray()) {
            return List.of();
        }

        List<QuestBlockPatchData.Entry> palette = new ArrayList<>();
        for (JsonElement element : patchJson.getAsJsonArray("palette")) {
            class_2960 blockId = null;
            int weight = 1;

            if (element.isJsonPrimitive()) {
                blockId = class_2960.method_12829(element.getAsString());
            } else if (element.isJsonObject()) {
                JsonObject entryJson = element.getAsJsonObject();
                blockId = parseOptionalIdentifier(entryJson, "block");
                weight = getOptionalInt(entryJson, "weight", 1);
            }

            if (blockId == null) {
                Norsario.LOGGER.warn("Ignored invalid block_patch palette entry in quest {}.", questId);
                continue;
            }

            palette.add(new QuestBlockPatchData.Entry(blockId, weight));
        }

        return palette;
    }

    /**
     * An explicit amount always wins. Otherwise a wait_time with wait_until gets 1200 and the
     * listed single-completion types get 1. Anything else throws, e.g. collect_item written in
     * full with no amount, or wait_time without wait_until.
     */
    private int getObjectiveAmount(class_2960 questId, JsonObject objectiveJson, String objectiveType, String waitUntil) {
        if (objectiveJson.has("amount") && objectiveJson.get("amount").isJsonPrimitive()) {
            return objectiveJson.get("amount").getAsInt();
        }

        if ("wait_time".equals(objectiveType) && waitUntil != null && !waitUntil.isBlank()) {
            return 1200;
        }

        if ("escort_entity".equals(objectiveType)
                || "reach_structure".equals(objectiveType)
                || "enter_nether".equals(objectiveType)
                || "leave_nether".equals(objectiveType)
                || "return_to_quest_giver".equals(objectiveType)
                || "defend_raid".equals(objectiveType)) {
            return 1;
        }

        throw new IllegalArgumentException("Quest " + questId + " is missing int field 'amount'.");
    }

    /**
     * Maps short type names to their full forms after trimming. Unknown names and full names come
     * back trimmed and otherwise unchanged; null becomes an empty string. detonate_tnt and
     * read_book have no short form here.
     */
    private String normalizeObjectiveType(String objectiveType) {
        if (objectiveType == null) {
            return "";
        }

        return switch (objectiveType.trim()) {
            case "kill" -> "kill_entity";
            case "collect" -> "collect_item";
            case "deliver", "return" -> "return_to_quest_giver";
            case "talk" -> "talk_to_entity";
            case "escort" -> "escort_entity";
            case "reach" -> "reach_structure";
            case "raid" -> "defend_raid";
            case "wait" -> "wait_time";
            case "break" -> "break_block";
            case "place" -> "place_block";
            default -> objectiveType.trim();
        };
    }

    /**
     * Only these two exact, case-sensitive values are accepted.
     */
    private boolean isValidWaitUntil(String waitUntil) {
        return "next_day".equals(waitUntil) || "next_night".equals(waitUntil);
    }

    /**
     * threat_targets takes precedence. The single threat_target is read only when the array
     * produced no targets, including when the array exists but holds no objects.
     */
    private List<QuestThreatTargetData> parseThreatTargets(class_2960 questId, JsonObject json) {
        List<QuestThreatTargetData> threatTargets = new ArrayList<>();

        if (json.has("threat_targets") && json.get("threat_targets").isJsonArray()) {
            JsonArray targetsJson = json.getAsJsonArray("threat_targets");
            // Only the first spareable target of each stage keeps the spare option.
            Set<Integer> stagesWithSpareTarget = new HashSet<>();
            // Example: three spareable targets at stages 0, 0 and 1 keep spare on the first and
            // third and lose it on the second. Set.add returns false for a stage already claimed,
            // and the && short-circuits, so targets that are not spareable never claim a stage.
            for (int i = 0; i < targetsJson.size(); i++) {
                JsonElement element = targetsJson.get(i);
                if (!element.isJsonObject()) {
                    Norsario.LOGGER.warn("Ignored invalid threat target {} in quest {}.", i, questId);
                    continue;
                }

                QuestThreatTargetData targetData = parseThreatTarget(questId, element.getAsJsonObject());
                boolean keepSpareEnabled = targetData.isSpareEnabled() && stagesWithSpareTarget.add(targetData.getStage());
                threatTargets.add(keepSpareEnabled ? targetData : targetData.withSpareEnabled(false));
            }
        }

        if (threatTargets.isEmpty() && json.has("threat_target") && json.get("threat_target").isJsonObject()) {
            threatTargets.add(parseThreatTarget(questId, json.getAsJsonObject("threat_target")));
        }

        return threatTargets;
    }

    /**
     * entity is required and must parse as an id. structure is optional but, when given as a
     * primitive, must parse too. spawn_max_radius defaults to the resolved spawn_radius, so with
     * neither given both are 28.
     */
    private QuestThreatTargetData parseThreatTarget(class_2960 questId, JsonObject targetJson) {
        String entityRaw = getRequiredString(targetJson, "entity", questId);
        class_2960 entityId = class_2960.method_12829(entityRaw);
        if (entityId == null) {
            throw new IllegalArgumentException("Quest " + questId + " has invalid threat target entity id: " + entityRaw);
        }

        class_2960 structureId = null;
        if (targetJson.has("structure") && targetJson.get("structure").isJsonPrimitive()) {
            String structureRaw = targetJson.get("structure").getAsString();
            structureId = class_2960.method_12829(structureRaw);
            if (structureId == null) {
                throw new IllegalArgumentException("Quest " + questId + " has invalid threat target structure id: " + structureRaw);
            }
        }

        int searchRadius = getOptionalInt(targetJson, "search_radius", 80);
        int minStructureDistance = getOptionalInt(targetJson, "min_structure_distance", 0);
        int spawnRadius = getOptionalInt(targetJson, "spawn_radius", 28);
        int spawnMinRadius = getOptionalInt(targetJson, "spawn_min_radius", 0);
        int spawnMaxRadius = getOptionalInt(targetJson, "spawn_max_radius", spawnRadius);
        int spawnYOffset = getOptionalInt(targetJson, "spawn_y_offset", 0);
        int stage = getOptionalInt(targetJson, "stage", 0);
        String spawnOrigin = getOptionalString(targetJson, "spawn_origin", "");
        // spawn_origin is matched case-insensitively. player, quest_giver, and quest_target or its
        // aliases target and objective each set one flag; any other value, including empty, leaves
        // all three false.
        boolean spawnNearPlayer = "player".equalsIgnoreCase(spawnOrigin);
        boolean spawnNearQuestGiver = "quest_giver".equalsIgnoreCase(spawnOrigin);
        boolean spawnNearQuestTarget = "quest_target".equalsIgnoreCase(spawnOrigin)
                || "target".equalsIgnoreCase(spawnOrigin)
                || "objective".equalsIgnoreCase(spawnOrigin);
        boolean spawnOnAccept = getOptionalBoolean(targetJson, "spawn_on_accept", true);
        boolean spareEnabled = getOptionalBoolean(targetJson, "spare_enabled", true);
        boolean glow = getOptionalBoolean(targetJson, "glow", true);
        // Translation keys for the target are prefixed with the entity id's path and the stage:
        // minecraft:zombie at stage 1 gives threat.zombie.1. Two targets with the same entity path
        // and stage therefore share keys.
        String targetKeyPrefix = "threat." + sanitizeTranslationSegment(entityId.method_12832()) + "." + stage;

        // name falls back to custom_name, then to an empty string.
        String name = getQuestText(questId, targetKeyPrefix + ".name", getOptionalString(targetJson, "name", getOptionalString(targetJson, "custom_name", "")));
        // Without a mount object, the mount id is null, its name empty, its max health -1.0 and
        // its equipment an empty map.
        JsonObject mountJson = targetJson.has("mount") && targetJson.get("mount").isJsonObject()
                ? targetJson.getAsJsonObject("mount")
                : null;

        return new QuestThreatTargetData(
                entityId,
                structureId,
                searchRadius,
                minStructureDistance,
                spawnRadius,
                spawnMinRadius,
                spawnMaxRadius,
                spawnYOffset,
                stage,
                spawnNearPlayer,
                spawnNearQuestGiver,
                spawnNearQuestTarget,
                spawnOnAccept,
                spareEnabled,
                glow,
                name,
                getQuestText(questId, targetKeyPrefix + ".offer", getOptionalString(targetJson, "offer_line", "")),
                getQuestText(questId, targetKeyPrefix + ".target", getOptionalString(targetJson, "target_line", "")),
                parseDialogueSteps(questId, targetJson, "dialogue_steps"),
                getQuestText(questId, targetKeyPrefix + ".spared", getOptionalString(targetJson, "spared_line", "")),
                getQuestText(questId, targetKeyPrefix + ".post_spare", getOptionalString(targetJson, "post_spare_line", "")),
                getQuestText(questId, targetKeyPrefix + ".villager_spared", getOptionalString(targetJson, "villager_spared_line", "")),
                parseRewardArray(questId, targetJson, "spare_rewards"),
                parseRewardArray(questId, targetJson, "drop_on_death"),
                parseMercyOutcome(questId, targetJson, entityId),
                getOptionalDouble(targetJson, "max_health", -1.0D),
            parseEquipment(questId, targetJson, "equipment"),
            parseStatusEffects(questId, targetJson),
                mountJson == null ? null : parseOptionalIdentifier(mountJson, "entity"),
                mountJson == null ? "" : getQuestText(questId, targetKeyPrefix + ".mount.name", getOptionalString(mountJson, "name", getOptionalString(mountJson, "custom_name", ""))),
                mountJson == null ? -1.0D : getOptionalDouble(mountJson, "max_health", -1.0D),
                mountJson == null ? Map.of() : parseEquipment(questId, mountJson, "equipment"),
                parseOptionalIdentifier(targetJson, "attack_ambush_entity"),
                getQuestText(questId, targetKeyPrefix + ".attack_ambush.name", getOptionalString(targetJson, "attack_ambush_name", "")),
                getOptionalInt(targetJson, "attack_ambush_count", 0),
                getOptionalDouble(targetJson, "attack_ambush_max_health", -1.0D),
                parseEquipment(questId, targetJson, "attack_ambush_equipment"),
                parseAttackAmbushes(questId, targetJson),
                getQuestText(questId, targetKeyPrefix + ".attack_choice", getOptionalString(targetJson, "attack_choice_label", "")),
                getQuestText(questId, targetKeyPrefix + ".spare_choice", getOptionalString(targetJson, "spare_choice_label", "")),
                getQuestText(questId, targetKeyPrefix + ".attack_return", getOptionalString(targetJson, "attack_return_line", "")),
                getOptionalBoolean(targetJson, "spare_rewards_from_giver", false),
                parseSpareHandoff(questId, targetJson),
                getOptionalBoolean(targetJson, "recruit_companion", getOptionalBoolean(targetJson, "companion_recruitable", false)),
                parseStringList(targetJson, "delivery_objectives"),
                getQuestText(questId, targetKeyPrefix + ".delivery_choice", getOptionalString(targetJson, "delivery_choice_label", "")),
                getQuestText(questId, targetKeyPrefix + ".delivered", getOptionalString(targetJson, "delivered_line", "")),
                getOptionalBoolean(targetJson, "depart_after_delivery", false)
        );
    }

    /**
     * Only object entries are read, and each ambush is kept only when QuestAmbushData reports it
     * usable. The translation prefix uses the number of ambushes kept so far, so keys stay
     * contiguous when an entry is dropped; the keys are per quest, not per target.
     */
    private List<QuestAmbushData> parseAttackAmbushes(class_2960 questId, JsonObject targetJson) {
        if (!targetJson.has("attack_ambushes") || !targetJson.get("attack_ambushes").isJsonArray()) {
            return List.of();
        }

        List<QuestAmbushData> ambushes = new ArrayList<>();
        for (JsonElement element : targetJson.getAsJsonArray("attack_ambushes")) {
            if (!element.isJsonObject()) {
                continue;
            }

            JsonObject ambushJson = element.getAsJsonObject();
            class_2960 entityId = parseOptionalIdentifier(ambushJson, "entity");
            JsonObject mountJson = ambushJson.has("mount") && ambushJson.get("mount").isJsonObject()
                    ? ambushJson.getAsJsonObject("mount")
                    : null;
            String ambushPrefix = "attack_ambush." + ambushes.size();

            QuestAmbushData ambush = new QuestAmbushData(
                    entityId,
                    getQuestText(questId, ambushPrefix + ".name", getOptionalString(ambushJson, "name", "")),
                    getOptionalInt(ambushJson, "count", 1),
                    getOptionalDouble(ambushJson, "max_health", -1.0D),
                    parseEquipment(questId, ambushJson, "equipment"),
                    mountJson == null ? null : parseOptionalIdentifier(mountJson, "entity"),
                    mountJson == null ? "" : getQuestText(questId, ambushPrefix + ".mount.name", getOptionalString(mountJson, "name", "")),
                    mountJson == null ? -1.0D : getOptionalDouble(mountJson, "max_health", -1.0D),
                    mountJson == null ? Map.of() : parseEquipment(questId, mountJson, "equipment")
            );
            if (ambush.isUsable()) {
                ambushes.add(ambush);
            }
        }

        return ambushes;
    }

    /**
     * Returns null without a spare_handoff object. When no item is given but a usable book is, the
     * item defaults to minecraft:written_book. count defaults to 1, and both flags default to
     * false.
     */
    private QuestSpareHandoffData parseSpareHandoff(class_2960 questId, JsonObject targetJson) {
        if (!targetJson.has("spare_handoff") || !targetJson.get("spare_handoff").isJsonObject()) {
            return null;
        }

        JsonObject handoffJson = targetJson.getAsJsonObject("spare_handoff");
        class_2960 itemId = parseOptionalIdentifier(handoffJson, "item");
        QuestBookData book = parseQuestBook(questId, handoffJson);
        if (itemId == null && book != null) {
            itemId = class_2960.method_60655("minecraft", "written_book");
        }

        return new QuestSpareHandoffData(
                itemId,
                getOptionalInt(handoffJson, "count", 1),
                getQuestText(questId, "spare_handoff.name", getOptionalString(handoffJson, "name", "")),
                book,
                getOptionalBoolean(handoffJson, "depart_after_spare", false),
                getOptionalBoolean(handoffJson, "consume_on_claim", false)
        );
    }

    /**
     * Returns a mutable list that is empty when the key is missing or not an array. Text keys are
     * <key>.<i>.choice and <key>.<i>.line, using the array position. Steps that QuestDialogueStep
     * reports unusable are warned about and dropped.
     */
    private List<QuestDialogueStep> parseDialogueSteps(class_2960 questId, JsonObject json, String key) {
        List<QuestDialogueStep> steps = new ArrayList<>();

        if (!json.has(key) || !json.get(key).isJsonArray()) {
            return steps;
        }

        JsonArray stepsJson = json.getAsJsonArray(key);
        for (int i = 0; i < stepsJson.size(); i++) {
            JsonElement element = stepsJson.get(i);
            if (!element.isJsonObject()) {
                Norsario.LOGGER.warn("Ignored invalid dialogue step {} in quest {}.", i, questId);
                continue;
            }

            JsonObject stepJson = element.getAsJsonObject();
            QuestDialogueStep step = new QuestDialogueStep(
                    getQuestText(questId, key + "." + i + ".choice", getOptionalString(stepJson, "choice", "")),
                    getQuestText(questId, key + "." + i + ".line", getOptionalString(stepJson, "line", ""))
            );

            if (!step.isUsable()) {
                Norsario.LOGGER.warn("Ignored incomplete dialogue step {} in quest {}.", i, questId);
                continue;
            }

            steps.add(step);
        }

        return steps;
    }

    /**
     * A single primitive becomes a one-element list. An array keeps its non-blank primitive
     * entries, trimmed, in order. Anything else, or a blank value, gives an empty list.
     */
    private List<String> parseStringList(JsonObject json, String key) {
        if (!json.has(key)) {
            return List.of();
        }

        JsonElement element = json.get(key);
        List<String> values = new ArrayList<>();
        if (element.isJsonPrimitive()) {
            String value = element.getAsString();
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
            if (value != null && !value.isBlank()) {
                values.add(value.trim());
            }
        }

        return values;
    }

    /**
     * Returns null without a mercy_outcome object. The ambush entity falls back to the entity of
     * the threat target this outcome belongs to. A positive offer_quest_chance without
     * offered_quest only logs a warning; the outcome is still built.
     */
    private QuestMercyOutcomeData parseMercyOutcome(class_2960 questId, JsonObject targetJson, class_2960 defaultAmbushEntityId) {
        if (!targetJson.has("mercy_outcome") || !targetJson.get("mercy_outcome").isJsonObject()) {
            return null;
        }

        JsonObject outcomeJson = targetJson.getAsJsonObject("mercy_outcome");
        class_2960 offeredQuestId = parseOptionalIdentifier(outcomeJson, "offered_quest");
        class_2960 ambushEntityId = parseOptionalIdentifier(outcomeJson, "ambush_entity");
        if (ambushEntityId == null) {
            ambushEntityId = defaultAmbushEntityId;
        }

        if (offeredQuestId == null && getOptionalDouble(outcomeJson, "offer_quest_chance", 0.0D) > 0.0D) {
            Norsario.LOGGER.warn("Quest {} mercy_outcome has offer_quest_chance but no offered_quest.", questId);
        }

        // Chances default to 0.0, ambush_count to 0, ambush_target to player and ambush_max_health
        // to -1.0. The ambush name also accepts name as a fallback key.
        return new QuestMercyOutcomeData(
                getOptionalDouble(outcomeJson, "offer_quest_chance", 0.0D),
                getOptionalDouble(outcomeJson, "ambush_chance", 0.0D),
                getOptionalDouble(outcomeJson, "ambush_player", 0.0D),
                getOptionalDouble(outcomeJson, "ambush_quest_giver", 0.0D),
                getOptionalDouble(outcomeJson, "nothing_chance", 0.0D),
                offeredQuestId,
                ambushEntityId,
                getQuestText(questId, "mercy.ambush.name", getOptionalString(outcomeJson, "ambush_name", getOptionalString(outcomeJson, "name", ""))),
                getOptionalInt(outcomeJson, "ambush_count", 0),
                getOptionalString(outcomeJson, "ambush_target", "player"),
                getOptionalDouble(outcomeJson, "ambush_max_health", -1.0D),
                parseEquipment(questId, outcomeJson, "ambush_equipment"),
                getQuestText(questId, "mercy.offer", getOptionalString(outcomeJson, "offer_line", "")),
                getQuestText(questId, "mercy.nothing", getOptionalString(outcomeJson, "nothing_line", "")),
                getQuestText(questId, "mercy.ambush", getOptionalString(outcomeJson, "ambush_line", "")),
                getQuestText(questId, "mercy.ambush_player", getOptionalString(outcomeJson, "ambush_player_line", "")),
                getQuestText(questId, "mercy.ambush_quest_giver", getOptionalString(outcomeJson, "ambush_quest_giver_line", "")),
                getQuestText(questId, "mercy.villager_ambush", getOptionalString(outcomeJson, "villager_ambush_line", ""))
        );
    }

    /**
     * Slot names pass through unchanged and keep their JSON order. Each value is an item id string
     * (count 1) or an item-stack object; slots parseItemStack rejects are warned about and
     * skipped. A stack object without item throws instead and fails the quest.
     */
    private Map<String, QuestItemStackData> parseEquipment(class_2960 questId, JsonObject targetJson, String key) {
        Map<String, QuestItemStackData> equipment = new LinkedHashMap<>();
        if (!targetJson.has(key) || !targetJson.get(key).isJsonObject()) {
            return equipment;
        }

        JsonObject equipmentJson = targetJson.getAsJsonObject(key);
        for (Map.Entry<String, JsonElement> entry : equipmentJson.entrySet()) {
            QuestItemStackData itemStackData = parseItemStack(questId, entry.getValue(), 1);
            if (itemStackData == null) {
                Norsario.LOGGER.warn("Ignored invalid equipment slot '{}' in quest {}.", entry.getKey(), questId);
                continue;
            }

            equipment.put(entry.getKey(), itemStackData);
        }

        return equipment;
    }

    /**
     * Each entry runs in its own try block, so one malformed effect is logged and skipped without
     * failing the quest. Ids that fail the field_41174 check are skipped too, and the result is an
     * unmodifiable copy.
     */
    private List<QuestStatusEffectData> parseStatusEffects(class_2960 questId, JsonObject targetJson) {
        if (!targetJson.has("effects") || !targetJson.get("effects").isJsonArray()) {
            return List.of();
        }

        List<QuestStatusEffectData> effects = new ArrayList<>();
        for (JsonElement element : targetJson.getAsJsonArray("effects")) {
            try {
                JsonObject effectJson = element.getAsJsonObject();
                class_2960 effectId = class_2960.method_12829(getRequiredString(effectJson, "id", questId));
                if (effectId == null || !class_7923.field_41174.method_10250(effectId)) {
                    Norsario.LOGGER.warn("Ignored unavailable status effect {} in quest {}.", effectId, questId);
                    continue;
                }

                // Duration is in ticks; "duration_seconds" is converted at 20 ticks per second.
                int duration = effectJson.has("duration_seconds")
                        ? Math.max(1, effectJson.get("duration_seconds").getAsInt()) * 20
                        : Math.max(1, getOptionalInt(effectJson, "duration", 12000));
                // Example: duration_seconds 30 gives 600 ticks, and 0 gives 20 because seconds are
                // floored at 1 before multiplying. Without it, duration defaults to 12000 and is
                // floored at 1. amplifier is floored at 0.
                effects.add(new QuestStatusEffectData(
                        effectId,
                        duration,
                        Math.max(0, getOptionalInt(effectJson, "amplifier", 0)),
                        getOptionalBoolean(effectJson, "ambient", false),
                        getOptionalBoolean(effectJson, "show_particles", true),
                        getOptionalBoolean(effectJson, "show_icon", true)
                ));
            } catch (Exception exception) {
                Norsario.LOGGER.warn("Ignored invalid status effect {} in quest {}.", element, questId, exception);
            }
        }

        return List.copyOf(effects);
    }

    /**
     * Quest-level rewards, already turned into an array by normalizeRewardField during
     * normalization.
     */
    private List<QuestReward> parseRewards(class_2960 questId, JsonObject json) {
        return parseRewardArray(questId, json, "rewards");
    }

    /**
     * Each entry needs a type. xp requires an integer amount; item reads an item stack whose count
     * defaults to 1. Non-object entries, unparsable items and unknown types are logged and
     * skipped, but a missing type or xp amount throws and fails the whole quest.
     */
    private List<QuestReward> parseRewardArray(class_2960 questId, JsonObject json, String key) {
        List<QuestReward> rewards = new ArrayList<>();

        if (!json.has(key) || !json.get(key).isJsonArray()) {
            return rewards;
        }

        JsonArray rewardsJson = json.getAsJsonArray(key);
        for (JsonElement rewardElement : rewardsJson) {
            if (!rewardElement.isJsonObject()) {
                Norsario.LOGGER.warn("Ignored invalid reward in quest {} because it is not an object.", questId);
                continue;
            }

            JsonObject rewardJson = rewardElement.getAsJsonObject();
            String type = getRequiredString(rewardJson, "type", questId);

            if ("xp".equals(type)) {
                int amount = getRequiredInt(rewardJson, "amount", questId);
                rewards.add(QuestReward.xp(amount));
                continue;
            }

            if ("item".equals(type)) {
                QuestItemStackData itemStackData = parseItemStack(questId, rewardJson, getOptionalInt(rewardJson, "count", 1));
                if (itemStackData == null) {
                    Norsario.LOGGER.warn("Ignored invalid item reward in quest {}.", questId);
                    continue;
                }

                rewards.add(QuestReward.item(itemStackData));
                continue;
            }

            Norsario.LOGGER.warn("Unknown reward type '{}' in quest {}.", type, questId);
        }

        return rewards;
    }

    /**
     * A string becomes that item with fallbackCount. An object must have item, and its count
     * defaults to fallbackCount. null, arrays and ids that fail to parse give null.
     */
    private QuestItemStackData parseItemStack(class_2960 questId, JsonElement element, int fallbackCount) {
        if (element == null) {
            return null;
        }

        if (element.isJsonPrimitive()) {
            class_2960 itemId = class_2960.method_12829(element.getAsString());
            // The string form carries null enchantments; the object form always passes a map,
            // possibly empty.
            return itemId == null ? null : new QuestItemStackData(itemId, fallbackCount, null);
        }

        if (!element.isJsonObject()) {
            return null;
        }

        JsonObject json = element.getAsJsonObject();
        String itemRaw = getRequiredString(json, "item", questId);
        class_2960 itemId = class_2960.method_12829(itemRaw);
        if (itemId == null) {
            return null;
        }

        return new QuestItemStackData(itemId, getOptionalInt(json, "count", fallbackCount), parseEnchantments(questId, json));
    }

    /**
     * Levels are floored at 1, so 0 or -2 becomes 1. A repeated id keeps its first position in the
     * map but takes the last level. An entry without id throws through getRequiredString.
     */
    private Map<class_2960, Integer> parseEnchantments(class_2960 questId, JsonObject json) {
        Map<class_2960, Integer> enchantments = new LinkedHashMap<>();
        if (!json.has("enchantments") || !json.get("enchantments").isJsonArray()) {
            return enchantments;
        }

        JsonArray enchantmentsJson = json.getAsJsonArray("enchantments");
        for (JsonElement element : enchantmentsJson) {
            if (!element.isJsonObject()) {
                Norsario.LOGGER.warn("Ignored invalid enchantment in quest {}.", questId);
                continue;
            }

            JsonObject enchantmentJson = element.getAsJsonObject();
            String enchantmentRaw = getRequiredString(enchantmentJson, "id", questId);
            class_2960 enchantmentId = class_2960.method_12829(enchantmentRaw);
            if (enchantmentId == null) {
                Norsario.LOGGER.warn("Ignored invalid enchantment '{}' in quest {}.", enchantmentRaw, questId);
                continue;
            }

            enchantments.put(enchantmentId, Math.max(1, getOptionalInt(enchantmentJson, "level", 1)));
        }

        return enchantments;
    }

    // The quest id is the file name without subfolders or extension, in the file's namespace.
    private class_2960 jsonFileToQuestId(class_2960 fileId) {
        // Example: norsario:quests/a/b/wolf_hunt.json becomes norsario:wolf_hunt. A path outside
        // quests/ throws, which the reload loop reports as a failed file.
        String path = fileId.method_12832();
        if (!path.startsWith("quests/")) {
            throw new IllegalArgumentException("Invalid quest path: " + fileId);
        }

        path = path.substring("quests/".length());
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash >= 0) {
            path = path.substring(lastSlash + 1);
        }
        if (path.endsWith(".json")) {
            path = path.substring(0, path.length() - ".json".length());
        }

        return class_2960.method_60655(fileId.method_12836(), path);
    }

    /**
     * A primitive is returned as its string form and a translation object as a translate:
     * reference. A missing key, JSON null, an array, or an object without a usable translate or
     * key all throw.
     */
    private String getRequiredString(JsonObject json, String key, class_2960 questId) {
        if (!json.has(key)) {
            throw new IllegalArgumentException("Quest " + questId + " is missing string field '" + key + "'.");
        }

        String value = getJsonStringOrTranslation(json.get(key), null);
        if (value != null) {
            return value;
        }

        throw new IllegalArgumentException("Quest " + questId + " is missing string field '" + key + "'.");
    }

    /**
     * offer_summary_line is tried first. If it is present but unusable, the method falls through
     * to description rather than failing at once.
     */
    private String getRequiredOfferSummaryLine(JsonObject json, class_2960 questId) {
        if (json.has("offer_summary_line")) {
            String value = getJsonStringOrTranslation(json.get("offer_summary_line"), null);
            if (value != null) {
                return value;
            }
        }

        if (json.has("description")) {
            String value = getJsonStringOrTranslation(json.get("description"), null);
            if (value != null) {
                return value;
            }
        }

        throw new IllegalArgumentException("Quest " + questId + " is missing string field 'offer_summary_line' (legacy alias: 'description').");
    }

    /**
     * getAsInt on a non-numeric string primitive throws NumberFormatException, which also fails
     * the quest.
     */
    private int getRequiredInt(JsonObject json, String key, class_2960 questId) {
        if (json.has(key) && json.get(key).isJsonPrimitive()) {
            return json.get(key).getAsInt();
        }

        throw new IllegalArgumentException("Quest " + questId + " is missing int field '" + key + "'.");
    }

    /**
     * A present value that is neither a primitive nor a translation object also yields the
     * fallback, so wrong types are treated as absent.
     */
    private String getOptionalString(JsonObject json, String key, String fallback) {
        if (!json.has(key)) {
            return fallback;
        }

        return getJsonStringOrTranslation(json.get(key), fallback);
    }

    // Plain text becomes "translate:<generated key>|<text>"; existing translation references pass through.
    private String getQuestText(class_2960 questId, String suffix, String value) {
        // Example: quest norsario:wolf_hunt, suffix title and value "Wolf Hunt" give
        // translate:quest.norsario.wolf_hunt.title|Wolf Hunt. Blank values and values already seen
        // as references are returned unchanged; null becomes an empty string.
        if (value == null || value.isBlank() || isTranslationReference(value)) {
            return value == null ? "" : value;
        }

        return "translate:quest."
                + questId.method_12836()
                + "."
                + sanitizeTranslationSegment(questId.method_12832())
                + "."
                + sanitizeTranslationSegment(suffix)
                + "|"
                + value;
    }

    /**
     * Besides the translate: prefix, a single token with a dot after its first character and no
     * space or newline counts as a key. gui.quest.title counts and "Hello there." does not, but a
     * one-word line like "Done." also counts and is passed through as it is.
     */
    private boolean isTranslationReference(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }

        if (value.startsWith("translate:")) {
            return true;
        }

        return value.indexOf(' ') < 0
                && value.indexOf('\n') < 0
                && value.indexOf('.') > 0;
    }

    /**
     * Lower-cases with the root locale, turns colons into dots, and turns every other character
     * outside a-z, 0-9, underscore, dot and hyphen into an underscore. Example: Minecraft:Zombie
     * King gives minecraft.zombie_king. Blank input becomes text.
     */
    private String sanitizeTranslationSegment(String value) {
        if (value == null || value.isBlank()) {
            return "text";
        }

        return value.toLowerCase(Locale.ROOT)
                .replace(':', '.')
                .replaceAll("[^a-z0-9_.-]", "_");
    }

    /**
     * Primitives return their string form, so numbers and booleans become text. Objects need a
     * non-blank translate or, failing that, key. The fallback text comes from fallback, else text,
     * else empty. Example: {"translate": "quest.greet", "text": "Hello"} gives
     * translate:quest.greet|Hello.
     */
    private String getJsonStringOrTranslation(JsonElement element, String fallback) {
        if (element == null) {
            return fallback;
        }

        if (element.isJsonPrimitive()) {
            return element.getAsString();
        }

        if (!element.isJsonObject()) {
            return fallback;
        }

        JsonObject textJson = element.getAsJsonObject();
        String key = null;
        if (textJson.has("translate") && textJson.get("translate").isJsonPrimitive()) {
            key = textJson.get("translate").getAsString();
        } else if (textJson.has("key") && textJson.get("key").isJsonPrimitive()) {
            key = textJson.get("key").getAsString();
        }

        if (key == null || key.isBlank()) {
            return fallback;
        }

        String translationFallback = "";
        if (textJson.has("fallback") && textJson.get("fallback").isJsonPrimitive()) {
            translationFallback = textJson.get("fallback").getAsString();
        } else if (textJson.has("text") && textJson.get("text").isJsonPrimitive()) {
            translationFallback = textJson.get("text").getAsString();
        }

        return "translate:" + key.trim() + "|" + translationFallback;
    }

    /**
     * Non-primitive values give the fallback. Numeric strings are accepted by getAsInt, while
     * other strings and booleans throw.
     */
    private int getOptionalInt(JsonObject json, String key, int fallback) {
        if (json.has(key) && json.get(key).isJsonPrimitive()) {
            return json.get(key).getAsInt();
        }

        return fallback;
    }

    /**
     * A JSON boolean is returned as it is. A string is parsed case-insensitively, so "TRUE" gives
     * true and any other text gives false.
     */
    private boolean getOptionalBoolean(JsonObject json, String key, boolean fallback) {
        if (json.has(key) && json.get(key).isJsonPrimitive()) {
            return json.get(key).getAsBoolean();
        }

        return fallback;
    }

    /**
     * Returns null when the key is missing, not a primitive, or fails to parse; callers rely on
     * this null.
     */
    private class_2960 parseOptionalIdentifier(JsonObject json, String key) {
        if (json.has(key) && json.get(key).isJsonPrimitive()) {
            return class_2960.method_12829(json.get(key).getAsString());
        }

        return null;
    }

    /**
     * Accepts the same shapes as parseStringList, but drops values that do not parse as ids.
     */
    private List<class_2960> parseOptionalIdentifierList(JsonObject json, String key) {
        if (!json.has(key)) {
            return List.of();
        }

        JsonElement element = json.get(key);
        List<class_2960> identifiers = new ArrayList<>();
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
     * Non-primitive values give the fallback; a non-numeric string throws from getAsDouble.
     */
    private double getOptionalDouble(JsonObject json, String key, double fallback) {
        if (json.has(key) && json.get(key).isJsonPrimitive()) {
            return json.get(key).getAsDouble();
        }

        return fallback;
    }

    /**
     * Returns the map's values view, not a copy, in insertion order; it reflects later reloads and
     * synced puts.
     */
    public Collection<QuestDefinition> getAllQuests() {
        return quests.values();
    }

    /**
     * Accepts exact ids and suffix aliases through resolveQuestId; returns null for null, unknown
     * or ambiguous ids.
     */
    public QuestDefinition getQuest(class_2960 id) {
        class_2960 resolvedId = resolveQuestId(id);
        return resolvedId == null ? null : quests.get(resolvedId);
    }

    // Keeps the locally loaded definition when the synced one carries less data.
    public void putSyncedQuest(QuestDefinition quest) {
        // Null quests and quests without an id are ignored. An existing entry is replaced unless
        // it holds data the synced copy lacks, so a locally parsed definition is not downgraded by
        // a thinner synced one. New ids are always added.
        if (quest == null || quest.id() == null) {
            return;
        }

        QuestDefinition existing = quests.get(quest.id());
        if (existing != null && isMoreCompleteThanSyncedQuest(existing, quest)) {
            return;
        }

        quests.put(quest.id(), quest);
    }

    /**
     * True when the local definition has a threat target, richer threat targets, offer dialogue
     * steps or return dialogue steps that the synced one lacks.
     */
    private boolean isMoreCompleteThanSyncedQuest(QuestDefinition existing, QuestDefinition synced) {
        if (existing == null || synced == null) {
            return false;
        }

        return (existing.hasThreatTarget() && !synced.hasThreatTarget())
                || hasMoreCompleteThreatTargets(existing, synced)
                || (!existing.offerDialogueSteps().isEmpty() && synced.offerDialogueSteps().isEmpty())
                || (!existing.returnDialogueSteps().isEmpty() && synced.returnDialogueSteps().isEmpty());
    }

    /**
     * Returns false when either side has no targets; the caller's hasThreatTarget check covers a
     * missing target. For each complete local target, the synced target at the same stage (first
     * match) must exist, be complete and carry at least as much of the checked data.
     */
    private boolean hasMoreCompleteThreatTargets(QuestDefinition existing, QuestDefinition synced) {
        List<QuestThreatTargetData> existingTargets = existing.allThreatTargets();
        List<QuestThreatTargetData> syncedTargets = synced.allThreatTargets();
        if (existingTargets.isEmpty() || syncedTargets.isEmpty()) {
            return false;
        }

        for (QuestThreatTargetData existingTarget : existingTargets) {
            if (existingTarget == null || !isCompleteThreatTarget(existingTarget)) {
                continue;
            }

            QuestThreatTargetData syncedTarget = findThreatTargetForStage(syncedTargets, existingTarget.getStage());
            if (syncedTarget == null || !isCompleteThreatTarget(syncedTarget)
                    || hasRicherThreatTargetData(existingTarget, syncedTarget)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first target at the stage, or null; other targets at the same stage are not
     * compared.
     */
    private QuestThreatTargetData findThreatTargetForStage(List<QuestThreatTargetData> targets, int stage) {
        for (QuestThreatTargetData target : targets) {
            if (target != null && target.getStage() == stage) {
                return target;
            }
        }

        return null;
    }

    /**
     * A target is complete when it has an entity and some way to be placed: a structure, a
     * positive search or maximum spawn radius, or spawning on accept. A locally parsed target
     * using the defaults (search radius 80, spawn on accept true) qualifies.
     */
    private boolean isCompleteThreatTarget(QuestThreatTargetData target) {
        return target != null
                && target.getEntityId() != null
                && (target.getStructureId() != null
                || target.getSearchRadius() > 0
                || target.shouldSpawnOnAccept()
                || target.getSpawnMaxRadius() > 0);
    }

    /**
     * Checks field by field whether the local target has something the synced one left empty:
     * equipment, effects, dialogue, mercy outcome, spare rewards, giver rewards, or one of four
     * text lines. Any single case makes the local copy richer.
     */
    private boolean hasRicherThreatTargetData(QuestThreatTargetData existing, QuestThreatTargetData synced) {
        if (existing == null || synced == null) {
            return false;
        }

        return (!existing.getEquipment().isEmpty() && synced.getEquipment().isEmpty())
                || (!existing.getStatusEffects().isEmpty() && synced.getStatusEffects().isEmpty())
                || (!existing.getDialogueSteps().isEmpty() && synced.getDialogueSteps().isEmpty())
                || (existing.hasMercyOutcome() && !synced.hasMercyOutcome())
                || (!existing.getSpareRewards().isEmpty() && synced.getSpareRewards().isEmpty())
                || (existing.shouldGiveSpareRewardsFromGiver() && !synced.shouldGiveSpareRewardsFromGiver())
                || (!existing.getTargetLine().isBlank() && synced.getTargetLine().isBlank())
                || (!existing.getSparedLine().isBlank() && synced.getSparedLine().isBlank())
                || (!existing.getPostSpareLine().isBlank() && synced.getPostSpareLine().isBlank())
                || (!existing.getVillagerSparedLine().isBlank() && synced.getVillagerSparedLine().isBlank());
    }

    /**
     * Leaves out quests reachable through chains or mercy outcomes, quests marked unavailable for
     * structures, and quest board contracts. The remaining list is indexed with method_43048
     * bounded by its size. Returns empty when there are no quests or no candidates.
     */
    public Optional<QuestDefinition> getRandomQuest(class_5819 random) {
        if (quests.isEmpty()) {
            return Optional.empty();
        }

        List<QuestDefinition> list = new ArrayList<>();
        for (QuestDefinition quest : quests.values()) {
            if (quest != null
                    && !chainedQuestIds.contains(quest.id())
                    && !mercyQuestIds.contains(quest.id())
                    && !unavailableStructureQuestIds.contains(quest.id())
                    && !isTemporaryQuestBoardContract(quest.id())) {
                list.add(quest);
            }
        }

        if (list.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(list.get(random.method_43048(list.size())));
    }

    /**
     * Swaps in an immutable copy, and null clears the set. Set.copyOf throws on a null element.
     * Each reload resets the set, so a set given before a reload does not carry over.
     */
    public void setUnavailableStructureQuests(Set<class_2960> questIds) {
        unavailableStructureQuestIds = questIds == null ? Set.of() : Set.copyOf(questIds);
    }

    /**
     * True for any non-null id not marked unavailable, including ids of quests that are not
     * loaded.
     */
    public boolean isStructurallyAvailable(class_2960 questId) {
        return questId != null && !unavailableStructureQuestIds.contains(questId);
    }

    /**
     * Paths under quest_board_contract/ or starting with village_contract_ are kept out of
     * getRandomQuest; null is not a contract.
     */
    private static boolean isTemporaryQuestBoardContract(class_2960 questId) {
        if (questId == null) {
            return false;
        }

        String path = questId.method_12832();
        return path.startsWith("quest_board_contract/") || path.startsWith("village_contract_");
    }

    // Resolves an exact id, or a unique quest in the same namespace whose path ends with the given path.
    public class_2960 resolveQuestId(class_2960 id) {
        // Example: with norsario:contracts/wolf_hunt loaded, norsario:wolf_hunt resolves to it,
        // while an exact match returns at once. Only the same namespace is searched, and a suffix
        // must follow a slash, so norsario:hunt does not match norsario:wolf_hunt. Two candidates
        // give a warning and null.
        if (id == null) {
            return null;
        }

        if (quests.containsKey(id)) {
            return id;
        }

        class_2960 matchedId = null;
        String path = id.method_12832();
        for (class_2960 questId : quests.keySet()) {
            if (!id.method_12836().equals(questId.method_12836())) {
                continue;
            }

            String questPath = questId.method_12832();
            if (!questPath.equals(path) && !questPath.endsWith("/" + path)) {
                continue;
            }

            if (matchedId != null) {
                Norsario.LOGGER.warn(
                        "Ambiguous quest id alias {} matched both {} and {}.",
                        id,
                        matchedId,
                        questId
                );
                return null;
            }

            matchedId = questId;
        }

        return matchedId;
    }

    /**
     * Uses the same alias rules as getQuest, so an ambiguous alias reports false.
     */
    public boolean hasQuest(class_2960 id) {
        return resolveQuestId(id) != null;
    }

    /**
     * Counts stored entries, including ones added through putSyncedQuest.
     */
    public int size() {
        return quests.size();
    }
}
