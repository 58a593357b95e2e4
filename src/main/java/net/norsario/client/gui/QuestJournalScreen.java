/*
 * Draws a quest journal as a textured book. Three tabs split the client player's quest progress
 * list into open, claimed and failed quests. The left page lists five entries per page, newest
 * first, and the right page shows the selected entry's status, objectives, completion, quest giver
 * and target coordinates, and rewards. Drawing and click handling share the tab, the page, the
 * selected global index, the abandon-confirmation state and the coordinate hitboxes recorded while
 * drawing, so each click acts on the layout of the last draw. Abandon and tracking changes go to
 * the server as payloads sent through ClientPlayNetworking, and a coordinate click sends a tp
 * string for that block.
 */
package net.norsario.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.norsario.config.QuestConfig;
import net.norsario.network.QuestNetworking;
import net.norsario.network.QuestPacketPayload;
import net.norsario.quest.PlayerQuestProgress;
import net.norsario.quest.QuestDefinition;
import net.norsario.quest.QuestManager;
import net.norsario.quest.QuestObjective;
import net.norsario.quest.QuestPlayer;
import net.norsario.quest.QuestReward;
import net.norsario.quest.QuestThreatTargetData;
import net.minecraft.class_1109;
import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_474;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
public class QuestJournalScreen extends class_437 {
    /**
     * The whole book is one 320 by 320 image. It is drawn at guiX, guiY with texture size equal to
     * drawn size, so it is neither scaled nor tiled.
     */
    private static final class_2960 JOURNAL_TEXTURE =
            class_2960.method_60655("norsario", "textures/gui/quest_journal.png");

    // Quest giver position is displayed as plain black text.
    private static final int QUEST_GIVER_POSITION_COLOR = 0x000000;

    /**
     * Used for the giver coordinates when the quest is ready to hand in. It equals
     * QUEST_GIVER_POSITION_COLOR, so only the "Return to:" heading marks that state. Like every
     * fallback color, it shows only when the coordinates are not clickable: the position is null
     * or clicking is turned off in config.
     */
    private static final int QUEST_GIVER_RETURN_COLOR =
            0x000000;

    // Fake hyperlink color for coordinate teleport buttons.
    private static final int CLICKABLE_POSITION_COLOR = 0x115A7A;
    /**
     * Swapped in, together with POSITION_HOVER_SCALE, while the pointer is inside the coordinate
     * text's normal-scale bounds.
     */
    private static final int CLICKABLE_POSITION_HOVER_COLOR = 0x1E86B8;

    // Threat target position is shown in red because it represents danger/enemy location.
    private static final int THREAT_POSITION_COLOR = 0x7A1F1F;
    /**
     * Threat coordinates pass THREAT_POSITION_COLOR as both the fallback and the clickable color.
     * They therefore stay red whether or not clicking is enabled, and only the hover shade
     * differs.
     */
    private static final int THREAT_POSITION_HOVER_COLOR = 0xB83232;

    // Fixed journal texture metrics.
    private static final int GUI_WIDTH = 320;
    /**
     * All the offsets below are measured from the texture's top-left corner at guiX, guiY.
     */
    private static final int GUI_HEIGHT = 320;
    /**
     * Being negative, this puts the texture lower than flush with the bottom: guiY = field_22790 -
     * 320 + 18. The image's bottom edge therefore sits 18 pixels past the screen's bottom edge,
     * unless the minimum of 8 in updateGuiPosition applies.
     */
    private static final int GUI_BOTTOM_MARGIN = -18;
    /**
     * Shifts the horizontally centered book 15 pixels to the right. getBookCenterX is derived from
     * guiX, so the page buttons shift with it.
     */
    private static final int GUI_X_OFFSET = 15;

    // Quest entries shown per page.
    private static final int QUESTS_PER_PAGE = 5;

    // Book-centered page turn buttons. The two buttons straddle the book center
    // with a gap between them.
    private static final int PAGE_BUTTON_Y_OFFSET = 238;
    /**
     * The previous button's left edge is center - 43 - 23 = center - 66, and the next button's
     * left edge is center + 43 - 32 = center + 11.
     */
    private static final int PAGE_BUTTON_DISTANCE_FROM_CENTER = 43;
    private static final int PAGE_TURN_WIDGET_WIDTH_APPROX = 23;
    /**
     * Only the next button uses this. The previous button subtracts PAGE_TURN_WIDGET_WIDTH_APPROX
     * instead, so the two positions are not mirror images around the center.
     */
    private static final int NEXT_PAGE_BUTTON_X_OFFSET = -32;

    // Main title.
    private static final int TITLE_X_OFFSET = 45;
    private static final int TITLE_Y_OFFSET = 28;

    // Left tabs inside the scroll.
    private static final int LEFT_HEADER_Y_OFFSET = 47;
    private static final int LEFT_PAGE_X_OFFSET = 36;
    /**
     * The list starts at guiX + 36, guiY + 61, and each entry's hover and selection box begins 2
     * pixels left of and 3 pixels above its text.
     */
    private static final int LEFT_PAGE_Y_OFFSET = 61;
    /**
     * Display-pixel budget for an entry title before trimming. On the ACTIVE tab drawQuestEntry
     * subtracts a 24-pixel lane for the checkbox and abandon button.
     */
    private static final int LEFT_PAGE_WIDTH = 98;

    // The entry hover area is wider than the text area.
    // The text still clips at LEFT_PAGE_WIDTH; only the interactive area grows.
    private static final int LEFT_HOVER_WIDTH = 107;

    // Right quest details inside the scroll.
    private static final int RIGHT_HEADER_Y_OFFSET = 30;
    private static final int RIGHT_PAGE_X_OFFSET = 153;
    private static final int RIGHT_PAGE_Y_OFFSET = 47;
    /**
     * Wrap limit in display pixels for every wrapped line on the right page.
     * drawWrappedScaledString divides it by the scale, so at TEXT_SCALE the font wraps at
     * (int)(110 / 0.52) = 211 unscaled units.
     */
    private static final int RIGHT_PAGE_WIDTH = 110;

    // Height of one quest list entry.
    private static final int QUEST_ENTRY_HEIGHT = 27;

    // Tab offsets and clickable widths.
    private static final int TAB_ACTIVE_X_OFFSET = 0;
    private static final int TAB_DONE_X_OFFSET = 35;
    private static final int TAB_FAILED_X_OFFSET = 68;
    private static final int TAB_ACTIVE_WIDTH = 33;
    private static final int TAB_DONE_WIDTH = 28;
    private static final int TAB_FAILED_WIDTH = 43;
    /**
     * Tab hitboxes start 2 pixels above the label row and are 13 tall. Horizontally they cover
     * tabX + 0..33, +35..63 and +68..111, leaving small dead gaps between the tabs.
     */
    private static final int TAB_HEIGHT = 13;

    // Top-right close button. The visible X is smaller than the clickable box.
    private static final int CLOSE_BUTTON_X_OFFSET = 252;
    private static final int CLOSE_BUTTON_Y_OFFSET = 22;
    private static final int CLOSE_BUTTON_HITBOX_SIZE = 10;
    /**
     * The 10 by 10 hitbox sits at guiX + 252, guiY + 22, and the 5-pixel X is drawn inset by (10 -
     * 5) / 2 = 2 pixels on each axis.
     */
    private static final int CLOSE_BUTTON_DRAW_SIZE = 5;

    // Active-tab quests have a small tracking checkbox at the bottom-right of the entry.
    private static final int TRACK_CHECKBOX_SIZE = 7;
    private static final int TRACK_CHECKBOX_ENTRY_RIGHT_PADDING = 5;
    /**
     * The checkbox lands at listX + 93 and entryY + 14 and covers 7 pixels. It stays inside the
     * entry box, which runs from listX - 2 to listX + 105 and from entryY - 3 to entryY + 24.
     */
    private static final int TRACK_CHECKBOX_ENTRY_Y_OFFSET = 17;

    // Small per-entry X button shown only after that quest entry is selected.
    private static final int ABANDON_BUTTON_HITBOX_SIZE = 10;
    private static final int ABANDON_BUTTON_ENTRY_Y_OFFSET = 2;
    private static final int ABANDON_BUTTON_ENTRY_X_OFFSET = 2;
    /**
     * The abandon hitbox lands at listX + 92, entryY - 1, which is one pixel left of the checkbox
     * column and near the entry's top. It does not overlap the checkbox, which starts at entryY +
     * 14.
     */
    private static final int ABANDON_BUTTON_DRAW_SIZE = 5;

    // Simple in-screen confirmation panel so stray clicks do not delete quests.
    private static final int CONFIRM_BOX_X_OFFSET = 70;
    private static final int CONFIRM_BOX_Y_OFFSET = 103;
    private static final int CONFIRM_BOX_WIDTH = 180;
    private static final int CONFIRM_BOX_HEIGHT = 78;
    private static final int CONFIRM_YES_X_OFFSET = 43;
    private static final int CONFIRM_NO_X_OFFSET = 115;
    private static final int CONFIRM_BUTTON_Y_OFFSET = 50;
    private static final int CONFIRM_BUTTON_WIDTH = 53;
    /**
     * Worked out, the box covers guiX + 70..250 and guiY + 103..181. The Yes hitbox spans x guiX +
     * 109..162 and the No hitbox spans x guiX + 181..234, both over y guiY + 150..168.
     */
    private static final int CONFIRM_BUTTON_HEIGHT = 18;

    /**
     * The scales multiply the font's own size. At TEXT_SCALE, the 9-unit line height used by
     * drawClickablePosition becomes (int)(9 × 0.52) = 4 pixels. HOVER_SCALE enlarges hovered or
     * selected entries and the hovered Yes and No labels.
     */
    private static final float TITLE_SCALE = 0.88F;
    private static final float TEXT_SCALE = 0.52F;
    private static final float HOVER_SCALE = 0.58F;
    private static final float POSITION_HOVER_SCALE = 0.56F;

    // Page indicator sits below the quest list.
    private static final int PAGE_INDICATOR_CENTER_X_OFFSET = 44;
    /**
     * Page text such as "2 / 3" is centered on guiX + 44 by subtracting half its scaled width.
     */
    private static final int PAGE_INDICATOR_Y_OFFSET = 208;

    /**
     * The screen that method_25419 hands the client back to.
     */
    private final class_437 parent;

    private int guiX;
    /**
     * Recomputed in method_25426 and at the start of every draw. Click handling uses whatever the
     * last of these produced.
     */
    private int guiY;

    /**
     * Zero-based page, clamped to 0..totalPages-1 by sanitizePageAndSelection.
     */
    private int currentPage = 0;
    /**
     * Index into the whole sorted list of the current tab, not into the page. It is -1 when the
     * tab is empty, and otherwise sanitizePageAndSelection keeps it on the current page.
     */
    private int selectedQuestGlobalIndex = -1;
    /**
     * Changing the tab must go through setCurrentTab so that the page, the selection and any
     * pending abandon are reset.
     */
    private JournalTab currentTab = JournalTab.ACTIVE;

    // Per-entry abandon confirmation. This keeps destructive clicks separate
    // from the edge-page navigation buttons.
    private boolean confirmAbandon = false;
    /**
     * Captures the progress object when its X is clicked. The Yes click then sends that quest even
     * if the list has been re-sorted in the meantime.
     */
    private PlayerQuestProgress questPendingAbandon = null;

