/*
 * Draws a compact quest tracker near the top-left corner of the client HUD for the quests the
 * player has tracked and that are neither claimed nor failed. register hooks render into the HUD
 * render event. Each frame, render asks buildLines for a list of wrapped, coloured lines, sizes a
 * backdrop to the widest line and draws the lines at a reduced text scale. buildLines walks the
 * player's quests and adds a title, status notices, objective lines with progress, position lines
 * and a return prompt, all through addWrapped, which stops the list at MAX_LINES. Blank separator
 * rows between quests are marked by the shared empty text constant and are skipped when measuring
 * and drawing; looking up guard positions also writes the positions of loaded matching entities
 * back into the quest progress.
 */
package net.norsario.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.norsario.quest.PlayerQuestProgress;
import net.norsario.quest.QuestDefinition;
import net.norsario.quest.QuestManager;
import net.norsario.quest.QuestObjective;
import net.norsario.quest.QuestPlayer;
import net.norsario.quest.QuestThreatTargetData;
import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;
import net.minecraft.class_9779;

@Environment(EnvType.CLIENT)
public final class QuestTrackerHud {
    /**
     * X and Y are the top-left corner of the backdrop in screen units; text starts PADDING_X and
     * PADDING_Y inside it.
     */
    private static final int X = 8;
    private static final int Y = 8;
    /**
     * WIDTH only bounds text wrapping; the backdrop itself is sized to the widest wrapped line
     * plus padding, with a 32-unit minimum.
     */
    private static final int WIDTH = 320;
    private static final int PADDING_X = 8;
    private static final int PADDING_Y = 4;
    /**
     * Hard cap on rendered rows across all quests, separators included; every add is guarded by a
     * size check, so the list never grows past it.
     */
    private static final int MAX_LINES = 14;
    private static final float TEXT_SCALE = 0.66F;
    /**
     * Row height in screen units: 10 × 0.66 = 6.6, rounded to 7, so each row advances y by 7.
     */
    private static final int LINE_HEIGHT = Math.round(10.0F * TEXT_SCALE);
    private static final int BACKDROP_COLOR = 0x56000000;

    /**
     * Only static members are used; the private constructor keeps the class from being
     * instantiated.
     */
    private QuestTrackerHud() {
    }

    /**
     * Nothing is drawn until this runs; each call registers render again, so repeated calls would
     * draw the tracker more than once per frame.
     */
    public static void register() {
        HudRenderCallback.EVENT.register(QuestTrackerHud::render);
    }

    /**
     * Runs every HUD frame and rebuilds the whole line list from the current quest state, so
     * nothing is cached between frames.
     */
    private static void render(class_332 context, class_9779 tickCounter) {
        tickCounter.method_60637(false);

        class_310 client = class_310.method_1551();
        // Nothing is drawn when the client or field_1724 is missing or the field_1690.field_1842
        // flag is set.
        if (client == null || client.field_1724 == null || client.field_1690.field_1842) {
            return;
        }
        // The tracker is suppressed while a QuestJournalScreen is the current screen.
        if (client.field_1755 instanceof QuestJournalScreen) {
            return;
        }

        // Quest data comes through the QuestPlayer interface; if field_1724 doesn't implement it,
        // no tracker is drawn.
        if (!(client.field_1724 instanceof QuestPlayer questPlayer)) {
            return;
        }

        class_327 textRenderer = client.field_1772;

        List<TrackerLine> lines = buildLines(questPlayer, textRenderer);
        if (lines.isEmpty()) {
            return;
        }

        // Width is measured at the scaled size, and separator rows are skipped because they hold
        // no text.
        int maxLineWidth = 0;
        for (TrackerLine line : lines) {
            if (line.text == class_5481.field_26385) {
                continue;
            }

            maxLineWidth = Math.max(maxLineWidth, scaledWidth(textRenderer, line.text));
        }

        // Example: three rows give 4 + 3 × 7 + 4 = 29 units of height, and a widest line of 150
        // scaled units gives 150 + 16 = 166 units of width.
        int height = PADDING_Y + lines.size() * LINE_HEIGHT + PADDING_Y;
        int backdropWidth = Math.max(32, maxLineWidth + PADDING_X * 2);

        // The backdrop is drawn first so that the text rows drawn after it sit on top.
        drawSolidBackdrop(context, X, Y, backdropWidth, height);

        int y = Y + PADDING_Y;
        // Separator rows still advance y by LINE_HEIGHT, which leaves a blank gap between quests;
        // drawScaledOrderedText draws nothing for them.
        for (TrackerLine line : lines) {
            drawScaledOrderedText(context, textRenderer, line.text, X + PADDING_X, y, line.color);
            y += LINE_HEIGHT;
        }
    }

