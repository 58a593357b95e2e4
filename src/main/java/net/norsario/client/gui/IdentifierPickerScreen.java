/*
 * Lets the user pick one identifier from a list, ten rows per page, narrowed by a search box. The
 * constructor copies and sorts the entries and starts with all of them in filtered. method_25426
 * builds the search field, ten fixed row buttons and the paging buttons, then refreshEntries
 * labels the rows for the current page. Each keystroke runs filter, which rebuilds filtered and
 * goes back to page 0. Pressing a row hands its identifier to the selection callback and returns
 * to the parent screen, so page and filtered are the state every step reads.
 */
package net.norsario.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Picker de ressources pagine (10 entrees par page) avec barre de recherche.
 */
@Environment(EnvType.CLIENT)
public final class IdentifierPickerScreen extends class_437 {
    /**
     * Sets both the number of row buttons built and the page size in every index calculation: row
     * i of page p shows filtered entry p*10+i.
     */
    private static final int ENTRIES_PER_PAGE = 10;

    private final class_437 parent;
    private final String heading;
    private final List<class_2960> allEntries;
    private final Consumer<class_2960> selection;
    private final Function<class_2960, String> displayName;

    /**
     * Entries of allEntries that match the current query, kept in the same sorted order.
     */
    private final List<class_2960> filtered = new ArrayList<>();
    /**
     * Cleared at the start of method_25426, so a second run does not keep stale buttons alongside
     * new ones.
     */
    private final List<class_4185> entryButtons = new ArrayList<>();
    private class_342 searchField;
    private class_4185 previousButton;
    private class_4185 nextButton;
    /**
     * Zero-based page index, pulled back within 0..lastPage() by refreshEntries.
     */
    private int page = 0;

    public IdentifierPickerScreen(
            class_437 parent,
            String heading,
            List<class_2960> entries,
            Function<class_2960, String> displayName,
            Consumer<class_2960> selection
    ) {
        super(class_2561.method_43470(heading));
        this.parent = parent;
        this.heading = heading;
        // Copying before sorting leaves the caller's list unchanged and also accepts an
        // unmodifiable list.
        this.allEntries = new ArrayList<>(entries);
        // Sorted on the full namespace:path text, so entries group by namespace first.
        this.allEntries.sort(Comparator.comparing(class_2960::toString));
        this.displayName = displayName;
        this.selection = selection;
        this.filtered.addAll(allEntries);
    }