    /**
     * Cleared at the start of each draw and filled by drawClickablePosition, so it holds exactly
     * the coordinate links of the last draw. method_25402 tests it before anything else except the
     * confirmation box.
     */
    private final List<ClickablePosition> clickablePositions = new ArrayList<>();

    private class_474 nextPageButton;
    /**
     * Null until method_25426 runs. updateGuiPosition and updatePageButtons both check for null
     * before moving the buttons or setting their field_22764 and field_22763 flags.
     */
    private class_474 previousPageButton;

    public QuestJournalScreen(class_437 parent) {
        // The same translatable title is drawn again by drawTitle, in bold and at TITLE_SCALE.
        super(QuestText.translatable("screen.norsario.quest_journal", "Quest Journal"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Reloads QuestConfig before any draw or click reads isQuestCoordinateClickDisabled.
        QuestConfig.INSTANCE.load();
        // Must run before the buttons are built, because their coordinates come from guiX and
        // guiY. On a repeated call it also moves the button instances left over from the previous
        // call.
        updateGuiPosition();

        method_37067();

        // Both buttons are added through method_37063, cast back to class_474 and kept in fields
        // so they can later be moved and toggled.
        this.previousPageButton = (class_474) this.method_37063(new class_474(
                getPreviousPageButtonX(),
                getPageButtonY(),
                false,
                button -> {
                    // Ignored while the abandon confirmation is open. Going back also moves the
                    // selection to the first entry of the new page, so the details panel never
                    // shows an entry from another page.
                    if (currentPage > 0 && !confirmAbandon) {
                        currentPage--;
                        selectedQuestGlobalIndex = getFirstQuestIndexOnCurrentPage();
                        updatePageButtons();
                    }
                },
                true
        ));

        this.nextPageButton = (class_474) this.method_37063(new class_474(
                getNextPageButtonX(),
                getPageButtonY(),
                true,
                button -> {
                    // The same guard as the previous button: page turns are blocked while the
                    // confirmation box is up.
                    if (confirmAbandon) {
                        return;
                    }

                    // The page count is read from the live quest list at click time. For example,
                    // 11 quests give 3 pages, so this advances only from pages 0 and 1.
                    int totalPages = getTotalPages();
                    if (currentPage < totalPages - 1) {
                        currentPage++;
                        selectedQuestGlobalIndex = getFirstQuestIndexOnCurrentPage();
                        updatePageButtons();
                    }
                },
                true
        ));

        // Clamps the page and the selection against the current list and sets button visibility
        // before the first draw. With no quests there is 1 page, so both buttons start hidden.
        sanitizePageAndSelection();
        updatePageButtons();
    }

    private void updateGuiPosition() {
        // Centers the 320-pixel book, then shifts it right. With field_22789 = 854, guiX = (854 -
        // 320) / 2 + 15 = 282.
        this.guiX = (this.field_22789 - GUI_WIDTH) / 2 + GUI_X_OFFSET;
        // Anchors the book to the bottom edge. With field_22790 = 480, guiY = 480 - 320 + 18 =
        // 178.
        this.guiY = this.field_22790 - GUI_HEIGHT - GUI_BOTTOM_MARGIN;

        // On short screens the formula goes negative, for example 300 - 302 = -2, so the top is
        // held at 8 and the book's lower part runs further off-screen instead.
        if (this.guiY < 8) {
            this.guiY = 8;
        }

        // Keeps the page buttons glued to the book when the layout changes between draws.
        if (previousPageButton != null) {
            previousPageButton.method_48229(getPreviousPageButtonX(), getPageButtonY());
        }

        if (nextPageButton != null) {
            nextPageButton.method_48229(getNextPageButtonX(), getPageButtonY());
        }
    }

    private int getBookCenterX() {
        // Center of the texture, guiX + 160, which is the reference for both page buttons.
        return guiX + GUI_WIDTH / 2;
    }

    private int getPreviousPageButtonX() {
        return getBookCenterX() - PAGE_BUTTON_DISTANCE_FROM_CENTER - PAGE_TURN_WIDGET_WIDTH_APPROX;
    }

    private int getNextPageButtonX() {
        return getBookCenterX() + PAGE_BUTTON_DISTANCE_FROM_CENTER + NEXT_PAGE_BUTTON_X_OFFSET;
    }

    private int getPageButtonY() {
        return guiY + PAGE_BUTTON_Y_OFFSET;
    }

    private int getCloseButtonX() {
        return guiX + CLOSE_BUTTON_X_OFFSET;
    }

    private int getCloseButtonY() {
        return guiY + CLOSE_BUTTON_Y_OFFSET;
    }

    /**
     * The same three conditions as shouldShowTrackCheckbox. On the ACTIVE tab, getDisplayedQuests
     * already drops claimed and failed entries, so both are true for every listed entry there and
     * false on the other tabs.
     */
    private boolean shouldShowAbandonButton(PlayerQuestProgress progress) {
        return currentTab == JournalTab.ACTIVE
                && progress != null
                && !progress.isFailed()
                && !progress.isClaimed();
    }

    private boolean shouldShowTrackCheckbox(PlayerQuestProgress progress) {
        return currentTab == JournalTab.ACTIVE
                && progress != null
                && !progress.isClaimed()
                && !progress.isFailed();
    }

    private int getTrackCheckboxXForEntry() {
        int listX = guiX + LEFT_PAGE_X_OFFSET;
        // With listX = guiX + 36 this gives listX - 2 + 107 - 7 - 5 = listX + 93: the checkbox's
        // left edge sits 5 pixels inside the right end of the entry box.
        return listX - 2 + LEFT_HOVER_WIDTH - TRACK_CHECKBOX_SIZE - TRACK_CHECKBOX_ENTRY_RIGHT_PADDING;
    }

    private int getTrackCheckboxYForEntry(int entryY) {
        // entryY - 3 is the top of the entry box, so the checkbox top is 17 pixels below it, at
        // entryY + 14. Its bottom then falls 3 pixels above the box bottom.
        return entryY - 3 + TRACK_CHECKBOX_ENTRY_Y_OFFSET;
    }

    private int getAbandonButtonXForEntry() {
        // Aligns the abandon hitbox with the checkbox column: checkboxX + 2 + 7 - 10 = checkboxX -
        // 1.
        return getTrackCheckboxXForEntry() + ABANDON_BUTTON_ENTRY_X_OFFSET + TRACK_CHECKBOX_SIZE - ABANDON_BUTTON_HITBOX_SIZE;
    }

    private int getAbandonButtonYForEntry(int entryY) {
        // The abandon hitbox top is 2 pixels below the entry box top, which places it in the title
        // row opposite the checkbox.
        return entryY - 3 + ABANDON_BUTTON_ENTRY_Y_OFFSET;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Order matters. The texture is drawn first, the text and entries over it, the page
        // buttons next and the confirmation box last so that it covers everything.
        updateGuiPosition();
        // Hitboxes from the previous draw are dropped here. A coordinate line that is not redrawn,
        // for example after a selection change, can no longer be clicked.
        clickablePositions.clear();

        context.method_25290(
                JOURNAL_TEXTURE,
                guiX,
                guiY,
                0.0F,
                0.0F,
                GUI_WIDTH,
                GUI_HEIGHT,
                GUI_WIDTH,
                GUI_HEIGHT
        );

        // A single list read is used for the page indicator, the entries and the details, so all
        // three agree within one draw.
        List<PlayerQuestProgress> displayedQuests = getDisplayedQuests();
        sanitizePageAndSelection(displayedQuests);

        drawTitle(context);
        drawCloseButton(context, mouseX, mouseY);

        drawTabs(context);
        drawPageIndicator(context, displayedQuests);
        drawQuestList(context, mouseX, mouseY, displayedQuests);

        drawSelectedQuestDetails(context, mouseX, mouseY, displayedQuests);

        // Button visibility is recomputed on every draw because the number of listed quests is
        // read fresh from the player each time.
        updatePageButtons();
        // The page buttons are drawn explicitly here, after the details and before the
        // confirmation box.
        renderPageButtons(context, mouseX, mouseY, delta);

        if (confirmAbandon) {
            drawAbandonConfirmation(context, mouseX, mouseY);
        }
    }

    private void renderPageButtons(class_332 context, int mouseX, int mouseY, float delta) {
        // Only buttons whose field_22764 flag was set by updatePageButtons are drawn.
        if (previousPageButton != null && previousPageButton.field_22764) {
            previousPageButton.method_25394(context, mouseX, mouseY, delta);
        }

        if (nextPageButton != null && nextPageButton.field_22764) {
            nextPageButton.method_25394(context, mouseX, mouseY, delta);
        }
    }

    private void drawTitle(class_332 context) {
        drawScaledText(
                context,
                QuestText.translatable("screen.norsario.quest_journal", "Quest Journal").method_27692(class_124.field_1067),
                guiX + TITLE_X_OFFSET,
                guiY + TITLE_Y_OFFSET,
                0x3F2A14,
                TITLE_SCALE
        );
    }

    private void drawCloseButton(class_332 context, int mouseX, int mouseY) {
        int x = getCloseButtonX();
        int y = getCloseButtonY();
        boolean hovered = isMouseInside(mouseX, mouseY, x, y, CLOSE_BUTTON_HITBOX_SIZE, CLOSE_BUTTON_HITBOX_SIZE);
        // Opaque reds. The hover shade applies only while the pointer is inside the 10-pixel
        // hitbox, not just over the visible X.
        int color = hovered ? 0xFFFF3A2E : 0xFFB91C1C;

        // Center the visible X inside the wider clickable area.
        int drawX = x + (CLOSE_BUTTON_HITBOX_SIZE - CLOSE_BUTTON_DRAW_SIZE) / 2;
        int drawY = y + (CLOSE_BUTTON_HITBOX_SIZE - CLOSE_BUTTON_DRAW_SIZE) / 2;
        drawCleanPixelX(
                context,
                drawX,
                drawY,
                CLOSE_BUTTON_DRAW_SIZE,
                color
        );
    }

    private void drawTabs(class_332 context) {
        int tabX = guiX + LEFT_PAGE_X_OFFSET;
        int tabY = guiY + LEFT_HEADER_Y_OFFSET;

        drawTab(context, JournalTab.ACTIVE, tabX + TAB_ACTIVE_X_OFFSET, tabY);
        drawTab(context, JournalTab.COMPLETED, tabX + TAB_DONE_X_OFFSET, tabY);
        drawTab(context, JournalTab.FAILED, tabX + TAB_FAILED_X_OFFSET, tabY);
    }

    private void drawTab(class_332 context, JournalTab tab, int x, int y) {
        // The selected tab is drawn bold and in a darker brown; the others keep plain text and a
        // lighter color.
        boolean selected = currentTab == tab;
        class_2561 text = selected
                ? class_2561.method_43470(tab.getLabel()).method_27692(class_124.field_1067)
                : class_2561.method_43470(tab.getLabel());

        int color = selected ? 0x2A1608 : 0x7A5A38;
        drawScaledText(context, text, x, y, color, TEXT_SCALE);
    }

    private void drawPageIndicator(class_332 context, List<PlayerQuestProgress> displayedQuests) {
        int totalPages = getTotalPages(displayedQuests);
        // Single-page tabs, including empty ones, show no page indicator.
        if (totalPages <= 1) {
            return;
        }

        // Pages are zero-based internally, so page index 1 of 3 prints "2 / 3".
        String pageText = (currentPage + 1) + " / " + totalPages;
        int x = guiX + PAGE_INDICATOR_CENTER_X_OFFSET - scaledWidth(pageText, TEXT_SCALE) / 2;
        int y = guiY + PAGE_INDICATOR_Y_OFFSET;

        drawScaledText(context, pageText, x, y, 0x5A4632, TEXT_SCALE);
    }

    private void drawQuestList(class_332 context, int mouseX, int mouseY, List<PlayerQuestProgress> displayedQuests) {
        int listX = guiX + LEFT_PAGE_X_OFFSET;
        int listY = guiY + LEFT_PAGE_Y_OFFSET;

        // An empty tab shows only its message. No entries are drawn, so no abandon or checkbox
        // hitboxes exist either.
        if (displayedQuests.isEmpty()) {
            drawScaledText(context, getEmptyTabText(), listX, listY, 0x5A4632, TEXT_SCALE);
            return;
        }

        // For 12 quests on page 2, startIndex = 10 and endIndex = min(15, 12) = 12, so two entries
        // are drawn at listY and listY + 27.
        int startIndex = getFirstQuestIndexOnCurrentPage();
        int endIndex = Math.min(startIndex + QUESTS_PER_PAGE, displayedQuests.size());

        for (int globalIndex = startIndex; globalIndex < endIndex; globalIndex++) {
            PlayerQuestProgress progress = displayedQuests.get(globalIndex);
            int localIndex = globalIndex - startIndex;
            int entryY = listY + localIndex * QUEST_ENTRY_HEIGHT;
            // The hover test uses the same box that drawQuestEntryBackground fills and that
            // method_25402 uses for selection.
            boolean hovered = isMouseInside(mouseX, mouseY, listX - 2, entryY - 3, LEFT_HOVER_WIDTH, QUEST_ENTRY_HEIGHT);
            boolean selected = globalIndex == selectedQuestGlobalIndex;

            drawQuestEntryBackground(context, listX - 2, entryY - 3, LEFT_HOVER_WIDTH, QUEST_ENTRY_HEIGHT, hovered, selected);
            drawQuestEntry(context, progress, listX, entryY, hovered, selected);

            // The abandon X is drawn only for the selected entry, but the checkbox is drawn for
            // every eligible entry.
            if (selected && shouldShowAbandonButton(progress)) {
                drawAbandonButtonOnEntry(context, mouseX, mouseY, entryY);
            }

            if (shouldShowTrackCheckbox(progress)) {
                drawTrackCheckboxOnEntry(context, mouseX, mouseY, progress, entryY);
            }
        }
    }

    private void drawAbandonButtonOnEntry(class_332 context, int mouseX, int mouseY, int entryY) {
        int hitboxX = getAbandonButtonXForEntry();
        int hitboxY = getAbandonButtonYForEntry(entryY);
        boolean hovered = isMouseInside(mouseX, mouseY, hitboxX, hitboxY, ABANDON_BUTTON_HITBOX_SIZE, ABANDON_BUTTON_HITBOX_SIZE);
        int color = hovered ? 0xFFFF3A2E : 0xFFB91C1C;

        // Center the visible X inside the wider clickable area.
        int drawX = hitboxX + (ABANDON_BUTTON_HITBOX_SIZE - ABANDON_BUTTON_DRAW_SIZE) / 2;
        int drawY = hitboxY + (ABANDON_BUTTON_HITBOX_SIZE - ABANDON_BUTTON_DRAW_SIZE) / 2;

        drawCleanPixelX(
                context,
                drawX,
                drawY,
                ABANDON_BUTTON_DRAW_SIZE,
                color
        );
    }

    /**
     * Draws the X by delegating to drawPixelXShape.
     */
    private void drawCleanPixelX(class_332 context, int x, int y, int size, int color) {
        drawPixelXShape(context, x, y, size, color);
    }

    // Draws a simple pixel X inside a square using filled rectangles.
    private void drawPixelXShape(class_332 context, int x, int y, int size, int color) {
        // A size of zero or less draws nothing.
        if (size <= 0) {
            return;
        }

        // Each pass draws one pixel of each diagonal. For size 5, i = 0..4 fills (0,0) to (4,4)
        // and (4,0) to (0,4), giving a 5 by 5 X.
        for (int i = 0; i < size; i++) {
            context.method_25294(x + i, y + i, x + i + 1, y + i + 1, color);
            context.method_25294(x + size - 1 - i, y + i, x + size - i, y + i + 1, color);
        }

        // Draws the pixel at the center once more. For size 5 the center is (2,2), where the two
        // diagonals cross.
        int center = size / 2;
        context.method_25294(x + center, y + center, x + center + 1, y + center + 1, color);
    }

    private void drawTrackCheckboxOnEntry(class_332 context, int mouseX, int mouseY, PlayerQuestProgress progress, int entryY) {
        int x = getTrackCheckboxXForEntry();
        int y = getTrackCheckboxYForEntry(entryY);
        boolean hovered = isMouseInside(mouseX, mouseY, x, y, TRACK_CHECKBOX_SIZE, TRACK_CHECKBOX_SIZE);

        // The border darkens on hover. The fill is a translucent green when the quest is tracked
        // and a faint translucent dark tint otherwise; the high byte is alpha.
        int border = hovered ? 0xFF2A1608 : 0xAA7A5228;
        int fill = progress.isTracked() ? 0x66377720 : 0x22000000;

        // The fill covers the full 7 by 7 square, and the four one-pixel border strips are drawn
        // over its edges.
        context.method_25294(x, y, x + TRACK_CHECKBOX_SIZE, y + TRACK_CHECKBOX_SIZE, fill);
        context.method_25294(x, y, x + TRACK_CHECKBOX_SIZE, y + 1, border);
        context.method_25294(x, y + TRACK_CHECKBOX_SIZE - 1, x + TRACK_CHECKBOX_SIZE, y + TRACK_CHECKBOX_SIZE, border);
        context.method_25294(x, y, x + 1, y + TRACK_CHECKBOX_SIZE, border);
        context.method_25294(x + TRACK_CHECKBOX_SIZE - 1, y, x + TRACK_CHECKBOX_SIZE, y + TRACK_CHECKBOX_SIZE, border);

        // Untracked quests keep the empty box with no check mark.
        if (!progress.isTracked()) {
            return;
        }

        // The check mark is five short vertical strokes in columns 1 to 5. The strokes dip to row
        // 4..5 at column 2 and rise to rows 1..2 at column 5, forming a tick inside the 1-pixel
        // border.
        int checkColor = 0xFF2F5F1E;
        context.method_25294(x + 1, y + 3, x + 2, y + 5, checkColor);
        context.method_25294(x + 2, y + 4, x + 3, y + 6, checkColor);
        context.method_25294(x + 3, y + 3, x + 4, y + 5, checkColor);
        context.method_25294(x + 4, y + 2, x + 5, y + 4, checkColor);
        context.method_25294(x + 5, y + 1, x + 6, y + 3, checkColor);
    }

    private String getEmptyTabText() {
        // An exhaustive switch over the three tabs, each returning its translated empty message
        // with an English fallback.
        return switch (currentTab) {
            case ACTIVE -> QuestText.tr("journal.norsario.empty.active", "No active quests.");
            case COMPLETED -> QuestText.tr("journal.norsario.empty.completed", "No completed quests.");
            case FAILED -> QuestText.tr("journal.norsario.empty.failed", "No failed quests.");
        };
    }

    private void drawQuestEntryBackground(class_332 context, int x, int y, int width, int height, boolean hovered, boolean selected) {
        // A selected entry gets a soft fill plus top and bottom border lines and skips the hover
        // fill. Only unselected entries show the lighter hover tint.
        if (selected) {
            // Border + soft fill for the selected entry.
            context.method_25294(x, y, x + width, y + height, 0x3328140A);
            context.method_25294(x, y, x + width, y + 1, 0xAA7A5228);
            context.method_25294(x, y + height - 1, x + width, y + height, 0xAA7A5228);
            return;
        }

        if (hovered) {
            context.method_25294(x, y, x + width, y + height, 0x2228140A);
        }
    }

    private void drawQuestEntry(class_332 context, PlayerQuestProgress progress, int x, int y, boolean hovered, boolean selected) {
        // If no definition is found for the quest id, the raw id string is shown as the title.
        QuestDefinition quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());
        String title = quest != null ? QuestText.string(quest.title()) : progress.getQuestId().toString();

        boolean visuallyActive = hovered || selected;
        // Hovered or selected entries are drawn larger and darker. Their titles can therefore trim
        // earlier, because trimming divides the same width by a bigger scale.
        float scale = visuallyActive ? HOVER_SCALE : TEXT_SCALE;
        int color = visuallyActive ? 0x2A1608 : 0x3F2A14;

        // Status-button placement contract: any entry that can show the small
        // tracking checkbox must reserve its own fixed right-side lane before
        // trimming text. This keeps long, unselected quest names from drawing
        // underneath the checkbox without requiring entry selection.
        int reservedWidth = shouldShowTrackCheckbox(progress) || shouldShowAbandonButton(progress)
                ? TRACK_CHECKBOX_SIZE
                + ABANDON_BUTTON_ENTRY_X_OFFSET
                + ABANDON_BUTTON_HITBOX_SIZE
                + TRACK_CHECKBOX_ENTRY_RIGHT_PADDING
                : 0;

        // With the 24-pixel lane reserved, the title gets 98 - 24 = 74 display pixels. That is
        // (int)(74 / 0.52) = 142 font units at TEXT_SCALE but only (int)(74 / 0.58) = 127 units
        // when hovered.
        String shortTitle = trimToScaledWidth(
                title,
                LEFT_PAGE_WIDTH - reservedWidth,
                scale
        );

        String subText = getQuestListSubText(progress, quest);

        drawScaledText(context, shortTitle, x, y, color, scale);
        // The status or progress line sits 12 pixels below the title, in the same color that
        // getStatusColor uses on the details page.
        drawScaledText(context, subText, x, y + 12, getStatusColor(progress, quest), scale);
    }

    private String getQuestListSubText(PlayerQuestProgress progress, QuestDefinition quest) {
        // Precedence: failed, then claimed, then completed, then stage ready to advance. Only when
        // none of these holds is the live progress text shown.
        if (progress.isFailed()) {
            return QuestText.tr("status.norsario.failed", "Failed");
        }

        if (progress.isClaimed()) {
            return QuestText.tr("status.norsario.completed", "Completed");
        }

        if (progress.isCompleted()) {
            return QuestText.tr("status.norsario.ready", "Ready");
        }

        if (isReadyToAdvance(progress, quest)) {
            return QuestText.tr("status.norsario.ready", "Ready");
        }

        return getProgressText(progress, quest);
    }

    private void drawSelectedQuestDetails(class_332 context, int mouseX, int mouseY, List<PlayerQuestProgress> displayedQuests) {
        // An empty tab leaves the right page blank.
        if (displayedQuests.isEmpty()) {
            return;
        }

        // Clamps again against the same list before indexing, so the get below stays in range.
        sanitizePageAndSelection(displayedQuests);
        if (selectedQuestGlobalIndex < 0 || selectedQuestGlobalIndex >= displayedQuests.size()) {
            return;
        }

        int detailsX = guiX + RIGHT_PAGE_X_OFFSET;
        int detailsY = guiY + RIGHT_PAGE_Y_OFFSET;

        PlayerQuestProgress progress = displayedQuests.get(selectedQuestGlobalIndex);
        QuestDefinition quest = QuestManager.INSTANCE.getQuest(progress.getQuestId());
        String title = quest != null ? QuestText.string(quest.title()) : progress.getQuestId().toString();

        // Put the selected quest title on its own header row so it never collides
        // with the Status line.
        int titleY = guiY + RIGHT_HEADER_Y_OFFSET;
        // The wrap width is in unscaled font units. 211 units drawn at 0.52 is about 109 pixels,
        // close to RIGHT_PAGE_WIDTH.
        int titleWrapWidth = Math.max(1, RIGHT_PAGE_WIDTH + 101);
        List<class_5481> titleLines = this.field_22793.method_1728(
                class_2561.method_43470(title).method_27692(class_124.field_1067),
                titleWrapWidth
        );

        // Title lines are stacked 7 pixels apart, matching the line step that
        // drawWrappedScaledString uses at TEXT_SCALE.
        for (int i = 0; i < titleLines.size(); i++) {
            drawScaledOrderedText(
                    context,
                    titleLines.get(i),
                    detailsX,
                    titleY + i * 7,
                    0x3F2A14,
                    TEXT_SCALE
            );
        }

        // The status line never starts above detailsY. A one-line title ends at guiY + 30 + 7 + 3
        // = 40, so status uses guiY + 47; a three-line title pushes it to guiY + 54.
        int y = Math.max(detailsY, titleY + titleLines.size() * 7 + 3);
        drawScaledText(context, getStatusText(progress, quest), detailsX, y, getStatusColor(progress, quest), TEXT_SCALE);
        y += 13;

        // drawObjectiveDetails returns the y below its last line, so every later section moves
        // down with the objective text.
        y = drawObjectiveDetails(context, progress, quest, detailsX, y);

        y += 8;
        drawScaledText(context, QuestText.translatable("journal.norsario.completion", "Completion:").method_27692(class_124.field_1067), detailsX, y, 0x3F2A14, TEXT_SCALE);
        y += 12;
        // The "Completion:" value uses getProgressText, which can differ from the list sub-line.
        // The sub-line shows "Ready" or a status instead of progress once the quest is done.
        drawScaledText(context, getProgressText(progress, quest), detailsX, y, 0x5A4632, TEXT_SCALE);
        y += 16;

        // "Return to:" replaces "Quest giver:" when the quest is completed or its current stage is
        // ready to advance, provided it is neither claimed nor failed.
        boolean readyToReturn = (progress.isCompleted() || isReadyToAdvance(progress, quest))
                && !progress.isClaimed()
                && !progress.isFailed();
        drawScaledText(
                context,
                QuestText.translatable(readyToReturn ? "journal.norsario.return_to" : "journal.norsario.quest_giver", readyToReturn ? "Return to:" : "Quest giver:").method_27692(class_124.field_1067),
                detailsX,
                y,
                0x3F2A14,
                TEXT_SCALE
        );
        y += 12;
        // The giver coordinates become a clickable link when a giver position exists. When it is
        // null, the text reads "Unknown location" and is drawn plain.
        drawClickablePosition(
                context,
                mouseX,
                mouseY,
                getQuestGiverPositionText(progress),
                progress.getQuestGiverPos(),
                detailsX,
                y,
                readyToReturn ? QUEST_GIVER_RETURN_COLOR : QUEST_GIVER_POSITION_COLOR,
                CLICKABLE_POSITION_COLOR,
                CLICKABLE_POSITION_HOVER_COLOR
        );
        y += 16;

        // A null result skips the whole target block and adds only 2 pixels before the rewards.
        class_2338 targetDisplayPos = getTargetDisplayPos(progress, quest);
        if (targetDisplayPos != null) {
            drawScaledText(context, QuestText.literalOrTranslate(getTargetPositionLabel(progress, quest)).method_27692(class_124.field_1067), detailsX, y, 0x3F2A14, TEXT_SCALE);
            y += 12;
            drawClickablePosition(
                    context,
                    mouseX,
                    mouseY,
                    getTargetPositionText(targetDisplayPos),
                    targetDisplayPos,
                    detailsX,
                    y,
                    THREAT_POSITION_COLOR,
                    THREAT_POSITION_COLOR,
                    THREAT_POSITION_HOVER_COLOR
            );
            y += 16;

            // Reading this also refreshes the stored threat positions from the loaded entities, so
            // the Guard line can change from one draw to the next.
            class_2338 guardTarget = currentTrackedThreatPosition(progress);
            // The Guard line appears only for quests with the destroy_incursion_spawner objective
            // and only while some tracked threat position is known.
            if (isBlightIncursion(quest) && guardTarget != null) {
                y = drawWrappedScaledString(
                        context,
                        "Guard: " + getTargetPositionText(guardTarget),
                        detailsX,
                        y,
                        RIGHT_PAGE_WIDTH,
                        THREAT_POSITION_COLOR,
                        TEXT_SCALE
                );
                y += 4;
            }
        } else {
            y += 2;
        }

        drawScaledText(context, QuestText.translatable("journal.norsario.rewards", "Rewards:").method_27692(class_124.field_1067), detailsX, y, 0x3F2A14, TEXT_SCALE);
        y += 12;
        // Rewards come last and stop themselves with "..." when they pass guiY + 232.
        drawRewards(context, quest, detailsX, y);
    }

    private int drawObjectiveDetails(class_332 context, PlayerQuestProgress progress, QuestDefinition quest, int x, int y) {
        // Without a definition, only a fixed unknown-objective line is shown.
        if (quest == null) {
            return drawWrappedScaledString(
                    context,
                    QuestText.tr("journal.norsario.objective_unknown", "Objective: unknown"),
                    x,
                    y,
                    RIGHT_PAGE_WIDTH,
                    0x3F2A14,
                    TEXT_SCALE
            );
        }

        // An unopened quest chest takes precedence over the objective list, pointing the player to
        // the container first.
        if (hasUnopenedQuestItemChest(progress, quest)) {
            return drawWrappedScaledString(
                    context,
                    QuestText.tr("journal.norsario.objective_search_container", "Objective: Search the quest container"),
                    x,
                    y,
                    RIGHT_PAGE_WIDTH,
                    0x3F2A14,
                    TEXT_SCALE
            );
        }

        List<QuestObjective> activeObjectives = getActiveObjectives(progress, quest);

        // With no active objectives, the text depends on the current stage's threat target. It
        // says to confront a spare-enabled target whose attack has not been triggered, and
        // otherwise to check on the missing friend.
        if (activeObjectives.isEmpty()) {
            QuestThreatTargetData activeTarget = quest.threatTargetForStage(progress.getCurrentObjectiveStage());
            if (activeTarget != null && activeTarget.isSpareEnabled() && !progress.isThreatTargetAttackTriggered()) {
                // A blank target name falls back to the generic "the quest target" text.
                String targetName = activeTarget.getName().isBlank()
                        ? QuestText.tr("objective.norsario.quest_target", "the quest target")
                        : QuestText.string(activeTarget.getName());
                return drawWrappedScaledString(
                        context,
                        QuestText.tr("journal.norsario.objective_confront", "Objective: Confront %s", targetName),
                        x,
                        y,
                        RIGHT_PAGE_WIDTH,
                        0x3F2A14,
                        TEXT_SCALE
                );
            }

            return drawWrappedScaledString(
                    context,
                    QuestText.tr("journal.norsario.objective_check_missing_friend", "Objective: Check on the missing friend."),
                    x,
                    y,
                    RIGHT_PAGE_WIDTH,
                    0x3F2A14,
                    TEXT_SCALE
            );
        }

        // The "Objectives:" heading appears only when more than one objective is active. A single
        // objective gets the "Objective: " prefix instead.
        if (activeObjectives.size() > 1) {
            drawScaledText(context, QuestText.translatable("journal.norsario.objectives", "Objectives:").method_27692(class_124.field_1067), x, y, 0x3F2A14, TEXT_SCALE);
            y += 12;
        }

        for (QuestObjective objective : activeObjectives) {
            // An objective counts as complete once its counter reaches the required amount, and
            // its line is then drawn green.
            boolean complete = progress.getObjectiveProgress(objective.getId()) >= progress.getObjectiveRequiredAmount(objective);
            String prefix;
            if (activeObjectives.size() == 1) {
                prefix = QuestText.tr("journal.norsario.objective_prefix", "Objective: ");
            } else {
                // In a multi-objective list, mandatory objectives get "- " and optional ones get
                // "- Optional: ".
                prefix = objective.isMandatory() ? "- " : QuestText.tr("journal.norsario.optional_prefix", "- Optional: ");
            }

            String line = prefix + getSingleObjectiveText(progress, objective);
            // Wait objectives already show their remaining time in the text, so they get no
            // counter. The other objectives append a progress counter capped at the required
            // amount, for example 7 of 5 prints "5/5".
            if (!objective.isWaitTimeObjective()) {
                line += " "
                        + Math.min(progress.getObjectiveProgress(objective.getId()), progress.getObjectiveRequiredAmount(objective))
                        + "/"
                        + progress.getObjectiveRequiredAmount(objective);
            }

            y = drawWrappedScaledString(context, line, x, y, RIGHT_PAGE_WIDTH, complete ? 0x2F7A32 : 0x3F2A14, TEXT_SCALE);

            // Two extra pixels separate the entries of a multi-objective list.
            if (activeObjectives.size() > 1) {
                y += 2;
            }
        }

        return y;
    }

    private void drawAbandonConfirmation(class_332 context, int mouseX, int mouseY) {
        int boxX = guiX + CONFIRM_BOX_X_OFFSET;
        int boxY = guiY + CONFIRM_BOX_Y_OFFSET;

        // A dark translucent panel with four one-pixel light borders. It is drawn after everything
        // else, so it sits over the book.
        context.method_25294(boxX, boxY, boxX + CONFIRM_BOX_WIDTH, boxY + CONFIRM_BOX_HEIGHT, 0xDD1A120A);
        context.method_25294(boxX, boxY, boxX + CONFIRM_BOX_WIDTH, boxY + 1, 0xFFE0C88A);
        context.method_25294(boxX, boxY + CONFIRM_BOX_HEIGHT - 1, boxX + CONFIRM_BOX_WIDTH, boxY + CONFIRM_BOX_HEIGHT, 0xFFE0C88A);
        context.method_25294(boxX, boxY, boxX + 1, boxY + CONFIRM_BOX_HEIGHT, 0xFFE0C88A);
        context.method_25294(boxX + CONFIRM_BOX_WIDTH - 1, boxY, boxX + CONFIRM_BOX_WIDTH, boxY + CONFIRM_BOX_HEIGHT, 0xFFE0C88A);

        drawScaledText(context, QuestText.translatable("journal.norsario.abandon_confirm", "Abandon this quest?").method_27692(class_124.field_1067), boxX + 22, boxY + 15, 0xF5E6C8, TEXT_SCALE);

        int yesX = boxX + CONFIRM_YES_X_OFFSET;
        int noX = boxX + CONFIRM_NO_X_OFFSET;
        int buttonY = boxY + CONFIRM_BUTTON_Y_OFFSET;

        // These hover rectangles match the hitboxes in handleAbandonConfirmationClick: 4 pixels
        // left of and 3 pixels above each label, 53 by 18.
        boolean yesHovered = isMouseInside(mouseX, mouseY, yesX - 4, buttonY - 3, CONFIRM_BUTTON_WIDTH, CONFIRM_BUTTON_HEIGHT);
        boolean noHovered = isMouseInside(mouseX, mouseY, noX - 4, buttonY - 3, CONFIRM_BUTTON_WIDTH, CONFIRM_BUTTON_HEIGHT);

        drawScaledText(context, QuestText.translatable("button.norsario.yes", "Yes").method_27692(class_124.field_1067), yesX, buttonY, yesHovered ? 0xFF5555 : 0xD63A3A, yesHovered ? HOVER_SCALE : TEXT_SCALE);
        drawScaledText(context, QuestText.translatable("button.norsario.no", "No").method_27692(class_124.field_1067), noX, buttonY, noHovered ? 0x88FF88 : 0x55AA55, noHovered ? HOVER_SCALE : TEXT_SCALE);
    }

    /**
     * Same precedence as the list sub-line, but with "Status:" wording. Both completed and
     * ready-to-advance quests read "Status: Ready".
     */
    private String getStatusText(PlayerQuestProgress progress, QuestDefinition quest) {
        if (progress.isFailed()) {
            return QuestText.tr("journal.norsario.status.failed", "Status: Failed");
        }

        if (progress.isClaimed()) {
            return QuestText.tr("journal.norsario.status.completed", "Status: Completed");
        }

        if (progress.isCompleted()) {
            return QuestText.tr("journal.norsario.status.ready", "Status: Ready");
        }

        if (isReadyToAdvance(progress, quest)) {
            return QuestText.tr("journal.norsario.status.ready", "Status: Ready");
        }

        return QuestText.tr("journal.norsario.status.active", "Status: Active");
    }

    /**
     * Colors follow the status precedence. A completed but unclaimed quest is amber, while a stage
     * ready to advance uses the same green as claimed quests.
     */
    private int getStatusColor(PlayerQuestProgress progress, QuestDefinition quest) {
        if (progress.isFailed()) {
            return 0x8A1F1F;
        }

        if (progress.isClaimed()) {
            return 0x2F7A32;
        }

        if (progress.isCompleted()) {
            return 0x8A6A1F;
        }

        if (isReadyToAdvance(progress, quest)) {
            return 0x2F7A32;
        }

        return 0x5A4632;
    }

    private int drawRewards(class_332 context, QuestDefinition quest, int x, int y) {
        // Both a missing definition and an empty reward list show "None" and return one 12-pixel
        // line lower.
        if (quest == null || quest.rewards().isEmpty()) {
            drawScaledText(context, QuestText.tr("journal.norsario.none", "None"), x, y, 0x5A4632, TEXT_SCALE);
            return y + 12;
        }

        for (QuestReward reward : quest.rewards()) {
            String rewardText = getRewardText(reward);
            y = drawWrappedScaledString(context, "- " + rewardText, x, y, RIGHT_PAGE_WIDTH, 0x5A4632, TEXT_SCALE);
            y += 2;

            // The cutoff is checked after each reward is drawn, so the reward that crosses guiY +
            // 232 is still shown and "..." follows it.
            if (y > guiY + 232) {
                drawScaledText(context, "...", x, y, 0x5A4632, TEXT_SCALE);
                break;
            }
        }

        return y;
    }

    private String getRewardText(QuestReward reward) {
        if (reward == null) {
            return QuestText.tr("journal.norsario.unknown", "Unknown");
        }

        // Order matters: XP, then item, then the raw reward type as the fallback text.
        if (reward.isXp()) {
            return reward.getAmount() + " XP";
        }

        if (reward.isItem()) {
            // An item reward without an item id still shows its count, as "Nx unknown item".
            if (reward.getItemId() == null) {
                return QuestText.tr("reward.norsario.unknown_item", "%sx unknown item", reward.getCount());
            }

            String itemName = QuestText.itemName(reward.getItemId());
            String enchantmentText = getRewardEnchantmentText(reward);

            if (!enchantmentText.isBlank()) {
                // Enchanted books put the enchantments before the name, as in "1x Mending
                // Enchanted Book". Other items append them in parentheses, as in "1x Diamond Sword
                // (Sharpness V)".
                if ("enchanted_book".equals(reward.getItemId().method_12832())) {
                    return reward.getCount() + "x " + enchantmentText + " " + itemName;
                }

                return reward.getCount() + "x " + itemName + " (" + enchantmentText + ")";
            }

            return reward.getCount() + "x " + itemName;
        }

        return reward.getType();
    }

    private String getRewardEnchantmentText(QuestReward reward) {
        // Returns an empty string when there is nothing to list, which callers test with isBlank.
        if (reward == null || reward.getItemStackData() == null || !reward.hasEnchantments()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();

        for (Map.Entry<class_2960, Integer> entry : reward.getItemStackData().getEnchantments().entrySet()) {
            // Entries with a null key are skipped.
            if (entry.getKey() == null) {
                continue;
            }

            // Names are joined with ", ", for example "Sharpness V, Unbreaking III".
            if (builder.length() > 0) {
                builder.append(", ");
            }

            builder.append(QuestText.enchantmentName(entry.getKey()));

            // A null or non-positive level leaves the name without a numeral.
            if (entry.getValue() != null && entry.getValue() > 0) {
                builder.append(" ").append(toRomanNumeral(entry.getValue()));
            }
        }

        return builder.toString();
    }

    /**
     * Capitalises the first letter of each space-separated word and keeps the rest unchanged.
     */
    private String toTitleCase(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        // Splitting on a single space yields empty tokens for repeated spaces. These are skipped,
        // so "iron  sword" becomes "Iron Sword" with one space.
        String[] words = value.split(" ");

        for (String word : words) {
            if (word.isBlank()) {
                continue;
            }

            if (builder.length() > 0) {
                builder.append(" ");
            }

            builder.append(Character.toUpperCase(word.charAt(0)));

            if (word.length() > 1) {
                builder.append(word.substring(1));
            }
        }

        return builder.toString();
    }

    private String toRomanNumeral(int value) {
        // Only levels 1 to 5 become numerals; any other value prints in decimal, for example 7
        // prints "7".
        return switch (value) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> String.valueOf(value);
        };
    }

    private String getQuestGiverPositionText(PlayerQuestProgress progress) {
        if (progress == null || progress.getQuestGiverPos() == null) {
            return QuestText.tr("journal.norsario.unknown_location", "Unknown location");
        }

        class_2338 pos = progress.getQuestGiverPos();
        // Format example: "X: 100  Y: 64  Z: -20  (37m)", with the distance from getDistanceText.
        return "X: " + pos.method_10263() + "  Y: " + pos.method_10264() + "  Z: " + pos.method_10260() + "  (" + getDistanceText(pos) + ")";
    }

    /**
     * The label follows the same order of checks as getTargetDisplayPos: the chest first, then the
     * active objectives, then the threat target.
     */
    private String getTargetPositionLabel(PlayerQuestProgress progress, QuestDefinition quest) {
        if (quest == null) {
            return QuestText.tr("journal.norsario.target_location", "Target location:");
        }

        if (hasUnopenedQuestItemChest(progress, quest)) {
            return QuestText.tr("journal.norsario.destination", "Destination:");
        }

        // The first active objective that matches decides the label. Escort, reach and talk
        // objectives read "Destination:", and any other objective with a structure id reads
        // "Location:".
        for (QuestObjective objective : getActiveObjectives(progress, quest)) {
            if (objective.isEscortEntityObjective()) {
                return QuestText.tr("journal.norsario.destination", "Destination:");
            }

            if (objective.isReachStructureObjective()) {
                return QuestText.tr("journal.norsario.destination", "Destination:");
            }

            if (objective.isTalkToEntityObjective()) {
                return QuestText.tr("journal.norsario.destination", "Destination:");
            }

            if (objective.getStructureId() != null) {
                return QuestText.tr("journal.norsario.location", "Location:");
            }
        }

        // Reached only when no active objective matched above. The threat label applies when the
        // current stage has a threat target that shouldShowThreatTargetPosition accepts.
        if (shouldShowThreatTargetPosition(quest, progress)) {
            return QuestText.tr("journal.norsario.threat_location", "Threat location:");
        }

        return QuestText.tr("journal.norsario.location", "Location:");
    }

    private String getThreatTargetPositionText(PlayerQuestProgress progress) {
        // A missing progress or threat position gives the unknown-location text. Otherwise the
        // formatting is delegated to getTargetPositionText.
        if (progress == null || progress.getThreatTargetPos() == null) {
            return QuestText.tr("journal.norsario.unknown_location", "Unknown location");
        }

        return getTargetPositionText(progress.getThreatTargetPos());
    }

    private String getTargetPositionText(class_2338 pos) {
        if (pos == null) {
            return QuestText.tr("journal.norsario.unknown_location", "Unknown location");
        }

        // The same format as the giver line, with whole block coordinates and the rounded distance
        // in metres.
        return "X: " + pos.method_10263() + "  Y: " + pos.method_10264() + "  Z: " + pos.method_10260() + "  (" + getDistanceText(pos) + ")";
    }

    private class_2338 getTargetDisplayPos(PlayerQuestProgress progress, QuestDefinition quest) {
        if (progress == null) {
            return null;
        }

        // The chest position wins over every other target while the quest chest is unopened.
        if (quest != null && hasUnopenedQuestItemChest(progress, quest)) {
            return progress.getQuestItemChestPos();
        }

        if (quest != null) {
            List<QuestObjective> activeObjectives = getActiveObjectives(progress, quest);

            for (QuestObjective objective : activeObjectives) {
                // Any active enter- or leave-Nether objective hides the target block entirely,
                // even when the other objectives would show it.
                if (objective.isEnterNetherObjective() || objective.isLeaveNetherObjective()) {
                    return null;
                }
            }

            // These are the objective kinds that point somewhere; getTargetPositionLabel and
            // shouldShowThreatTargetPosition test the same set.
            boolean activeObjectiveUsesPosition = activeObjectives.stream().anyMatch(objective ->
                    objective.isEscortEntityObjective()
                            || objective.isReachStructureObjective()
                            || objective.isTalkToEntityObjective()
                            || objective.getStructureId() != null
            );

            // With neither a positional objective nor an applicable threat target, nothing is
            // shown.
            if (!activeObjectiveUsesPosition && !shouldShowThreatTargetPosition(quest, progress)) {
                return null;
            }
        }

        // A null quest falls through to here, so the stored threat position is shown as is, and it
        // may be null.
        return progress.getThreatTargetPos();
    }

    private boolean hasThreatTargetForCurrentStage(QuestDefinition quest, PlayerQuestProgress progress) {
        if (quest == null || progress == null) {
            return false;
        }
        // Null entries are skipped. A target matches only when its stage equals the progress's
        // current objective stage.
        for (QuestThreatTargetData targetData : quest.allThreatTargets()) {
            if (targetData != null && targetData.getStage() == progress.getCurrentObjectiveStage()) {
                return true;
            }
        }
        return false;
    }

    private boolean shouldShowThreatTargetPosition(QuestDefinition quest, PlayerQuestProgress progress) {
        if (!hasThreatTargetForCurrentStage(quest, progress)) {
            return false;
        }
        List<QuestObjective> activeObjectives = getActiveObjectives(progress, quest);
        // Once the current stage has a threat target and nothing is left active, its position is
        // shown.
        if (activeObjectives.isEmpty()) {
            return true;
        }
        // Otherwise one active objective must be threat-target-only or positional.
        for (QuestObjective objective : activeObjectives) {
            if (objective.isThreatTargetOnly()
                    || objective.isEscortEntityObjective()
                    || objective.isReachStructureObjective()
                    || objective.isTalkToEntityObjective()
                    || objective.getStructureId() != null) {
                return true;
            }
        }
        return false;
    }

    private String getDistanceText(class_2338 pos) {
        // Without a client or a player the distance is "?m".
        class_310 client = class_310.method_1551();

        if (client == null || client.field_1724 == null || pos == null) {
            return "?m";
        }

        // Measures to the block's center by adding 0.5 on each axis, takes the square root of what
        // method_5649 returns, and then rounds, so 12.6 prints "13m".
        double distance = Math.sqrt(client.field_1724.method_5649(
                pos.method_10263() + 0.5D,
                pos.method_10264() + 0.5D,
                pos.method_10260() + 0.5D
        ));

        return Math.round(distance) + "m";
    }

    private void drawClickablePosition(
            class_332 context,
            int mouseX,
            int mouseY,
            String text,
            class_2338 pos,
            int x,
            int y,
            int fallbackColor,
            int clickableColor,
            int hoverColor
    ) {
        // With no position, the text is drawn plain and no hitbox is recorded, so the line cannot
        // be clicked.
        if (pos == null) {
            drawScaledText(context, text, x, y, fallbackColor, TEXT_SCALE);
            return;
        }

        if (QuestConfig.INSTANCE.isQuestCoordinateClickDisabled()) {
            // Teleport/waypoint buttons are disabled by config, but the quest
            // coordinates should still be visible in the existing quest-log color.
            drawScaledText(context, text, x, y, fallbackColor, TEXT_SCALE);
            return;
        }

        // normalHeight is max(6, (int)(9 × 0.52) = 4) = 6, so the clickable band is at least 6
        // pixels tall.
        int normalWidth = scaledWidth(text, TEXT_SCALE);
        int normalHeight = Math.max(6, (int) (9.0F * TEXT_SCALE));

        // Hover detection uses the normal-scale text bounds.
        boolean hovered = isMouseInside(mouseX, mouseY, x, y, normalWidth, normalHeight);
        int drawColor = hovered ? hoverColor : clickableColor;
        float scale = hovered ? POSITION_HOVER_SCALE : TEXT_SCALE;

        drawScaledText(context, text, x, y, drawColor, scale);

        // The hitbox takes the larger of the normal and hover sizes. The text stays clickable
        // while hovering enlarges it, and the hover test above uses only the normal size, so
        // entering and leaving the hover state do not flicker.
        int hitboxWidth = Math.max(normalWidth, scaledWidth(text, POSITION_HOVER_SCALE));
        int hitboxHeight = Math.max(normalHeight, (int) (9.0F * POSITION_HOVER_SCALE));
        // Recorded only for clickable links. method_25402 walks this list on the next click.
        clickablePositions.add(new ClickablePosition(x, y, hitboxWidth, hitboxHeight, pos));
    }

    private int drawWrappedScaledString(class_332 context, String text, int x, int y, int maxDisplayWidth, int color, float scale) {
        // Converts the display width into unscaled font units before wrapping. 110 pixels at 0.52
        // wrap at 211 units.
        int wrapWidth = Math.max(1, (int) (maxDisplayWidth / scale));
        List<class_5481> lines = this.field_22793.method_1728(QuestText.literalOrTranslate(text), wrapWidth);

        for (class_5481 line : lines) {
            drawScaledOrderedText(context, line, x, y, color, scale);
            // Each wrapped line advances (int)(10 × 0.52) + 2 = 7 pixels. The returned y lies
            // below the last line, and an empty result returns y unchanged.
            y += (int) (10.0F * scale) + 2;
        }

        return y;
    }

    /**
     * Builds the objective summary as a single string, with lines joined by "\n", from the same
     * rules that drawObjectiveDetails draws.
     */
    private String getObjectiveText(PlayerQuestProgress progress, QuestDefinition quest) {
        if (quest == null) {
            return QuestText.tr("journal.norsario.objective_unknown", "Objective: unknown");
        }

        List<QuestObjective> activeObjectives = getActiveObjectives(progress, quest);
        if (hasUnopenedQuestItemChest(progress, quest)) {
            return QuestText.tr("journal.norsario.objective_search_container", "Objective: Search the quest container");
        }
        if (activeObjectives.isEmpty()) {
            return QuestText.tr("journal.norsario.objective_check_missing_friend", "Objective: Check on the missing friend.");
        }

        if (activeObjectives.size() > 1) {
            StringBuilder builder = new StringBuilder(QuestText.tr("journal.norsario.objectives", "Objectives:"));
            for (QuestObjective objective : activeObjectives) {
                builder.append("\n");
                builder.append(objective.isMandatory() ? "- " : QuestText.tr("journal.norsario.optional_prefix", "- Optional: "));
                builder.append(getSingleObjectiveText(progress, objective));
                if (!objective.isWaitTimeObjective()) {
                    builder.append(" ");
                    builder.append(Math.min(progress.getObjectiveProgress(objective.getId()), progress.getObjectiveRequiredAmount(objective)));
                    builder.append("/");
                    builder.append(progress.getObjectiveRequiredAmount(objective));
                }
            }
            return builder.toString();
        }

        QuestObjective objective = activeObjectives.get(0);
        // For a single objective, the shown value is the larger of the overall progress counter
        // and that objective's own counter, capped at the required amount below.
        int value = Math.max(progress.getProgress(), progress.getObjectiveProgress(objective.getId()));
        if (objective.isWaitTimeObjective()) {
            return QuestText.tr("journal.norsario.objective_with_text", "Objective: %s", getSingleObjectiveText(progress, objective));
        }
        return QuestText.tr("journal.norsario.objective_with_progress", "Objective: %s %s/%s", getSingleObjectiveText(progress, objective), Math.min(value, progress.getObjectiveRequiredAmount(objective)), progress.getObjectiveRequiredAmount(objective));
    }

    private String getSingleObjectiveText(PlayerQuestProgress progress, QuestObjective objective) {
        // The checks run in a fixed order and the first matching objective kind decides the text.
        // An objective matching none of them shows its raw type.
        if (objective.isKillEntityObjective()) {
            String entityName = QuestText.entityName(objective.getEntityId());
            return QuestText.tr("objective.norsario.kill", "Kill %s %s", progress.getObjectiveRequiredAmount(objective), entityName);
        }

        if (objective.isBreakBlockObjective()) {
            String blockName = QuestText.blockName(objective.getBlockId());
            String text = QuestText.tr("objective.norsario.break", "Break %s %s", progress.getObjectiveRequiredAmount(objective), blockName);
            // Break, place and collect objectives append the threat-target X and Z only when the
            // objective names a structure and a threat position is known.
            if (objective.getStructureId() != null && progress != null && progress.getThreatTargetPos() != null) {
                class_2338 pos = progress.getThreatTargetPos();
                text += QuestText.tr("objective.norsario.near_xz", " near X %s, Z %s", pos.method_10263(), pos.method_10260());
            }
            return text;
        }

        if (objective.isDetonateTntObjective()) {
            String text = QuestText.tr("objective.norsario.detonate_tnt", "Detonate %s TNT near %s", progress.getObjectiveRequiredAmount(objective), QuestText.blockName(objective.getBlockId()));
            if (progress.getThreatTargetPos() != null) {
                class_2338 pos = progress.getThreatTargetPos();
                text += QuestText.tr("objective.norsario.near_xz", " near X %s, Z %s", pos.method_10263(), pos.method_10260());
            }
            return text;
        }

        if (objective.isPlaceBlockObjective()) {
            String blockName = QuestText.blockName(objective.getBlockId());
            String text = QuestText.tr("objective.norsario.place", "Place %s %s", progress.getObjectiveRequiredAmount(objective), blockName);
            if (objective.getStructureId() != null && progress != null && progress.getThreatTargetPos() != null) {
                class_2338 pos = progress.getThreatTargetPos();
                text += QuestText.tr("objective.norsario.near_xz", " near X %s, Z %s", pos.method_10263(), pos.method_10260());
            }
            return text;
        }

        if (objective.isCollectItemObjective()) {
            String itemName = objective.getQuestItemName().isBlank()
                    ? QuestText.itemName(objective.getItemId())
                    : QuestText.string(objective.getQuestItemName());
            // Chest-spawned items read "Recover", while other items read "Bring". A non-blank
            // quest item name overrides the registry item name.
            String text = objective.shouldSpawnInChest()
                    ? QuestText.tr("objective.norsario.recover", "Recover %s %s", progress.getObjectiveRequiredAmount(objective), itemName)
                    : QuestText.tr("objective.norsario.bring_item", "Bring %s %s", progress.getObjectiveRequiredAmount(objective), itemName);
            if (objective.getStructureId() != null && progress != null && progress.getThreatTargetPos() != null) {
                class_2338 pos = progress.getThreatTargetPos();
                text += QuestText.tr("objective.norsario.from_xz", " from X %s, Z %s", pos.method_10263(), pos.method_10260());
            }
            return text;
        }

        if (objective.isReadBookObjective()) {
            String bookName = objective.getQuestItemName().isBlank() ? QuestText.itemName(objective.getItemId()) : QuestText.string(objective.getQuestItemName());
            return QuestText.tr("objective.norsario.read", "Read %s", bookName);
        }

        if (objective.isBringEntityObjective()) {
            String entityName = QuestText.entityName(objective.getEntityId());
            return QuestText.tr("objective.norsario.bring_entity", "Bring %s %s", progress.getObjectiveRequiredAmount(objective), entityName);
        }

        if (objective.isTalkToEntityObjective()) {
            String targetName = objective.getQuestItemName().isBlank() ? QuestText.entityName(objective.getEntityId()) : QuestText.string(objective.getQuestItemName());
            return QuestText.tr("objective.norsario.talk_to", "Talk to %s", targetName);
        }

        if (objective.isReturnToQuestGiverObjective()) {
            String text = QuestText.tr("objective.norsario.return_to_giver", "Return to the quest giver");
            if (progress != null && progress.getQuestGiverPos() != null) {
                class_2338 pos = progress.getQuestGiverPos();
                text += QuestText.tr("objective.norsario.xyz", " X %s, Y %s, Z %s", pos.method_10263(), pos.method_10264(), pos.method_10260());
            }
            return text;
        }

        if (objective.isDefendRaidObjective()) {
            return QuestText.tr("objective.norsario.defend_raid", "Defend the village from the raid");
        }

        if (objective.isWaitTimeObjective()) {
            // Wait objectives count seconds. With a required amount of 300 and progress of 180,
            // 120 seconds remain and print as "2:00". The remainder is never below 0.
            int secondsLeft = Math.max(0, progress.getObjectiveRequiredAmount(objective) - progress.getObjectiveProgress(objective.getId()));
            if (objective.isWaitUntilObjective()) {
                return QuestText.tr("objective.norsario.wait_until", "Wait until %s (%s)", getWaitUntilLabel(objective.getWaitUntil()), formatDuration(secondsLeft));
            }
            return QuestText.tr("objective.norsario.wait", "Wait %s", formatDuration(secondsLeft));
        }

        // Escort and reach texts name the structure and add the threat position's X and Z when it
        // is known.
        if (objective.isEscortEntityObjective()) {
            String destination = QuestText.registryName("structure", objective.getStructureId());
            if (progress != null && progress.getThreatTargetPos() != null) {
                class_2338 pos = progress.getThreatTargetPos();
                destination += QuestText.tr("objective.norsario.near_xz", " near X %s, Z %s", pos.method_10263(), pos.method_10260());
            }
            return QuestText.tr("objective.norsario.escort_to", "Escort to %s", destination);
        }

        if (objective.isReachStructureObjective()) {
            String destination = QuestText.registryName("structure", objective.getStructureId());
            if (progress != null && progress.getThreatTargetPos() != null) {
                class_2338 pos = progress.getThreatTargetPos();
                destination += QuestText.tr("objective.norsario.near_xz", " near X %s, Z %s", pos.method_10263(), pos.method_10260());
            }
            return QuestText.tr("objective.norsario.reach", "Reach %s", destination);
        }

        if (objective.isEnterNetherObjective()) {
            return QuestText.tr("objective.norsario.enter_nether", "Enter the Nether");
        }

        if (objective.isLeaveNetherObjective()) {
            return QuestText.tr("objective.norsario.leave_nether", "Leave the Nether");
        }

        return objective.getType();
    }

    /**
     * Minutes and seconds, with the seconds zero-padded: 125 gives "2:05", 9 gives "0:09", and
     * negative input gives "0:00".
     */
    private String formatDuration(int totalSeconds) {
        int seconds = Math.max(0, totalSeconds);
        int minutes = seconds / 60;
        int remainder = seconds % 60;
        return minutes + ":" + (remainder < 10 ? "0" : "") + remainder;
    }

    private String getWaitUntilLabel(String waitUntil) {
        // Any value other than "next_night", including null, reads as "next day".
        if ("next_night".equals(waitUntil)) {
            return QuestText.tr("time.norsario.next_night", "next night");
        }
        return QuestText.tr("time.norsario.next_day", "next day");
    }

    private String getProgressText(PlayerQuestProgress progress, QuestDefinition quest) {
        // Without a definition, only the overall counter and a question mark are shown.
        if (quest == null) {
            return progress.getProgress() + " / ?";
        }

        List<QuestObjective> activeObjectives = getActiveObjectives(progress, quest);
        if (hasUnopenedQuestItemChest(progress, quest)) {
            return QuestText.tr("journal.norsario.progress.open_container", "Open quest container");
        }
        if (activeObjectives.isEmpty()) {
            return QuestText.tr("journal.norsario.progress.check_in", "Check in");
        }
        // Only mandatory objectives count toward the total, each capped at its requirement. For
        // example, A 3/5, B 10/4 and an optional C give "Required total: 7 / 9".
        if (activeObjectives.size() > 1) {
            int done = 0;
            int total = 0;
            for (QuestObjective objective : activeObjectives) {
                if (!objective.isMandatory()) {
                    continue;
                }
                done += Math.min(progress.getObjectiveProgress(objective.getId()), progress.getObjectiveRequiredAmount(objective));
                total += progress.getObjectiveRequiredAmount(objective);
            }
            return QuestText.tr("journal.norsario.progress.required_total", "Required total: %s / %s", done, total);
        }

        QuestObjective objective = activeObjectives.get(0);
        // The single-objective value is the larger of the two counters and, unlike the objective
        // lines, is printed without a cap.
        int value = Math.max(progress.getProgress(), progress.getObjectiveProgress(objective.getId()));
        if (objective.isWaitTimeObjective()) {
            return QuestText.tr("journal.norsario.progress.remaining", "%s remaining", formatDuration(Math.max(0, progress.getObjectiveRequiredAmount(objective) - progress.getObjectiveProgress(objective.getId()))));
        }
        return value + " / " + progress.getObjectiveRequiredAmount(objective);
    }

    private boolean isReadyToAdvance(PlayerQuestProgress progress, QuestDefinition quest) {
        // True only while the quest as a whole is not completed, its current sequential stage is
        // complete and a further stage exists.
        return progress != null
                && quest != null
                && !progress.isCompleted()
                && progress.isCurrentSequentialStageComplete(quest)
                && progress.hasNextSequentialStage(quest);
    }

    private List<QuestObjective> getActiveObjectives(PlayerQuestProgress progress, QuestDefinition quest) {
        // A fresh list on every call. Callers may test it for emptiness or iterate it, and it is
        // empty when progress or quest is null.
        List<QuestObjective> objectives = new ArrayList<>();
        if (progress == null || quest == null) {
            return objectives;
        }
        for (QuestObjective objective : quest.allObjectives()) {
            if (progress.isObjectiveActive(objective)) {
                objectives.add(objective);
            }
        }
        return objectives;
    }

    private boolean hasUnopenedQuestItemChest(PlayerQuestProgress progress, QuestDefinition quest) {
        // A chest counts as unopened only when a chest position exists and the opened flag is
        // unset. An active collect or read objective must also spawn its item in the chest.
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

    private List<PlayerQuestProgress> getDisplayedQuests() {
        class_310 client = class_310.method_1551();
        List<PlayerQuestProgress> quests = new ArrayList<>();

        // With no client or player, the list is empty, which makes one page with no selection.
        if (client == null || client.field_1724 == null) {
            return quests;
        }

        // The player must implement QuestPlayer. Otherwise no quests are listed.
        if (!(client.field_1724 instanceof QuestPlayer questPlayer)) {
            return quests;
        }

        for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
            if (progress == null) {
                continue;
            }

            // ACTIVE keeps entries that are neither claimed nor failed, COMPLETED keeps claimed
            // ones and FAILED keeps failed ones.
            switch (currentTab) {
                case ACTIVE -> {
                    if (!progress.isClaimed() && !progress.isFailed()) {
                        quests.add(progress);
                    }
                }
                case COMPLETED -> {
                    if (progress.isClaimed()) {
                        quests.add(progress);
                    }
                }
                case FAILED -> {
                    if (progress.isFailed()) {
                        quests.add(progress);
                    }
                }
            }
        }

        // Sorted by descending timestamp, so the newest quest is global index 0 on page 0.
        quests.sort(Comparator.comparingLong(this::getQuestSortTime).reversed());
        return quests;
    }

    private long getQuestSortTime(PlayerQuestProgress progress) {
        // For completed quests, newest means most recently claimed/completed.
        // For active/failed quests, newest means most recently accepted.
        if (progress == null) {
            return 0L;
        }

        // On the Done tab the claim time is used when it is set. A zero claim time falls back to
        // the acceptance time, as on the other tabs.
        if (currentTab == JournalTab.COMPLETED && progress.getClaimedAtMillis() > 0L) {
            return progress.getClaimedAtMillis();
        }

        return progress.getAcceptedAtMillis();
    }

    private int getFirstQuestIndexOnCurrentPage() {
        // Five entries per page, so page 2 starts at global index 10.
        return currentPage * QUESTS_PER_PAGE;
    }

    private int getTotalPages() {
        return getTotalPages(getDisplayedQuests());
    }

    private int getTotalPages(List<PlayerQuestProgress> quests) {
        // An empty list still counts as one page, so the page clamp below yields page 0 rather
        // than -1.
        if (quests.isEmpty()) {
            return 1;
        }

        // Rounds up: 11 quests give ceil(2.2) = 3 pages.
        return (int) Math.ceil(quests.size() / (double) QUESTS_PER_PAGE);
    }

    private void sanitizePageAndSelection() {
        sanitizePageAndSelection(getDisplayedQuests());
    }

    private void sanitizePageAndSelection(List<PlayerQuestProgress> quests) {
        int totalPages = getTotalPages(quests);
        // Negative pages are raised to 0 first. Pages past the end then drop to the last page, for
        // example page 2 becomes page 0 when the list shrinks to 4 quests.
        if (currentPage < 0) {
            currentPage = 0;
        }

        if (currentPage >= totalPages) {
            currentPage = totalPages - 1;
        }

        if (quests.isEmpty()) {
            selectedQuestGlobalIndex = -1;
            return;
        }

        int pageStart = getFirstQuestIndexOnCurrentPage();
        int pageEnd = Math.min(pageStart + QUESTS_PER_PAGE, quests.size());

        // A selection outside the current page snaps to the page's first entry. For example,
        // selected index 2 while on page 1 becomes index 5.
        if (selectedQuestGlobalIndex < pageStart || selectedQuestGlobalIndex >= pageEnd) {
            selectedQuestGlobalIndex = pageStart;
        }

        if (selectedQuestGlobalIndex >= quests.size()) {
            selectedQuestGlobalIndex = quests.size() - 1;
        }
    }

    private void updatePageButtons() {
        if (previousPageButton == null || nextPageButton == null) {
            return;
        }

        int totalPages = getTotalPages();
        // While the confirmation box is open, both buttons are hidden and disabled regardless of
        // the page.
        boolean allowButtons = !confirmAbandon;

        // The previous button is visible and enabled only with several pages and while not on the
        // first page. The next button's rule mirrors this for the last page.
        previousPageButton.field_22764 = allowButtons && totalPages > 1 && currentPage > 0;
        previousPageButton.field_22763 = allowButtons && totalPages > 1 && currentPage > 0;

        nextPageButton.field_22764 = allowButtons && totalPages > 1 && currentPage < totalPages - 1;
        nextPageButton.field_22763 = allowButtons && totalPages > 1 && currentPage < totalPages - 1;
    }

    private void setCurrentTab(JournalTab tab) {
        // Re-clicking the current tab changes nothing, so the page and the selection are kept.
        if (currentTab == tab) {
            return;
        }

        currentTab = tab;
        // A new tab always starts on page 0 with no pending abandon. The selection is reset and
        // then placed on the first entry by sanitizePageAndSelection.
        currentPage = 0;
        selectedQuestGlobalIndex = -1;
        confirmAbandon = false;
        questPendingAbandon = null;
        sanitizePageAndSelection();
        updatePageButtons();
    }

    /**
     * Half-open bounds: the left and top edges are inside, while x + width and y + height are
     * outside.
     */
    private boolean isMouseInside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x
                && mouseX < x + width
                && mouseY >= y
                && mouseY < y + height;
    }