    /**
     * Returns at most MAX_LINES rows in quest order. For each quest the order is: title,
     * structure-search failure, chest or search notices, active objectives, incursion spawner and
     * guard, a fallback line when no objective was drawn, a destination or threat position, a
     * return prompt, and then one blank separator.
     */
    private static List<TrackerLine> buildLines(QuestPlayer questPlayer, class_327 textRenderer) {
        List<TrackerLine> lines = new ArrayList<>();

        for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
            // Untracked, claimed, failed and null entries contribute nothing, not even a
            // separator.
            if (progress == null || !progress.isTracked() || progress.isClaimed() || progress.isFailed()) {
                continue;
            }

            QuestDefinition quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());
            // When the definition can't be found on this client, the quest id's string form
            // becomes the title.
            String title = quest == null ? progress.getQuestId().toString() : net.norsario.client.gui.QuestText.string(quest.title());
            boolean readyToAdvance = isReadyToAdvance(progress, quest);
            // The title turns green when the quest is completed or when its current sequential
            // stage is done and another stage follows; otherwise it uses the default title colour.
            int titleColor = progress.isCompleted() || readyToAdvance ? 0x88FF88 : 0xFFE6B86A;

            addWrapped(lines, textRenderer, class_2561.method_43470(title).method_27692(class_124.field_1067), titleColor);

            if (progress.hasStructureLocateFailure()) {
                addWrapped(lines, textRenderer,
                        net.norsario.client.gui.QuestText.translatable("tracker.norsario.structure_search_failed", "- Structure search stopped (radius: %s). Use the chat actions to retry.", progress.getStructureLocateAttemptedRadius()),
                        0xFFFF7777);
            }

