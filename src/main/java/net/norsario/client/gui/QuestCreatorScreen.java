/*
 * Builds a quest definition as JSON through a tabbed form, then sends it to the server with an
 * overwrite flag and shows the reply in a status line. Each tab's widgets are rebuilt from the
 * Form drafts (objectives, threats, rewards, dialogues) whenever something changes. So the visible
 * text fields must be copied back into the drafts before any rebuild, page switch or save.
 * generateJson turns the drafts into the quest object, grouping ordered objectives by stage. The
 * JSON tab keeps hand edits (advancedDirty) until a guided edit clears that flag and the JSON is
 * regenerated. Threat rows and their kill_entity objectives are kept in step by stage and entity.
 */
package net.norsario.client.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.norsario.client.network.ClientQuestCreatorNetworking;
import net.norsario.network.QuestBoardNetworking;
import net.norsario.quest.QuestDefinition;
import net.norsario.quest.QuestManager;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7529;
import net.minecraft.class_7923;

/**
 * Configurateur administrateur de quêtes.
 * Les champs génèrent une structure JSON complète ; un mode avancé conserve le contrôle total.
 */
@Environment(EnvType.CLIENT)
public class QuestCreatorScreen extends class_437 {

    /**
     * Pretty-printed and with HTML escaping turned off, so apostrophes and accented French text in
     * titles and dialogue reach the JSON unescaped and readable in the editor.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Preferred panel size. panelWidth and panelHeight shrink it to the screen minus a 16 px
     * margin, never below 300 × 220.
     */
    private static final int PANEL_WIDTH = 520;
    private static final int PANEL_HEIGHT = 332;
    private static final int FIELD_HEIGHT = 20;
    /**
     * Order matters: index 0 (kill_entity) is the default type, and the fallback of indexOfType
     * and currentObjectiveType. The type picker turns each entry into a norsario:<type> identifier
     * and reads the path back.
     */
    private static final String[] OBJECTIVE_TYPES = {
        "kill_entity", "kill_or_spare", "collect_item", "break_block", "detonate_tnt", "place_block", "read_book",
        "talk_to_entity", "bring_entity", "escort_entity", "reach_structure", "defend_raid",
        "wait_time", "enter_nether", "leave_nether", "return_to_quest_giver"
    };

    /**
     * Screen shown again by method_25419 when the editor is closed.
     */
    private final class_437 parent;
    /**
     * Immutable copy taken in the constructor. It feeds the structure pickers and the
     * kill-or-spare wizard.
     */
    private final List<class_2960> structureIdentifiers;

    /**
     * Tabs, in the order their buttons are laid out. Each title is the button text, and the tab
     * width is the panel width divided by the number of constants.
     */
    @Environment(EnvType.CLIENT)
    private enum Page {
        GENERAL("Général"),
        OBJECTIVES("Étapes"),
        THREATS("Cibles"),
        DIALOGUE("Dialogues"),
        FLOW("Conditions"),
        REWARDS("Récompenses"),
        JSON("JSON avancé");

        private final String title;

        Page(String title) {
            this.title = title;
        }
    }

    /**
     * Single source of truth for the quest. The widgets are throwaway views of it that rebuild
     * recreates.
     */
    private final Form form = new Form();
    /**
     * Text drawn by method_25394. It is refilled on every rebuild through label(), so it only
     * holds labels for the current page.
     */
    private final List<Label> labels = new ArrayList<>();

    private Page page = Page.GENERAL;
    private String status = "Remplissez les onglets, puis enregistrez la quête.";
    private int statusColor = 0xFFD8D8D8;
    /**
     * Set between save() and handleServerResult. While true, the save button shows the pending
     * text and its field_22763 flag is false.
     */
    private boolean waitingForServer;
    private boolean overwrite;
    /**
     * True once the JSON editor text has been edited by hand. While true, initJson keeps that text
     * and save() sends it as is. The guided mutators reset it to false, and then the next JSON
     * view regenerates and replaces the hand edits.
     */
    private boolean advancedDirty;

    private class_342 namespaceField;
    private class_342 nameField;
    private class_342 titleField;
    private class_342 summaryField;
    /**
     * The objective widgets are nulled on every OBJECTIVES rebuild and exist only in the
     * configuration view. That way captureObjectiveEditor leaves the editor state untouched while
     * the overview list is shown.
     */
    private class_342 objectiveIdField;
    private class_342 objectiveTargetField;
    private class_342 objectiveAmountField;
    private class_342 objectiveStageField;
    private class_342 objectiveSearchField;
    private class_342 objectiveRangeField;
    /**
     * Index into OBJECTIVE_TYPES for the objective being edited. currentObjectiveType clamps it
     * into range.
     */
    private int objectiveTypeIndex;
    private boolean objectiveMandatory = true;
    private boolean objectiveSequential;
    private boolean objectiveAttackOnly;
    private boolean objectiveThreatOnly;
    private boolean objectiveAutoAdvance;
    private boolean objectiveEditorOpen;
    /**
     * Index in form.objectives of the objective being edited, or -1 while creating a new one.
     */
    private int selectedObjective = -1;
    private int objectiveListOffset;
    /**
     * String copies of the objective fields, so typed text survives rebuilds. Numbers are parsed
     * only when the objective is added or updated.
     */
    private final ObjectiveEditorState objectiveEditor = new ObjectiveEditorState();
    private class_342 introField;
    private class_342 returnField;
    private class_342 rewardDialogueField;
    private class_342 doneField;
    private class_342 nextField;
    private class_342 killNextField;
    private class_342 spareNextField;
    private class_342 requiredQuestsField;
    private class_342 requiredAdvancementsField;
    private class_342 requiredTraitsField;
    private class_342 acceptTraitsField;
    private class_342 completeTraitsField;
    private class_342 xpField;
    private class_342 rewardItemField;
    private class_342 rewardCountField;
    /**
     * Index in form.rewardItems loaded into the reward fields, or -1 for a new reward.
     */
    private int selectedReward = -1;
    private int rewardListOffset;
    /**
     * Reward text kept outside the widgets, so a picker choice or a selection survives the rebuild
     * that follows.
     */
    private String pendingRewardItem = "";
    private String pendingRewardCount = "1";
    private class_7529 jsonEditor;
    private class_342 threatEntityField;
    private class_342 threatCountField;
    private class_342 threatNameField;
    private class_342 threatHealthField;
    private class_342 threatStructureField;
    private class_342 threatStageField;
    private class_342 threatSearchRadiusField;
    private class_342 threatAttackChoiceField;
    private class_342 threatSpareChoiceField;
    /**
     * Threat fields as strings. The stage is 1-based here, unlike the 0-based stage of
     * ThreatDraft.
     */
    private final ThreatEditorState threatEditor = new ThreatEditorState();
    private boolean threatGlow = true;
    private boolean threatSpawnOnAccept = true;
    private boolean threatSpare;
    /**
     * Index in form.threats shown in the threat editor, or -1 when the editor describes a new
     * threat.
     */
    private int selectedThreat = -1;
    private int threatListOffset;

    /**
     * A null structure list becomes an empty one. The editors are seeded so the first objective id
     * and threat stage are ready before any page is built.
     */
    public QuestCreatorScreen(class_437 parent, List<class_2960> structureIdentifiers) {
        super(class_2561.method_43470("Éditeur de quêtes administrateur"));
        this.parent = parent;
        this.structureIdentifiers = structureIdentifiers == null ? List.of() : List.copyOf(structureIdentifiers);
        resetObjectiveEditor();
        threatEditor.reset(1);
    }

    /**
     * On a screen narrower than 540 or shorter than 350, the page is forced to JSON before the
     * first layout, because switchPage refuses the guided pages at that size.
     */
    @Override
    protected void method_25426() {
        if (isCompact()) {
            page = Page.JSON;
            status = "Résolution compacte : utilisez l'éditeur JSON, ou réduisez l'échelle de l'interface pour le formulaire guidé.";
        }
        rebuild();
    }

    /**
     * Full relayout. It starts from method_37067 and an empty label list, then adds the tab row,
     * the current page, and the footer with the overwrite, close and save buttons. Callers must
     * copy widget text into the form first, or the typed text is lost.
     */
    private void rebuild() {
        method_37067();
        labels.clear();
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        // Centres the panel but keeps an 8 px margin. With a width of 400 the panel is 384 wide
        // and left is max(8, 8) = 8.
        int left = Math.max(8, (field_22789 - panelWidth) / 2);
        int top = Math.max(8, (field_22790 - panelHeight) / 2);

        // With the full 520 px panel and seven pages each tab is 74 px wide, and each button is
        // drawn 2 px narrower to leave a gap.
        int tabWidth = panelWidth / Page.values().length;
        for (int i = 0; i < Page.values().length; i++) {
            Page target = Page.values()[i];
            method_37063(class_4185.method_46430(class_2561.method_43470(target.title), button -> switchPage(target))
                .method_46434(left + i * tabWidth, top + 24, tabWidth - 2, FIELD_HEIGHT)
                .method_46431());
        }

        switch (page) {
            case GENERAL -> initGeneral(left, top);
            case OBJECTIVES -> initObjectives(left, top);
            case THREATS -> initThreats(left, top);
            case DIALOGUE -> initDialogue(left, top);
            case FLOW -> initFlow(left, top);
            case REWARDS -> initRewards(left, top);
            case JSON -> initJson(left, top, panelWidth, panelHeight);
            default -> {
            }
        }

        // The toggle commits the current page before flipping, because rebuild recreates the
        // fields from the form values.
        method_37063(class_4185.method_46430(
                class_2561.method_43470(overwrite ? "Remplacement : OUI" : "Remplacement : NON"),
                button -> {
                    commitPage();
                    overwrite = !overwrite;
                    rebuild();
                })
            .method_46434(left, top + panelHeight - 24, Math.min(145, panelWidth / 3), FIELD_HEIGHT)
            .method_46431());

        // The label and the field_22763 flag both follow waitingForServer, so a second save cannot
        // be started while one is pending.
        class_4185 saveButton = method_37063(class_4185.method_46430(
                class_2561.method_43470(waitingForServer ? "Enregistrement…" : "Valider et enregistrer"), button -> save())
            .method_46434(left + panelWidth - Math.min(190, panelWidth / 2), top + panelHeight - 24,
                Math.min(190, panelWidth / 2), FIELD_HEIGHT)
            .method_46431());
        saveButton.field_22763 = !waitingForServer;

        // Placed just right of the overwrite button, which is min(145, panelWidth / 3) wide, so
        // the two do not overlap on narrow panels.
        method_37063(class_4185.method_46430(class_2561.method_43470("Fermer"), button -> method_25419())
            .method_46434(left + Math.min(151, panelWidth / 3 + 4), top + panelHeight - 24, 72, FIELD_HEIGHT)
            .method_46431());
    }

    /**
     * Fields are placed in rows 48 px apart from top + 74. The label for each field sits 12 px
     * above it.
     */
    private void initGeneral(int left, int top) {
        int block = 74;
        namespaceField = field(left, top + block, 160, "Namespace", form.namespace, 64);
        nameField = field(left + 178, top + block, 342, "Nom/ID (sans dossier)", form.name, 128);
        titleField = field(left, top + block + 48, 520, "Titre affiché", form.title, 512);
        summaryField = field(left, top + block + 96, 520, "Résumé de l'offre", form.summary, 2048);
        // The preview is built when the page is laid out. It changes after a rebuild, not while
        // typing.
        label(left, top + block + 138, "ID final : " + questIdPreview(), 0xFFB7E6FF);
        label(left, top + block + 156, "Le namespace permet à votre datapack de rester indépendant du contenu intégré.", 0xFFAAAAAA);
    }

    /**
     * Clearing the six references before choosing a view makes captureObjectiveEditor skip fields
     * that belong to a view no longer shown.
     */
    private void initObjectives(int left, int top) {
        objectiveIdField = null;
        objectiveTargetField = null;
        objectiveAmountField = null;
        objectiveStageField = null;
        objectiveSearchField = null;
        objectiveRangeField = null;
        if (!objectiveEditorOpen) {
            initObjectiveOverview(left, top);
            return;
        }
        initObjectiveConfiguration(left, top);
    }

    /**
     * Lists the saved objectives as buttons, five per page. Clicking one opens either its editor
     * or the kill-or-spare wizard.
     */
    private void initObjectiveOverview(int left, int top) {
        int y = top + 68;
        label(left, y, "Parcours de la quête", 0xFFFFFFFF);
        label(left, y + 16, form.orderedSteps
            ? "Les étapes se débloquent une par une dans l'ordre affiché."
            : "Mode libre : plusieurs objectifs peuvent progresser en même temps.", 0xFFB7E6FF);
        // The toggle changes the JSON shape: ordered mode writes a steps array grouped by stage,
        // free mode a flat objectives array with stage fields.
        checkbox(left, y + 38, 190, "Progression étape par étape", form.orderedSteps, this::setOrderedSteps);
        method_37063(class_4185.method_46430(class_2561.method_43470("+ Ajouter l'étape suivante"), button -> beginObjectiveCreation())
            .method_46434(left + 206, y + 38, 196, FIELD_HEIGHT).method_46431());

        // Clamps the scroll offset after removals. With 12 objectives the largest offset is 12 - 5
        // = 7, so a stale offset of 10 becomes 7.
        int visibleRows = 5;
        objectiveListOffset = Math.min(objectiveListOffset, Math.max(0, form.objectives.size() - visibleRows));
        for (int row = 0; row < Math.min(visibleRows, form.objectives.size() - objectiveListOffset); row++) {
            int index = objectiveListOffset + row;
            ObjectiveDraft objective = form.objectives.get(index);
            // Ordered mode numbers rows by stage, so objectives that share a stage show the same
            // "Étape" number. Free mode numbers them by list position.
            String prefix = form.orderedSteps ? "Étape " + (objective.stage + 1) : "Objectif " + (index + 1);
            // Targets that are not valid identifiers, such as a wait_time keyword, get no detail
            // suffix.
            class_2960 targetId = class_2960.method_12829(objective.target);
            String detail = targetId == null ? "" : " · " + pickerDisplayName(pickerKindFor(objective.type), targetId);
            String summary = prefix + "  |  " + objectiveDisplayName(objective) + detail;
            method_37063(class_4185.method_46430(class_2561.method_43470(field_22793.method_27523(summary, 482)),
                    button -> selectObjective(index))
                .method_46434(left, y + 68 + row * 24, 492, 21).method_46431());
            label(left + 498, y + 74 + row * 24, "›", 0xFFB7E6FF);
        }

        // Paging steps by five and clamps at both ends. From offset 0 with 12 objectives, "▶"
        // gives min(7, 5) = 5, then min(7, 10) = 7.
        class_4185 previous = method_37063(class_4185.method_46430(class_2561.method_43470("◀"), button -> {
            objectiveListOffset = Math.max(0, objectiveListOffset - visibleRows);
            rebuild();
        }).method_46434(left, y + 192, 84, 18).method_46431());
        previous.field_22763 = objectiveListOffset > 0;
        class_4185 next = method_37063(class_4185.method_46430(class_2561.method_43470("▶"), button -> {
            objectiveListOffset = Math.min(Math.max(0, form.objectives.size() - visibleRows), objectiveListOffset + visibleRows);
            rebuild();
        }).method_46434(left + 90, y + 192, 84, 18).method_46431());
        next.field_22763 = objectiveListOffset + visibleRows < form.objectives.size();
        label(left + 190, y + 196, form.objectives.size() + " étape(s) configurée(s) · cliquez pour modifier.", 0xFFAAAAAA);
    }

