/*
 * Edits a list of at most five choice/response dialogue pairs, then passes a snapshot to a
 * completion callback and returns to the parent screen. Every change to the list or the selection
 * reopens this same screen, and method_25426 rebuilds all widgets from the state fields. Those
 * fields are selected, pendingChoice, pendingResponse and dialogue, so they must be updated before
 * rebuild runs. capture copies the text-field contents into the pending strings. upsert then
 * either replaces the selected pair or appends a new one.
 */
package net.norsario.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class QuestThreatDialogueEditorScreen extends class_437 {
    private final class_437 parent;
    /**
     * Working copy of the pairs; the caller's entries are copied in here, and only finish hands
     * the list back.
     */
    private final List<QuestChoiceTargetWizardScreen.DialoguePair> dialogue = new ArrayList<>();
    private final Consumer<List<QuestChoiceTargetWizardScreen.DialoguePair>> completion;
    private class_342 choiceField;
    private class_342 responseField;
    /**
     * Index of the pair being edited, or -1 when saving should append; it also switches the main
     * button's label.
     */
    private int selected = -1;
    /**
     * Survives widget rebuilds: method_25426 creates fresh fields seeded from these strings.
     */
    private String pendingChoice = "";
    private String pendingResponse = "";
    private String status = "Ajoutez les réponses proposées au joueur et les répliques du mob.";

    public QuestThreatDialogueEditorScreen(class_437 parent, List<QuestChoiceTargetWizardScreen.DialoguePair> initial,
                                    Consumer<List<QuestChoiceTargetWizardScreen.DialoguePair>> completion) {
        super(class_2561.method_43470("Dialogues de la cible"));
        this.parent = parent;
        // A null initial list simply starts the editor empty.
        if (initial != null) dialogue.addAll(initial);
        this.completion = completion;
    }

    @Override
    protected void method_25426() {
        method_37067();
        int panelWidth = Math.min(500, field_22789 - 24);
        int left = (field_22789 - panelWidth) / 2;
        // Example: with a width of 400, panelWidth is min(500, 376) = 376 and left is 12; top
        // centres a 310-pixel panel but never goes above 12.
        int top = Math.max(12, (field_22790 - 310) / 2);
        choiceField = field(left, top + 52, panelWidth, "Réponse proposée au joueur", pendingChoice);
        responseField = field(left, top + 94, panelWidth, "Réplique du mob", pendingResponse);
        method_37063(class_4185.method_46430(class_2561.method_43470(selected >= 0 ? "Mettre à jour" : "+ Ajouter l'échange"), b -> upsert())
                .method_46434(left, top + 122, 150, 20).method_46431());

        for (int row = 0; row < Math.min(5, dialogue.size()); row++) {
            // Copied into a per-row local so each button's lambda keeps its own index.
            int index = row;
            QuestChoiceTargetWizardScreen.DialoguePair pair = dialogue.get(index);
            String summary = (index + 1) + ". " + pair.choice() + " → " + pair.response();
            method_37063(class_4185.method_46430(class_2561.method_43470(field_22793.method_27523(summary, panelWidth - 52)),
                    b -> select(index)).method_46434(left, top + 150 + row * 24, panelWidth - 46, 20).method_46431());
            method_37063(class_4185.method_46430(class_2561.method_43470("×"), b -> remove(index))
                    .method_46434(left + panelWidth - 40, top + 150 + row * 24, 40, 20).method_46431());
        }
        method_37063(class_4185.method_46430(class_2561.method_43470("Valider"), b -> finish())
                .method_46434(left + panelWidth - 100, top + 278, 100, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Annuler"), b -> method_25419())
                .method_46434(left, top + 278, 100, 20).method_46431());
    }

    /**
     * Creates and registers a text field allowing up to 2048 characters, showing the placeholder
     * as a hint and prefilled with value.
     */
    private class_342 field(int x, int y, int width, String placeholder, String value) {
        class_342 field = method_37063(new class_342(field_22793, x, y, width, 20, class_2561.method_43470(placeholder)));
        field.method_1880(2048);
        field.method_47404(class_2561.method_43470(placeholder));
        field.method_1852(value);
        return field;
    }

    private void capture() {
        // The fields are null before the first layout, so the previous pending text is kept
        // instead.
        pendingChoice = choiceField == null ? pendingChoice : choiceField.method_1882();
        pendingResponse = responseField == null ? pendingResponse : responseField.method_1882();
    }

    private void upsert() {
        capture();
        // Blank input is rejected without a rebuild, so the typed text stays in the fields.
        if (pendingChoice.isBlank() || pendingResponse.isBlank()) {
            status = "Les deux textes sont obligatoires.";
            return;
        }
        QuestChoiceTargetWizardScreen.DialoguePair pair = new QuestChoiceTargetWizardScreen.DialoguePair(pendingChoice.trim(), pendingResponse.trim());
        // A valid selection is replaced in place; otherwise a pair is appended only below five.
        // With five pairs and nothing selected, only the status changes.
        if (selected >= 0 && selected < dialogue.size()) dialogue.set(selected, pair);
        else if (dialogue.size() < 5) dialogue.add(pair);
        else { status = "Maximum : 5 échanges par cible."; return; }
        // Cleared before rebuild so the new fields come up empty and the button reads as add
        // again.
        selected = -1;
        pendingChoice = "";
        pendingResponse = "";
        rebuild();
        status = "Échange enregistré.";
    }

    private void select(int index) {
        if (index < 0 || index >= dialogue.size()) return;
        selected = index;
        pendingChoice = dialogue.get(index).choice();
        pendingResponse = dialogue.get(index).response();
        // Rebuilding fills the fields with the chosen pair and relabels the button for updating.
        rebuild();
    }

    private void remove(int index) {
        if (index < 0 || index >= dialogue.size()) return;
        // Later pairs shift down one index, so the selection is cleared rather than left pointing
        // at a different pair.
        dialogue.remove(index);
        selected = -1;
        pendingChoice = "";
        pendingResponse = "";
        rebuild();
    }

    private void finish() {
        // The callback receives an unmodifiable copy of the list.
        completion.accept(List.copyOf(dialogue));
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    private void rebuild() {
        if (field_22787 != null) field_22787.method_1507(this);
    }

    // The background is drawn once, under the panel, at the start of method_25394, and not again by super.method_25394.
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Drawn directly here because the method_25420 override is empty.
        super.method_25420(context, mouseX, mouseY, delta);
        int panelWidth = Math.min(500, field_22789 - 24);
        int left = (field_22789 - panelWidth) / 2;
        int top = Math.max(12, (field_22790 - 310) / 2);
        // The panel extends 7 pixels beyond the layout area on the left, top and right, and
        // reaches down to top + 305.
        context.method_25294(left - 7, top - 7, left + panelWidth + 7, top + 305, 0xE8181818);
        context.method_27534(field_22793, field_22785, field_22789 / 2, top + 8, 0xFFFFFFFF);
        context.method_25303(field_22793, field_22793.method_27523(status, panelWidth), left, top + 32, 0xFFB7E6FF);
        // Widgets are drawn last, on top of the panel and texts.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        // Closing or cancelling returns to the parent without calling completion, so all edits are
        // dropped.
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() { return false; }
}