    private void drawScaledText(class_332 context, String text, int x, int y, int color, float scale) {
        // String text first goes through QuestText.literalOrTranslate.
        drawScaledText(context, QuestText.literalOrTranslate(text), x, y, color, scale);
    }

    private void drawScaledText(class_332 context, class_2561 text, int x, int y, int color, float scale) {
        // Translates to x, y and scales around that point, so the text is drawn at 0, 0 in scaled
        // space. The push and pop keep the scaling from leaking into later draws.
        context.method_51448().method_22903();
        context.method_51448().method_46416(x, y, 0.0F);
        context.method_51448().method_22905(scale, scale, 1.0F);
        context.method_51439(this.field_22793, text, 0, 0, color, false);
        context.method_51448().method_22909();
    }

    private void drawScaledOrderedText(class_332 context, class_5481 text, int x, int y, int color, float scale) {
        context.method_51448().method_22903();
        context.method_51448().method_46416(x, y, 0.0F);
        context.method_51448().method_22905(scale, scale, 1.0F);
        context.method_51430(this.field_22793, text, 0, 0, color, false);
        context.method_51448().method_22909();
    }

    private int scaledWidth(String text, float scale) {
        // Display width after scaling, truncated to whole pixels.
        return (int) (this.field_22793.method_1727(text) * scale);
    }