    /**
     * Shows only the fields the chosen action uses. Hidden fields keep their editor strings ("1",
     * "2000", "16" by default), so upsertObjective still finds valid numbers for them.
     */
    private void initObjectiveConfiguration(int left, int top) {
        int y = top + 68;
        String type = currentObjectiveType();
        // For a new ordered objective the heading shows the stage it will get, nextOrderedStage()
        // + 1 in 1-based form.
        String heading = (selectedObjective >= 0 ? "Modifier " : "Configurer ")
            + (form.orderedSteps ? "l'étape " + ((selectedObjective >= 0 ? form.objectives.get(selectedObjective).stage : nextOrderedStage()) + 1) : "un objectif");
        label(left, y, heading, 0xFFFFFFFF);
        label(left, y + 15, objectiveTypeHelp(type), 0xFFB7E6FF);

        objectiveIdField = field(left, y + 38, 190, "Nom interne (automatique/modifiable)", objectiveEditor.id, 96);
        String typeButtonLabel = field_22793.method_27523("Type : " + objectiveTypeDisplay(currentObjectiveType()), 210);
        method_37063(class_4185.method_46430(class_2561.method_43470(typeButtonLabel), button -> openObjectiveTypePicker())
            .method_46434(left + 200, y + 38, 320, FIELD_HEIGHT).method_46431());
        label(left + 200, y + 26, "Action (cliquer pour changer)", 0xFFCCCCCC);

        // wait_time has a text target with no picker, so its "Choisir…" button is built but its
        // field_22763 flag is false.
        boolean usesTarget = pickerKindFor(currentObjectiveType()) != PickerKind.NONE || "wait_time".equals(currentObjectiveType());
        if (usesTarget) {
            objectiveTargetField = field(left, y + 82, 400, targetLabel(), objectiveEditor.target, 256);
            class_4185 browseTarget = method_37063(class_4185.method_46430(class_2561.method_43470("Choisir…"),
                    button -> openObjectiveTargetPicker())
                .method_46434(left + 410, y + 82, 110, FIELD_HEIGHT).method_46431());
            browseTarget.field_22763 = pickerKindFor(currentObjectiveType()) != PickerKind.NONE;
        }

        if (objectiveUsesAmount(type)) {
            objectiveAmountField = field(left, y + 126, 120, objectiveAmountLabel(type), objectiveEditor.amount, 10);
        }
        // The stage field appears only in free mode. Ordered mode takes the stage from the list
        // position (new objectives go after the last stage).
        if (!form.orderedSteps) {
            objectiveStageField = field(left + 132, y + 126, 100, "Groupe/étape", objectiveEditor.stage, 6);
        }
        boolean usesStructureSearch = "escort_entity".equals(currentObjectiveType())
            || "reach_structure".equals(currentObjectiveType());
        boolean usesCompletionRange = usesStructureSearch
            || "break_block".equals(currentObjectiveType())
            || "detonate_tnt".equals(currentObjectiveType())
            || "place_block".equals(currentObjectiveType());
        // The optional numeric fields fill the row from left to right. In ordered mode they start
        // where the stage field would otherwise be.
        int advancedX = form.orderedSteps ? left + 132 : left + 242;
        if (usesStructureSearch) {
            objectiveSearchField = field(advancedX, y + 126, 130, "Rayon de recherche", objectiveEditor.searchRadius, 8);
            advancedX += 142;
        }
        if (usesCompletionRange) {
            objectiveRangeField = field(advancedX, y + 126, 120, "Distance de validation", objectiveEditor.completionRange, 8);
        }

        // In ordered mode the checkbox shows as checked and its field_22763 flag is false, because
        // ordered objectives are forced mandatory.
        int optionsY = y + 170;
        class_4185 mandatoryButton = checkbox(left, optionsY, 124, "Obligatoire",
            form.orderedSteps || objectiveMandatory, value -> {
                if (!form.orderedSteps) {
                    objectiveMandatory = value;
                }
            });
        mandatoryButton.field_22763 = !form.orderedSteps;
        int optionX = left + 132;
        // These two flags apply only to kill_entity objectives. Other types keep whatever values
        // the flags already hold.
        if ("kill_entity".equals(type)) {
            checkbox(optionX, optionsY, 130, "Après le choix Attaquer", objectiveAttackOnly,
                value -> objectiveAttackOnly = value);
            optionX += 138;
            checkbox(optionX, optionsY, 120, "Cible générée seule", objectiveThreatOnly,
                value -> objectiveThreatOnly = value);
            optionX += 128;
        }
        // Captures the typed fields before toggling, because rebuild recreates them from
        // objectiveEditor.
        class_4185 afterButton = method_37063(class_4185.method_46430(
                class_2561.method_43470(objectiveAutoAdvance ? "Suite : auto" : "Suite : donneur"), button -> {
                    captureObjectiveEditor();
                    objectiveAutoAdvance = !objectiveAutoAdvance;
                    // Dialogue stored for this objective is not deleted when auto-advance is
                    // turned on. The status only warns that it is skipped in that mode.
                    if (objectiveAutoAdvance && selectedObjective >= 0) {
                        String objectiveId = form.objectives.get(selectedObjective).id;
                        if (form.objectiveCompletionLines.containsKey(objectiveId)
                                || form.objectiveDialogues.containsKey(objectiveId)) {
                            setStatus("Le dialogue intermédiaire est conservé, mais ne sera joué qu'en mode retour au donneur.", false);
                        }
                    }
                    rebuild();
                }).method_46434(left + 398, optionsY, 122, FIELD_HEIGHT).method_46431());
        // Auto-advance can be toggled only in ordered mode, and never for a return_to_quest_giver
        // step.
        afterButton.field_22763 = form.orderedSteps && !"return_to_quest_giver".equals(type);

        // Between-step dialogue is keyed by objective id, so a new objective has none until it is
        // saved.
        int dialogueCount = selectedObjective >= 0
            ? form.objectiveDialogues.getOrDefault(form.objectives.get(selectedObjective).id, List.of()).size()
            : 0;
        class_4185 objectiveDialogueButton = method_37063(class_4185.method_46430(
                class_2561.method_43470("Dialogue après cette étape (" + dialogueCount + ")…"), button -> openObjectiveDialogueEditor())
            .method_46434(left, y + 194, 260, FIELD_HEIGHT).method_46431());
        // Enabled only for a saved objective that waits for the quest giver, matching the hint
        // drawn beside it.
        objectiveDialogueButton.field_22763 = selectedObjective >= 0 && !objectiveAutoAdvance;
        label(left + 270, y + 200, selectedObjective >= 0
            ? (objectiveAutoAdvance ? "Dialogue désactivé en progression automatique." : "Joué avant le déblocage de la suite.")
            : "Enregistrez d'abord une nouvelle étape.", 0xFFAAAAAA);

        method_37063(class_4185.method_46430(class_2561.method_43470(selectedObjective >= 0 ? "Enregistrer les modifications" : "Ajouter cette étape"),
                button -> upsertObjective())
            .method_46434(left, y + 218, 190, FIELD_HEIGHT).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Annuler"), button -> cancelObjectiveEditing())
            .method_46434(left + 198, y + 218, 90, FIELD_HEIGHT).method_46431());
        class_4185 remove = method_37063(class_4185.method_46430(class_2561.method_43470("Supprimer"),
                button -> removeObjective())
            .method_46434(left + 296, y + 218, 90, FIELD_HEIGHT).method_46431());
        remove.field_22763 = selectedObjective >= 0;
        class_4185 moveUp = method_37063(class_4185.method_46430(class_2561.method_43470("↑ Avant"),
                button -> moveObjective(-1))
            .method_46434(left + 394, y + 218, 60, FIELD_HEIGHT).method_46431());
        // Ordered mode moves whole stages, so "before" needs a stage above 0. Free mode moves list
        // positions, so it needs an index above 0.
        moveUp.field_22763 = selectedObjective >= 0 && (form.orderedSteps ? form.objectives.get(selectedObjective).stage > 0 : selectedObjective > 0);
        class_4185 moveDown = method_37063(class_4185.method_46430(class_2561.method_43470("↓ Après"),
                button -> moveObjective(1))
            .method_46434(left + 460, y + 218, 60, FIELD_HEIGHT).method_46431());
        moveDown.field_22763 = selectedObjective >= 0 && (form.orderedSteps ? form.objectives.get(selectedObjective).stage < maxOrderedStage() : selectedObjective < form.objectives.size() - 1);
    }

    /**
     * The opening lines and exchanges are edited in separate screens. Only the reward and
     * already-done lines are plain fields here.
     */
    private void initDialogue(int left, int top) {
        introField = null;
        returnField = null;
        label(left, top + 70, "Conversations du donneur de quête", 0xFFFFFFFF);
        label(left, top + 86, "Première réplique, puis réponses proposées au joueur.", 0xFFB7E6FF);
        method_37063(class_4185.method_46430(
                class_2561.method_43470("Début de quête · " + form.offerDialogue.size() + " échange(s)…"),
                button -> openQuestStartDialogueEditor())
            .method_46434(left, top + 108, 520, 24).method_46431());
        method_37063(class_4185.method_46430(
                class_2561.method_43470("Fin de quête · " + form.returnDialogue.size() + " échange(s)…"),
                button -> openQuestEndDialogueEditor())
            .method_46434(left, top + 140, 520, 24).method_46431());
        // Both lines are read back into form only by commitPage while DIALOGUE is the current
        // page.
        rewardDialogueField = field(left, top + 188, 520, "Réplique au moment de donner la récompense", form.rewardLine, 2048);
        doneField = field(left, top + 232, 520, "Réplique si la quête est déjà terminée", form.doneLine, 2048);
    }

    /**
     * Two columns: the threat editor on the left, and on the right a seven-row list of saved
     * threats with its dialogue button.
     */
    private void initThreats(int left, int top) {
        int y = top + 68;
        threatEntityField = field(left, y, 216, "Mob à générer", threatEditor.entity, 256);
        method_37063(class_4185.method_46430(class_2561.method_43470("…"), button -> openThreatEntityPicker())
            .method_46434(left + 220, y, 30, FIELD_HEIGHT).method_46431());
        threatCountField = field(left + 260, y, 70, "Nombre", threatEditor.count, 5);
        threatNameField = field(left, y + 36, 210, "Nom affiché", threatEditor.name, 256);
        threatHealthField = field(left + 220, y + 36, 110, "Points de vie", threatEditor.maxHealth, 12);
        threatStructureField = field(left, y + 72, 216, "Structure d'apparition", threatEditor.structure, 256);
        method_37063(class_4185.method_46430(class_2561.method_43470("…"), button -> openThreatStructurePicker())
            .method_46434(left + 220, y + 72, 30, FIELD_HEIGHT).method_46431());
        // The stage is entered 1-based. readThreatDraft subtracts one, so "1" means stage 0.
        threatStageField = field(left + 260, y + 72, 70, "Étape (1+)", threatEditor.stage, 6);
        threatAttackChoiceField = field(left, y + 108, 160, "Texte du choix Attaquer", threatEditor.attackChoiceLabel, 512);
        threatSpareChoiceField = field(left + 170, y + 108, 160, "Texte du choix Épargner", threatEditor.spareChoiceLabel, 512);
        // The Attack and Spare labels are read only for spare threats, so both fields receive
        // threatSpare through method_1888.
        threatAttackChoiceField.method_1888(threatSpare);
        threatSpareChoiceField.method_1888(threatSpare);
        // The search radius is shared by all threat kinds, with a default of 4000 from
        // ThreatEditorState.
        threatSearchRadiusField = field(left, y + 144, 82, "Rayon rech.", threatEditor.searchRadius, 8);
        checkbox(left + 92, y + 144, 96, "Surbrillance", threatGlow, value -> threatGlow = value);
        checkbox(left + 194, y + 144, 96, "À l'activation", threatSpawnOnAccept, value -> threatSpawnOnAccept = value);
        // Switching the spare mode rebuilds the page, so the typed threat fields are captured
        // first and shown again.
        checkbox(left, y + 168, 180, "Choix : tuer ou épargner", threatSpare, value -> {
            captureThreatEditor();
            threatSpare = value;
            rebuild();
        });
        // Saving a threat also creates or updates the kill_entity objective for its stage and
        // entity.
        method_37063(class_4185.method_46430(class_2561.method_43470(selectedThreat >= 0 ? "Mettre à jour" : "Ajouter la cible"),
                button -> upsertThreat())
            .method_46434(left, y + 190, 132, FIELD_HEIGHT).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Nouvelle"), button -> clearThreatDraft())
            .method_46434(left + 138, y + 190, 76, FIELD_HEIGHT).method_46431());
        class_4185 remove = method_37063(class_4185.method_46430(class_2561.method_43470("Supprimer"), button -> removeThreat())
            .method_46434(left + 220, y + 190, 110, FIELD_HEIGHT).method_46431());
        remove.field_22763 = selectedThreat >= 0;

        int listX = left + 338;
        // Same clamping as the objective list, with seven rows: 10 threats and a stale offset of 7
        // become min(7, 3) = 3.
        threatListOffset = Math.min(threatListOffset, Math.max(0, form.threats.size() - 7));
        for (int row = 0; row < Math.min(7, form.threats.size() - threatListOffset); row++) {
            int index = threatListOffset + row;
            ThreatDraft threat = form.threats.get(index);
            // Stages are shown 1-based, matching the stage field of the editor.
            String summary = (index + 1) + ". " + threat.count + "× " + threat.entity + " · étape " + (threat.stage + 1);
            method_37063(class_4185.method_46430(class_2561.method_43470(field_22793.method_27523(summary, 172)),
                    button -> selectThreat(index))
                .method_46434(listX, y + row * 22, 182, FIELD_HEIGHT).method_46431());
        }
        // The editor is captured before paging so that a half-typed threat survives the relayout.
        class_4185 previous = method_37063(class_4185.method_46430(class_2561.method_43470("◀"), button -> {
            captureThreatEditor();
            threatListOffset = Math.max(0, threatListOffset - 7);
            rebuild();
        }).method_46434(listX, y + 156, 88, 18).method_46431());
        previous.field_22763 = threatListOffset > 0;
        class_4185 next = method_37063(class_4185.method_46430(class_2561.method_43470("▶"), button -> {
            captureThreatEditor();
            threatListOffset = Math.min(Math.max(0, form.threats.size() - 7), threatListOffset + 7);
            rebuild();
        }).method_46434(listX + 94, y + 156, 88, 18).method_46431());
        next.field_22763 = threatListOffset + 7 < form.threats.size();

        // The count shown is the stored dialogue of the selected threat. With no selection the
        // button's field_22763 flag is false.
        class_4185 dialogueButton = method_37063(class_4185.method_46430(
                class_2561.method_43470(selectedThreat >= 0 ? "Dialogues (" + form.threats.get(selectedThreat).dialogue.size() + ")…" : "Dialogues…"),
                button -> openThreatDialogueEditor())
            .method_46434(listX, y + 180, 182, FIELD_HEIGHT).method_46431());
        dialogueButton.field_22763 = selectedThreat >= 0;

        // The hint follows the rule in readThreatDraft: a spare threat must sit on the last stage.
        label(left, y + 216, threatSpare
            ? "L'épargne termine la quête : utilisez ce choix uniquement sur la dernière étape."
            : "L'objectif de combat lié est créé et actualisé automatiquement.", 0xFFB7E6FF);
    }

    /**
     * Two columns of quest links and requirements, 252 px wide. Each linked field has a picker
     * button in the last 24 px.
     */
    private void initFlow(int left, int top) {
        int half = 252;
        // The "…" pickers write straight into form, so commitPage runs first inside
        // openQuestPicker to keep the other typed fields.
        nextField = field(left, top + 68, half - 28, "Quête suivante", form.next, 256);
        method_37063(class_4185.method_46430(class_2561.method_43470("…"), button -> openQuestPicker(
                "Choisir la quête suivante", id -> form.next = id))
            .method_46434(left + half - 24, top + 68, 24, FIELD_HEIGHT).method_46431());
        killNextField = field(left + 268, top + 68, half - 28, "Suite après attaque", form.nextKill, 256);
        method_37063(class_4185.method_46430(class_2561.method_43470("…"), button -> openQuestPicker(
                "Choisir la suite après attaque", id -> form.nextKill = id))
            .method_46434(left + 268 + half - 24, top + 68, 24, FIELD_HEIGHT).method_46431());

        spareNextField = field(left, top + 110, half - 28, "Suite après épargne", form.nextSpare, 256);
        method_37063(class_4185.method_46430(class_2561.method_43470("…"), button -> openQuestPicker(
                "Choisir la suite après épargne", id -> form.nextSpare = id))
            .method_46434(left + half - 24, top + 110, 24, FIELD_HEIGHT).method_46431());
        requiredQuestsField = field(left + 268, top + 110, half - 28, "Quêtes requises (séparées par ,)",
            form.requiredQuests, 2048);
        // Adds to the comma list rather than replacing it. appendCsvValue skips an id that is
        // already listed.
        method_37063(class_4185.method_46430(class_2561.method_43470("+"), button -> openQuestPicker(
                "Ajouter une quête requise", id -> form.requiredQuests = appendCsvValue(form.requiredQuests, id)))
            .method_46434(left + 268 + half - 24, top + 110, 24, FIELD_HEIGHT).method_46431());

        // Comma-separated text. addCsv splits it, drops blank parts and trims the rest when the
        // JSON is built.
        requiredAdvancementsField = field(left, top + 152, half, "Progrès requis", form.requiredAdvancements, 2048);
        requiredTraitsField = field(left + 268, top + 152, half, "Traits requis", form.requiredTraits, 2048);

        acceptTraitsField = field(left, top + 194, half, "Traits à l'acceptation", form.acceptTraits, 2048);
        completeTraitsField = field(left + 268, top + 194, half, "Traits à la réussite", form.completeTraits, 2048);
        label(left, top + 232, "Les identifiants de quêtes et progrès doivent être complets : namespace:nom.", 0xFFAAAAAA);
    }

