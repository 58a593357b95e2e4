/*
 * Shows a quest board's offers as notes pinned on a scaled board image, lets the player open one
 * note as an enlarged detail view, and sends an accept request for that offer to the server. The
 * constructor takes a snapshot of the board state plus the clock time, from which the refresh
 * countdown keeps ticking down locally. Each frame draws the board, progress bar and notes, then
 * the detail of the selected offer if there is one. The selected index drives hover suppression,
 * click handling and button visibility. Note positions come from one slot-to-grid mapping shared
 * by drawing and hit-testing, so the two stay aligned.
 */
package net.norsario.client.gui;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.norsario.block.QuestBoardBlockEntity;
import net.norsario.network.QuestBoardNetworking;
import net.norsario.network.QuestPacketPayload;
import net.minecraft.class_1109;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
public class QuestBoardScreen extends class_437 {
    /**
     * One offer as handed to the screen: slot picks the grid position, skin picks both the note
     * texture and its text layout, and questId is the value sent back on accept.
     */
    public record Offer(int slot, int skin, class_2960 questId, String title, String summary, String objective, String rewards, double objectiveValue, double dangerScore, double rewardValue, double profitability, int dangerStars, String profitabilityId) {
    }
    /**
     * Only the top-left 152x124 region of this 256x256 sheet is drawn.
     */
    private static final class_2960 BOARD_TEXTURE = class_2960.method_60655("norsario", "textures/gui/quest_board_gui_padded.png");
    private static final class_2960 VILLAGER_XP_BACKGROUND = class_2960.method_60656("container/villager/experience_bar_background");
    private static final class_2960 VILLAGER_XP_CURRENT = class_2960.method_60656("container/villager/experience_bar_current");
    /**
     * Indexed by Math.floorMod(skin, 9), so skin 10 uses the second entry and skin -1 the last;
     * skins at or above QuestBoardBlockEntity.ELITE_SKIN_START get the stacked elite text layout.
     */
    private static final class_2960[] NOTE_TEXTURES = new class_2960[] {
            class_2960.method_60655("norsario", "textures/item/quest_note_1_16x16.png"),
            class_2960.method_60655("norsario", "textures/item/quest_note_2_16x16.png"),
            class_2960.method_60655("norsario", "textures/item/quest_note_3_16x16.png"),
            class_2960.method_60655("norsario", "textures/item/quest_note_4_16x16.png"),
            class_2960.method_60655("norsario", "textures/item/elite_pin_note_2_16x16.png"),
            class_2960.method_60655("norsario", "textures/item/elite_pin_note_3_16x16.png"),
            class_2960.method_60655("norsario", "textures/item/elite_pin_note_4_16x16.png"),
            class_2960.method_60655("norsario", "textures/item/escort_note_1.png"),
            class_2960.method_60655("norsario", "textures/item/escort_note_2.png")
    };
    /**
     * Upper bound only; boardScale() goes lower when the screen minus a 20 px margin cannot fit
     * 152x124 at this size.
     */
    private static final float DESIRED_BOARD_SCALE = 2.25F;
    private static final int BOARD_SOURCE_WIDTH = 152;
    private static final int BOARD_SOURCE_HEIGHT = 124;
    /**
     * Note edge in board pixels before scaling, e.g. 28 x 2.25 = 63 px on screen.
     */
    private static final int NOTE_SOURCE_SIZE = 28;
    private static final int NOTE_TEXTURE_SIZE = 16;
    /**
     * Added to every layout-derived text row in the detail view.
     */
    private static final int TEXT_VERTICAL_OFFSET = 19;
    /**
     * ARGB values; the 0xB8 and 0x70 alpha bytes leave the panel and its border partly transparent
     * over the note art.
     */
    private static final int TEXT_PANEL_COLOR = 0xB8E7D3A6;
    private static final int TEXT_PANEL_BORDER_COLOR = 0x704A2C18;
    /**
     * Read with the same wrapped skin index as NOTE_TEXTURES, so both arrays must keep the same
     * length. Each field is a fraction of the detail note's edge, e.g. 0.16 of a 220 px note puts
     * text 35 px in.
     */
    private static final NoteTextLayout[] NOTE_TEXT_LAYOUTS = new NoteTextLayout[] {
            new NoteTextLayout(0.16F, 0.68F, 0.19F, 0.28F),
            new NoteTextLayout(0.30F, 0.40F, 0.19F, 0.31F),
            new NoteTextLayout(0.20F, 0.60F, 0.19F, 0.32F),
            new NoteTextLayout(0.18F, 0.64F, 0.19F, 0.30F),
            new NoteTextLayout(0.30F, 0.40F, 0.19F, 0.31F),
            new NoteTextLayout(0.23F, 0.54F, 0.19F, 0.32F),
            new NoteTextLayout(0.18F, 0.64F, 0.19F, 0.30F),
            new NoteTextLayout(0.20F, 0.60F, 0.19F, 0.31F),
            new NoteTextLayout(0.20F, 0.60F, 0.19F, 0.31F)
    };