    @Override
    protected void method_25426() {
        this.method_37067();
        this.entryButtons.clear();

        // The panel is at most 420 wide with a 12-pixel margin on each side, and top centres a
        // 286-tall panel but never above 12. method_25394 repeats these formulas, so both must
        // change together.
        int width = Math.min(420, this.field_22789 - 24);
        int left = (this.field_22789 - width) / 2;
        int top = Math.max(12, (this.field_22790 - 286) / 2);

        this.searchField = this.method_37063(new class_342(
                this.field_22793,
                left,
                top + 24,
                width,
                20,
                class_2561.method_43470("Rechercher")
        ));
        this.searchField.method_1880(256);
        this.searchField.method_47404(class_2561.method_43470("Rechercher un nom ou namespace:id…"));
        // Every text change runs filter, so results follow each keystroke.
        this.searchField.method_1863(this::filter);

        for (int index = 0; index < ENTRIES_PER_PAGE; index++) {
            // The button keeps only its row position and choose adds the page offset when it is
            // pressed, so the same ten buttons serve every page.
            final int entryIndex = index;
            class_4185 button = this.method_37063(class_4185.method_46430(class_2561.method_43473(), pressed -> choose(entryIndex))
                    .method_46434(left, top + 50 + index * 20, width, 18)
                    .method_46431());
            entryButtons.add(button);
        }

        this.previousButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("< Précédent"), button -> {
                    this.page = Math.max(0, this.page - 1);
                    this.refreshEntries();
                })
                .method_46434(left, top + 254, 104, 20)
                .method_46431());
        this.nextButton = this.method_37063(class_4185.method_46430(class_2561.method_43470("Suivant >"), button -> {
                    this.page = Math.min(this.lastPage(), this.page + 1);
                    this.refreshEntries();
                })
                .method_46434(left + width - 104, top + 254, 104, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Annuler"), button -> this.method_25419())
                .method_46434(left + (width - 80) / 2, top + 254, 80, 20)
                .method_46431());

        // Must come after previousButton and nextButton exist, because refreshEntries sets their
        // flags.
        this.refreshEntries();
        this.method_48265(this.searchField);
    }

    /**
     * Case-insensitive substring match on the identifier text or its display name, and a null or
     * blank query keeps everything. For example, query " Sharp " becomes "sharp" and keeps any id
     * whose display name contains "Sharpness".
     */
    private void filter(String query) {
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        filtered.clear();
        for (class_2960 id : allEntries) {
            String name = displayName.apply(id);
            if (needle.isEmpty()
                    || id.toString().toLowerCase(Locale.ROOT).contains(needle)
                    || name.toLowerCase(Locale.ROOT).contains(needle)) {
                filtered.add(id);
            }
        }
        // Back to the first page, since the old page may not exist in a shorter list.
        this.page = 0;
        this.refreshEntries();
    }

    /**
     * With 23 matches on page 2, start is 20: rows 0–2 show entries 20–22, and rows 3–9 get both
     * flags false.
     */
    private void refreshEntries() {
        // Clamped first so a shrunk list cannot leave page past the last one.
        this.page = Math.min(this.page, this.lastPage());
        int start = this.page * ENTRIES_PER_PAGE;

        for (int index = 0; index < entryButtons.size(); index++) {
            class_4185 button = entryButtons.get(index);
            int target = start + index;
            boolean visible = target < filtered.size();
            button.field_22764 = visible;
            button.field_22763 = visible;
            if (visible) {
                class_2960 id = filtered.get(target);
                // The label is the display name, two spaces, then the id in brackets, cut to 10
                // pixels less than the button width.
                String entry = displayName.apply(id) + "  [" + id + "]";
                button.method_25355(class_2561.method_43470(this.field_22793.method_27523(entry, button.method_25368() - 10)));
            }
        }

        previousButton.field_22763 = page > 0;
        nextButton.field_22763 = page < lastPage();
    }

    /**
     * index is the row position and target maps it onto filtered. Presses on rows beyond the end
     * of the list do nothing.
     */
    private void choose(int index) {
        int target = this.page * ENTRIES_PER_PAGE + index;
        if (target >= 0 && target < filtered.size()) {
            selection.accept(filtered.get(target));
            // Goes back to parent only while this picker is still the screen held in field_1755,
            // so a callback that already changed screens is left alone.
            if (this.field_22787 != null && this.field_22787.field_1755 == this) {
                this.field_22787.method_1507(parent);
            }
        }
    }

    /**
     * Zero-based last page: 23 entries give 22/10 = 2, 10 entries give 0, and an empty list also
     * gives 0, so there is always one page.
     */
    private int lastPage() {
        return Math.max(0, (filtered.size() - 1) / ENTRIES_PER_PAGE);
    }

    // The background is drawn once, under the panel, at the start of method_25394, and not again by super.method_25394.
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25420(context, mouseX, mouseY, delta);
        // Same layout formulas as method_25426, so the panel lines up with the widgets.
        int width = Math.min(420, this.field_22789 - 24);
        int left = (this.field_22789 - width) / 2;
        int top = Math.max(12, (this.field_22790 - 286) / 2);
        context.method_25294(left - 6, top - 6, left + width + 6, top + 282, 0xE8181818);
        context.method_25300(this.field_22793, heading, this.field_22789 / 2, top + 6, 0xFFFFFFFF);
        // The footer shows pages 1-based, e.g. "23 résultat(s) — page 3/3".
        context.method_25303(this.field_22793, filtered.size() + " résultat(s) — page " + (page + 1) + "/" + (lastPage() + 1), left, top + 276, 0xFFAAAAAA);
        // Widgets are drawn last, on top of the panel and text.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        // Leaves without calling the selection callback.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