    /**
     * The XP field writes to form.xp through captureRewardEditor. The item and count fields hold
     * pending text until "Ajouter" or "Mettre à jour".
     */
    private void initRewards(int left, int top) {
        xpField = field(left, top + 74, 150, "Expérience", form.xp, 10);
        // Filled from the pending strings, not from form, so a picked or selected item shows up
        // after the rebuild.
        rewardItemField = field(left, top + 122, 268, "Objet (namespace:id)", draftRewardItem(), 256);
        method_37063(class_4185.method_46430(class_2561.method_43470("…"), button -> openRewardItemPicker())
            .method_46434(left + 272, top + 122, 28, FIELD_HEIGHT).method_46431());
        rewardCountField = field(left + 310, top + 122, 90, "Quantité", draftRewardCount(), 10);
        method_37063(class_4185.method_46430(class_2561.method_43470(selectedReward >= 0 ? "Mettre à jour" : "Ajouter"), button -> upsertReward())
            .method_46434(left + 410, top + 122, 110, FIELD_HEIGHT).method_46431());
        class_4185 removeReward = method_37063(class_4185.method_46430(class_2561.method_43470("Supprimer"), button -> removeReward())
            .method_46434(left + 410, top + 148, 110, FIELD_HEIGHT).method_46431());
        removeReward.field_22763 = selectedReward >= 0;
        // Five rows per page. The offset is clamped like the other lists, to size - 5 at most and
        // 0 at least.
        rewardListOffset = Math.min(rewardListOffset, Math.max(0, form.rewardItems.size() - 5));
        for (int row = 0; row < Math.min(5, form.rewardItems.size() - rewardListOffset); row++) {
            int index = rewardListOffset + row;
            RewardDraft reward = form.rewardItems.get(index);
            method_37063(class_4185.method_46430(class_2561.method_43470((index + 1) + ". " + reward.item + " × " + reward.count),
                    button -> selectReward(index))
                .method_46434(left, top + 174 + row * 22, 400, FIELD_HEIGHT).method_46431());
        }
        // Captures the pending reward and the XP before paging, since the relayout rebuilds those
        // fields.
        class_4185 previousRewards = method_37063(class_4185.method_46430(class_2561.method_43470("◀ précédentes"),
                button -> {
                    captureRewardEditor();
                    rewardListOffset = Math.max(0, rewardListOffset - 5);
                    rebuild();
                })
            .method_46434(left + 410, top + 174, 110, FIELD_HEIGHT).method_46431());
        previousRewards.field_22763 = rewardListOffset > 0;
        class_4185 nextRewards = method_37063(class_4185.method_46430(class_2561.method_43470("suivantes ▶"),
                button -> {
                    captureRewardEditor();
                    rewardListOffset = Math.min(Math.max(0, form.rewardItems.size() - 5), rewardListOffset + 5);
                    rebuild();
                })
            .method_46434(left + 410, top + 196, 110, FIELD_HEIGHT).method_46431());
        nextRewards.field_22763 = rewardListOffset + 5 < form.rewardItems.size();
        label(left, top + 284, "Les enchantements et récompenses bonus peuvent être ajoutés dans JSON avancé.", 0xFFAAAAAA);
    }

    /**
     * The editor is filled from form.generatedJson. That text is regenerated from the guided
     * drafts first unless it has been edited by hand.
     */
    private void initJson(int left, int top, int panelWidth, int panelHeight) {
        // Returning to this tab after a guided edit replaces the text shown, because the guided
        // mutators clear advancedDirty.
        if (!advancedDirty) {
            form.generatedJson = generateJson();
        }
        // The editor keeps at least 70 px of height. The extra 130 px are taken by the header, the
        // regenerate button and the footer.
        int editorHeight = Math.max(70, panelHeight - 130);
        jsonEditor = new class_7529(field_22793, left, top + 66, panelWidth, editorHeight,
            class_2561.method_43470("JSON de la quête"), class_2561.method_43470("JSON complet"));
        jsonEditor.method_44402(1_000_000);
        jsonEditor.method_44400(form.generatedJson);
        // Each change stores the text, marks it as hand-edited and shows a syntax status. Invalid
        // JSON is kept, not rejected.
        jsonEditor.method_44401(value -> {
            form.generatedJson = value;
            advancedDirty = true;
            validateJsonLocally(value);
        });
        method_37063(jsonEditor);
        // Clears advancedDirty before regenerating, so rebuild shows the guided result and not the
        // previous hand edit.
        method_37063(class_4185.method_46430(class_2561.method_43470("Régénérer depuis le formulaire"), button -> {
            advancedDirty = false;
            form.generatedJson = generateJson();
            rebuild();
            setStatus("JSON régénéré depuis les champs guidés.", true);
        }).method_46434(left, top + 70 + editorHeight, Math.min(230, panelWidth), FIELD_HEIGHT).method_46431());
        // The hint is drawn only when there is room beside the 230 px button.
        if (panelWidth >= 470) {
            label(left + 240, top + 76 + editorHeight, "Mode avancé : toutes les clés documentées sont acceptées.", 0xFFAAAAAA);
        }
    }

    /**
     * Copies the current page into the form, then relayouts on the target page. Compact screens
     * stay on the JSON page.
     */
    private void switchPage(Page target) {
        if (isCompact() && target != Page.JSON) {
            setStatus("Le formulaire guidé requiert au moins 540 × 350 pixels. Réduisez l'échelle GUI de Minecraft.", false);
            return;
        }
        // Computed before commitPage and rebuild, which could otherwise change page and the editor
        // state it depends on.
        boolean leavingAdvancedJson = page == Page.JSON && advancedDirty && target != Page.JSON;
        commitPage();
        page = target;
        rebuild();
        if (leavingAdvancedJson) {
            setStatus("Le JSON avancé reste prioritaire. Utilisez « Régénérer depuis le formulaire » pour appliquer les champs guidés.", false);
        }
    }

    /**
     * Reads only the widgets of the page being left. The other pages already stored their values
     * when they were left, or through their own buttons.
     */
    private void commitPage() {
        switch (page) {
            case GENERAL -> {
                // value() turns a missing field into an empty string, so these assignments need
                // the GENERAL widgets to have been built.
                form.namespace = value(namespaceField);
                form.name = value(nameField);
                form.title = value(titleField);
                form.summary = value(summaryField);
            }
            case OBJECTIVES -> captureObjectiveEditor();
            case THREATS -> captureThreatEditor();
            case DIALOGUE -> {
                form.rewardLine = value(rewardDialogueField);
                form.doneLine = value(doneField);
            }
            case FLOW -> {
                form.next = value(nextField);
                form.nextKill = value(killNextField);
                form.nextSpare = value(spareNextField);
                form.requiredQuests = value(requiredQuestsField);
                form.requiredAdvancements = value(requiredAdvancementsField);
                form.requiredTraits = value(requiredTraitsField);
                form.acceptTraits = value(acceptTraitsField);
                form.completeTraits = value(completeTraitsField);
            }
            case REWARDS -> captureRewardEditor();
            // The editor may not exist yet on the first commit, and then generatedJson is left as
            // it is.
            case JSON -> {
                if (jsonEditor != null) form.generatedJson = jsonEditor.method_44405();
            }
            default -> {
            }
        }
    }

    /**
     * Checks run cheapest first: the identifier, then threat links and XP (guided mode only), then
     * JSON syntax. The first failure sets a red status and stops before anything is sent.
     */
    private void save() {
        commitPage();
        // Builds namespace:name from the trimmed fields. With the defaults this gives
        // customquests:nouvelle_quete.
        class_2960 questId = class_2960.method_12829(form.namespace.trim() + ":" + form.name.trim());
        // A slash is refused even when the identifier parses, so the name stays a single file name
        // with no folder.
        if (questId == null || form.name.contains("/")) {
            setStatus("Identifiant invalide. Exemple : monpack:chasse_aux_zombies", false);
            return;
        }
        // Hand-edited JSON is sent as typed. Otherwise a fresh generation is taken, so the latest
        // committed fields are included.
        String json = advancedDirty ? form.generatedJson : generateJson();
        // The link and XP checks apply to the guided form. Hand-edited JSON is left to the
        // server's validation.
        if (!advancedDirty) {
            try {
                validateGuidedThreatLinks();
            } catch (IllegalArgumentException exception) {
                setStatus(exception.getMessage(), false);
                return;
            }
        }
        // An empty XP is accepted here and becomes 0 in generateJson. "-5" or "abc" are rejected,
        // though nonNegativeInt would turn them into 0.
        if (!advancedDirty && !form.xp.isBlank()) {
            try {
                if (Integer.parseInt(form.xp.trim()) < 0) throw new NumberFormatException();
            } catch (NumberFormatException exception) {
                setStatus("La récompense d'expérience doit être un entier positif ou zéro.", false);
                return;
            }
        }
        // Only the syntax and an object root are checked locally. "[]" or a bare string are
        // rejected with the parser's message.
        try {
            if (!JsonParser.parseString(json).isJsonObject()) {
                throw new IllegalArgumentException("la racine doit être un objet");
            }
        } catch (Exception exception) {
            setStatus("JSON invalide : " + exception.getMessage(), false);
            return;
        }
        // Set before sending, so the rebuild at the end shows the pending label. It is cleared
        // again if sending throws or when the server answers.
        waitingForServer = true;
        setStatus("Validation et rechargement côté serveur…", true);
        try {
            ClientQuestCreatorNetworking.save(questId, json, overwrite);
        } catch (Exception exception) {
            waitingForServer = false;
            setStatus(exception.getMessage(), false);
        }
        rebuild();
    }

    /** Appelé lorsque le serveur a validé ou rejeté l'enregistrement. */
    public void handleServerResult(boolean success, String message, String path) {
        // Clears the pending flag first, so the save button becomes usable again after a failed
        // save.
        waitingForServer = false;
        setStatus(message + (success && !path.isBlank() ? "  Fichier : " + path : ""), success);
        rebuild();
    }

    /**
     * Serialises the guided form. Optional sections (dialogue, flow, requires, traits, threats,
     * structure_search) are added only when they have content, while "rewards" is written even
     * when empty.
     */
    private String generateJson() {
        // Commits the current page unless it is the JSON page, whose text must not be read back
        // into the guided form.
        commitSafeNonNullPage();
        JsonObject root = new JsonObject();
        root.addProperty("title", form.title.trim());
        root.addProperty("summary", form.summary.trim());

        // The opening lines are trimmed strings, and the multi-choice exchanges become arrays of
        // choice/line pairs.
        JsonObject dialogue = new JsonObject();
        addIfNotBlank(dialogue, "intro", form.intro);
        addIfNotBlank(dialogue, "return", form.returnLine);
        addIfNotBlank(dialogue, "reward", form.rewardLine);
        addIfNotBlank(dialogue, "done", form.doneLine);
        addDialogueSteps(dialogue, "offer", form.offerDialogue);
        addDialogueSteps(dialogue, "return_steps", form.returnDialogue);
        // Gson's JsonObject size counts the properties that were added, so an all-blank dialogue
        // section is left out.
        if (dialogue.size() > 0) root.add("dialogue", dialogue);

        JsonObject flow = new JsonObject();
        addIfNotBlank(flow, "next", form.next);
        addIfNotBlank(flow, "on_kill", form.nextKill);
        addIfNotBlank(flow, "on_spare", form.nextSpare);
        if (flow.size() > 0) root.add("flow", flow);

        JsonObject requires = new JsonObject();
        addCsv(requires, "quests", form.requiredQuests);
        addCsv(requires, "advancements", form.requiredAdvancements);
        addCsv(requires, "traits", form.requiredTraits);
        if (requires.size() > 0) root.add("requires", requires);
        JsonObject traits = new JsonObject();
        addCsv(traits, "accept", form.acceptTraits);
        addCsv(traits, "complete", form.completeTraits);
        if (traits.size() > 0) root.add("traits", traits);

        // In ordered mode the objectives of one stage are grouped. A TreeMap keeps the stages
        // ascending, so stages 0, 1, 1, 2 give three steps, the second of them a parallel step
        // named etape_2.
        if (form.orderedSteps) {
            JsonArray steps = new JsonArray();
            Map<Integer, List<ObjectiveDraft>> objectivesByStage = new TreeMap<>();
            for (ObjectiveDraft draft : form.objectives) {
                objectivesByStage.computeIfAbsent(draft.stage, ignored -> new ArrayList<>()).add(draft);
            }
            for (var entry : objectivesByStage.entrySet()) {
                List<ObjectiveDraft> stageObjectives = entry.getValue();
                // A lone objective is written directly as the step, without a wrapper or stage
                // fields.
                if (stageObjectives.size() == 1) {
                    steps.add(objectiveToJson(stageObjectives.get(0), false));
                } else {
                    // Plusieurs objectifs d'une même étape sont regroupés dans une étape parallèle.
                    JsonObject step = new JsonObject();
                    step.addProperty("id", "etape_" + (entry.getKey() + 1));
                    JsonArray parallelObjectives = new JsonArray();
                    for (ObjectiveDraft draft : stageObjectives) parallelObjectives.add(objectiveToJson(draft, false));
                    step.add("objectives", parallelObjectives);
                    steps.add(step);
                }
            }
            root.add("steps", steps);
        } else {
            // Free mode writes a flat array in list order, each objective carrying its own
            // mandatory, sequential and stage fields.
            JsonArray objectives = new JsonArray();
            for (ObjectiveDraft draft : form.objectives) objectives.add(objectiveToJson(draft, true));
            root.add("objectives", objectives);
        }

        // Threat rows are written as they are. Their matching kill objectives were already added
        // by synchronizeThreatKillObjective.
        if (!form.threats.isEmpty()) {
            JsonArray threats = new JsonArray();
            for (ThreatDraft threat : form.threats) threats.add(threat.toJson());
            root.add("threats", threats);
        }
        // Dès qu'une structure est visée, la recherche s'élargit automatiquement si la première échoue.
        boolean usesStructureSearch = form.objectives.stream().anyMatch(objective -> objective != null
                && ("escort_entity".equals(objective.type) || "reach_structure".equals(objective.type))
                && objective.target != null && !objective.target.isBlank())
            || form.threats.stream().anyMatch(threat -> threat != null && threat.structure != null
                && !threat.structure.isBlank());
        // The search settings are fixed values, not form fields. The JSON tab is the place to tune
        // them.
        if (usesStructureSearch) {
            JsonObject structureSearch = new JsonObject();
            structureSearch.addProperty("structure_failure_policy", "expand_search");
            structureSearch.addProperty("max_search_radius", 12_000);
            structureSearch.addProperty("search_radius_multiplier", 2.0);
            structureSearch.addProperty("max_search_expansions", 2);
            root.add("structure_search", structureSearch);
        }

        // XP parsing falls back to 0 and clamps negatives, so a value of 0 leaves out the xp key
        // but keeps an empty "rewards" object.
        JsonObject rewards = new JsonObject();
        int xp = nonNegativeInt(form.xp, 0);
        if (xp > 0) rewards.addProperty("xp", xp);
        JsonObject items = new JsonObject();
        // Items become keys of a JSON object. upsertReward refuses duplicate ids, so no entry
        // overwrites another.
        for (RewardDraft reward : form.rewardItems) items.addProperty(reward.item, reward.count);
        if (items.size() > 0) rewards.add("items", items);
        root.add("rewards", rewards);

        // Pretty-printed through the shared GSON instance.
        return GSON.toJson(root);
    }