    private final class_2338 boardPos;
    private final List<Offer> offers;
    private final int boardLevel;
    private final int reputation;
    private final int currentLevelReputation;
    private final int nextLevelReputation;
    /**
     * Countdown at open time; a negative value means automatic refresh is off. It is combined with
     * openedAtMillis each frame to count down without new data.
     */
    private final int secondsUntilRefresh;
    private final long openedAtMillis;
    /**
     * Index into offers (not a slot number) of the note shown in detail, or -1 for the plain board
     * view.
     */
    private int selected = -1;
    /**
     * Last hovered offer index, kept so the hover sound plays only when the hover target changes.
     */
    private int hoveredNote = -1;
    private class_4185 acceptButton;
    private class_4185 declineButton;

    public QuestBoardScreen(class_2338 boardPos, List<Offer> offers, int boardLevel, int reputation, int currentLevelReputation, int nextLevelReputation, int secondsUntilRefresh) {
        super(class_2561.method_43471("screen.norsario.quest_board"));
        this.boardPos = boardPos;
        this.offers = offers;
        this.boardLevel = boardLevel;
        this.reputation = reputation;
        this.currentLevelReputation = currentLevelReputation;
        this.nextLevelReputation = nextLevelReputation;
        this.secondsUntilRefresh = secondsUntilRefresh;
        this.openedAtMillis = System.currentTimeMillis();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_48267() {
        super.method_48267();
    }

    @Override
    protected void method_57734(float delta) {
    }

    /**
     * Empty override, so the inherited body does not run.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    /**
     * Creates both buttons at provisional positions 68 px below centre; renderDetail moves them
     * each frame the detail is shown. Accept starts 4 px right of centre and Not now ends 4 px
     * left of it, both 70 px wide. updateButtons then sets their visibility from selected.
     */
    @Override
    protected void method_25426() {
        configurePixelArtTexture(BOARD_TEXTURE);
        for (class_2960 noteTexture : NOTE_TEXTURES) {
            configurePixelArtTexture(noteTexture);
        }
        this.acceptButton = this.method_37063(class_4185.method_46430(
                class_2561.method_43471("button.norsario.accept"),
                button -> this.acceptSelected()
                        ).method_46434(this.field_22789 / 2 + 4, this.field_22790 / 2 + 68, 70, 20).method_46431()
        );
        this.declineButton = this.method_37063(class_4185.method_46430(
                class_2561.method_43471("button.norsario.not_now"),
                button -> this.closeDetail()
                        ).method_46434(this.field_22789 / 2 - 74, this.field_22790 / 2 + 68, 70, 20).method_46431()
        );
        this.updateButtons();
    }

    /**
     * Skipped while field_22787 is null; otherwise applies the same (false, false) setting to the
     * texture looked up through it.
     */
    private void configurePixelArtTexture(class_2960 texture) {
        if (this.field_22787 != null) {
            this.field_22787.method_1531().method_4619(texture).method_4527(false, false);
        }
    }

    /**
     * Reapplies the texture setting every frame, not just in init. Example: on a 427x240 screen
     * the scale is min(2.25, 407/152, 220/124) = 1.774, giving a 270x220 board at left 78, top 10.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        configurePixelArtTexture(BOARD_TEXTURE);
        for (class_2960 noteTexture : NOTE_TEXTURES) {
            configurePixelArtTexture(noteTexture);
        }
        float boardScale = this.boardScale();
        int boardWidth = Math.round(BOARD_SOURCE_WIDTH * boardScale);
        int boardHeight = Math.round(BOARD_SOURCE_HEIGHT * boardScale);
        int left = (this.field_22789 - boardWidth) / 2;
        int top = (this.field_22790 - boardHeight) / 2;
        context.method_25293(BOARD_TEXTURE, left, top, boardWidth, boardHeight, 0.0F, 0.0F, BOARD_SOURCE_WIDTH, BOARD_SOURCE_HEIGHT, 256, 256);
        this.drawBoardProgress(context, top);

        // Hover is only tracked on the board view; with a detail open the index is -1, so notes
        // neither lift nor play the hover sound.
        int hoveredIndex = this.selected < 0 ? this.hoveredNoteAt(mouseX, mouseY, left, top, boardScale) : -1;
        this.updateHoveredNote(hoveredIndex);
        for (int i = 0; i < this.offers.size(); i++) {
            int noteSize = this.noteSize(boardScale);
            int slot = this.offers.get(i).slot();
            int x = this.noteX(left, slot, boardScale);
            int y = this.noteY(top, slot, boardScale);
            // floorMod keeps negative or oversized skins inside the texture array.
            int skin = Math.floorMod(this.offers.get(i).skin(), NOTE_TEXTURES.length);
            this.drawNote(context, NOTE_TEXTURES[skin], x, y, noteSize, i == hoveredIndex);
        }

        // The range check keeps a stale or out-of-range selection from indexing past the list.
        if (this.selected >= 0 && this.selected < this.offers.size()) {
            this.renderDetail(context, this.offers.get(this.selected), top);
        }

        // super runs after the detail so whatever it draws lands on top of the note; the
        // notification overlay comes last of all.
        super.method_25394(context, mouseX, mouseY, delta);
        QuestNotificationHud.renderOverScreen(context, delta);
    }

    /**
     * Centres the level title, the reputation bar and the refresh line on rows top-3, top+10 and
     * top+21. A negative nextLevelReputation marks the top level: the title gets " - MAX" and the
     * bar is full.
     */
    private void drawBoardProgress(class_332 context, int top) {
        String levelText = "Level " + this.boardLevel + (this.nextLevelReputation < 0 ? " - MAX" : "");
        int levelX = this.field_22789 / 2 - this.field_22793.method_1727(levelText) / 2;
        this.drawTextWithSoftShadow(context, class_2561.method_43470(levelText), levelX, top - 3, 0xE8D8B0);

        int barWidth = 102;
        int barHeight = 5;
        int barX = this.field_22789 / 2 - barWidth / 2;
        int barY = top + 10;
        context.method_52706(VILLAGER_XP_BACKGROUND, barX, barY, barWidth, barHeight);
        // E.g. reputation 150 between 100 and 200 gives 0.5; Math.max(1, ...) avoids dividing by
        // zero when both bounds are equal.
        float progress = this.nextLevelReputation < 0
                ? 1.0F
                : (this.reputation - this.currentLevelReputation) / (float) Math.max(1, this.nextLevelReputation - this.currentLevelReputation);
        // Clamped to 0..100 and drawn one pixel wider, so 50 becomes 51 px and 100 becomes 101 of
        // the 102 px bar; at 0 nothing is drawn.
        int filled = Math.min(100, (int) (100.0F * Math.max(0.0F, Math.min(1.0F, progress))));
        if (filled > 0) {
            int currentWidth = Math.min(barWidth, filled + 1);
            context.method_52708(VILLAGER_XP_CURRENT, barWidth, barHeight, 0, 0, barX, barY, currentWidth, barHeight);
        }

        // Whole seconds since opening are subtracted, floored at 0: 125 s with 7.4 s elapsed gives
        // 118, shown as "1:58".
        int remainingSeconds = this.secondsUntilRefresh < 0
                ? -1
                : Math.max(0, this.secondsUntilRefresh - (int) ((System.currentTimeMillis() - this.openedAtMillis) / 1000L));
        String resetText = remainingSeconds < 0
                ? "Automatic refresh disabled"
                : "Refresh " + formatRefreshTime(remainingSeconds);
        int resetX = this.field_22789 / 2 - this.field_22793.method_1727(resetText) / 2;
        this.drawTextWithSoftShadow(context, class_2561.method_43470(resetText), resetX, top + 21, 0xC9B58E);
    }

    /**
     * Minutes are not capped and seconds are zero-padded: 65 gives "1:05", 3600 gives "60:00",
     * negatives give "0:00". Locale.ROOT keeps the digits independent of the user's locale.
     */
    private static String formatRefreshTime(int totalSeconds) {
        int minutes = Math.max(0, totalSeconds) / 60;
        int seconds = Math.max(0, totalSeconds) % 60;
        return String.format(Locale.ROOT, "%d:%02d", minutes, seconds);
    }

    /**
     * The note is square, at most 336 px, shrunk to the screen minus 20 px and centred. At 427x240
     * that is 220 px at (103, 10): the skin-0 layout puts text at x 138, 150 px wide, content from
     * y 10+42+19 = 71, and buttons at y 202.
     */
    private void renderDetail(class_332 context, Offer offer, int top) {
        int desiredSize = 336;
        int detailSize = Math.min(desiredSize, Math.min(this.field_22789 - 20, this.field_22790 - 20));
        int x = (this.field_22789 - detailSize) / 2;
        int y = (this.field_22790 - detailSize) / 2;
        int skin = Math.floorMod(offer.skin(), NOTE_TEXTURES.length);
        class_2960 noteTexture = NOTE_TEXTURES[skin];
        NoteTextLayout layout = NOTE_TEXT_LAYOUTS[skin];

        this.drawNote(context, noteTexture, x, y, detailSize, false);
        int textX = x + Math.round(detailSize * layout.left());
        int textWidth = Math.round(detailSize * layout.width());
        int buttonY = y + detailSize - 28;
        int contentTop = y + Math.round(detailSize * layout.titleY()) + TEXT_VERTICAL_OFFSET;
        if (skin >= QuestBoardBlockEntity.ELITE_SKIN_START) {
            this.renderCenteredEliteText(context, offer, textX, textWidth, contentTop);
        } else {
            class_2561 title = class_2561.method_43470(QuestText.string(offer.title()));
            List<class_5481> titleLines = this.field_22793.method_1728(title, textWidth);
            List<class_5481> summaryLines = this.field_22793.method_1728(class_2561.method_43470(QuestText.string(offer.summary())), textWidth);
            List<class_5481> objectiveLines = this.field_22793.method_1728(QuestText.literalOrTranslate(offer.objective()), textWidth);
            List<class_5481> rewardLines = this.field_22793.method_1728(class_2561.method_43469("screen.norsario.quest_board.rewards", offer.rewards()), textWidth);
            // The summary starts at the layout's row unless the wrapped title reaches past it, in
            // which case it goes 4 px below the title.
            int summaryY = Math.max(y + Math.round(detailSize * layout.summaryY()) + TEXT_VERTICAL_OFFSET, contentTop + this.linesHeight(titleLines) + 4);
            int objectiveY = summaryY + this.linesHeight(summaryLines) + 8;
            int rewardY = objectiveY + this.linesHeight(objectiveLines) + 8;
            // The panel starts 4 px above the title and ends 3 px below the last reward line.
            this.drawTextPanel(context, textX, contentTop - 4, textWidth, rewardY + this.linesHeight(rewardLines) - contentTop + 7);
            this.drawCenteredLines(context, titleLines, textX, contentTop, textWidth, 0x4A2C18);
            this.drawCenteredLines(context, summaryLines, textX, summaryY, textWidth, 0x4A2C18);
            this.drawCenteredLines(context, objectiveLines, textX, objectiveY, textWidth, 0x6B1E17);
            this.drawCenteredLines(context, rewardLines, textX, rewardY, textWidth, 0x3E5E24);
        }

        // Repositioned every frame relative to the note, replacing the positions set in init.
        this.acceptButton.method_46421(this.field_22789 / 2 + 4);
        this.acceptButton.method_46419(buttonY);
        this.declineButton.method_46421(this.field_22789 / 2 - 74);
        this.declineButton.method_46419(buttonY);
    }

    /**
     * Stacks the four blocks from areaTop with 8 px gaps and ignores the layout's summaryY. Panel
     * height is the blocks plus three gaps plus 7, e.g. 1+2+1+1 lines give 50+24+7 = 81 px.
     */
    private void renderCenteredEliteText(class_332 context, Offer offer, int textX, int textWidth, int areaTop) {
        List<class_5481> titleLines = this.field_22793.method_1728(class_2561.method_43470(QuestText.string(offer.title())), textWidth);
        List<class_5481> summaryLines = this.field_22793.method_1728(class_2561.method_43470(QuestText.string(offer.summary())), textWidth);
        List<class_5481> objectiveLines = this.field_22793.method_1728(QuestText.literalOrTranslate(offer.objective()), textWidth);
        List<class_5481> rewardLines = this.field_22793.method_1728(class_2561.method_43469("screen.norsario.quest_board.rewards", offer.rewards()), textWidth);
        int gap = 8;
        int contentHeight = this.linesHeight(titleLines) + this.linesHeight(summaryLines) + this.linesHeight(objectiveLines) + this.linesHeight(rewardLines) + gap * 3;
        this.drawTextPanel(context, textX, areaTop - 4, textWidth, contentHeight + 7);

        int lineY = areaTop;
        lineY = this.drawCenteredLines(context, titleLines, textX, lineY, textWidth, 0x4A2C18);
        lineY = this.drawCenteredLines(context, summaryLines, textX, lineY + gap, textWidth, 0x4A2C18);
        lineY = this.drawCenteredLines(context, objectiveLines, textX, lineY + gap, textWidth, 0x6B1E17);
        this.drawCenteredLines(context, rewardLines, textX, lineY + gap, textWidth, 0x3E5E24);
    }

    /**
     * Fixed 10 px per wrapped line, the same step drawCenteredLines advances by.
     */
    private int linesHeight(List<class_5481> lines) {
        return lines.size() * 10;
    }

    /**
     * Fills the box widened by 5 px on each side, then draws a 1 px border on all four edges.
     * Height is floored at 1, so a zero or negative height never makes bottom sit at or above y.
     */
    private void drawTextPanel(class_332 context, int x, int y, int width, int height) {
        int left = x - 5;
        int right = x + width + 5;
        int bottom = y + Math.max(1, height);
        context.method_25294(left, y, right, bottom, TEXT_PANEL_COLOR);
        context.method_25294(left, y, right, y + 1, TEXT_PANEL_BORDER_COLOR);
        context.method_25294(left, bottom - 1, right, bottom, TEXT_PANEL_BORDER_COLOR);
        context.method_25294(left, y, left + 1, bottom, TEXT_PANEL_BORDER_COLOR);
        context.method_25294(right - 1, y, right, bottom, TEXT_PANEL_BORDER_COLOR);
    }

    /**
     * Centres each line on x + width/2 and returns the row just below the last line so callers can
     * chain blocks. An empty list returns y unchanged.
     */
    private int drawCenteredLines(class_332 context, List<class_5481> lines, int x, int y, int width, int color) {
        int lineY = y;
        int centerX = x + width / 2;
        for (class_5481 line : lines) {
            int lineX = centerX - this.field_22793.method_30880(line) / 2;
            this.drawTextWithSoftShadow(context, line, lineX, lineY, color);
            lineY += 10;
        }
        return lineY;
    }

    private int drawCenteredWrappedText(class_332 context, class_2561 text, int x, int y, int width, int color) {
        int lineY = y;
        int centerX = x + width / 2;
        for (class_5481 line : this.field_22793.method_1728(text, width)) {
            int lineX = centerX - this.field_22793.method_30880(line) / 2;
            this.drawTextWithSoftShadow(context, line, lineX, lineY, color);
            lineY += 10;
        }
        return lineY;
    }

    private void drawTextWithSoftShadow(class_332 context, class_2561 text, int x, int y, int color) {
        context.method_51439(this.field_22793, text, x, y, color, false);
    }

    private void drawTextWithSoftShadow(class_332 context, class_5481 text, int x, int y, int color) {
        context.method_51430(this.field_22793, text, x, y, color, false);
    }

    /**
     * Only on the board view: hit-tests notes with the same geometry as the render pass, opens the
     * first offer whose square contains the point, and consumes the click whatever the button. All
     * other clicks, including every click while a detail is open, go to the superclass.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (this.selected < 0) {
            float boardScale = this.boardScale();
            int left = (this.field_22789 - Math.round(BOARD_SOURCE_WIDTH * boardScale)) / 2;
            int top = (this.field_22790 - Math.round(BOARD_SOURCE_HEIGHT * boardScale)) / 2;
            int noteSize = this.noteSize(boardScale);
            // When two offers share a slot, the earlier one in the list wins, as in hoveredNoteAt.
            for (int i = 0; i < this.offers.size(); i++) {
                int slot = this.offers.get(i).slot();
                int x = this.noteX(left, slot, boardScale);
                int y = this.noteY(top, slot, boardScale);
                if (mouseX >= x && mouseX < x + noteSize && mouseY >= y && mouseY < y + noteSize) {
                    this.selected = i;
                    this.playPaperSound();
                    this.updateButtons();
                    return true;
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Writes the board position, then the quest id, in that order, into the accept payload. It
     * leaves selected and the buttons as they are.
     */
    private void acceptSelected() {
        if (this.selected >= 0 && this.selected < this.offers.size()) {
            class_2540 buf = PacketByteBufs.create();
            buf.method_10807(this.boardPos);
            buf.method_10812(this.offers.get(this.selected).questId());
            ClientPlayNetworking.send(new QuestPacketPayload(QuestBoardNetworking.ACCEPT_PAYLOAD, buf));
            this.playPaperSound();
        }
    }

    private void closeDetail() {
        this.selected = -1;
        this.playPaperSound();
        this.updateButtons();
    }

    /**
     * The null checks cover any call made before init has created the buttons.
     */
    private void updateButtons() {
        boolean visible = this.selected >= 0;
        if (this.acceptButton != null) {
            this.acceptButton.field_22764 = visible;
        }
        if (this.declineButton != null) {
            this.declineButton.field_22764 = visible;
        }
    }

    private void playPaperSound() {
        if (this.field_22787 != null) {
            this.field_22787.method_1483().method_4873(class_1109.method_4758(class_3417.field_17481, 1.0F));
        }
    }

    /**
     * Largest scale up to 2.25 at which the board fits the screen minus 20 px on each axis; the
     * tighter axis decides.
     */
    private float boardScale() {
        return Math.min(DESIRED_BOARD_SCALE, Math.min((this.field_22789 - 20.0F) / BOARD_SOURCE_WIDTH, (this.field_22790 - 20.0F) / BOARD_SOURCE_HEIGHT));
    }

    private int noteSize(float scale) {
        return Math.round(NOTE_SOURCE_SIZE * scale);
    }

    /**
     * A hovered note grows 8% about its centre and lifts by max(2, size/32): a 50 px note draws at
     * 54 px, 2 px further left and 2+2 = 4 px higher.
     */
    private void drawNote(class_332 context, class_2960 texture, int x, int y, int size, boolean hovered) {
        int renderedSize = hovered ? Math.round(size * 1.08F) : size;
        int renderedX = x - (renderedSize - size) / 2;
        int renderedY = y - (renderedSize - size) / 2 - (hovered ? Math.max(2, size / 32) : 0);
        this.drawNoteTexture(context, texture, renderedX, renderedY, renderedSize);
    }

    /**
     * Stretches the whole 16x16 texture onto the requested square.
     */
    private void drawNoteTexture(class_332 context, class_2960 texture, int x, int y, int size) {
        context.method_25293(texture, x, y, size, size, 0.0F, 0.0F, NOTE_TEXTURE_SIZE, NOTE_TEXTURE_SIZE, NOTE_TEXTURE_SIZE, NOTE_TEXTURE_SIZE);
    }

    /**
     * Slots fill a two-column grid in board pixels: even slots at x 37 and odd slots at x 81, with
     * rows 32 px apart from y 33. So slot 3 at scale 2.25 lands at (left+182, top+146).
     */
    private int noteX(int left, int index, float scale) {
        return left + Math.round((37 + index % 2 * 44) * scale);
    }

    private int noteY(int top, int index, float scale) {
        return top + Math.round((33 + index / 2 * 32) * scale);
    }

    /**
     * Returns the offer index (not the slot) of the first note under the cursor, or -1 if none.
     */
    private int hoveredNoteAt(int mouseX, int mouseY, int left, int top, float scale) {
        int size = this.noteSize(scale);
        for (int i = 0; i < this.offers.size(); i++) {
            int slot = this.offers.get(i).slot();
            int x = this.noteX(left, slot, scale);
            int y = this.noteY(top, slot, scale);
            if (mouseX >= x && mouseX < x + size && mouseY >= y && mouseY < y + size) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Plays the sound only when the cursor enters a different note. Moving off stores -1 silently,
     * so re-entering the same note plays it again.
     */
    private void updateHoveredNote(int hoveredIndex) {
        if (hoveredIndex >= 0 && hoveredIndex != this.hoveredNote && this.field_22787 != null) {
            this.field_22787.method_1483().method_4873(class_1109.method_4757(class_3417.field_17481, 1.15F, 0.22F));
        }
        this.hoveredNote = hoveredIndex;
    }

    /**
     * Fractions of the detail note's edge: text left edge, text width, title row and minimum
     * summary row.
     */
    private record NoteTextLayout(float left, float width, float titleY, float summaryY) {
    }
}