    private String trimToScaledWidth(String text, int maxDisplayWidth, float scale) {
        // The width is compared in unscaled font units, so 74 pixels at 0.52 allow 142 units.
        int maxTextWidth = Math.max(1, (int) (maxDisplayWidth / scale));

        if (this.field_22793.method_1727(text) <= maxTextWidth) {
            return text;
        }

        String ellipsis = "...";
        int ellipsisWidth = this.field_22793.method_1727(ellipsis);

        StringBuilder builder = new StringBuilder();

        // Adds characters while the prefix plus "..." still fits. If not even the first character
        // fits, the result is just "...".
        for (int i = 0; i < text.length(); i++) {
            String next = builder + String.valueOf(text.charAt(i));

            if (this.field_22793.method_1727(next) + ellipsisWidth > maxTextWidth) {
                break;
            }

            builder.append(text.charAt(i));
        }

        // The ellipsis is added only when trimming happened. Text that fits is returned unchanged
        // above.
        return builder + ellipsis;
    }

    private boolean isBlightIncursion(QuestDefinition quest) {
        // Identified by any objective whose id equals destroy_incursion_spawner. Null objectives
        // are skipped.
        return quest != null && quest.allObjectives().stream().anyMatch(objective -> objective != null && "destroy_incursion_spawner".equals(objective.getId()));
    }