            if (quest == null) {
                addWrapped(lines, textRenderer, net.norsario.client.gui.QuestText.translatable("tracker.norsario.objective_unknown", "- Objective unknown"), 0xFFE8DED0);
            } else {
                boolean drewObjective = false;
                boolean objectiveShowsTargetPosition = false;
                // While a chest-spawned collect or read objective is active and its chest hasn't
                // been opened, a single "search the container" line takes the place of the
                // chest-item objectives below.
                boolean waitingForQuestChest = hasUnopenedQuestItemChest(progress, quest);

                if (waitingForQuestChest) {
                    class_2338 pos = progress.getQuestItemChestPos();
                    String chestText = net.norsario.client.gui.QuestText.tr("tracker.norsario.search_container", "- Search the quest container");
                    if (pos != null) {
                        chestText += ": " + formatPosition(pos);
                    }
                    addWrapped(lines, textRenderer, class_2561.method_43470(chestText), 0xFFE8DED0);
                    drewObjective = true;
                    // The chest line already carries coordinates, which keeps the generic
                    // Destination/Threat line further down from repeating them.
                    objectiveShowsTargetPosition = true;
                }

                // The searching notice appears only for an incomplete quest that has no target
                // position yet, no locate-failure flag, a non-null locate-failure id and an active
                // structure destination.
                if (!progress.isCompleted()
                        && progress.getThreatTargetPos() == null
                        && !progress.hasStructureLocateFailure()
                        && progress.getStructureLocateFailureId() != null
                        && hasActiveStructureDestination(quest, progress)) {
                    addWrapped(lines, textRenderer, net.norsario.client.gui.QuestText.translatable("tracker.norsario.searching_structure_radius", "- Searching for the destination (radius: %s)...", progress.getStructureLocateAttemptedRadius()), 0xFFFFC782);
                }

                // Objectives are listed in allObjectives order, and only those the progress
                // reports as active are included.
                for (QuestObjective objective : quest.allObjectives()) {
                    if (!progress.isObjectiveActive(objective)) {
                        continue;
                    }
                    // Collect objectives that spawn in the chest are left out while the chest is
                    // unopened because the chest line covers them; read-book objectives are still
                    // listed here.
                    if (waitingForQuestChest && objective.isCollectItemObjective() && objective.shouldSpawnInChest()) {
                        continue;
                    }
                    String prefix = objective.isMandatory() ? "- " : net.norsario.client.gui.QuestText.tr("journal.norsario.optional_prefix", "- Optional: ");
                    String objectiveText = prefix + getObjectiveText(progress, objective);
                    // Wait objectives carry their remaining time in the text itself, so they get
                    // no "done/required" suffix; a kill objective with 3 of 5 done ends in " 3/5".
                    if (!objective.isWaitTimeObjective()) {
                        objectiveText += " " + getObjectiveProgress(progress, quest, objective) + "/" + progress.getObjectiveRequiredAmount(objective);
                    }
                    // The completion colour uses the raw per-objective progress, not the clamped
                    // and single-objective-adjusted value shown in the suffix.
                    int color = isObjectiveComplete(progress, objective) ? 0xFFB7F7A8 : 0xFFE8DED0;
                    addWrapped(lines, textRenderer, class_2561.method_43470(objectiveText), color);
                    drewObjective = true;
                    // Marks objective kinds that either print coordinates themselves or count as
                    // positioned, so that the generic position line below is left out for them.
                    objectiveShowsTargetPosition = objectiveShowsTargetPosition
                            || objective.isEscortEntityObjective()
                            || objective.isReachStructureObjective()
                            || objective.isTalkToEntityObjective()
                            || objective.isReturnToQuestGiverObjective()
                            || objective.isEnterNetherObjective()
                            || objective.isLeaveNetherObjective()
                            || (objective.isBringEntityObjective()
                                    && objective.getStructureId() != null
                                    && progress.getThreatTargetPos() != null)
                            || (objective.getStructureId() != null
                                    && (objective.isGeneratedBlockObjective()
                                            || objective.isPlaceBlockObjective()))
                            || (objective.isCollectItemObjective()
                                    && objective.getStructureId() != null
                                    && progress.getThreatTargetPos() != null);
                }

                // Incursion quests are recognized by an objective id. The spawner line uses the
                // stored target position, and the guard line uses a position refreshed from loaded
                // entities.
                if (!progress.isCompleted() && isBlightIncursion(quest)) {
                    if (progress.getThreatTargetPos() != null) {
                        addWrapped(lines, textRenderer, class_2561.method_43470("- Spawner: " + formatPosition(progress.getThreatTargetPos())), 0xFFE8DED0);
                    }

                    // This call also writes into progress the current positions of any loaded
                    // entities whose UUIDs it tracks.
                    class_2338 guardPosition = currentTrackedThreatPosition(progress);
                    if (guardPosition != null) {
                        addWrapped(lines, textRenderer, class_2561.method_43470("- Guard: " + formatPosition(guardPosition)), 0xFFFFC782);
                    }
                }

                // Fallback when no objective line was produced: a spare-enabled target for the
                // current stage whose attack hasn't been triggered gives a "Confront" line, and
                // anything else gives a generic line.
                if (!drewObjective) {
                    QuestThreatTargetData activeTarget = quest.threatTargetForStage(progress.getCurrentObjectiveStage());
                    if (activeTarget != null && activeTarget.isSpareEnabled() && !progress.isThreatTargetAttackTriggered()) {
                        String targetName = activeTarget.getName().isBlank() ? net.norsario.client.gui.QuestText.tr("objective.norsario.quest_target", "the quest target") : net.norsario.client.gui.QuestText.string(activeTarget.getName());
                        addWrapped(lines, textRenderer, net.norsario.client.gui.QuestText.translatable("tracker.norsario.confront", "- Confront %s", targetName), 0xFFFFC782);
                        drewObjective = true;
                    } else {
                        addWrapped(lines, textRenderer, net.norsario.client.gui.QuestText.translatable("tracker.norsario.check_missing_friend", "- Check on the missing friend"), 0xFFE8DED0);
                    }
                }

                // The generic position line appears only when no earlier line covered positions
                // and shouldShowThreatTargetPosition agrees; isDestinationQuest picks the label
                // and colour, white for Destination and 0xFFFFC782 for Threat.
                if (progress.getThreatTargetPos() != null && !progress.isCompleted() && !objectiveShowsTargetPosition && shouldShowThreatTargetPosition(quest, progress)) {
                    class_2338 pos = progress.getThreatTargetPos();
                    addWrapped(lines, textRenderer,
                            isDestinationQuest(quest)
                                    ? net.norsario.client.gui.QuestText.translatable("tracker.norsario.destination", "- Destination: %s", formatPosition(pos))
                                    : net.norsario.client.gui.QuestText.translatable("tracker.norsario.threat", "- Threat: %s", formatPosition(pos)),
                            isDestinationQuest(quest) ? 0xFFFFFFFF : 0xFFFFC782);
                }
            }

