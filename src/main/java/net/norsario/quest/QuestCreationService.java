/*
 * Validates quest JSON sent by a player and, when it passes, writes it into a generated datapack
 * folder, then enables that pack and reloads server data so the quest registers. create runs
 * validate first, which applies size and nesting limits, threat count limits, a parse through
 * QuestManager and registry checks on referenced ids; only a successful result moves on to the
 * file steps. The file is written to a temporary sibling and then moved into place, and the pack
 * folder gets a pack.mcmeta if it lacks one. Failures along the way are reported through the
 * completion callback as a Result rather than thrown to the caller.
 */
package net.norsario.quest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3283;
import net.minecraft.class_5218;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class QuestCreationService {
    /**
     * Pretty printing keeps stored files readable, and with HTML escaping off characters such as <
     * or = stay literal instead of becoming unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final String PACK_FOLDER = "norsario_generated";
    /**
     * Profile name used to look up and enable the pack; it is built from PACK_FOLDER, so the two
     * must stay in step.
     */
    private static final String PACK_PROFILE = "file/" + PACK_FOLDER;
    /**
     * Upper bound in characters on the raw text, checked before any parsing so oversized input is
     * rejected without building a tree.
     */
    private static final int MAX_JSON_LENGTH = 1_000_000;
    /**
     * A type that QuestManager can parse but that is absent here is still refused by
     * validateParsedQuest.
     */
    private static final Set<String> SUPPORTED_OBJECTIVE_TYPES = Set.of(
            "kill_entity", "break_block", "detonate_tnt", "place_block", "collect_item", "read_book", "escort_entity", "reach_structure",
            "enter_nether", "leave_nether", "bring_entity", "talk_to_entity", "return_to_quest_giver", "defend_raid", "wait_time"
    );

    private QuestCreationService() {
    }

    /**
     * Early failures call completion directly on the calling thread, while the reload outcome is
     * delivered later from a task passed to server.execute. overwrite only allows replacing a file
     * this service generated earlier; a quest id that QuestManager already knows without a
     * generated file is refused either way.
     */
    public static void create(
            MinecraftServer server, class_3222 player, class_2960 questId, String rawJson,
            boolean overwrite, Consumer<Result> completion
    ) {
        Result validation = validate(player, questId, rawJson);
        if (!validation.success()) {
            completion.accept(validation);
            return;
        }

        try {
            Path target = questFile(server, questId);
            // Whether the generated file exists decides which conflict rule applies: if it does,
            // overwrite alone governs; if not, the quest id must also be unknown to QuestManager.
            boolean generatedFileExists = Files.isRegularFile(target);
            if (generatedFileExists && !overwrite) {
                completion.accept(Result.error("Un fichier généré existe déjà pour " + questId
                        + ". Activez l'option de remplacement pour le mettre à jour."));
                return;
            }
            if (!generatedFileExists && QuestManager.INSTANCE.hasQuest(questId)) {
                completion.accept(Result.error("La quête " + questId + " existe déjà dans un autre datapack ou dans le mod et ne peut pas être écrasée ici."));
                return;
            }
            ensurePackMetadata(server);
            // The text is parsed again and re-serialised with GSON, so the stored file is pretty
            // printed whatever the submitted layout; validate has already shown the root is an
            // object.
            writeAtomically(target, GSON.toJson(JsonParser.parseString(rawJson).getAsJsonObject()), overwrite);
        } catch (Exception exception) {
            // I/O errors and the unsafe path error from questFile both end here, before any pack
            // rescan or reload starts.
            completion.accept(Result.error("Écriture impossible : " + conciseMessage(exception)));
            return;
        }

        // Rescan packs so the freshly written datapack is detected, then enable it and reload.
        class_3283 packManager = server.method_3836();
        packManager.method_14445();
        // If the profile is still unknown after the rescan, nothing is enabled or reloaded, though
        // the written file stays on disk.
        if (!packManager.method_29207(PACK_PROFILE)) {
            completion.accept(Result.error("Le datapack généré a été écrit mais Minecraft ne l'a pas détecté."));
            return;
        }

        // A LinkedHashSet keeps the existing order of the manager's list and makes adding the
        // profile a no-op when it is already there, so repeated creations do not duplicate it.
        LinkedHashSet<String> enabled = new LinkedHashSet<>(packManager.method_29210());
        enabled.add(PACK_PROFILE);
        packManager.method_14447(enabled);
        CompletableFuture<Void> reload;
        try {
            reload = server.method_29439(packManager.method_29210());
        } catch (Exception exception) {
            completion.accept(Result.error("Le fichier a été écrit, mais le rechargement n'a pas pu démarrer : " + conciseMessage(exception)));
            return;
        }
        // whenComplete runs on whichever thread finishes the reload, so the result handling is
        // posted back through server.execute before QuestManager is queried and completion is
        // called.
        reload.whenComplete((unused, throwable) -> server.execute(() -> {
            if (throwable != null) {
                completion.accept(Result.error("Le fichier a été écrit, mais le rechargement a échoué : " + conciseMessage(throwable)));
            } else if (!QuestManager.INSTANCE.hasQuest(questId)) {
                completion.accept(Result.error("Le datapack a été rechargé, mais la quête n'a pas été enregistrée. Consultez les logs du serveur."));
            } else {
                completion.accept(Result.success("Quête " + questId + " créée et chargée.", questFile(server, questId)));
            }
        }));
    }

    /**
     * Checks run cheapest first: permission, id shape, emptiness and length, then parsing and
     * structural limits, and only then the full quest parse and registry lookups. Any exception
     * from the JSON stage, including Gson parse errors and the IllegalArgumentExceptions thrown by
     * the helpers, becomes an error Result whose message comes from conciseMessage.
     */
    private static Result validate(class_3222 player, class_2960 questId, String rawJson) {
        if (player == null || !player.method_5687(2)) return Result.error("Droits administrateur requis.");
        // An id whose path holds a slash, such as demo:story/intro, is refused so the quest file
        // always sits directly inside the quests folder.
        if (questId == null || questId.method_12832().contains("/")) return Result.error("Identifiant invalide. Utilisez namespace:nom_sans_dossier.");
        if (rawJson == null || rawJson.isBlank()) return Result.error("Le JSON est vide.");
        if (rawJson.length() > MAX_JSON_LENGTH) return Result.error("Le JSON dépasse la limite de " + MAX_JSON_LENGTH + " caractères.");
        try {
            if (!JsonParser.parseString(rawJson).isJsonObject()) return Result.error("La racine JSON doit être un objet.");
            JsonObject json = JsonParser.parseString(rawJson).getAsJsonObject();
            // Structural limits run before QuestManager parses the object, so deeply nested or
            // oversized input fails before the heavier parse.
            validateJsonComplexity(json, 0);
            validateThreatCounts(json);
            QuestDefinition quest = QuestManager.INSTANCE.parseQuestForValidation(questId, json);
            validateParsedQuest(player, quest);
            return Result.success("JSON valide.", null);
        } catch (Exception exception) {
            return Result.error("JSON invalide : " + conciseMessage(exception));
        }
    }


    /**
     * Each threat's count defaults to 1 when absent and must lie in 1..64, and the running total
     * across the array is capped at 256; for example five threats of 64 each pass at the fourth
     * (256) and fail at the fifth (320). A non-numeric count makes getAsInt throw, which validate
     * reports as invalid JSON.
     */
    private static void validateThreatCounts(JsonObject json) {
        if (!json.has("threats") || !json.get("threats").isJsonArray()) return;
        int expandedCount = 0;
        for (JsonElement element : json.getAsJsonArray("threats")) {
            if (!element.isJsonObject()) {
                throw new IllegalArgumentException("Chaque entrée de threats doit être un objet.");
            }
            JsonObject threat = element.getAsJsonObject();
            int count = threat.has("count") ? threat.get("count").getAsInt() : 1;
            if (count <= 0 || count > 64) {
                throw new IllegalArgumentException("Le nombre de mobs d'une cible doit être compris entre 1 et 64.");
            }
            expandedCount += count;
            if (expandedCount > 256) {
                throw new IllegalArgumentException("Une quête ne peut pas générer plus de 256 cibles.");
            }
        }
    }

    /**
     * Walks the tree recursively with the root at depth 0, so elements down to depth 32 are
     * accepted and the first element at depth 33 throws. Each string value is capped at 16 384
     * characters, and each array or object at 512 direct children.
     */
    private static void validateJsonComplexity(JsonElement element, int depth) {
        if (depth > 32) {
            throw new IllegalArgumentException("Le JSON dépasse 32 niveaux d'imbrication.");
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString() && element.getAsString().length() > 16_384) {
            throw new IllegalArgumentException("Une chaîne JSON dépasse 16 384 caractères.");
        }
        if (element.isJsonArray()) {
            if (element.getAsJsonArray().size() > 512) {
                throw new IllegalArgumentException("Un tableau JSON dépasse 512 entrées.");
            }
            for (JsonElement child : element.getAsJsonArray()) validateJsonComplexity(child, depth + 1);
        } else if (element.isJsonObject()) {
            if (element.getAsJsonObject().size() > 512) {
                throw new IllegalArgumentException("Un objet JSON dépasse 512 champs.");
            }
            for (var child : element.getAsJsonObject().entrySet().stream().map(Map.Entry::getValue).toList()) {
                validateJsonComplexity(child, depth + 1);
            }
        }
    }

    /**
     * Works on the QuestDefinition produced by QuestManager rather than on raw JSON: objective
     * types must be supported, objective ids unique across the whole quest and amounts positive,
     * then each referenced id is checked against a registry. Structure and enchantment ids are
     * looked up through registry access reached from player.method_51469(), the other ids through
     * class_7923.
     */
    private static void validateParsedQuest(class_3222 player, QuestDefinition quest) {
        if (quest.title().isBlank() || quest.offerSummaryLine().isBlank()) {
            throw new IllegalArgumentException("Le titre et le résumé sont obligatoires.");
        }
        Set<String> objectiveIds = new HashSet<>();
        for (QuestObjective objective : quest.allObjectives()) {
            if (!SUPPORTED_OBJECTIVE_TYPES.contains(objective.getType())) {
                throw new IllegalArgumentException("Type d'objectif inconnu : " + objective.getType());
            }
            // HashSet.add returns false for an id already seen, which is how a duplicate is
            // detected.
            if (!objectiveIds.add(objective.getId())) {
                throw new IllegalArgumentException("Identifiant d'objectif dupliqué : " + objective.getId());
            }
            if (objective.getAmount() <= 0) {
                throw new IllegalArgumentException("La quantité doit être positive pour " + objective.getId());
            }
            validateRegistryId("entité", objective.getEntityId(), objective.getEntityId() == null || class_7923.field_41177.method_10250(objective.getEntityId()));
            validateRegistryId("bloc", objective.getBlockId(), objective.getBlockId() == null || class_7923.field_41175.method_10250(objective.getBlockId()));
            validateRegistryId("objet", objective.getItemId(), objective.getItemId() == null || class_7923.field_41178.method_10250(objective.getItemId()));
            validateRegistryId("entité requise", objective.getRequiredMobId(), objective.getRequiredMobId() == null || class_7923.field_41177.method_10250(objective.getRequiredMobId()));
            validateRegistryId("conteneur", objective.getContainerBlockId(), objective.getContainerBlockId() == null || class_7923.field_41175.method_10250(objective.getContainerBlockId()));
            validateRegistryId("structure", objective.getStructureId(), objective.getStructureId() == null || player.method_51469().method_30349().method_30530(class_7924.field_41246).method_10250(objective.getStructureId()));
            // Bonus rewards are checked per objective, and the quest-level rewards once after the
            // loop.
            validateRewards(player, objective.getBonusRewards());
        }
        validateRewards(player, quest.rewards());
        Set<class_2960> validatedMobTypes = new HashSet<>();
        for (QuestThreatTargetData target : quest.allThreatTargets()) {
            validateRewards(player, target.getSpareRewards());
            validateRewards(player, target.getDeathDrops());
            validateRegistryId("entité de menace", target.getEntityId(), target.getEntityId() != null && class_7923.field_41177.method_10250(target.getEntityId()));
            // Each entity type is instantiated once to make sure it is an actual mob.
            if (validatedMobTypes.add(target.getEntityId())) {
                // Only the first target of each entity type is instantiated; a null result from
                // method_5883 also fails the instanceof test and is reported as not a mob.
                class_1299<?> type = (class_1299<?>) class_7923.field_41177.method_10223(target.getEntityId());
                if (!(type.method_5883(player.method_51469()) instanceof class_1308)) {
                    throw new IllegalArgumentException("La cible générée n'est pas un mob : " + target.getEntityId());
                }
            }
            validateRegistryId("structure de menace", target.getStructureId(), target.getStructureId() == null || player.method_51469().method_30349().method_30530(class_7924.field_41246).method_10250(target.getStructureId()));
            validateRegistryId("monture", target.getMountEntityId(), target.getMountEntityId() == null || class_7923.field_41177.method_10250(target.getMountEntityId()));
            validateRegistryId("entité d'embuscade", target.getAttackAmbushEntityId(), target.getAttackAmbushEntityId() == null || class_7923.field_41177.method_10250(target.getAttackAmbushEntityId()));
            validateEquipment(player, target.getEquipment());
            validateEquipment(player, target.getMountEquipment());
            validateEquipment(player, target.getAttackAmbushEquipment());
            // Mercy data is optional, so its ambush entity and equipment are checked only when the
            // target declares one.
            if (target.hasMercyOutcome()) {
                QuestMercyOutcomeData mercy = target.getMercyOutcome();
                validateRegistryId("entité d'embuscade de clémence", mercy.getAmbushEntityId(),
                        mercy.getAmbushEntityId() == null || class_7923.field_41177.method_10250(mercy.getAmbushEntityId()));
                validateEquipment(player, mercy.getAmbushEquipment());
            }
            if (target.getSpareHandoff() != null) {
                class_2960 handoffItem = target.getSpareHandoff().itemId();
                validateRegistryId("objet remis après épargne", handoffItem,
                        handoffItem == null || class_7923.field_41178.method_10250(handoffItem));
            }
            // Each ambush is checked like a target: its entity, optional mount and both equipment
            // maps.
            for (QuestAmbushData ambush : target.getAttackAmbushes()) {
                validateRegistryId("entité d'embuscade", ambush.entityId(), ambush.entityId() != null && class_7923.field_41177.method_10250(ambush.entityId()));
                validateRegistryId("monture d'embuscade", ambush.mountEntityId(), ambush.mountEntityId() == null || class_7923.field_41177.method_10250(ambush.mountEntityId()));
                validateEquipment(player, ambush.equipment());
                validateEquipment(player, ambush.mountEquipment());
            }
        }
    }

    /**
     * Only XP and item rewards are inspected; XP needs a positive amount, items need a known id, a
     * positive count and a valid stack, and any other reward kind passes untouched.
     */
    private static void validateRewards(class_3222 player, Collection<QuestReward> rewards) {
        for (QuestReward reward : rewards) {
            if (reward.isXp() && reward.getAmount() <= 0) throw new IllegalArgumentException("La récompense d'expérience doit être positive.");
            if (reward.isItem()) {
                validateRegistryId("objet de récompense", reward.getItemId(), reward.getItemId() != null && class_7923.field_41178.method_10250(reward.getItemId()));
                if (reward.getCount() <= 0) throw new IllegalArgumentException("La quantité d'une récompense doit être positive.");
                validateItemStack(player, reward.getItemStackData());
            }
        }
    }

    /**
     * Only the stacks are checked; the map keys are not inspected here.
     */
    private static void validateEquipment(class_3222 player, Map<String, QuestItemStackData> equipment) {
        for (QuestItemStackData stack : equipment.values()) validateItemStack(player, stack);
    }

    private static void validateItemStack(class_3222 player, QuestItemStackData stack) {
        // Unlike ids, a null stack is not optional and fails at once.
        if (stack == null) throw new IllegalArgumentException("Pile d'objets invalide.");
        validateRegistryId("objet", stack.getItemId(), stack.getItemId() != null && class_7923.field_41178.method_10250(stack.getItemId()));
        for (class_2960 enchantmentId : stack.getEnchantments().keySet()) {
            validateRegistryId("enchantement", enchantmentId, player.method_51469().method_30349().method_30530(class_7924.field_41265).method_10250(enchantmentId));
        }
    }

    /**
     * Shared rule for every id check: a null id never throws here, and the caller's exists flag is
     * consulted only when the id is non-null.
     */
    private static void validateRegistryId(String label, class_2960 id, boolean exists) {
        if (id != null && !exists) throw new IllegalArgumentException("Identifiant de " + label + " inconnu : " + id);
    }

    /**
     * Builds the path <pack root>/data/<namespace>/quests/<path>.json, so an id x:a resolves to
     * .../norsario_generated/data/x/quests/a.json. After normalize collapses any .. segments,
     * startsWith rejects a result that would leave the pack root.
     */
    private static Path questFile(MinecraftServer server, class_2960 questId) {
        Path packRoot = server.method_27050(class_5218.field_24186).resolve(PACK_FOLDER).normalize();
        Path target = packRoot.resolve("data").resolve(questId.method_12836()).resolve("quests")
                .resolve(questId.method_12832() + ".json").normalize();
        if (!target.startsWith(packRoot)) {
            throw new IllegalArgumentException("Chemin de quête non sûr.");
        }
        return target;
    }

    /**
     * pack.mcmeta is written only when absent, so an existing metadata file is never replaced.
     */
    private static void ensurePackMetadata(MinecraftServer server) throws IOException {
        Path root = server.method_27050(class_5218.field_24186).resolve(PACK_FOLDER).normalize();
        Files.createDirectories(root);
        Path metadata = root.resolve("pack.mcmeta");
        if (!Files.exists(metadata)) {
            Files.writeString(metadata, """
                {
                  "pack": {
                    "pack_format": 48,
                    "description": "Quêtes créées avec l'éditeur Mebahel RPG Quest"
                  }
                }
                """, StandardCharsets.UTF_8);
        }
    }

    /**
     * Writes the content plus a line separator to <name>.tmp beside the target, then moves it into
     * place, attempting an atomic move first. Without overwrite the move is not given
     * REPLACE_EXISTING, and any failure propagates to create's catch.
     */
    private static void writeAtomically(Path target, String content, boolean overwrite) throws IOException {
        Files.createDirectories(target.getParent());
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        Files.writeString(temporary, content + System.lineSeparator(), StandardCharsets.UTF_8);
        try {
            if (overwrite) {
                Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
            }
        } catch (AtomicMoveNotSupportedException exception) {
            // Fall back to a plain move on file systems without atomic moves.
            if (overwrite) Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            else Files.move(temporary, target);
        } finally {
            // Runs whether or not the move succeeded; after a successful move the temporary file
            // is already gone, and after a failure this removes the stale .tmp.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Follows the cause chain to the deepest throwable, stopping on a cause that refers to itself,
     * and returns its message, or its simple class name when the message is null or blank. A
     * CompletionException wrapping an IOException thus yields the IOException's message.
     */
    private static String conciseMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null && current.getCause() != current) current = current.getCause();
        String message = current.getMessage();
        return message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
    }

    /**
     * path is the written quest file only on the final success in create; a validation success and
     * every error carry null.
     */
    public record Result(boolean success, String message, Path path) {
        public static Result success(String message, Path path) { return new Result(true, message, path); }
        public static Result error(String message) { return new Result(false, message, null); }
    }
}