    private Map<UUID, class_2338> trackedThreatPositions(PlayerQuestProgress progress) {
        class_310 client = class_310.method_1551();
        // Each loaded entity whose method_5667 value matches a threat target of this progress has
        // its method_24515 position written into the progress. The progress map is therefore
        // updated as a side effect of drawing.
        if (progress != null && client.field_1687 != null) {
            for (class_1297 entity : client.field_1687.method_18112()) {
                if (progress.isThreatTargetUuid(entity.method_5667())) {
                    progress.setThreatTargetPosition(entity.method_5667(), entity.method_24515());
                }
            }
        }
        return progress == null ? Map.of() : progress.getThreatTargetPositions();
    }

    private class_2338 currentTrackedThreatPosition(PlayerQuestProgress progress) {
        Map<UUID, class_2338> positions = trackedThreatPositions(progress);
        if (progress == null || positions.isEmpty()) {
            return null;
        }
        // Prefers the primary threat target's position and otherwise takes the first one the map
        // yields.
        class_2338 primaryPosition = positions.get(progress.getThreatTargetUuid());
        return primaryPosition != null ? primaryPosition : positions.values().stream().findFirst().orElse(null);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // While confirming, every click goes to the box and is consumed, even outside Yes and No.
        if (confirmAbandon) {
            return handleAbandonConfirmationClick(mouseX, mouseY);
        }

        // Check clickable coordinates first, unless the config has disabled
        // quest coordinate clicking.
        if (!QuestConfig.INSTANCE.isQuestCoordinateClickDisabled()) {
            // Coordinate links are tested before the close button and the tabs, so a link drawn
            // over either of them takes the click.
            for (ClickablePosition clickablePosition : clickablePositions) {
                if (clickablePosition.contains(mouseX, mouseY)) {
                    playClickSound();
                    teleportToPosition(clickablePosition.pos);
                    return true;
                }
            }
        }

        // The close test uses the 10-pixel hitbox, not the smaller drawn X.
        if (isMouseInside(mouseX, mouseY, getCloseButtonX(), getCloseButtonY(), CLOSE_BUTTON_HITBOX_SIZE, CLOSE_BUTTON_HITBOX_SIZE)) {
            playClickSound();
            method_25419();
            return true;
        }

        int tabX = guiX + LEFT_PAGE_X_OFFSET;
        int tabY = guiY + LEFT_HEADER_Y_OFFSET;

        // Tabs are tested left to right with the same rectangles that drawTabs lays out.
        if (isMouseInside(mouseX, mouseY, tabX + TAB_ACTIVE_X_OFFSET, tabY - 2, TAB_ACTIVE_WIDTH, TAB_HEIGHT)) {
            playClickSound();
            setCurrentTab(JournalTab.ACTIVE);
            return true;
        }

        if (isMouseInside(mouseX, mouseY, tabX + TAB_DONE_X_OFFSET, tabY - 2, TAB_DONE_WIDTH, TAB_HEIGHT)) {
            playClickSound();
            setCurrentTab(JournalTab.COMPLETED);
            return true;
        }

        if (isMouseInside(mouseX, mouseY, tabX + TAB_FAILED_X_OFFSET, tabY - 2, TAB_FAILED_WIDTH, TAB_HEIGHT)) {
            playClickSound();
            setCurrentTab(JournalTab.FAILED);
            return true;
        }

        // The entry hitboxes are rebuilt from a fresh list read, using the same page slice and
        // positions as drawQuestList.
        List<PlayerQuestProgress> displayedQuests = getDisplayedQuests();
        int listX = guiX + LEFT_PAGE_X_OFFSET;
        int listY = guiY + LEFT_PAGE_Y_OFFSET;
        int startIndex = getFirstQuestIndexOnCurrentPage();
        int endIndex = Math.min(startIndex + QUESTS_PER_PAGE, displayedQuests.size());

        for (int globalIndex = startIndex; globalIndex < endIndex; globalIndex++) {
            PlayerQuestProgress progress = displayedQuests.get(globalIndex);
            int localIndex = globalIndex - startIndex;
            int entryY = listY + localIndex * QUEST_ENTRY_HEIGHT;

            // The abandon hitbox is tested for every eligible entry on the page, and a hit selects
            // that entry and opens the confirmation box. updatePageButtons then hides the page
            // buttons.
            if (shouldShowAbandonButton(progress)) {
                int abandonX = getAbandonButtonXForEntry();
                int abandonY = getAbandonButtonYForEntry(entryY);

                if (isMouseInside(mouseX, mouseY, abandonX, abandonY, ABANDON_BUTTON_HITBOX_SIZE, ABANDON_BUTTON_HITBOX_SIZE)) {
                    playClickSound();
                    selectedQuestGlobalIndex = globalIndex;
                    confirmAbandon = true;
                    questPendingAbandon = progress;
                    updatePageButtons();
                    return true;
                }
            }

            if (shouldShowTrackCheckbox(progress)) {
                int checkboxX = getTrackCheckboxXForEntry();
                int checkboxY = getTrackCheckboxYForEntry(entryY);

                if (isMouseInside(mouseX, mouseY, checkboxX, checkboxY, TRACK_CHECKBOX_SIZE, TRACK_CHECKBOX_SIZE)) {
                    playClickSound();
                    selectedQuestGlobalIndex = globalIndex;
                    // The packet carries the new value, and the local flag is flipped right after,
                    // so the check mark changes on the next draw.
                    sendToggleQuestTrackingPacket(progress, !progress.isTracked());
                    progress.setTracked(!progress.isTracked());
                    return true;
                }
            }

            // A plain click inside the entry box only changes the selection. It is tested after
            // the abandon and checkbox areas, so those areas take priority.
            if (isMouseInside(mouseX, mouseY, listX - 2, entryY - 3, LEFT_HOVER_WIDTH, QUEST_ENTRY_HEIGHT)) {
                playClickSound();
                selectedQuestGlobalIndex = globalIndex;
                return true;
            }
        }

        // Clicks that hit nothing above are passed to the base class handler.
        return super.method_25402(mouseX, mouseY, button);
    }