    /**
     * Used by generateJson, so regenerating while the JSON tab is open keeps the hand-edited text
     * and does not read it back into the form.
     */
    private void commitSafeNonNullPage() {
        if (page == Page.JSON) {
            // Le contenu avancé est prioritaire ; la régénération est une action explicite.
            return;
        }
        commitPage();
    }

    /**
     * Validates the editor and stores the objective, as a new one or in place of the selected one.
     * It then carries dialogue over when the id changes, removes the generated return-step
     * objective, renumbers the stages and closes the editor. A validation error leaves
     * form.objectives unchanged and shows a red status.
     */
    private void upsertObjective() {
        try {
            captureObjectiveEditor();
            // Both ids are read before the draft replaces the selected entry, because the renaming
            // steps below need the old values.
            String previousObjectiveId = selectedObjective >= 0 ? form.objectives.get(selectedObjective).id : "";
            String previousReturnId = selectedObjective >= 0 ? returnObjectiveId(previousObjectiveId) : "";
            // Ordered mode keeps the stage of the edited objective, or appends after the last
            // stage. Free mode parses the 0-based group field, where "0" is valid.
            int stage = form.orderedSteps
                ? (selectedObjective >= 0 ? form.objectives.get(selectedObjective).stage : nextOrderedStage())
                : requiredNonNegativeInt(objectiveEditor.stage, "Étape");
            // The amount, radius and range are parsed even when their fields are hidden. The
            // hidden defaults ("1", "2000", "16") pass, but a blank in a visible field is rejected
            // here.
            ObjectiveDraft draft = new ObjectiveDraft(
                required(objectiveEditor.id, "ID objectif"), currentObjectiveType(),
                objectiveEditor.target, requiredPositiveInt(objectiveEditor.amount, "Quantité"), stage,
                requiredPositiveInt(objectiveEditor.searchRadius, "Rayon de recherche"),
                requiredPositiveInt(objectiveEditor.completionRange, "Portée de fin"),
                form.orderedSteps || objectiveMandatory, form.orderedSteps, objectiveAttackOnly, objectiveThreatOnly,
                objectiveAutoAdvance);
            // Types that target an entity, block, item or structure need a parseable identifier.
            // wait_time and the targetless types skip this check.
            if (targetRequired(draft.type) && class_2960.method_12829(draft.target) == null) {
                throw new IllegalArgumentException("La cible doit être un identifiant namespace:id.");
            }
            // Ids must be unique, because the dialogue maps and the generated return objective are
            // keyed by id. Only the entry being edited is excluded from the check.
            for (int i = 0; i < form.objectives.size(); i++) {
                if (i != selectedObjective && form.objectives.get(i).id.equals(draft.id)) {
                    throw new IllegalArgumentException("Cet ID objectif existe déjà.");
                }
            }
            // An edit keeps its list slot, and a new objective is appended. normalizeOrderedStages
            // then sorts the list in ordered mode.
            if (selectedObjective >= 0) form.objectives.set(selectedObjective, draft);
            else form.objectives.add(draft);
            // Renaming objectif_1 to chasse moves its completion line and dialogue steps to the
            // key "chasse", so they are not dropped by id.
            if (!previousObjectiveId.isBlank() && !previousObjectiveId.equals(draft.id)) {
                String line = form.objectiveCompletionLines.remove(previousObjectiveId);
                if (line != null) form.objectiveCompletionLines.put(draft.id, line);
                var steps = form.objectiveDialogues.remove(previousObjectiveId);
                if (steps != null) form.objectiveDialogues.put(draft.id, steps);
            }
            // The generated return objective is named after its source, so after a rename the one
            // with the old name is removed.
            if (!previousReturnId.isBlank() && !previousReturnId.equals(returnObjectiveId(draft.id))) {
                form.objectives.removeIf(objective -> objective.id.equals(previousReturnId));
            }
            // Removes any retour_apres_<id> objective for the saved one, in ordered mode and for
            // non-return types.
            removeSyntheticReturnObjective(draft);
            normalizeOrderedStages();
            advancedDirty = false;
            // Closes the editor and rebuilds, which brings back the overview list. The status is
            // set after, so it is what the next frame draws.
            clearObjectiveDraft();
            setStatus("Objectif enregistré dans le formulaire.", true);
        } catch (Exception exception) {
            setStatus(exception.getMessage(), false);
        }
    }

    /** Ouvre l'étape choisie, ou l'assistant « tuer ou épargner » si elle y est liée. */
    private void selectObjective(int index) {
        // A kill objective tied to a spare threat on its stage is edited as a unit in the wizard,
        // never in the plain objective editor.
        ObjectiveDraft selected = form.objectives.get(index);
        int choiceThreatIndex = findChoiceThreatIndex(selected);
        if (choiceThreatIndex >= 0) {
            openKillOrSpareWizard(index, choiceThreatIndex);
            return;
        }
        // Loads the objective's flags and texts into the editor state before rebuild, which builds
        // the fields from them.
        selectedObjective = index;
        objectiveEditorOpen = true;
        ObjectiveDraft draft = selected;
        objectiveTypeIndex = indexOfType(draft.type);
        objectiveMandatory = draft.mandatory;
        objectiveSequential = draft.sequential;
        objectiveAttackOnly = draft.attackOnly;
        objectiveThreatOnly = draft.threatOnly;
        objectiveAutoAdvance = draft.autoAdvance;
        objectiveEditor.load(draft);
        rebuild();
    }

    /** Termine l'édition courante sans quitter l'assistant de création de quête. */
    private void clearObjectiveDraft() {
        // Resets every editor flag to its default and gives a fresh objectif_N id. The rebuild
        // returns the OBJECTIVES tab to the overview.
        selectedObjective = -1;
        objectiveEditorOpen = false;
        objectiveTypeIndex = 0;
        objectiveMandatory = true;
        objectiveSequential = false;
        objectiveAttackOnly = false;
        objectiveThreatOnly = false;
        objectiveAutoAdvance = false;
        resetObjectiveEditor();
        rebuild();
    }

    /** Ouvre la bibliothèque d'actions avant d'afficher un formulaire adapté à l'action choisie. */
    private void beginObjectiveCreation() {
        // A new objective starts with no selection, and the type picker opens at once. Its
        // callback opens the editor or the kill-or-spare wizard.
        selectedObjective = -1;
        objectiveTypeIndex = 0;
        objectiveMandatory = true;
        // Follows the quest mode, so a new objective in an ordered quest starts out sequential.
        objectiveSequential = form.orderedSteps;
        objectiveAttackOnly = false;
        objectiveThreatOnly = false;
        objectiveAutoAdvance = false;
        resetObjectiveEditor();
        openObjectiveTypePicker();
    }

    /** Ouvre l'assistant « tuer ou épargner », en retrouvant au besoin l'étape et la cible déjà liées. */
    private void openKillOrSpareWizard(int objectiveIndex, int threatIndex) {
        // Does nothing without a field_22787 to open the wizard on.
        if (field_22787 == null) return;
        int resolvedObjectiveIndex = objectiveIndex;
        int resolvedThreatIndex = threatIndex;
        // When called with no indexes (a new kill-or-spare step), the first spare threat that has
        // a kill objective on its stage and entity is reused. So a quest keeps one editable
        // kill-or-spare pair.
        if (resolvedObjectiveIndex < 0 && resolvedThreatIndex < 0) {
            for (int index = 0; index < form.threats.size() && resolvedThreatIndex < 0; index++) {
                ThreatDraft threat = form.threats.get(index);
                if (!threat.spare) continue;
                for (int objectivePosition = 0; objectivePosition < form.objectives.size(); objectivePosition++) {
                    ObjectiveDraft objective = form.objectives.get(objectivePosition);
                    if ("kill_entity".equals(objective.type) && objective.stage == threat.stage
                            && objective.target.equals(threat.entity)) {
                        resolvedObjectiveIndex = objectivePosition;
                        resolvedThreatIndex = index;
                        break;
                    }
                }
            }
        }
        // The quest list offered in the wizard leaves out village contracts, like the quest picker
        // in identifiersFor.
        var questIds = QuestManager.INSTANCE.getAllQuests().stream().map(QuestDefinition::id).filter(id -> !QuestBoardNetworking.isVillageContract(id)).toList();
        QuestChoiceTargetWizardScreen.Result initial = null;
        // An existing threat pre-fills the wizard. The follow-up quests come from form.nextKill
        // and nextSpare, because those links are stored on the form and not on the threat.
        if (resolvedThreatIndex >= 0 && resolvedThreatIndex < form.threats.size()) {
            ThreatDraft threat = form.threats.get(resolvedThreatIndex);
            initial = new QuestChoiceTargetWizardScreen.Result(
                threat.entity, threat.count, threat.name, threat.maxHealth, threat.glow, threat.equipment,
                threat.dialogue, threat.structure, threat.searchRadius, threat.spawnOnAccept,
                threat.attackChoiceLabel, form.nextKill, threat.attackReturnLine, threat.attackAmbush,
                threat.attackAmbushEntity, Math.max(1, threat.attackAmbushCount), threat.attackAmbushName,
                threat.attackAmbushHealth, threat.spareChoiceLabel, form.nextSpare, threat.sparedLine,
                threat.spareOfferedQuest, threat.spareOfferLine, threat.spareAmbush,
                threat.spareAmbushEntity, Math.max(1, threat.spareAmbushCount), threat.spareAmbushName,
                threat.spareAmbushHealth);
        }
        // Effectively-final copies, because the callback lambda may run after these locals would
        // otherwise be changed.
        var initialResult = initial;
        int editedObjectiveIndex = resolvedObjectiveIndex;
        int editedThreatIndex = resolvedThreatIndex;
        // The item list offered to the wizard is the registry field_41178 without minecraft:air.
        field_22787.method_1507(new QuestChoiceTargetWizardScreen(this, mobIdentifiers(), structureIdentifiers,
            class_7923.field_41178.method_10235().stream().filter(id -> !"minecraft:air".equals(id.toString())).toList(), questIds, initialResult,
            result -> applyKillOrSpareStep(result, editedObjectiveIndex, editedThreatIndex)));
    }

    /** Remplace une simple tâche KILL par une étape complète à événements alternatifs. */
    private void applyKillOrSpareStep(QuestChoiceTargetWizardScreen.Result result,
                                      int objectiveIndex, int threatIndex) {
        // The existing stage is kept only when both the objective and the threat are known.
        // Otherwise the pair goes after the last stage.
        int stage = threatIndex >= 0 && objectiveIndex >= 0 && objectiveIndex < form.objectives.size()
            ? form.objectives.get(objectiveIndex).stage : nextOrderedStage();
        // Builds an id fragment from the entity path. minecraft:iron_golem gives iron_golem, and
        // characters outside lowercase letters, digits, _, - and . become underscores.
        String path = result.entity().substring(result.entity().indexOf(':') + 1).replaceAll("[^a-z0-9_\\-.]", "_");
        // A new step on stage index 2 for iron_golem gets choix_iron_golem_etape_3. An edited
        // objective keeps its id, so the dialogue keyed by it stays attached.
        String objectiveId = objectiveIndex >= 0 && objectiveIndex < form.objectives.size()
            ? form.objectives.get(objectiveIndex).id : "choix_" + path + "_etape_" + (stage + 1);
        // If that id is already used by another objective, "_cible" is appended.
        if (objectiveIndex < 0 && findObjectiveIndex(objectiveId) >= 0) objectiveId += "_cible";
        // The kill objective is mandatory, sequential, attack-only and limited to the generated
        // threat, with the default radius 2000 and range 16.
        ObjectiveDraft objective = new ObjectiveDraft(objectiveId, "kill_entity", result.entity(),
            result.count(), stage, 2000, 16, true, true, true, true, false);
        ThreatDraft threat = new ThreatDraft(result.entity(), result.count(), result.name(), result.maxHealth(),
            result.structure(), stage, result.searchRadius(), result.glow(), result.spawnOnAccept(), true,
            result.attackLabel(), result.spareLabel(), result.equipment(), result.dialogue(),
            result.attackReturnLine(), result.attackAmbush(), result.attackAmbushEntity(),
            result.attackAmbushCount(), result.attackAmbushName(), result.attackAmbushHealth(),
            result.sparedLine(), result.spareOfferedQuest(), result.spareOfferLine(),
            result.spareAmbush(), result.spareAmbushEntity(), result.spareAmbushCount(),
            result.spareAmbushName(), result.spareAmbushHealth());
        // An existing pair is replaced in place and a new one is appended. The stage renumbering
        // below then sorts it by stage.
        if (objectiveIndex >= 0 && objectiveIndex < form.objectives.size()) form.objectives.set(objectiveIndex, objective);
        else form.objectives.add(objective);
        if (threatIndex >= 0 && threatIndex < form.threats.size()) form.threats.set(threatIndex, threat);
        else form.threats.add(threat);
        // The wizard's follow-up quests become the quest-wide on_kill and on_spare links,
        // replacing the earlier ones.
        form.nextKill = result.attackNextQuest();
        form.nextSpare = result.spareNextQuest();
        // Kill-or-spare steps need the stage layout, so the quest is switched to ordered mode.
        form.orderedSteps = true;
        normalizeOrderedStages();
        selectedObjective = -1;
        objectiveEditorOpen = false;
        advancedDirty = false;
        rebuild();
        setStatus("Étape « tuer ou épargner » ajoutée avec ses deux conséquences.", true);
    }

    /** Retrouve la cible « tuer ou épargner » liée à cet objectif, ou -1. */
    private int findChoiceThreatIndex(ObjectiveDraft objective) {
        // A kill objective and a spare threat are linked when the spare flag is set and the stage
        // and entity both match. The first such threat is returned.
        if (objective == null || !"kill_entity".equals(objective.type)) return -1;
        for (int index = 0; index < form.threats.size(); index++) {
            ThreatDraft threat = form.threats.get(index);
            if (threat.spare && threat.stage == objective.stage && threat.entity.equals(objective.target)) {
                return index;
            }
        }
        return -1;
    }

    /** Annule l'édition locale sans supprimer les étapes déjà validées. */
    private void cancelObjectiveEditing() {
        // Drops only the editor state. The form's objective list is not touched.
        selectedObjective = -1;
        objectiveEditorOpen = false;
        resetObjectiveEditor();
        rebuild();
        setStatus("Modification annulée. Les étapes déjà enregistrées sont conservées.", true);
    }

    /**
     * Along with the objective, deletes its retour_apres_<id> objective and the dialogue stored
     * under both ids. Without a valid selection nothing happens.
     */
    private void removeObjective() {
        if (selectedObjective >= 0 && selectedObjective < form.objectives.size()) {
            ObjectiveDraft removed = form.objectives.remove(selectedObjective);
            form.objectives.removeIf(objective -> objective.id.equals(returnObjectiveId(removed.id)));
            form.objectiveCompletionLines.remove(removed.id);
            form.objectiveDialogues.remove(removed.id);
            form.objectiveCompletionLines.remove(returnObjectiveId(removed.id));
            form.objectiveDialogues.remove(returnObjectiveId(removed.id));
            normalizeOrderedStages();
            advancedDirty = false;
            clearObjectiveDraft();
        }
    }

    /**
     * Only ordered quests have generated return objectives. A return_to_quest_giver objective has
     * none of its own.
     */
    private void removeSyntheticReturnObjective(ObjectiveDraft source) {
        if (source == null || !form.orderedSteps || "return_to_quest_giver".equals(source.type)) return;
        String returnId = returnObjectiveId(source.id);
        int existingIndex = findObjectiveIndex(returnId);
        if (existingIndex >= 0) {
            form.objectives.remove(existingIndex);
        }
    }

    /**
     * Naming rule shared by the rename, removal and cleanup code. Objective "chasse" pairs with
     * "retour_apres_chasse".
     */
    private static String returnObjectiveId(String sourceId) {
        return "retour_apres_" + sourceId;
    }