            // Completed quests and quests ready for their next stage get a green prompt, with the
            // giver's coordinates when they are known.
            if ((progress.isCompleted() || readyToAdvance) && !progress.isClaimed()) {
                String returnText = net.norsario.client.gui.QuestText.tr("tracker.norsario.return_to_giver", "Return to quest giver");
                if (progress.getQuestGiverPos() != null) {
                    returnText += ": " + formatPosition(progress.getQuestGiverPos());
                }
                addWrapped(lines, textRenderer, class_2561.method_43470(returnText), 0xFFB7F7A8);
            }

            // Once the cap is reached, later quests are dropped entirely. The separator is only
            // added while there is room, which keeps the list within MAX_LINES.
            if (lines.size() >= MAX_LINES) {
                break;
            }
            lines.add(new TrackerLine(class_5481.field_26385, 0xFFFFFFFF));
        }

        // When the loop runs out of quests, the last kept quest ends with a separator, so trailing
        // blank rows are trimmed here. Identity comparison works because the same empty constant
        // marks every separator.
        while (!lines.isEmpty() && lines.get(lines.size() - 1).text == class_5481.field_26385) {
            lines.remove(lines.size() - 1);
        }

        return lines;
    }

    /**
     * A quest counts as a destination quest if any objective has one of three fixed ids; this only
     * changes the label and colour of the position line.
     */
    private static boolean isDestinationQuest(QuestDefinition quest) {
        if (quest == null) {
            return false;
        }

        for (QuestObjective objective : quest.allObjectives()) {
            if (objective != null && ("deliver_items".equals(objective.getId())
                    || "place_village_lights".equals(objective.getId())
                    || "raise_village_golems".equals(objective.getId()))) {
                return true;
            }
        }

        return false;
    }

    private static boolean isBlightIncursion(QuestDefinition quest) {
        return quest != null && quest.allObjectives().stream()
                .anyMatch(objective -> objective != null && "destroy_incursion_spawner".equals(objective.getId()));
    }

    /**
     * Every entity in field_1687 whose UUID progress tracks has its current block position written
     * into progress before the map is read. When field_1687 is null, the stored map is returned
     * without updates.
     */
    private static Map<UUID, class_2338> trackedThreatPositions(PlayerQuestProgress progress) {
        class_310 client = class_310.method_1551();
        if (progress == null) {
            return Map.of();
        }

        if (client.field_1687 != null) {
            for (class_1297 entity : client.field_1687.method_18112()) {
                if (progress.isThreatTargetUuid(entity.method_5667())) {
                    progress.setThreatTargetPosition(entity.method_5667(), entity.method_24515());
                }
            }
        }

        return progress.getThreatTargetPositions();
    }

    /**
     * Prefers the position of the primary target UUID; otherwise it takes whichever entry the
     * map's iteration yields first, or null for an empty map.
     */
    private static class_2338 currentTrackedThreatPosition(PlayerQuestProgress progress) {
        Map<UUID, class_2338> positions = trackedThreatPositions(progress);
        if (progress == null || positions.isEmpty()) {
            return null;
        }

        class_2338 primaryPosition = positions.get(progress.getThreatTargetUuid());
        return primaryPosition != null ? primaryPosition : positions.values().stream().findFirst().orElse(null);
    }

    /**
     * True only while the chest position is known, the chest hasn't been opened, and at least one
     * active objective is a collect or read objective flagged to spawn in the chest.
     */
    private static boolean hasUnopenedQuestItemChest(PlayerQuestProgress progress, QuestDefinition quest) {
        if (progress == null || quest == null || progress.isQuestItemChestOpened() || progress.getQuestItemChestPos() == null) {
            return false;
        }

        for (QuestObjective objective : quest.allObjectives()) {
            if (objective != null
                    && (objective.isCollectItemObjective() || objective.isReadBookObjective())
                    && objective.shouldSpawnInChest()
                    && progress.isObjectiveActive(objective)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Wraps the text to the tracker width and appends one row per wrapped line, stopping at
     * MAX_LINES, so a long entry can be cut off partway through.
     */
    private static void addWrapped(List<TrackerLine> lines, class_327 textRenderer, class_2561 text, int color) {
        if (lines.size() >= MAX_LINES) {
            return;
        }

        // Wrap in unscaled text units so the scaled-down lines fit the tracker width
        int wrapWidth = Math.max(1, (int) ((WIDTH - PADDING_X * 2) / TEXT_SCALE));
        // With the current constants the wrap width is (320 − 16) / 0.66 ≈ 460.6, truncated to 460
        // unscaled units per row.
        for (class_5481 line : textRenderer.method_1728(text, wrapWidth)) {
            if (lines.size() >= MAX_LINES) {
                return;
            }
            lines.add(new TrackerLine(line, color));
        }
    }

    /**
     * A quest with exactly one objective also counts the quest-wide progress value, and the result
     * is clamped to the required amount: objective 3, quest 5, required 4 shows 4.
     */
    private static int getObjectiveProgress(PlayerQuestProgress progress, QuestDefinition quest, QuestObjective objective) {
        int value = progress.getObjectiveProgress(objective.getId());
        if (quest.allObjectives().size() == 1) {
            value = Math.max(value, progress.getProgress());
        }

        return Math.min(value, progress.getObjectiveRequiredAmount(objective));
    }

    /**
     * True when the quest isn't complete, the current sequential stage is finished and another
     * stage follows; a null progress or quest gives false.
     */
    private static boolean isReadyToAdvance(PlayerQuestProgress progress, QuestDefinition quest) {
        return progress != null
                && quest != null
                && !progress.isCompleted()
                && progress.isCurrentSequentialStageComplete(quest)
                && progress.hasNextSequentialStage(quest);
    }

    /**
     * An objective is complete once its own progress reaches the required amount, with no clamping
     * and no single-objective adjustment as in getObjectiveProgress.
     */
    private static boolean isObjectiveComplete(PlayerQuestProgress progress, QuestObjective objective) {
        return progress != null
                && objective != null
                && progress.getObjectiveProgress(objective.getId()) >= progress.getObjectiveRequiredAmount(objective);
    }

    /**
     * Checks whether any threat target is assigned to the current objective stage by comparing
     * stage numbers.
     */
    private static boolean hasThreatTargetForCurrentStage(QuestDefinition quest, PlayerQuestProgress progress) {
        if (quest == null || progress == null) {
            return false;
        }

        for (QuestThreatTargetData target : quest.allThreatTargets()) {
            if (target != null && target.getStage() == progress.getCurrentObjectiveStage()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Requires a threat target on the current stage. The first active objective that is
     * threat-target-only, escort, reach or talk-to, or that has a structure id, returns true. If
     * active objectives exist but none of them qualify, the result is false; with no active
     * objective at all, it is true.
     */
    private static boolean shouldShowThreatTargetPosition(QuestDefinition quest, PlayerQuestProgress progress) {
        if (!hasThreatTargetForCurrentStage(quest, progress)) {
            return false;
        }

        boolean hasActiveObjective = false;
        for (QuestObjective objective : quest.allObjectives()) {
            if (!progress.isObjectiveActive(objective)) {
                continue;
            }

            hasActiveObjective = true;
            if (objective.isThreatTargetOnly()
                    || objective.isEscortEntityObjective()
                    || objective.isReachStructureObjective()
                    || objective.isTalkToEntityObjective()
                    || objective.getStructureId() != null) {
                return true;
            }
        }

        return !hasActiveObjective;
    }

    /**
     * True when the current stage's threat target has a structure, or when any active objective is
     * reach or escort or carries a structure id.
     */
    private static boolean hasActiveStructureDestination(QuestDefinition quest, PlayerQuestProgress progress) {
        if (quest == null || progress == null) {
            return false;
        }

        if (quest.threatTargetForStage(progress.getCurrentObjectiveStage()) != null
                && quest.threatTargetForStage(progress.getCurrentObjectiveStage()).hasStructure()) {
            return true;
        }

        for (QuestObjective objective : quest.allObjectives()) {
            if (objective != null
                    && progress.isObjectiveActive(objective)
                    && (objective.isReachStructureObjective()
                            || objective.isEscortEntityObjective()
                            || objective.getStructureId() != null)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks objective kinds in a fixed order, so an objective that reports more than one kind
     * uses the earliest matching branch; unmatched kinds show the raw type string.
     */
    private static String getObjectiveText(PlayerQuestProgress progress, QuestObjective objective) {
        if (objective.isKillEntityObjective()) {
            return net.norsario.client.gui.QuestText.tr("objective.norsario.kill", "Kill %s %s", progress.getObjectiveRequiredAmount(objective), net.norsario.client.gui.QuestText.entityName(objective.getEntityId()));
        }

        if (objective.isBreakBlockObjective()) {
            String text = net.norsario.client.gui.QuestText.tr("objective.norsario.break", "Break %s %s", progress.getObjectiveRequiredAmount(objective), net.norsario.client.gui.QuestText.blockName(objective.getBlockId()));
            // Break and place objectives tied to a structure append " near" plus the stored target
            // position once that position is known.
            if (objective.getStructureId() != null && progress != null && progress.getThreatTargetPos() != null) {
                text += net.norsario.client.gui.QuestText.tr("objective.norsario.near_position", " near %s", formatPosition(progress.getThreatTargetPos()));
            }
            return text;
        }

        if (objective.isDetonateTntObjective()) {
            String text = net.norsario.client.gui.QuestText.tr("objective.norsario.detonate_tnt", "Detonate %s TNT near %s", progress.getObjectiveRequiredAmount(objective), net.norsario.client.gui.QuestText.blockName(objective.getBlockId()));
            // Unlike break and place, TNT objectives append the position whenever one is stored,
            // whatever the structure id.
            if (progress.getThreatTargetPos() != null) {
                text += net.norsario.client.gui.QuestText.tr("objective.norsario.near_position", " near %s", formatPosition(progress.getThreatTargetPos()));
            }
            return text;
        }

        if (objective.isPlaceBlockObjective()) {
            String text = net.norsario.client.gui.QuestText.tr("objective.norsario.place", "Place %s %s", progress.getObjectiveRequiredAmount(objective), net.norsario.client.gui.QuestText.blockName(objective.getBlockId()));
            if (objective.getStructureId() != null && progress != null && progress.getThreatTargetPos() != null) {
                text += net.norsario.client.gui.QuestText.tr("objective.norsario.near_position", " near %s", formatPosition(progress.getThreatTargetPos()));
            }
            return text;
        }

        if (objective.isCollectItemObjective()) {
            String itemName = objective.getQuestItemName().isBlank()
                    ? net.norsario.client.gui.QuestText.itemName(objective.getItemId())
                    : net.norsario.client.gui.QuestText.string(objective.getQuestItemName());
            // Chest-spawned items read as "Recover" and others as "Bring"; a non-blank quest item
            // name takes priority over the registry item name.
            String text = objective.shouldSpawnInChest()
                    ? net.norsario.client.gui.QuestText.tr("objective.norsario.recover", "Recover %s %s", progress.getObjectiveRequiredAmount(objective), itemName)
                    : net.norsario.client.gui.QuestText.tr("objective.norsario.bring_item", "Bring %s %s", progress.getObjectiveRequiredAmount(objective), itemName);
            if (objective.getStructureId() != null && progress != null && progress.getThreatTargetPos() != null) {
                text += net.norsario.client.gui.QuestText.tr("objective.norsario.from_position", " from %s", formatPosition(progress.getThreatTargetPos()));
            }
            return text;
        }

        if (objective.isReadBookObjective()) {
            String bookName = objective.getQuestItemName().isBlank()
                    ? net.norsario.client.gui.QuestText.itemName(objective.getItemId())
                    : net.norsario.client.gui.QuestText.string(objective.getQuestItemName());
            return net.norsario.client.gui.QuestText.tr("objective.norsario.read", "Read %s", bookName);
        }

        if (objective.isBringEntityObjective()) {
            return net.norsario.client.gui.QuestText.tr("objective.norsario.bring_entity", "Bring %s %s", progress.getObjectiveRequiredAmount(objective), net.norsario.client.gui.QuestText.entityName(objective.getEntityId()));
        }

        if (objective.isTalkToEntityObjective()) {
            String targetName = objective.getQuestItemName().isBlank()
                    ? net.norsario.client.gui.QuestText.entityName(objective.getEntityId())
                    : net.norsario.client.gui.QuestText.string(objective.getQuestItemName());
            String text = net.norsario.client.gui.QuestText.tr("objective.norsario.talk_to", "Talk to %s", targetName);
            // The talk-to coordinates disappear once the objective's progress reaches its required
            // amount.
            if (progress != null && progress.getThreatTargetPos() != null && !isObjectiveComplete(progress, objective)) {
                text += " " + formatPosition(progress.getThreatTargetPos());
            }
            return text;
        }

        if (objective.isReturnToQuestGiverObjective()) {
            String text = net.norsario.client.gui.QuestText.tr("objective.norsario.return_to_giver", "Return to the quest giver");
            if (progress != null && progress.getQuestGiverPos() != null) {
                text += " " + formatPosition(progress.getQuestGiverPos());
            }
            return text;
        }

        if (objective.isDefendRaidObjective()) {
            return net.norsario.client.gui.QuestText.tr("objective.norsario.defend_village", "Defend the village");
        }

        if (objective.isWaitTimeObjective()) {
            // Remaining seconds are required minus progress, floored at 0; with 300 required and
            // 225 done, the text shows 1:15.
            int secondsLeft = Math.max(0, progress.getObjectiveRequiredAmount(objective) - progress.getObjectiveProgress(objective.getId()));
            if (objective.isWaitUntilObjective()) {
                return net.norsario.client.gui.QuestText.tr("objective.norsario.wait_until", "Wait until %s (%s)", getWaitUntilLabel(objective.getWaitUntil()), formatDuration(secondsLeft));
            }

            return net.norsario.client.gui.QuestText.tr("objective.norsario.wait", "Wait %s", formatDuration(secondsLeft));
        }

        if (objective.isEscortEntityObjective()) {
            String text = net.norsario.client.gui.QuestText.tr("objective.norsario.escort_to", "Escort to %s", net.norsario.client.gui.QuestText.registryName("structure", objective.getStructureId()));
            if (progress != null && progress.getThreatTargetPos() != null) {
                class_2338 pos = progress.getThreatTargetPos();
                text += " " + formatPosition(pos);
            }
            return text;
        }

        if (objective.isReachStructureObjective()) {
            String text = net.norsario.client.gui.QuestText.tr("objective.norsario.reach", "Reach %s", net.norsario.client.gui.QuestText.registryName("structure", objective.getStructureId()));
            if (progress != null && progress.getThreatTargetPos() != null) {
                class_2338 pos = progress.getThreatTargetPos();
                text += " " + formatPosition(pos);
            }
            return text;
        }

        if (objective.isEnterNetherObjective()) {
            return net.norsario.client.gui.QuestText.tr("objective.norsario.enter_nether", "Enter the Nether");
        }

        if (objective.isLeaveNetherObjective()) {
            return net.norsario.client.gui.QuestText.tr("objective.norsario.leave_nether", "Leave the Nether");
        }

        return objective.getType();
    }

    /**
     * Formats as minutes:seconds with two-digit seconds: 75 gives "1:15", 5 gives "0:05", and
     * negative input gives "0:00". Minutes are never rolled into hours, so 3700 gives "61:40".
     */
    private static String formatDuration(int totalSeconds) {
        int seconds = Math.max(0, totalSeconds);
        int minutes = seconds / 60;
        int remainder = seconds % 60;
        return minutes + ":" + (remainder < 10 ? "0" : "") + remainder;
    }

    /**
     * Only "next_night" is recognized; any other value, null included, is labelled as the next
     * day.
     */
    private static String getWaitUntilLabel(String waitUntil) {
        if ("next_night".equals(waitUntil)) {
            return net.norsario.client.gui.QuestText.tr("time.norsario.next_night", "next night");
        }

        return net.norsario.client.gui.QuestText.tr("time.norsario.next_day", "next day");
    }

    /**
     * Turns an id path into words by swapping underscores for spaces, so "iron_golem" becomes
     * "iron golem"; null yields the unknown label.
     */
    private static String readableName(String path) {
        return path == null ? net.norsario.client.gui.QuestText.tr("journal.norsario.unknown", "unknown") : path.replace("_", " ");
    }

    /**
     * Measures from field_1724 to the centre of the block by square-rooting the value from
     * method_5649 and rounding to whole metres, so 12.6 becomes "13m"; returns "?m" when there is
     * no client, field_1724 or position.
     */
    private static String getDistanceText(class_2338 pos) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || pos == null) {
            return "?m";
        }

        double distance = Math.sqrt(client.field_1724.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5));
        return Math.round(distance) + "m";
    }

    /**
     * Example output: "X 10 Y 64 Z -5 (13m)". The distance is recomputed on each call, so it
     * follows the player every frame.
     */
    private static String formatPosition(class_2338 pos) {
        if (pos == null) {
            return net.norsario.client.gui.QuestText.tr("journal.norsario.unknown", "unknown");
        }

        return "X " + pos.method_10263() + " Y " + pos.method_10264() + " Z " + pos.method_10260() + " (" + getDistanceText(pos) + ")";
    }

    /**
     * Width in screen units after scaling, rounded up so that the backdrop is never narrower than
     * the text.
     */
    private static int scaledWidth(class_327 textRenderer, class_5481 text) {
        return (int) Math.ceil(textRenderer.method_30880(text) * TEXT_SCALE);
    }

    /**
     * Separators draw nothing. Otherwise the text is placed at (x, y) and scaled by TEXT_SCALE,
     * then drawn twice: once at (1, 1) in 0xCC000000 as a shadow and once at (0, 0) in the line
     * colour, both in unscaled units.
     */
    private static void drawScaledOrderedText(class_332 context, class_327 textRenderer, class_5481 text, int x, int y, int color) {
        if (text == class_5481.field_26385) {
            return;
        }

        context.method_51448().method_22903();
        context.method_51448().method_46416(x, y, 0.0F);
        context.method_51448().method_22905(TEXT_SCALE, TEXT_SCALE, 1.0F);
        context.method_51430(textRenderer, text, 1, 1, 0xCC000000, false);
        context.method_51430(textRenderer, text, 0, 0, color, false);
        context.method_51448().method_22909();
    }

    /**
     * Fills the rectangle from (x, y) to (x + width, y + height) with BACKDROP_COLOR.
     */
    private static void drawSolidBackdrop(class_332 context, int x, int y, int width, int height) {
        context.method_25294(x, y, x + width, y + height, BACKDROP_COLOR);
    }

    /**
     * One rendered row, holding an already-wrapped text line and its colour; the shared empty text
     * instance marks a blank separator.
     */
    @Environment(EnvType.CLIENT)
    private record TrackerLine(class_5481 text, int color) {
    }
}