    private boolean handleAbandonConfirmationClick(double mouseX, double mouseY) {
        int boxX = guiX + CONFIRM_BOX_X_OFFSET;
        int boxY = guiY + CONFIRM_BOX_Y_OFFSET;
        int yesX = boxX + CONFIRM_YES_X_OFFSET;
        int noX = boxX + CONFIRM_NO_X_OFFSET;
        int buttonY = boxY + CONFIRM_BUTTON_Y_OFFSET;

        // The Yes hitbox extends 4 pixels left of and 3 pixels above the label, matching the hover
        // test in drawAbandonConfirmation.
        if (isMouseInside(mouseX, mouseY, yesX - 4, buttonY - 3, CONFIRM_BUTTON_WIDTH, CONFIRM_BUTTON_HEIGHT)) {
            playClickSound();

            // Only the packet is sent here. The quest stays in the local list, and the
            // confirmation state is cleared either way.
            if (questPendingAbandon != null) {
                sendAbandonQuestPacket(questPendingAbandon);
            }

            confirmAbandon = false;
            questPendingAbandon = null;
            updatePageButtons();
            return true;
        }

        if (isMouseInside(mouseX, mouseY, noX - 4, buttonY - 3, CONFIRM_BUTTON_WIDTH, CONFIRM_BUTTON_HEIGHT)) {
            playClickSound();
            confirmAbandon = false;
            questPendingAbandon = null;
            updatePageButtons();
            return true;
        }

        // Clicks outside both buttons keep the box open and are reported as handled.
        return true;
    }