    /** Déplace dans la liste ou réassigne le groupe d'étape, puis resynchronise les cibles liées. */
    private void moveObjective(int direction) {
        // Free mode swaps list neighbours. Ordered mode swaps the stage numbers of two adjacent
        // stages across both objectives and threats.
        if (selectedObjective < 0) return;
        // Free mode only reorders. The stage fields set by hand stay as they are.
        if (!form.orderedSteps) {
            int target = selectedObjective + direction;
            if (target >= 0 && target < form.objectives.size()) {
                Collections.swap(form.objectives, selectedObjective, target);
                selectedObjective = target;
                objectiveEditor.load(form.objectives.get(selectedObjective));
                advancedDirty = false;
                rebuild();
            }
            return;
        }
        // Stage moves stop at stage 0 and at the last stage.
        ObjectiveDraft selected = form.objectives.get(selectedObjective);
        int targetStage = selected.stage + direction;
        if (targetStage < 0 || targetStage > maxOrderedStage()) return;
        for (int i = 0; i < form.objectives.size(); i++) {
            ObjectiveDraft draft = form.objectives.get(i);
            // Moving stage 1 down by one gives every objective in stage 1 stage 2, and every
            // objective in stage 2 stage 1. The other stages are left unchanged.
            int newStage = draft.stage == selected.stage ? targetStage : draft.stage == targetStage ? selected.stage : draft.stage;
            form.objectives.set(i, draft.withStage(newStage, true));
        }
        // Threats follow the same swap, so their kill objectives stay on matching stages.
        for (int i = 0; i < form.threats.size(); i++) {
            ThreatDraft threat = form.threats.get(i);
            int newStage = threat.stage == selected.stage ? targetStage : threat.stage == targetStage ? selected.stage : threat.stage;
            form.threats.set(i, threat.withStage(newStage));
        }
        normalizeOrderedStages();
        // Finds the moved objective by record equality. If renumbering gave it a different stage,
        // it is found by id instead.
        selectedObjective = form.objectives.indexOf(selected.withStage(targetStage, true));
        if (selectedObjective < 0) selectedObjective = findObjectiveIndex(selected.id);
        objectiveEditor.load(form.objectives.get(selectedObjective));
        // Scrolls the list so that the moved objective sits within the overview range.
        objectiveListOffset = Math.max(0, Math.min(selectedObjective, Math.max(0, form.objectives.size() - 4)));
        advancedDirty = false;
        rebuild();
    }

    /** Renumérote les étapes sans trous, puis trie les objectifs par étape. */
    private void normalizeOrderedStages() {
        // Has no effect in free mode, where stages are free groups entered by hand.
        if (!form.orderedSteps) return;
        // Maps used stages to consecutive ones. Stages {0, 2, 5} become {0, 1, 2}, and duplicates
        // share a number.
        Map<Integer, Integer> normalizedStages = new TreeMap<>();
        Set<Integer> distinctStages = new TreeSet<>();
        for (ObjectiveDraft draft : form.objectives) distinctStages.add(draft.stage);
        int normalizedStage = 0;
        for (int stage : distinctStages) normalizedStages.put(stage, normalizedStage++);
        // Each objective is rebuilt with mandatory and sequential set, since ordered objectives
        // are never optional.
        for (int i = 0; i < form.objectives.size(); i++) {
            ObjectiveDraft draft = form.objectives.get(i);
            form.objectives.set(i, new ObjectiveDraft(draft.id, draft.type, draft.target,
                draft.amount, normalizedStages.get(draft.stage), draft.searchRadius, draft.completionRange,
                true, true, draft.attackOnly, draft.threatOnly, draft.autoAdvance));
        }
        // Threats on stages that no objective uses get no mapping and keep their old number.
        for (int i = 0; i < form.threats.size(); i++) {
            ThreatDraft threat = form.threats.get(i);
            // A missing mapping comes back as null from the TreeMap, hence the boxed Integer.
            Integer stage = normalizedStages.get(threat.stage);
            if (stage != null) form.threats.set(i, threat.withStage(stage));
        }
        // Sorting by stage and then id keeps the list, the overview and the generated steps in the
        // same order.
        form.objectives.sort(Comparator.comparingInt(ObjectiveDraft::stage).thenComparing(ObjectiveDraft::id));
        // Keeps the editor flags consistent with the forced mandatory and sequential values.
        objectiveMandatory = true;
        objectiveSequential = true;
    }

    /** Bascule entre un parcours linéaire et une progression libre à partir de la même liste d'objectifs. */
    private void setOrderedSteps(boolean ordered) {
        // Rewrites every objective's mandatory and sequential flags for the new mode. Ordered mode
        // also renumbers the stages. The checkbox's rebuild shows the result.
        form.orderedSteps = ordered;
        for (int i = 0; i < form.objectives.size(); i++) {
            ObjectiveDraft draft = form.objectives.get(i);
            form.objectives.set(i, new ObjectiveDraft(draft.id, draft.type, draft.target,
                draft.amount, ordered ? draft.stage : draft.stage, draft.searchRadius, draft.completionRange,
                ordered || draft.mandatory, ordered, draft.attackOnly, draft.threatOnly, draft.autoAdvance));
        }
        // Going back to free mode keeps the last ordered stage numbers as the free groups.
        if (ordered) normalizeOrderedStages();
        objectiveMandatory = ordered || objectiveMandatory;
        objectiveSequential = ordered;
    }

    /**
     * Copies only the fields that exist in the current view. The stage is skipped in ordered mode,
     * where the editor stage is not user input.
     */
    private void captureObjectiveEditor() {
        if (objectiveIdField != null) objectiveEditor.id = objectiveIdField.method_1882();
        if (objectiveTargetField != null) objectiveEditor.target = objectiveTargetField.method_1882();
        if (objectiveAmountField != null) objectiveEditor.amount = objectiveAmountField.method_1882();
        if (objectiveStageField != null && !form.orderedSteps) objectiveEditor.stage = objectiveStageField.method_1882();
        if (objectiveSearchField != null) objectiveEditor.searchRadius = objectiveSearchField.method_1882();
        if (objectiveRangeField != null) objectiveEditor.completionRange = objectiveRangeField.method_1882();
    }

    /**
     * Defaults for a new objective. The id is objectif_<size + 1>; if that is taken,
     * upsertObjective rejects it as a duplicate until it is renamed.
     */
    private void resetObjectiveEditor() {
        objectiveEditor.id = "objectif_" + (form.objectives.size() + 1);
        objectiveEditor.target = "";
        objectiveEditor.amount = "1";
        // The free-mode group field is 0-based, so with stages up to 2 it proposes "3".
        objectiveEditor.stage = Integer.toString(nextOrderedStage());
        objectiveEditor.searchRadius = "2000";
        objectiveEditor.completionRange = "16";
    }

    private String automaticStepText() {
        return Integer.toString((selectedObjective >= 0 ? form.objectives.get(selectedObjective).stage : nextOrderedStage()) + 1);
    }

    /**
     * An empty list gives stage 0. Otherwise it is one past the highest stage, so stages 0..2 give
     * 3.
     */
    private int nextOrderedStage() {
        return form.objectives.isEmpty() ? 0 : maxOrderedStage() + 1;
    }

    /**
     * -1 when there are no objectives, which is also the only stage a spare threat can match in
     * that case.
     */
    private int maxOrderedStage() {
        return form.objectives.stream().mapToInt(ObjectiveDraft::stage).max().orElse(-1);
    }

    /**
     * Linear search by id. Returns -1 when absent, which the callers use to detect a free id.
     */
    private int findObjectiveIndex(String id) {
        for (int i = 0; i < form.objectives.size(); i++) {
            if (form.objectives.get(i).id.equals(id)) return i;
        }
        return -1;
    }

    /**
     * Validates the pending item and count, then adds the reward or replaces the selected one. On
     * failure the pending text stays in the fields for correction.
     */
    private void upsertReward() {
        captureRewardEditor();
        // Trimmed here, so a stray space from the picker or from typing never reaches the JSON
        // key.
        String item = pendingRewardItem.trim();
        if (class_2960.method_12829(item) == null) {
            setStatus("L'objet de récompense doit être un identifiant namespace:id.", false);
            return;
        }
        int count;
        try {
            count = requiredPositiveInt(pendingRewardCount, "Quantité de récompense");
        } catch (IllegalArgumentException exception) {
            setStatus(exception.getMessage(), false);
            return;
        }
        // Les récompenses sont dédupliquées en mémoire pour éviter deux entrées JSON Map qui se remplaceraient.
        for (int i = 0; i < form.rewardItems.size(); i++) {
            // A reward being edited may keep its own item. Any other entry with the same id blocks
            // the change.
            if (i != selectedReward && form.rewardItems.get(i).item.equals(item)) {
                setStatus("Cet objet est déjà présent dans les récompenses.", false);
                return;
            }
        }
        // After storing, the selection and the pending text are reset, so the fields are blank
        // again after the rebuild.
        RewardDraft draft = new RewardDraft(item, count);
        if (selectedReward >= 0) form.rewardItems.set(selectedReward, draft); else form.rewardItems.add(draft);
        advancedDirty = false;
        selectedReward = -1;
        pendingRewardItem = "";
        pendingRewardCount = "1";
        rebuild();
    }

    /**
     * Stores the validated threat, then keeps the kill objectives in step. The new stage and
     * entity get an updated total, and the old pair is recomputed when either changed.
     */
    private void upsertThreat() {
        try {
            ThreatDraft draft = readThreatDraft();
            // The previous draft is needed to release its objective after the threat moves to
            // another stage or entity.
            ThreatDraft previous = selectedThreat >= 0 ? form.threats.get(selectedThreat) : null;
            if (selectedThreat >= 0) form.threats.set(selectedThreat, draft);
            else {
                form.threats.add(draft);
                selectedThreat = form.threats.size() - 1;
            }
            // Runs after the list update, so the total includes the new count. For zombies on
            // stage 0 with counts 3 and 2, the objective amount becomes 5.
            synchronizeThreatKillObjective(draft);
            // Only when the stage or entity changed. Otherwise the synchronize call above has
            // already updated the same objective.
            if (previous != null && (previous.stage != draft.stage || !previous.entity.equals(draft.entity))) {
                releaseThreatKillObjective(previous);
            }
            // Reloads from the stored draft, which may have been renumbered by
            // normalizeOrderedStages during the sync.
            threatEditor.load(form.threats.get(selectedThreat));
            threatGlow = draft.glow;
            threatSpawnOnAccept = draft.spawnOnAccept;
            threatSpare = draft.spare;
            advancedDirty = false;
            rebuild();
            setStatus("Cible et objectif de combat lié enregistrés.", true);
        } catch (Exception exception) {
            setStatus(exception.getMessage(), false);
        }
    }

    /**
     * Parses and validates the editor into a ThreatDraft, throwing IllegalArgumentException with a
     * user-facing message. Wizard-only fields come from the selected threat, so editing here keeps
     * its equipment, dialogue and ambush settings.
     */
    private ThreatDraft readThreatDraft() {
        captureThreatEditor();
        // The wizard-only fields are copied from this draft, or given empty defaults for a new
        // threat.
        ThreatDraft existing = selectedThreat >= 0 && selectedThreat < form.threats.size()
            ? form.threats.get(selectedThreat) : null;
        String entity = required(threatEditor.entity, "Mob");
        if (class_2960.method_12829(entity) == null) {
            throw new IllegalArgumentException("Le mob doit être un identifiant namespace:id.");
        }
        // The count is limited to 1..64 per row. Larger groups are split into several rows, and
        // their totals are summed on the kill objective.
        int count = requiredPositiveInt(threatEditor.count, "Nombre de mobs");
        if (count > 64) throw new IllegalArgumentException("Une ligne est limitée à 64 mobs. Ajoutez plusieurs lignes si nécessaire.");
        // The field is 1-based, so "1" becomes stage 0. "0" fails requiredPositiveInt.
        int stage = requiredPositiveInt(threatEditor.stage, "Étape") - 1;
        // In ordered mode the stage may be one past the last: with stages 0..2, values 1 to 4 are
        // accepted, and 4 starts a new stage.
        if (form.orderedSteps && stage > nextOrderedStage()) {
            throw new IllegalArgumentException("Cette étape n'existe pas encore. Choisissez une étape de 1 à " + (nextOrderedStage() + 1) + ".");
        }
        String structure = threatEditor.structure.trim();
        if (!structure.isEmpty() && class_2960.method_12829(structure) == null) {
            throw new IllegalArgumentException("La structure doit être un identifiant namespace:id.");
        }
        // A blank health field gives -1, which toJson leaves out of the JSON. Entered values must
        // be finite and above 0.
        double health = -1D;
        if (!threatEditor.maxHealth.isBlank()) {
            try {
                health = Double.parseDouble(threatEditor.maxHealth.trim());
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("Les points de vie doivent être un nombre.");
            }
            if (!Double.isFinite(health) || health <= 0D) throw new IllegalArgumentException("Les points de vie doivent être strictement positifs.");
        }
        // A spare threat must sit on the highest objective stage, and both choice labels must be
        // filled in.
        if (threatSpare) {
            if (stage != maxOrderedStage()) {
                throw new IllegalArgumentException("Une cible à épargner doit être placée sur la dernière étape de la quête.");
            }
            required(threatEditor.attackChoiceLabel, "Texte du choix Attaquer");
            required(threatEditor.spareChoiceLabel, "Texte du choix Épargner");
        }
        // Labels and the name are stored trimmed, and the search radius must be a positive
        // integer.
        return new ThreatDraft(entity, count, threatEditor.name.trim(), health, structure, stage,
            requiredPositiveInt(threatEditor.searchRadius, "Rayon de recherche"), threatGlow, threatSpawnOnAccept,
            threatSpare, threatEditor.attackChoiceLabel.trim(), threatEditor.spareChoiceLabel.trim(),
            existing == null ? Map.of() : existing.equipment,
            existing == null ? List.of() : existing.dialogue,
            existing == null ? "" : existing.attackReturnLine,
            existing != null && existing.attackAmbush,
            existing == null ? "" : existing.attackAmbushEntity,
            existing == null ? 0 : existing.attackAmbushCount,
            existing == null ? "" : existing.attackAmbushName,
            existing == null ? -1D : existing.attackAmbushHealth,
            existing == null ? "" : existing.sparedLine,
            existing == null ? "" : existing.spareOfferedQuest,
            existing == null ? "" : existing.spareOfferLine,
            existing != null && existing.spareAmbush,
            existing == null ? "" : existing.spareAmbushEntity,
            existing == null ? 0 : existing.spareAmbushCount,
            existing == null ? "" : existing.spareAmbushName,
            existing == null ? -1D : existing.spareAmbushHealth);
    }

    /**
     * Loads the chosen threat and its three flags into the editor, then relayouts so the fields
     * show it.
     */
    private void selectThreat(int index) {
        selectedThreat = index;
        ThreatDraft threat = form.threats.get(index);
        threatEditor.load(threat);
        threatGlow = threat.glow;
        threatSpawnOnAccept = threat.spawnOnAccept;
        threatSpare = threat.spare;
        rebuild();
    }

    /**
     * "Nouvelle" keeps the selected threat's stage, structure, radius and flags as a template for
     * the next row, and clears the mob, count and name.
     */
    private void clearThreatDraft() {
        ThreatDraft group = selectedThreat >= 0 && selectedThreat < form.threats.size()
            ? form.threats.get(selectedThreat) : null;
        selectedThreat = -1;
        // With no template the stage suggested is the next free one, 1-based and at least 1. With
        // no objectives nextOrderedStage() is 0, which suggests "1".
        threatEditor.reset(group == null ? Math.max(1, nextOrderedStage() + 1) : group.stage + 1);
        // The template's 0-based stage was already converted above. Here only the shared spawn
        // settings are copied.
        if (group != null) {
            threatEditor.structure = group.structure;
            threatEditor.searchRadius = Integer.toString(group.searchRadius);
            threatGlow = group.glow;
            threatSpawnOnAccept = group.spawnOnAccept;
            threatSpare = group.spare;
        } else {
            threatGlow = true;
            threatSpawnOnAccept = true;
            threatSpare = false;
        }
        rebuild();
    }

