/*
 * Edits a short dialogue: an opening line from the quest giver, then pairs of a player reply and
 * the giver's reaction, returned through a callback as a Result. Three text boxes hold the opening
 * line and the pair being written. upsert appends that pair or replaces the selected one, select
 * loads a pair into the boxes and remove deletes one. The list shows four pairs at a time with ◀ ▶
 * paging. Each change reopens this same screen, so every action calls capture first to keep the
 * boxes' text across the recreated widgets.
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

/** Conversation alternee bornee : parole, reponse joueur, reaction de parole. */
@Environment(EnvType.CLIENT)
public final class QuestGiverDialogueEditorScreen extends class_437 {
    @Environment(EnvType.CLIENT)
    public record Result(String openingLine, List<QuestChoiceTargetWizardScreen.DialoguePair> steps) {}

    private final class_437 parent;
    private final String linePlaceholder;
    private final Consumer<Result> completion;
    private final List<QuestChoiceTargetWizardScreen.DialoguePair> steps = new ArrayList<>();
    private String openingLine;
    /**
     * Text of the reply and reaction boxes, kept across rebuilds: capture copies the boxes into
     * these fields and method_25426 copies them back.
     */
    private String pendingChoice = "";
    private String pendingResponse = "";
    /**
     * Message drawn under the title, replaced by upsert on success or on a rejected entry.
     */
    private String status;
    /**
     * Index of the pair being edited, or -1 when the next upsert appends.
     */
    private int selected = -1;
    private int listOffset;
    private class_342 openingField;
    private class_342 choiceField;
    private class_342 responseField;

    public QuestGiverDialogueEditorScreen(class_437 parent, String title, String linePlaceholder, String openingLine, List<QuestChoiceTargetWizardScreen.DialoguePair> initialSteps, Consumer<Result> completion) {
        super(class_2561.method_43470(title));
        this.parent = parent;
        this.linePlaceholder = linePlaceholder;
        this.openingLine = openingLine == null ? "" : openingLine;
        if (initialSteps != null) steps.addAll(initialSteps);
        this.completion = completion;
        this.status = "Ordre : le donneur parle → le joueur répond → le donneur réagit.";
    }