    private void sendAbandonQuestPacket(PlayerQuestProgress progress) {
        if (progress == null) {
            return;
        }

        // Writes the giver UUID and then the quest id. That write order is the layout of the
        // abandon payload.
        class_2540 buf = PacketByteBufs.create();
        buf.method_10797(progress.getQuestGiverUuid());
        buf.method_10812(progress.getQuestId());

        ClientPlayNetworking.send(new QuestPacketPayload(QuestNetworking.ABANDON_QUEST_PAYLOAD, buf));
    }

    private void sendToggleQuestTrackingPacket(PlayerQuestProgress progress, boolean tracked) {
        if (progress == null) {
            return;
        }

        class_2540 buf = PacketByteBufs.create();
        buf.method_10797(progress.getQuestGiverUuid());
        buf.method_10812(progress.getQuestId());
        // The toggle payload uses the same two fields as the abandon payload, followed by the
        // requested tracked value.
        buf.method_52964(tracked);

        ClientPlayNetworking.send(new QuestPacketPayload(QuestNetworking.TOGGLE_QUEST_TRACKING_PAYLOAD, buf));
    }

    private void teleportToPosition(class_2338 pos) {
        class_310 client = class_310.method_1551();

        if (client == null || client.field_1724 == null || client.field_1724.field_3944 == null || pos == null) {
            return;
        }

        // Sends "tp x y z" for the block's integer coordinates through the player's field_3944.
        // Without a client, player, field_3944 or position, nothing is sent.
        client.field_1724.field_3944.method_45730(
                "tp " + pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260()
        );
    }