    /**
     * Removes the threat, lowers or removes its kill objective, then resets the editor.
     */
    private void removeThreat() {
        if (selectedThreat >= 0 && selectedThreat < form.threats.size()) {
            ThreatDraft removed = form.threats.remove(selectedThreat);
            releaseThreatKillObjective(removed);
            // Cleared before clearThreatDraft, so it starts from defaults and not from the threat
            // just removed.
            selectedThreat = -1;
            advancedDirty = false;
            clearThreatDraft();
        }
    }

    /**
     * The index is fixed when the screen opens. The callback checks it again, since the list may
     * change before the result comes back.
     */
    private void openThreatDialogueEditor() {
        if (field_22787 == null || selectedThreat < 0 || selectedThreat >= form.threats.size()) return;
        int editedIndex = selectedThreat;
        ThreatDraft threat = form.threats.get(editedIndex);
        field_22787.method_1507(new QuestThreatDialogueEditorScreen(this, threat.dialogue, steps -> {
            // The threat is replaced with a copy carrying the new dialogue, since ThreatDraft is
            // immutable.
            if (editedIndex >= 0 && editedIndex < form.threats.size()) {
                form.threats.set(editedIndex, form.threats.get(editedIndex).withDialogue(steps));
                advancedDirty = false;
                rebuild();
                setStatus("Dialogues de la cible enregistrés.", true);
            }
        }));
    }

    /** Dialogue principal affiché avant la proposition de quête. */
    private void openQuestStartDialogueEditor() {
        // Commits the DIALOGUE fields first, so the reward and done lines typed there survive the
        // rebuild after the editor returns.
        if (field_22787 == null) return;
        commitPage();
        field_22787.method_1507(new QuestGiverDialogueEditorScreen(this,
            "Dialogue du donneur · début", "Première réplique quand la quête est proposée",
            form.intro, form.offerDialogue, result -> {
                form.intro = result.openingLine();
                // The result replaces the whole exchange list. The list is cleared and refilled in
                // place because the Form field is final.
                form.offerDialogue.clear();
                form.offerDialogue.addAll(result.steps());
                advancedDirty = false;
                rebuild();
                setStatus("Dialogue de début enregistré.", true);
            }));
    }

    /** Dialogue final au retour auprès du donneur. */
    private void openQuestEndDialogueEditor() {
        if (field_22787 == null) return;
        commitPage();
        field_22787.method_1507(new QuestGiverDialogueEditorScreen(this,
            "Dialogue du donneur · fin", "Première réplique au retour final",
            form.returnLine, form.returnDialogue, result -> {
                form.returnLine = result.openingLine();
                form.returnDialogue.clear();
                form.returnDialogue.addAll(result.steps());
                advancedDirty = false;
                rebuild();
                setStatus("Dialogue de fin enregistré.", true);
            }));
    }

    /** Édite le dialogue du donneur joué après cet objectif précis. */
    private void openObjectiveDialogueEditor() {
        // Captures the typed fields before leaving, so the objective editor can be rebuilt
        // unchanged when the dialogue screen returns.
        captureObjectiveEditor();
        if (field_22787 == null || selectedObjective < 0 || selectedObjective >= form.objectives.size()) return;
        ObjectiveDraft objective = form.objectives.get(selectedObjective);
        String objectiveId = objective.id;
        var existing = form.objectiveDialogues.getOrDefault(objectiveId, List.of());
        field_22787.method_1507(new QuestGiverDialogueEditorScreen(this,
            "Dialogue après l'étape " + (objective.stage + 1),
            "Première réplique du donneur après cette étape",
            form.objectiveCompletionLines.getOrDefault(objectiveId, ""), existing, result -> {
                // Blank results remove the map entries, so objectiveToJson writes no empty
                // completion_dialogue keys.
                if (result.openingLine().isBlank()) form.objectiveCompletionLines.remove(objectiveId);
                else form.objectiveCompletionLines.put(objectiveId, result.openingLine());
                if (result.steps().isEmpty()) form.objectiveDialogues.remove(objectiveId);
                else form.objectiveDialogues.put(objectiveId, List.copyOf(result.steps()));
                advancedDirty = false;
                rebuild();
                setStatus("Dialogue entre les étapes enregistré.", true);
            }));
    }

    /**
     * Creates or updates the one kill_entity objective that matches the threat's stage and entity.
     * Its amount is the sum of all threat rows with the same pair.
     */
    private void synchronizeThreatKillObjective(ThreatDraft updated) {
        // Summing covers several rows of the same mob on one stage, such as 3 + 2 skeletons
        // needing 5 kills.
        int total = form.threats.stream()
            .filter(threat -> threat.stage == updated.stage && threat.entity.equals(updated.entity))
            .mapToInt(ThreatDraft::count).sum();
        int existingIndex = -1;
        for (int i = 0; i < form.objectives.size(); i++) {
            ObjectiveDraft objective = form.objectives.get(i);
            if ("kill_entity".equals(objective.type) && objective.stage == updated.stage
                    && objective.target.equals(updated.entity)) {
                existingIndex = i;
                break;
            }
        }
        // New ids follow kill_<path>_etape_<stage+1>, e.g. kill_zombie_etape_1. A clash with an
        // existing id appends "_cibles".
        String objectiveId = "kill_" + updated.entity.substring(updated.entity.indexOf(':') + 1)
            .replaceAll("[^a-z0-9_\\-.]", "_") + "_etape_" + (updated.stage + 1);
        // An existing matching objective keeps its id, so dialogue keyed by that id stays
        // attached.
        if (existingIndex >= 0) objectiveId = form.objectives.get(existingIndex).id;
        else if (findObjectiveIndex(objectiveId) >= 0) objectiveId += "_cibles";
        // The objective is rewritten with defaults: radius 2000, range 16, limited to threats, not
        // attack-only, no auto-advance. Changes made by hand to those settings are replaced.
        ObjectiveDraft killObjective = new ObjectiveDraft(objectiveId, "kill_entity", updated.entity,
            total, updated.stage, 2000, 16, true, form.orderedSteps, false, true, false);
        if (existingIndex >= 0) form.objectives.set(existingIndex, killObjective);
        else form.objectives.add(killObjective);
        if (form.orderedSteps) normalizeOrderedStages();
        advancedDirty = false;
    }

    /** Actualise ou retire l'objectif de combat lié à une cible qui n'est plus générée ainsi. */
    private void releaseThreatKillObjective(ThreatDraft previous) {
        // Called after the old threat has left the list, so the total counts only the rows that
        // remain for its stage and entity.
        int total = form.threats.stream()
            .filter(threat -> threat.stage == previous.stage && threat.entity.equals(previous.entity))
            .mapToInt(ThreatDraft::count).sum();
        for (int i = 0; i < form.objectives.size(); i++) {
            ObjectiveDraft objective = form.objectives.get(i);
            // Only objectives limited to threats are touched. A kill objective for ordinary mobs
            // of the same type is left alone.
            if ("kill_entity".equals(objective.type) && objective.stage == previous.stage
                    && objective.target.equals(previous.entity) && objective.threatOnly) {
                // With remaining rows the amount shrinks to their total. With none the objective
                // is removed. Only the first match is handled.
                if (total > 0) form.objectives.set(i, new ObjectiveDraft(objective.id, objective.type, objective.target,
                    total, objective.stage, objective.searchRadius, objective.completionRange, objective.mandatory,
                    objective.sequential, objective.attackOnly, true, objective.autoAdvance));
                else form.objectives.remove(i);
                break;
            }
        }
        normalizeOrderedStages();
    }

    /**
     * Save-time check in guided mode. Spare threats must be on the last stage, and each stage and
     * entity pair of threats needs a kill objective limited to threats whose amount covers the
     * summed counts.
     */
    private void validateGuidedThreatLinks() {
        Map<String, Integer> requiredKills = new LinkedHashMap<>();
        for (ThreatDraft threat : form.threats) {
            // Checked again here because objectives may have been removed or moved since the
            // threat was saved.
            if (threat.spare && threat.stage != maxOrderedStage()) {
                throw new IllegalArgumentException("La cible « tuer ou épargner » doit rester sur la dernière étape.");
            }
            // Additionne les cibles d'un même mob sur une même étape.
            String key = threat.stage + "|" + threat.entity;
            // Keys look like "0|minecraft:zombie". LinkedHashMap keeps the first error reported in
            // threat order.
            requiredKills.merge(key, threat.count, Integer::sum);
        }
        // The stage is parsed back from before the first '|'. Identifiers use ':' as separator, so
        // the split is unambiguous.
        for (var entry : requiredKills.entrySet()) {
            int separator = entry.getKey().indexOf('|');
            int stage = Integer.parseInt(entry.getKey().substring(0, separator));
            String entity = entry.getKey().substring(separator + 1);
            // An amount larger than the threat total still counts as linked. A smaller one fails.
            boolean linked = form.objectives.stream().anyMatch(objective -> "kill_entity".equals(objective.type)
                && objective.stage == stage && objective.target.equals(entity)
                && objective.threatOnly && objective.amount >= entry.getValue());
            if (!linked) {
                throw new IllegalArgumentException("La cible " + entity + " de l'étape " + (stage + 1)
                    + " n'a pas d'objectif Kill à jour. Sélectionnez-la dans Cibles puis utilisez le bouton de liaison.");
            }
        }
    }

    /**
     * Counterpart of captureObjectiveEditor for the threat tab. Fields not built yet are skipped
     * and keep their editor strings.
     */
    private void captureThreatEditor() {
        if (threatEntityField != null) threatEditor.entity = threatEntityField.method_1882();
        if (threatCountField != null) threatEditor.count = threatCountField.method_1882();
        if (threatNameField != null) threatEditor.name = threatNameField.method_1882();
        if (threatHealthField != null) threatEditor.maxHealth = threatHealthField.method_1882();
        if (threatStructureField != null) threatEditor.structure = threatStructureField.method_1882();
        if (threatStageField != null) threatEditor.stage = threatStageField.method_1882();
        if (threatSearchRadiusField != null) threatEditor.searchRadius = threatSearchRadiusField.method_1882();
        if (threatAttackChoiceField != null) threatEditor.attackChoiceLabel = threatAttackChoiceField.method_1882();
        if (threatSpareChoiceField != null) threatEditor.spareChoiceLabel = threatSpareChoiceField.method_1882();
    }

    /**
     * The picker writes the chosen id into the editor state, which the next THREATS rebuild shows
     * in the field.
     */
    private void openThreatEntityPicker() {
        captureThreatEditor();
        var mobs = identifiersFor(PickerKind.ENTITY);
        field_22787.method_1507(new IdentifierPickerScreen(this, "Choisir un mob à générer", mobs,
                id -> pickerDisplayName(PickerKind.ENTITY, id), id -> {
                    threatEditor.entity = id.toString();
                    advancedDirty = false;
                    setStatus("Mob sélectionné : " + id, true);
                }));
    }

    /**
     * An empty structure list gives a red status instead of opening an empty picker.
     */
    private void openThreatStructurePicker() {
        captureThreatEditor();
        var structures = identifiersFor(PickerKind.STRUCTURE);
        if (structures.isEmpty()) {
            setStatus("Aucune structure n'est disponible.", false);
            return;
        }
        field_22787.method_1507(new IdentifierPickerScreen(this, "Choisir la structure d'apparition", structures,
                id -> pickerDisplayName(PickerKind.STRUCTURE, id), id -> {
                    threatEditor.structure = id.toString();
                    advancedDirty = false;
                    setStatus("Structure sélectionnée : " + id, true);
                }));
    }

    /**
     * Only loads the pending fields. The stored reward changes when "Mettre à jour" is pressed.
     */
    private void selectReward(int index) {
        selectedReward = index;
        RewardDraft reward = form.rewardItems.get(index);
        pendingRewardItem = reward.item;
        pendingRewardCount = Integer.toString(reward.count);
        rebuild();
    }

    /**
     * Removal also resets the pending fields, so the editor does not show the deleted reward.
     */
    private void removeReward() {
        if (selectedReward >= 0 && selectedReward < form.rewardItems.size()) {
            form.rewardItems.remove(selectedReward);
            selectedReward = -1;
            pendingRewardItem = "";
            pendingRewardCount = "1";
            advancedDirty = false;
            rebuild();
        }
    }

    /** Ouvre un picker filtré selon le type d'objectif sélectionné. */
    private void openObjectiveTargetPicker() {
        // The picker category follows the objective type, so a kill objective lists mobs and a
        // collect objective lists items.
        captureObjectiveEditor();
        PickerKind kind = pickerKindFor(currentObjectiveType());
        var entries = identifiersFor(kind);
        if (entries.isEmpty()) {
            setStatus("Aucune entrée disponible pour cette catégorie.", false);
            return;
        }
        field_22787.method_1507(new IdentifierPickerScreen(this, pickerTitle(kind), entries,
                id -> pickerDisplayName(kind, id), id -> {
                    objectiveEditor.target = id.toString();
                    advancedDirty = false;
                    setStatus("Cible sélectionnée : " + id, true);
                }));
    }

    /**
     * Offers every OBJECTIVE_TYPES entry as a norsario:<type> identifier. The callback maps the
     * chosen path back to an index, or hands kill_or_spare over to the wizard.
     */
    private void openObjectiveTypePicker() {
        captureObjectiveEditor();
        // Read before the change, so a target from another category (a block id left on a kill
        // objective) can be cleared.
        PickerKind previousKind = pickerKindFor(currentObjectiveType());
        var types = new ArrayList<class_2960>();
        for (String type : OBJECTIVE_TYPES) {
            types.add(class_2960.method_60655("norsario", type));
        }
        field_22787.method_1507(new IdentifierPickerScreen(this, "Choisir le type de l'étape", types,
                id -> objectiveTypeDisplay(id.method_12832()), id -> {
                    // kill_or_spare never becomes an objective type. It opens the wizard with the
                    // current selection and no threat.
                    if ("kill_or_spare".equals(id.method_12832())) {
                        openKillOrSpareWizard(selectedObjective, -1);
                        return;
                    }
                    objectiveTypeIndex = indexOfType(id.method_12832());
                    objectiveEditorOpen = true;
                    // Switching between types of the same category (kill to talk, both entities)
                    // keeps the typed target.
                    if (previousKind != pickerKindFor(currentObjectiveType())) objectiveEditor.target = "";
                    advancedDirty = false;
                    setStatus("Type sélectionné : " + objectiveTypeDisplay(currentObjectiveType()), true);
                }));
    }

    /**
     * The picked id goes to the pending reward item. It is stored as a reward once the Add or
     * Update button is pressed.
     */
    private void openRewardItemPicker() {
        captureRewardEditor();
        field_22787.method_1507(new IdentifierPickerScreen(this, "Choisir un objet de récompense", identifiersFor(PickerKind.ITEM),
                id -> pickerDisplayName(PickerKind.ITEM, id), id -> {
                    pendingRewardItem = id.toString();
                    advancedDirty = false;
                    setStatus("Objet sélectionné : " + id, true);
                }));
    }

    /**
     * Commits the current page first, then lets destination write the chosen quest id into the
     * right form field.
     */
    private void openQuestPicker(String title, Consumer<String> destination) {
        commitPage();
        var quests = identifiersFor(PickerKind.QUEST);
        if (quests.isEmpty()) {
            setStatus("Aucune quête existante n'est disponible dans la liste.", false);
            return;
        }
        field_22787.method_1507(new IdentifierPickerScreen(this, title, quests,
                id -> pickerDisplayName(PickerKind.QUEST, id), id -> {
                    destination.accept(id.toString());
                    advancedDirty = false;
                    setStatus("Quête sélectionnée : " + id, true);
                }));
    }

    /**
     * Candidate identifiers for each picker kind. The block and item lists are mutable copies of
     * their registry keys, and STRUCTURE returns the list given to the constructor.
     */
    private List<class_2960> identifiersFor(PickerKind kind) {
        return switch (kind) {
            case ENTITY -> mobIdentifiers();
            case BLOCK -> new ArrayList<>(class_7923.field_41175.method_10235());
            case ITEM -> new ArrayList<>(class_7923.field_41178.method_10235());
            case STRUCTURE -> structureIdentifiers;
            // Quests come from the client's QuestManager without the village contracts.
            case QUEST -> QuestManager.INSTANCE.getAllQuests().stream().map(QuestDefinition::id).filter(id -> !QuestBoardNetworking.isVillageContract(id)).toList();
            case NONE -> List.of();
        };
    }