    @Override
    protected void method_25426() {
        this.method_37067();
        int width = Math.min(520, this.field_22789 - 24);
        int left = (this.field_22789 - width) / 2;
        int top = Math.max(8, (this.field_22790 - 340) / 2);

        openingField = field(left, top + 52, width, "1. Donneur : " + linePlaceholder, openingLine);
        choiceField = field(left, top + 94, width, "2. Joueur : réponse proposée", pendingChoice);
        responseField = field(left, top + 136, width, "3. Donneur : réaction à cette réponse", pendingResponse);

        // The label shows whether upsert will replace a selected pair or append a new one.
        this.method_37063(class_4185.method_46430(class_2561.method_43470(selected >= 0 ? "Mettre à jour" : "+ Ajouter l'échange"), button -> upsert())
                .method_46434(left, top + 164, 160, 20).method_46431());

        int visible = 4;
        // Clamped so the last view is as full as possible: with 9 pairs the offset is at most 5,
        // showing pairs 6–9.
        listOffset = Math.min(listOffset, Math.max(0, steps.size() - visible));
        // At most four rows from listOffset, stopping at the end of the list.
        for (int row = 0; row < Math.min(visible, steps.size() - listOffset); row++) {
            int index = listOffset + row;
            QuestChoiceTargetWizardScreen.DialoguePair pair = steps.get(index);
            // Rows read like "3. reply → reaction", cut to the button width.
            String summary = (index + 1) + ". " + pair.choice() + " → " + pair.response();
            this.method_37063(class_4185.method_46430(class_2561.method_43470(this.field_22793.method_27523(summary, width - 52)), button -> select(index))
                    .method_46434(left, top + 190 + row * 24, width - 46, 20).method_46431());
            this.method_37063(class_4185.method_46430(class_2561.method_43470("×"), button -> remove(index))
                    .method_46434(left + width - 40, top + 190 + row * 24, 40, 20).method_46431());
        }
        // Paging captures the boxes first, so unsaved text survives the rebuild. With 9 pairs and
        // offset 5, ◀ gives 1.
        class_4185 previous = this.method_37063(class_4185.method_46430(class_2561.method_43470("◀"), button -> { capture(); listOffset = Math.max(0, listOffset - visible); rebuild(); })
                .method_46434(left + 168, top + 164, 46, 20).method_46431());
        previous.field_22763 = listOffset > 0;
        // With 9 pairs and offset 4, ▶ gives min(5, 8) = 5 instead of 8, so the last page stays
        // full.
        class_4185 next = this.method_37063(class_4185.method_46430(class_2561.method_43470("▶"), button -> { capture(); listOffset = Math.min(Math.max(0, steps.size() - visible), listOffset + visible); rebuild(); })
                .method_46434(left + 220, top + 164, 46, 20).method_46431());
        next.field_22763 = listOffset + visible < steps.size();

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Annuler"), button -> method_25419()).method_46434(left, top + 310, 100, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Valider"), button -> finish()).method_46434(left + width - 100, top + 310, 100, 20).method_46431());
    }

    /**
     * Each box accepts up to 2048 characters, with the placeholder as its hint and value as its
     * starting text.
     */
    private class_342 field(int x, int y, int width, String placeholder, String value) {
        class_342 field = this.method_37063(new class_342(this.field_22793, x, y, width, 20, class_2561.method_43470(placeholder)));
        field.method_1880(2048);
        field.method_47404(class_2561.method_43470(placeholder));
        field.method_1852(value);
        return field;
    }

    private void capture() {
        // The null checks keep the stored values when capture runs before method_25426 has built
        // the boxes.
        openingLine = openingField == null ? openingLine : openingField.method_1882();
        pendingChoice = choiceField == null ? pendingChoice : choiceField.method_1882();
        pendingResponse = responseField == null ? pendingResponse : responseField.method_1882();
    }

    private void upsert() {
        capture();
        // Only the pair is checked here, and the opening line may be blank. There is no rebuild on
        // this path, so the boxes keep their text.
        if (pendingChoice.isBlank() || pendingResponse.isBlank()) {
            status = "La réponse du joueur et la réplique du donneur sont obligatoires.";
            return;
        }
        QuestChoiceTargetWizardScreen.DialoguePair pair = new QuestChoiceTargetWizardScreen.DialoguePair(pendingChoice.trim(), pendingResponse.trim());
        // Replacing in place skips the 12-pair limit, so a pair can still be edited when the list
        // is full. A selection outside the list falls through to an append.
        if (selected >= 0 && selected < steps.size()) steps.set(selected, pair);
        else {
            if (steps.size() >= 12) { status = "Maximum : 12 échanges pour ce moment de la quête."; return; }
            steps.add(pair);
        }
        // Clears the reply and reaction boxes after the rebuild; the opening line stays.
        this.selected = -1;
        this.pendingChoice = "";
        this.pendingResponse = "";
        status = "Échange enregistré.";
        this.rebuild();
    }

    private void select(int index) {
        capture();
        if (index < 0 || index >= steps.size()) return;
        selected = index;
        // Loading a pair replaces any unsaved text in the reply and reaction boxes.
        pendingChoice = steps.get(index).choice();
        pendingResponse = steps.get(index).response();
        this.rebuild();
    }

    private void remove(int index) {
        capture();
        if (index < 0 || index >= steps.size()) return;
        // Later indexes shift down after a removal, so the selection is cleared rather than left
        // pointing at a different pair.
        steps.remove(index);
        selected = -1;
        pendingChoice = "";
        pendingResponse = "";
        this.rebuild();
    }

    private void finish() {
        capture();
        // A pair still in the boxes but not yet added is left out, and List.copyOf keeps later
        // edits here out of the Result.
        completion.accept(new Result(openingLine.trim(), List.copyOf(steps)));
        if (this.field_22787 != null) this.field_22787.method_1507(parent);
    }

    /**
     * Reopening this same instance recreates the widgets from the fields saved by capture.
     */
    private void rebuild() { if (this.field_22787 != null) this.field_22787.method_1507(this); }

    // The background is drawn once, under the panel, at the start of method_25394, and not again by super.method_25394.
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25420(context, mouseX, mouseY, delta);
        int width = Math.min(520, this.field_22789 - 24);
        int left = (this.field_22789 - width) / 2;
        int top = Math.max(8, (this.field_22790 - 340) / 2);
        context.method_25294(left - 7, top - 7, left + width + 7, top + 337, 0xE8181818);
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, top + 8, 0xFFFFFFFF);
        // The status message is cut to the panel width.
        context.method_25303(this.field_22793, this.field_22793.method_27523(status, width), left, top + 32, 0xFFB7E6FF);
        super.method_25394(context, mouseX, mouseY, delta);
    }
    /**
     * Cancelling never calls completion, so all edits are dropped.
     */
    @Override public void method_25419() { if (this.field_22787 != null) this.field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }
}