    @Override
    public void method_25419() {
        class_310 client = class_310.method_1551();
        if (client != null) {
            // Hands the client back to the screen given to the constructor.
            client.method_1507(parent);
        }
    }

    @Override
    public boolean method_25421() {
        // Returns false in every case.
        return false;
    }

    private void playClickSound() {
        class_310 client = class_310.method_1551();

        if (client == null || client.method_1483() == null) {
            return;
        }

        client.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0F));
    }

    /**
     * The three journal tabs. Each holds a translation key and an English fallback, and the label
     * is resolved on every call through QuestText.tr. COMPLETED is labelled "Done" and lists
     * claimed quests.
     */
    @Environment(EnvType.CLIENT)
    private enum JournalTab {
        ACTIVE("tab.norsario.active", "Active"),
        COMPLETED("tab.norsario.done", "Done"),
        FAILED("tab.norsario.failed", "Failed");

        private final String key;
        private final String fallback;

        JournalTab(String key, String fallback) {
            this.key = key;
            this.fallback = fallback;
        }

        public String getLabel() {
            return QuestText.tr(key, fallback);
        }
    }

    /**
     * An immutable record of one clickable coordinate line: its hitbox in screen pixels and the
     * block position a click sends.
     */
    @Environment(EnvType.CLIENT)
    private static final class ClickablePosition {
        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private final class_2338 pos;

        private ClickablePosition(int x, int y, int width, int height, class_2338 pos) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.pos = pos;
        }

        /**
         * Uses the same half-open bounds as isMouseInside, so drawing and clicking agree on where
         * the edges are.
         */
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x
                    && mouseX < x + width
                    && mouseY >= y
                    && mouseY < y + height;
        }
    }
}