    /**
     * Lists registry ids whose method_5896 holds and whose method_5883 result for
     * field_22787.field_1687 is a class_1308. With no field_22787 or field_1687 the list is empty.
     */
    private List<class_2960> mobIdentifiers() {
        if (field_22787 == null || field_22787.field_1687 == null) return List.of();
        List<class_2960> mobs = new ArrayList<>();
        for (class_2960 id : class_7923.field_41177.method_10235()) {
            try {
                class_1299<?> type = class_7923.field_41177.method_10223(id);
                // An instance is created per entity type to test it, so the cost of this list
                // grows with the registry size.
                if (type.method_5896() && type.method_5883(field_22787.field_1687) instanceof class_1308) {
                    mobs.add(id);
                }
            } catch (Exception ignored) {
                // Une entité modée peut échouer à s'initialiser ; elle est ignorée sans casser le picker.
            }
        }
        return mobs;
    }

    /**
     * Readable name for picker rows and the overview summaries. Structures and unknown quests fall
     * back to the id path, with underscores shown as spaces.
     */
    private String pickerDisplayName(PickerKind kind, class_2960 id) {
        return switch (kind) {
            case ENTITY -> QuestText.entityName(id);
            case BLOCK -> QuestText.blockName(id);
            case ITEM -> QuestText.itemName(id);
            case STRUCTURE -> id.method_12832().replace('_', ' ');
            // A quest unknown to QuestManager shows its path, so minecraft:village_help becomes
            // "village help".
            case QUEST -> {
                QuestDefinition quest = QuestManager.INSTANCE.getQuest(id);
                yield quest == null ? id.method_12832().replace('_', ' ') : QuestText.string(quest.title());
            }
            case NONE -> id.toString();
        };
    }

    private static String pickerTitle(PickerKind kind) {
        return switch (kind) {
            case ENTITY -> "Choisir une entité";
            case BLOCK -> "Choisir un bloc";
            case ITEM -> "Choisir un objet";
            case STRUCTURE -> "Choisir une structure";
            case QUEST -> "Choisir une quête";
            case NONE -> "Choisir une valeur";
        };
    }

    /**
     * Maps an objective type to its target category. Types that are not listed, including
     * wait_time and the targetless ones, get NONE and no picker.
     */
    private static PickerKind pickerKindFor(String objectiveType) {
        return switch (objectiveType) {
            case "kill_entity", "talk_to_entity", "bring_entity" -> PickerKind.ENTITY;
            case "break_block", "detonate_tnt", "place_block" -> PickerKind.BLOCK;
            case "collect_item", "read_book" -> PickerKind.ITEM;
            case "escort_entity", "reach_structure" -> PickerKind.STRUCTURE;
            default -> PickerKind.NONE;
        };
    }

    /**
     * Copies the reward widgets into the pending strings and the XP into form. Widgets not built
     * yet are skipped.
     */
    private void captureRewardEditor() {
        if (rewardItemField != null) pendingRewardItem = rewardItemField.method_1882();
        if (rewardCountField != null) pendingRewardCount = rewardCountField.method_1882();
        if (xpField != null) form.xp = xpField.method_1882();
    }
    /**
     * Adds a labelled text field. The label goes into the label list 12 px above, and a null value
     * is shown as empty text.
     */
    private class_342 field(int x, int y, int width, String label, String value, int maxLength) {
        // The field row y must be at least 12 px below anything drawn above it to leave room for
        // this label.
        label(x, y - 12, label, 0xFFCCCCCC);
        class_342 field = new class_342(field_22793, x, y, width, FIELD_HEIGHT, class_2561.method_43470(label));
        field.method_1880(maxLength);
        field.method_1852(value == null ? "" : value);
        field.method_47404(class_2561.method_43470(label));
        return method_37063(field);
    }

    /**
     * A button that draws a box symbol. On press it captures the open editor, flips the value and
     * rebuilds.
     */
    private class_4185 checkbox(int x, int y, int width, String label, boolean current, Consumer<Boolean> setter) {
        return method_37063(class_4185.method_46430(
                class_2561.method_43470((current ? "☑ " : "☐ ") + label),
                button -> {
                    // Captured before the setter runs, because the setter may rebuild (as
                    // setOrderedSteps does through this rebuild) and recreate the fields from
                    // editor state.
                    if (page == Page.OBJECTIVES) captureObjectiveEditor();
                    if (page == Page.THREATS) captureThreatEditor();
                    // The flipped value comes from when the button was built, which is correct
                    // because each press is followed by a rebuild that creates a new button.
                    setter.accept(!current);
                    rebuild();
                })
            .method_46434(x, y, width, FIELD_HEIGHT)
            .method_46431());
    }

    /**
     * Labels are drawn by method_25394 at absolute coordinates until the next rebuild clears them.
     */
    private void label(int x, int y, String text, int color) {
        labels.add(new Label(x, y, text, color));
    }

    /**
     * Checks syntax on every keystroke and only reports it. A non-object root fails
     * getAsJsonObject and shows as invalid.
     */
    private void validateJsonLocally(String json) {
        try {
            JsonParser.parseString(json).getAsJsonObject();
            setStatus("JSON syntaxiquement valide. La validation complète sera faite par le serveur.", true);
        } catch (Exception exception) {
            setStatus("JSON incomplet ou invalide : " + exception.getMessage(), false);
        }
    }

    /**
     * Green for success, red otherwise. A null message shows an empty status line.
     */
    private void setStatus(String message, boolean success) {
        this.status = message == null ? "" : message;
        this.statusColor = success ? 0xFF78E08F : 0xFFFF7777;
    }

    /**
     * Prefers the live field text so that, after a rebuild of GENERAL, the preview shows what the
     * field was built with.
     */
    private String questIdPreview() {
        String namespace = namespaceField == null ? form.namespace : namespaceField.method_1882();
        String name = nameField == null ? form.name : nameField.method_1882();
        return namespace + ":" + name;
    }

    /**
     * The index is clamped, so an out-of-range value gives the first or last type instead of
     * throwing.
     */
    private String currentObjectiveType() {
        return OBJECTIVE_TYPES[Math.max(0, Math.min(objectiveTypeIndex, OBJECTIVE_TYPES.length - 1))];
    }

    /**
     * A kill objective linked to a spare threat is labelled as a kill-or-spare step, by the same
     * rule as findChoiceThreatIndex.
     */
    private String objectiveDisplayName(ObjectiveDraft objective) {
        if ("kill_entity".equals(objective.type) && form.threats.stream().anyMatch(threat ->
                threat.spare && threat.stage == objective.stage && threat.entity.equals(objective.target))) {
            return "Tuer ou épargner une cible";
        }
        return objectiveTypeDisplay(objective.type);
    }

    /**
     * French label per objective type. Unknown types are shown by their raw name.
     */
    private static String objectiveTypeDisplay(String type) {
        return switch (type) {
            case "kill_entity" -> "Éliminer une entité";
            case "kill_or_spare" -> "Tuer ou épargner une cible";
            case "collect_item" -> "Récupérer des objets";
            case "break_block" -> "Détruire des blocs";
            case "detonate_tnt" -> "Faire exploser de la TNT";
            case "place_block" -> "Placer des blocs";
            case "read_book" -> "Lire un livre";
            case "talk_to_entity" -> "Parler à une entité";
            case "bring_entity" -> "Amener une entité";
            case "escort_entity" -> "Escorter le donneur vers une structure";
            case "reach_structure" -> "Atteindre une structure";
            case "defend_raid" -> "Défendre un raid";
            case "wait_time" -> "Attendre";
            case "enter_nether" -> "Entrer dans le Nether";
            case "leave_nether" -> "Quitter le Nether";
            case "return_to_quest_giver" -> "Retourner voir le donneur";
            default -> type;
        };
    }

    private static String objectiveTypeShort(String type) {
        return switch (type) {
            case "kill_entity" -> "Éliminer";
            case "kill_or_spare" -> "Tuer/épargner";
            case "collect_item" -> "Récupérer";
            case "break_block" -> "Détruire";
            case "detonate_tnt" -> "Exploser TNT";
            case "place_block" -> "Placer";
            case "read_book" -> "Lire";
            case "talk_to_entity" -> "Parler";
            case "bring_entity" -> "Amener";
            case "escort_entity" -> "Escorter";
            case "reach_structure" -> "Atteindre";
            case "defend_raid" -> "Défendre raid";
            case "wait_time" -> "Attendre";
            case "enter_nether" -> "Entrer Nether";
            case "leave_nether" -> "Quitter Nether";
            case "return_to_quest_giver" -> "Retour donneur";
            default -> type;
        };
    }

    /**
     * One-line help shown under the configuration heading. Types without an entry get a generic
     * hint.
     */
    private static String objectiveTypeHelp(String type) {
        return switch (type) {
            case "kill_entity" -> "Choisissez le mob et combien doivent être éliminés.";
            case "collect_item" -> "Le joueur doit posséder la quantité demandée dans son inventaire.";
            case "break_block" -> "Compte uniquement les blocs de ce type détruits par le joueur.";
            case "detonate_tnt" -> "Compte les explosions de TNT correspondant à cette étape.";
            case "place_block" -> "Compte les blocs placés par le joueur.";
            case "read_book" -> "Demande au joueur de lire l'objet-livre sélectionné.";
            case "talk_to_entity" -> "Demande de parler à une entité de ce type.";
            case "bring_entity" -> "Demande de ramener une entité jusqu'au donneur de quête.";
            case "escort_entity" -> "Le donneur de quête devient l'entité escortée et doit atteindre la structure choisie.";
            case "reach_structure" -> "Le joueur doit entrer dans la structure choisie.";
            case "defend_raid" -> "L'étape se termine lorsque le raid à défendre est remporté.";
            case "wait_time" -> "Attendre une durée, le prochain jour ou la prochaine nuit.";
            case "enter_nether" -> "L'étape se termine en entrant dans le Nether.";
            case "leave_nether" -> "L'étape se termine en quittant le Nether.";
            case "return_to_quest_giver" -> "Le joueur doit revenir parler au donneur de quête.";
            default -> "Configurez uniquement les paramètres utiles à cette action.";
        };
    }

    private static String objectiveOptionHelp(String type) {
        return switch (type) {
            case "kill_entity" -> "« Cible générée seule » évite que les mobs ordinaires du même type soient comptés.";
            case "escort_entity" -> "Le moteur escorte le donneur de quête ; choisissez ici sa structure de destination.";
            case "reach_structure" -> "Le rayon recherche la structure ; la distance valide l'arrivée du joueur.";
            default -> "Les paramètres techniques inutiles pour cette action sont masqués automatiquement.";
        };
    }

    /**
     * Types whose amount field is shown. For the others the hidden amount keeps its editor value,
     * usually "1".
     */
    private static boolean objectiveUsesAmount(String type) {
        return switch (type) {
            case "kill_entity", "collect_item", "break_block", "detonate_tnt", "place_block",
                 "talk_to_entity", "bring_entity", "defend_raid", "wait_time" -> true;
            default -> false;
        };
    }

    /**
     * The amount field label depends on the type: for wait_time it holds a duration, for
     * defend_raid a count of raids.
     */
    private static String objectiveAmountLabel(String type) {
        return switch (type) {
            case "wait_time" -> "Durée / quantité";
            case "defend_raid" -> "Nombre de raids";
            case "talk_to_entity" -> "Nombre de discussions";
            case "bring_entity" -> "Nombre d'entités";
            default -> "Quantité demandée";
        };
    }

    /**
     * Describes what the target field expects for the current type.
     */
    private String targetLabel() {
        return switch (currentObjectiveType()) {
            case "kill_entity", "talk_to_entity", "bring_entity" -> "Entité cible (namespace:id)";
            case "break_block", "detonate_tnt", "place_block" -> "Bloc cible (namespace:id)";
            case "collect_item", "read_book" -> "Objet cible (namespace:id)";
            case "escort_entity", "reach_structure" -> "Structure cible (namespace:id)";
            // For wait_time the target is free text written as wait_until. upsertObjective does
            // not check it.
            case "wait_time" -> "Optionnel : next_day / next_night";
            default -> "Aucune cible requise";
        };
    }

    /**
     * Same type set as the non-NONE categories of pickerKindFor. These types need a parseable
     * identifier on save.
     */
    private static boolean targetRequired(String type) {
        return switch (type) {
            case "kill_entity", "talk_to_entity", "bring_entity", "break_block", "detonate_tnt",
                 "place_block", "collect_item", "read_book", "escort_entity", "reach_structure" -> true;
            default -> false;
        };
    }

    private String draftRewardItem() { return pendingRewardItem; }

    private String draftRewardCount() { return pendingRewardCount; }

    /**
     * Unknown types map to index 0, kill_entity.
     */
    private static int indexOfType(String type) {
        for (int i = 0; i < OBJECTIVE_TYPES.length; i++) if (OBJECTIVE_TYPES[i].equals(type)) return i;
        return 0;
    }

    /**
     * An absent field reads as empty, which commitPage then stores.
     */
    private static String value(class_342 field) {
        return field == null ? "" : field.method_1882();
    }

    /**
     * Rejects null or blank input with "<label> obligatoire." and returns the value trimmed.
     */
    private static String required(String value, String label) {
        if (value == null || value.isBlank()) throw new IllegalArgumentException(label + " obligatoire.");
        return value.trim();
    }

    private static int positiveInt(String value, int fallback) {
        try { return Math.max(1, Integer.parseInt(value.trim())); } catch (Exception ignored) { return fallback; }
    }

    private static int nonNegativeInt(String value, int fallback) {
        try { return Math.max(0, Integer.parseInt(value.trim())); } catch (Exception ignored) { return fallback; }
    }

    /**
     * Accepts trimmed integers above 0. "0", "-3", "abc", null and values beyond int range all
     * give the same message.
     */
    private static int requiredPositiveInt(String value, String label) {
        try {
            int parsed = Integer.parseInt(value.trim());
            if (parsed <= 0) throw new NumberFormatException();
            return parsed;
        } catch (Exception exception) {
            throw new IllegalArgumentException(label + " doit être un entier strictement positif.");
        }
    }

    /**
     * Like requiredPositiveInt but accepts 0, used for the 0-based free-mode group.
     */
    private static int requiredNonNegativeInt(String value, String label) {
        try {
            int parsed = Integer.parseInt(value.trim());
            if (parsed < 0) throw new NumberFormatException();
            return parsed;
        } catch (Exception exception) {
            throw new IllegalArgumentException(label + " doit être un entier positif ou zéro.");
        }
    }

    /**
     * Adds the between-step dialogue stored under the objective id to its JSON, when there is any.
     */
    private JsonObject objectiveToJson(ObjectiveDraft draft, boolean includeStageFields) {
        JsonObject json = draft.toJson(includeStageFields);
        addIfNotBlank(json, "completion_dialogue_line", form.objectiveCompletionLines.get(draft.id));
        addDialogueSteps(json, "completion_dialogue_steps", form.objectiveDialogues.get(draft.id));
        return json;
    }

    /**
     * Writes choice/line pairs and skips null pairs and pairs with a blank choice or reply. If
     * none are left, the key is not added.
     */
    private static void addDialogueSteps(JsonObject object, String key,
                                         List<QuestChoiceTargetWizardScreen.DialoguePair> steps) {
        if (steps == null || steps.isEmpty()) return;
        JsonArray array = new JsonArray();
        for (QuestChoiceTargetWizardScreen.DialoguePair pair : steps) {
            if (pair == null || pair.choice().isBlank() || pair.response().isBlank()) continue;
            JsonObject step = new JsonObject();
            step.addProperty("choice", pair.choice().trim());
            step.addProperty("line", pair.response().trim());
            array.add(step);
        }
        if (!array.isEmpty()) object.add(key, array);
    }

    /**
     * Blank or null values are left out, others are trimmed.
     */
    private static void addIfNotBlank(JsonObject object, String key, String value) {
        if (value != null && !value.isBlank()) object.addProperty(key, value.trim());
    }

