/*
 * Pairs a dialogue choice with its line; nulls become empty strings, and a blank half makes the
 * step unusable.
 */
package net.norsario.quest;

public record QuestDialogueStep(String choice, String line) {
    public QuestDialogueStep {
        choice = choice == null ? "" : choice;
        line = line == null ? "" : line;
    }

    public boolean isUsable() {
        return !this.choice.isBlank() && !this.line.isBlank();
    }
}
