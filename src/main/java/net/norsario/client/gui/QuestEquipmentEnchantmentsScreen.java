/*
 * Edits a map from enchantment id to level for one item and hands the result back through a
 * callback. method_25426 lays out the map sorted by id, up to seven rows, each with a level text
 * box, −/+ buttons and a remove button. Any change to the map reopens this same screen through
 * rebuild, so the rows are recreated from enchantments. New ids come from an
 * IdentifierPickerScreen fed with the ids of the registry selected by class_7924.field_41265.
 * Levels stay between 1 and 255, and finish passes an immutable copy to completion and returns to
 * parent.
 */
package net.norsario.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7924;

/** Chooser dedie aux enchantements d'un objet sans capper les niveaux Vanilla. */
@Environment(EnvType.CLIENT)
public final class QuestEquipmentEnchantmentsScreen extends class_437 {
    /**
     * Upper bound for levels set by the text box and by the −/+ buttons alike.
     */
    private static final int MAX_COMMAND_LEVEL = 255;

    private final class_437 parent;
    private final String item;
    /**
     * The only editing state. It survives rebuild because the same instance is reopened, and rows
     * are sorted by key at display time whatever the insertion order.
     */
    private final Map<String, Integer> enchantments = new LinkedHashMap<>();
    private final Consumer<Map<String, Integer>> completion;

    public QuestEquipmentEnchantmentsScreen(class_437 parent, String item, Map<String, Integer> initial, Consumer<Map<String, Integer>> completion) {
        super(class_2561.method_43470("Enchantements de " + item));
        this.parent = parent;
        this.item = item;
        // A null initial map starts empty, and its entries are copied in, so edits here do not
        // write into the caller's map.
        if (initial != null) enchantments.putAll(initial);
        this.completion = completion;
    }

    @Override
    protected void method_25426() {
        this.method_37067();
        int width = Math.min(460, this.field_22789 - 24);
        int left = (this.field_22789 - width) / 2;
        int top = Math.max(12, (this.field_22790 - 300) / 2);

        class_4185 add = this.method_37063(class_4185.method_46430(
                class_2561.method_43470("+ Ajouter un enchantement"), button -> openPicker()
        ).method_46434(left, top + 42, width, 22).method_46431());
        // Adding is disabled once seven ids are present, matching the seven rows the layout shows.
        add.field_22763 = enchantments.size() < 7;

        List<Map.Entry<String, Integer>> entries = new ArrayList<>(enchantments.entrySet());
        entries.sort(Map.Entry.comparingByKey());
        // Rows sit 27 pixels apart from top+74, at most seven, in key order.
        for (int row = 0; row < Math.min(7, entries.size()); row++) {
            Map.Entry<String, Integer> entry = entries.get(row);
            String id = entry.getKey();
            int level = entry.getValue();
            class_4185 label = this.method_37063(class_4185.method_46430(
                    class_2561.method_43470(this.field_22793.method_27523(id, width - 180)), button -> {}
            ).method_46434(left, top + 74 + row * 27, width - 176, 22).method_46431());
            // Inactive, so this button only serves as the id label.
            label.field_22763 = false;

            class_342 levelField = this.method_37063(new class_342(this.field_22793, left + width - 170, top + 75 + row * 27, 44, 20, class_2561.method_43470("Niveau")));
            // Three characters are enough for levels up to 255.
            levelField.method_1880(3);
            levelField.method_1852(Integer.toString(level));
            // Typing stores the level without a rebuild, so the box keeps its text and focus while
            // it is being edited.
            levelField.method_1863(value -> updateLevelFromText(id, value));

            this.method_37063(class_4185.method_46430(class_2561.method_43470("−"), button -> changeLevel(id, -1))
                    .method_46434(left + width - 120, top + 74 + row * 27, 36, 22).method_46431());
            this.method_37063(class_4185.method_46430(class_2561.method_43470("+"), button -> changeLevel(id, 1))
                    .method_46434(left + width - 80, top + 74 + row * 27, 36, 22).method_46431());
            this.method_37063(class_4185.method_46430(class_2561.method_43470("×"), button -> {
                // Rebuilding at once removes the row and can re-enable the add button.
                enchantments.remove(id);
                rebuild();
            }).method_46434(left + width - 40, top + 74 + row * 27, 40, 22).method_46431());
        }

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Valider"), button -> finish())
                .method_46434(left + width - 100, top + 270, 100, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Annuler"), button -> method_25419())
                .method_46434(left, top + 270, 100, 20).method_46431());
    }

    private void openPicker() {
        if (this.field_22787 == null) return;
        List<class_2960> ids = this.field_22787.field_1687.method_30349().method_30530(class_7924.field_41265).method_10235().stream().sorted(Comparator.comparing(class_2960::toString)).toList();
        // The picker gets this screen as its parent and returns to it after a choice, which lays
        // the rows out again. Display names come from the translation key
        // "enchantment.<namespace>.<path>".
        this.field_22787.method_1507(new IdentifierPickerScreen(this, "Choisir un enchantement", ids,
                id -> class_2561.method_43471("enchantment." + id.method_12836() + "." + id.method_12832()).getString(),
                id -> enchantments.putIfAbsent(id.toString(), 1)));
    }

    private void changeLevel(String id, int delta) {
        // A missing id counts as level 1 and the result is clamped to 1..255: 255 plus 1 stays
        // 255, and 1 minus 1 stays 1.
        int next = Math.max(1, Math.min(MAX_COMMAND_LEVEL, enchantments.getOrDefault(id, 1) + delta));
        enchantments.put(id, next);
        rebuild();
    }

    private void updateLevelFromText(String id, String value) {
        try {
            // " 12 " stores 12 and " 300 " is dropped as out of range. An empty or non-numeric box
            // throws and is ignored, so the last valid level stays.
            int level = Integer.parseInt(value.trim());
            if (level >= 1 && level <= MAX_COMMAND_LEVEL) enchantments.put(id, level);
        } catch (NumberFormatException ignored) {
            // L'utilisateur peut etre en train de corriger le champ.
        }
    }

    private void finish() {
        // Map.copyOf gives the callback an immutable snapshot that later edits here cannot change.
        completion.accept(Map.copyOf(enchantments));
        if (this.field_22787 != null) this.field_22787.method_1507(parent);
    }

    private void rebuild() {
        // Reopening this same instance lets method_25426 clear and recreate every widget from
        // enchantments.
        if (this.field_22787 != null) this.field_22787.method_1507(this);
    }

    // The background is drawn once, under the panel, at the start of method_25394, and not again by super.method_25394.
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25420(context, mouseX, mouseY, delta);
        // Same layout formulas as method_25426, so the panel lines up with the rows.
        int width = Math.min(460, this.field_22789 - 24);
        int left = (this.field_22789 - width) / 2;
        int top = Math.max(12, (this.field_22790 - 300) / 2);
        context.method_25294(left - 7, top - 7, left + width + 7, top + 297, 0xE8181818);
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, top + 8, 0xFFFFFFFF);
        context.method_25303(this.field_22793, this.field_22793.method_27523("Objet : " + item + " · niveaux personnalisés 1–255", width), left, top + 25, 0xFFAAAAAA);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        // Cancelling returns without calling completion, so all edits are dropped.
        if (this.field_22787 != null) this.field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