    /**
     * "a:x, ,b:y" becomes ["a:x","b:y"]. Input with no non-blank part adds nothing.
     */
    private static void addCsv(JsonObject object, String key, String value) {
        if (value == null || value.isBlank()) return;
        JsonArray array = new JsonArray();
        for (String part : value.split(",")) if (!part.isBlank()) array.add(part.trim());
        if (array.size() > 0) object.add(key, array);
    }

    /**
     * Adding "b:y" to "a:x" gives "a:x, b:y". An id already in the list, compared trimmed, returns
     * the text unchanged.
     */
    private static String appendCsvValue(String existing, String value) {
        if (value == null || value.isBlank()) return existing == null ? "" : existing;
        if (existing == null || existing.isBlank()) return value;
        for (String part : existing.split(",")) if (part.trim().equals(value)) return existing;
        return existing.trim() + ", " + value;
    }

    // The background is drawn once, under the panel, at the start of method_25394, and not again by super.method_25394.
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    /**
     * Draws the background, the dark panel with a 6 px border, the centred title, the labels and
     * the status line, then lets super draw the widgets on top.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25420(context, mouseX, mouseY, delta);
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = Math.max(8, (field_22789 - panelWidth) / 2);
        int top = Math.max(8, (field_22790 - panelHeight) / 2);
        // The panel rectangle is drawn before the labels and widgets, so everything else appears
        // on top of it.
        context.method_25294(left - 6, top - 6, left + panelWidth + 6, top + panelHeight + 6, 0xE8181818);
        context.method_27534(field_22793, field_22785, field_22789 / 2, top + 6, 0xFFFFFFFF);
        for (Label label : labels) {
            context.method_25303(field_22793, label.text, label.x, label.y, label.color);
        }
        // The status is clipped to the panel width and drawn 38 px above the panel bottom, just
        // above the footer buttons.
        String clippedStatus = field_22793.method_27523(status, panelWidth);
        context.method_25303(field_22793, clippedStatus, left, top + panelHeight - 38, statusColor);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25393() {
        super.method_25393();
    }

    /**
     * Closing does not save. The unsent form is dropped when the parent screen is shown.
     */
    @Override
    public void method_25419() {
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Below 540 × 350 only the JSON page is allowed. The guided pages use the full 520 × 332 panel
     * plus margins.
     */
    private boolean isCompact() {
        return field_22789 < 540 || field_22790 < 350;
    }

    /**
     * Screen width 400 gives min(520, 384) = 384. Width 250 would give 234, raised to the 300
     * minimum.
     */
    private int panelWidth() {
        return Math.max(300, Math.min(PANEL_WIDTH, field_22789 - 16));
    }

    /**
     * Screen height 300 gives min(332, 284) = 284, above the 220 minimum.
     */
    private int panelHeight() {
        return Math.max(220, Math.min(PANEL_HEIGHT, field_22790 - 16));
    }

    /**
     * Editor text for one objective. Numbers are kept as strings until validation. The stage here
     * is 0-based.
     */
    @Environment(EnvType.CLIENT)
    private static final class ObjectiveEditorState {
        String id = "";
        String target = "";
        String amount = "1";
        String stage = "0";
        String searchRadius = "2000";
        String completionRange = "16";

        /**
         * Loads a saved draft, turning its numbers back into strings for the fields.
         */
        void load(ObjectiveDraft draft) {
            id = draft.id;
            target = draft.target;
            amount = Integer.toString(draft.amount);
            stage = Integer.toString(draft.stage);
            searchRadius = Integer.toString(draft.searchRadius);
            completionRange = Integer.toString(draft.completionRange);
        }
    }

    /**
     * Editor text for one threat, with defaults matching a new row: count 1, stage "1" (1-based),
     * radius 4000 and the default choice labels.
     */
    @Environment(EnvType.CLIENT)
    private static final class ThreatEditorState {
        String entity = "";
        String count = "1";
        String name = "";
        String maxHealth = "";
        String structure = "";
        String stage = "1";
        String searchRadius = "4000";
        String attackChoiceLabel = "Attaquer";
        String spareChoiceLabel = "Épargner";

        /**
         * The suggested stage is 1-based and raised to at least 1.
         */
        void reset(int suggestedStage) {
            entity = "";
            count = "1";
            name = "";
            maxHealth = "";
            structure = "";
            stage = Integer.toString(Math.max(1, suggestedStage));
            searchRadius = "4000";
            attackChoiceLabel = "Attaquer";
            spareChoiceLabel = "Épargner";
        }

        void load(ThreatDraft draft) {
            entity = draft.entity;
            count = Integer.toString(draft.count);
            name = draft.name;
            // Missing health (-1) is shown as an empty field, and readThreatDraft turns an empty
            // field back into -1.
            maxHealth = draft.maxHealth > 0D ? Double.toString(draft.maxHealth) : "";
            structure = draft.structure;
            stage = Integer.toString(draft.stage + 1);
            searchRadius = Integer.toString(draft.searchRadius);
            attackChoiceLabel = draft.attackChoiceLabel;
            spareChoiceLabel = draft.spareChoiceLabel;
        }
    }

    /**
     * Registry or list that a picker draws from. NONE gives an empty list.
     */
    @Environment(EnvType.CLIENT)
    private enum PickerKind { ENTITY, BLOCK, ITEM, STRUCTURE, QUEST, NONE }

    /**
     * All quest data edited by the screen. The final lists are changed in place and never
     * replaced.
     */
    @Environment(EnvType.CLIENT)
    private static final class Form {
        /**
         * Defaults give the quest id customquests:nouvelle_quete.
         */
        String namespace = "customquests";
        String name = "nouvelle_quete";
        String title = "Nouvelle quête";
        String summary = "Description de la quête proposée au joueur.";
        String intro = "";
        String returnLine = "";
        String rewardLine = "";
        String doneLine = "";
        final List<QuestChoiceTargetWizardScreen.DialoguePair> offerDialogue = new ArrayList<>();
        final List<QuestChoiceTargetWizardScreen.DialoguePair> returnDialogue = new ArrayList<>();
        final Map<String, String> objectiveCompletionLines = new HashMap<>();
        final Map<String, List<QuestChoiceTargetWizardScreen.DialoguePair>> objectiveDialogues = new HashMap<>();
        String next = "";
        String nextKill = "";
        String nextSpare = "";
        String requiredQuests = "";
        String requiredAdvancements = "";
        String requiredTraits = "";
        String acceptTraits = "";
        String completeTraits = "";
        /**
         * Text, parsed on save and by generateJson.
         */
        String xp = "100";
        String generatedJson = "";
        /**
         * New quests start in ordered mode, so the first generation writes a steps array.
         */
        boolean orderedSteps = true;
        final List<ObjectiveDraft> objectives = new ArrayList<>();
        final List<RewardDraft> rewardItems = new ArrayList<>();
        final List<ThreatDraft> threats = new ArrayList<>();

        /**
         * Starts with one objective: five zombie kills on stage 0.
         */
        Form() {
            objectives.add(new ObjectiveDraft("objectif_1", "kill_entity", "minecraft:zombie", 5, 0, 2000, 16, true, false, false, false, false));
        }
    }

    /**
     * A label position, text and color, kept until the next rebuild.
     */
    @Environment(EnvType.CLIENT)
    private record Label(int x, int y, String text, int color) {}

    /**
     * A reward item id and a count above zero, as checked by upsertReward.
     */
    @Environment(EnvType.CLIENT)
    private record RewardDraft(String item, int count) {}

    /**
     * One row of spawned mobs. The stage is 0-based, maxHealth is -1 when unset, and the ambush
     * and mercy fields are set by the kill-or-spare wizard.
     */
    @Environment(EnvType.CLIENT)
    private record ThreatDraft(String entity, int count, String name, double maxHealth, String structure,
                               int stage, int searchRadius, boolean glow, boolean spawnOnAccept,
                               boolean spare, String attackChoiceLabel, String spareChoiceLabel,
                               Map<String, QuestChoiceTargetWizardScreen.EquippedItem> equipment,
                               List<QuestChoiceTargetWizardScreen.DialoguePair> dialogue,
                               String attackReturnLine,
                               boolean attackAmbush, String attackAmbushEntity, int attackAmbushCount,
                               String attackAmbushName, double attackAmbushHealth,
                               String sparedLine,
                               String spareOfferedQuest, String spareOfferLine,
                               boolean spareAmbush, String spareAmbushEntity, int spareAmbushCount,
                               String spareAmbushName, double spareAmbushHealth) {
        /**
         * Writes the base spawn settings, then the spare labels and lines only for spare threats,
         * then equipment, dialogue, the attack ambush and one mercy outcome.
         */
        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("entity", entity);
            json.addProperty("count", count);
            if (!name.isBlank()) json.addProperty("name", name);
            if (!structure.isBlank()) json.addProperty("structure", structure);
            json.addProperty("search_radius", searchRadius);
            json.addProperty("stage", stage);
            json.addProperty("spawn_on_accept", spawnOnAccept);
            json.addProperty("spare", spare);
            // The choice labels and the attack-return and spared lines are written for spare
            // threats only.
            if (spare) {
                json.addProperty("attack_choice_label", attackChoiceLabel);
                json.addProperty("spare_choice_label", spareChoiceLabel);
                if (!attackReturnLine.isBlank()) json.addProperty("attack_return_line", attackReturnLine);
                if (!sparedLine.isBlank()) json.addProperty("spared_line", sparedLine);
            }
            json.addProperty("glow", glow);
            if (maxHealth > 0D) json.addProperty("max_health", maxHealth);
            // Equipment without enchantments is written as a plain item id. With enchantments it
            // becomes an object holding the item and an id/level array.
            if (!equipment.isEmpty()) {
                JsonObject equipmentJson = new JsonObject();
                for (var entry : equipment.entrySet()) {
                    var equipped = entry.getValue();
                    if (equipped.enchantments().isEmpty()) {
                        equipmentJson.addProperty(entry.getKey(), equipped.item());
                        continue;
                    }
                    JsonObject stack = new JsonObject();
                    stack.addProperty("item", equipped.item());
                    JsonArray enchantments = new JsonArray();
                    for (var enchantment : equipped.enchantments().entrySet()) {
                        JsonObject enchantmentJson = new JsonObject();
                        enchantmentJson.addProperty("id", enchantment.getKey());
                        enchantmentJson.addProperty("level", enchantment.getValue());
                        enchantments.add(enchantmentJson);
                    }
                    stack.add("enchantments", enchantments);
                    equipmentJson.add(entry.getKey(), stack);
                }
                json.add("equipment", equipmentJson);
            }
            if (!dialogue.isEmpty()) {
                JsonArray dialogueSteps = new JsonArray();
                for (var pair : dialogue) {
                    JsonObject step = new JsonObject();
                    step.addProperty("choice", pair.choice());
                    step.addProperty("line", pair.response());
                    dialogueSteps.add(step);
                }
                json.add("dialogue_steps", dialogueSteps);
            }
            // The attack ambush needs its flag, a parseable entity and a count above 0, or it is
            // left out.
            if (attackAmbush && class_2960.method_12829(attackAmbushEntity) != null && attackAmbushCount > 0) {
                json.addProperty("attack_ambush_entity", attackAmbushEntity);
                json.addProperty("attack_ambush_count", attackAmbushCount);
                if (!attackAmbushName.isBlank()) json.addProperty("attack_ambush_name", attackAmbushName);
                if (attackAmbushHealth > 0D) json.addProperty("attack_ambush_max_health", attackAmbushHealth);
            }
            // A valid offered quest wins over the spare ambush. Both outcomes have a fixed chance
            // of 1.0.
            if (!spareOfferedQuest.isBlank() && class_2960.method_12829(spareOfferedQuest) != null) {
                JsonObject outcome = new JsonObject();
                outcome.addProperty("offer_quest_chance", 1.0D);
                outcome.addProperty("offered_quest", spareOfferedQuest);
                if (!spareOfferLine.isBlank()) outcome.addProperty("offer_line", spareOfferLine);
                json.add("mercy_outcome", outcome);
            } else if (spareAmbush && class_2960.method_12829(spareAmbushEntity) != null && spareAmbushCount > 0) {
                JsonObject outcome = new JsonObject();
                outcome.addProperty("ambush_chance", 1.0D);
                outcome.addProperty("ambush_entity", spareAmbushEntity);
                outcome.addProperty("ambush_count", spareAmbushCount);
                if (!spareAmbushName.isBlank()) outcome.addProperty("ambush_name", spareAmbushName);
                if (spareAmbushHealth > 0D) outcome.addProperty("ambush_max_health", spareAmbushHealth);
                json.add("mercy_outcome", outcome);
            }
            return json;
        }

        /**
         * Copy with only the stage changed, used when stages are swapped or renumbered.
         */
        ThreatDraft withStage(int newStage) {
            return new ThreatDraft(entity, count, name, maxHealth, structure, newStage, searchRadius,
                glow, spawnOnAccept, spare, attackChoiceLabel, spareChoiceLabel, equipment, dialogue,
                attackReturnLine, attackAmbush, attackAmbushEntity, attackAmbushCount, attackAmbushName, attackAmbushHealth,
                sparedLine, spareOfferedQuest, spareOfferLine, spareAmbush, spareAmbushEntity,
                spareAmbushCount, spareAmbushName, spareAmbushHealth);
        }

        /**
         * Copy with only the dialogue list changed.
         */
        ThreatDraft withDialogue(List<QuestChoiceTargetWizardScreen.DialoguePair> newDialogue) {
            return new ThreatDraft(entity, count, name, maxHealth, structure, stage, searchRadius,
                glow, spawnOnAccept, spare, attackChoiceLabel, spareChoiceLabel, equipment, newDialogue,
                attackReturnLine, attackAmbush, attackAmbushEntity, attackAmbushCount, attackAmbushName, attackAmbushHealth,
                sparedLine, spareOfferedQuest, spareOfferLine, spareAmbush, spareAmbushEntity,
                spareAmbushCount, spareAmbushName, spareAmbushHealth);
        }
    }

    /**
     * One objective as stored by the form. The flags mirror the JSON keys written by toJson.
     */
    @Environment(EnvType.CLIENT)
    private record ObjectiveDraft(String id, String type, String target, int amount, int stage,
                                  int searchRadius, int completionRange, boolean mandatory,
                                  boolean sequential, boolean attackOnly, boolean threatOnly,
                                  boolean autoAdvance) {
        /**
         * Writes the id, type and amount. The mandatory, sequential and stage keys are added only
         * in free mode, since in ordered mode the steps array sets them.
         */
        JsonObject toJson(boolean includeStageFields) {
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("type", type);
            json.addProperty("amount", amount);
            if (includeStageFields) {
                json.addProperty("mandatory", mandatory);
                json.addProperty("sequential", sequential);
                json.addProperty("stage", stage);
            }
            // Seules les options différentes des valeurs par défaut sont écrites.
            if (attackOnly) json.addProperty("attack_only", true);
            // For kill_entity the limit to threats is the default, so only false is written.
            if ("kill_entity".equals(type) && !threatOnly) json.addProperty("threat_target_only", false);
            if (autoAdvance) json.addProperty("auto_advance", true);
            // Defaults 2000 and 16 are left out, so a radius of 3000 is the one value written.
            if (searchRadius != 2000) json.addProperty("search_radius", searchRadius);
            if (completionRange != 16) json.addProperty("completion_range", completionRange);
            if (!target.isBlank()) {
                // The target key depends on the type, e.g. place_block with minecraft:stone writes
                // "block". Types without a mapping drop the target.
                String key = switch (type) {
                    case "kill_entity", "talk_to_entity", "bring_entity" -> "entity";
                    case "break_block", "detonate_tnt", "place_block" -> "block";
                    case "collect_item", "read_book" -> "item";
                    case "escort_entity", "reach_structure" -> "structure";
                    case "wait_time" -> "wait_until";
                    default -> "";
                };
                if (!key.isBlank()) json.addProperty(key, target.trim());
            }
            return json;
        }

        /**
         * Ordered mode forces the copy mandatory and sequential. Free mode keeps its mandatory
         * flag.
         */
        ObjectiveDraft withStage(int newStage, boolean ordered) {
            return new ObjectiveDraft(id, type, target, amount, newStage, searchRadius, completionRange,
                ordered || mandatory, ordered, attackOnly, threatOnly, autoAdvance);
        }
    }
}
