/*
 * Runs a client-side dialogue screen for one entity found by UUID: it types the dialogue text out
 * a few characters per tick, then shows a keyboard- and mouse-driven list of options built from
 * the integer dialogue mode. Options either advance through the local QuestDialogueStep list,
 * changing the text and rebuilding the options, or send one action packet with the UUID, quest id
 * and action code. While it renders, the screen eases the player's yaw and pitch toward the
 * speaker's head. It plays talk sounds at spaced intervals as text appears. The actionSent flag is
 * shared by every close path, so at most one action packet leaves per screen, and plain closing
 * sends action 2.
 */
package net.norsario.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.norsario.client.mixin.MobEntityAccessor;
import net.norsario.network.QuestDialogueNetworking;
import net.norsario.network.QuestPacketPayload;
import net.norsario.quest.QuestDialogueStep;
import net.minecraft.class_1109;
import net.minecraft.class_124;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import org.lwjgl.glfw.GLFW;

/**
 * The fields hold the typewriter progress, the option list with its selection and scroll, and the
 * camera-easing state. Most state is reset through setDialogueText and rebuildDialogueOptions
 * whenever the shown text changes.
 */
@Environment(EnvType.CLIENT)
public class QuestDialogueScreen extends class_437 {
    /**
     * Counts calls to method_25393 made after the text became fully visible;
     * norsario$getDialogueSettleProgress reads it, and it is reset to 0 whenever new text starts
     * or the text is revealed at once.
     */
    private int fullyVisibleTicks = 0;
    private static final int PANEL_WIDTH = 420;
    private static final int PANEL_HEIGHT = 126;
    private static final int PANEL_BOTTOM_MARGIN = 4;
    private static final int PANEL_PADDING_X = 12;
    private static final int PANEL_PADDING_Y = 0;

    private static final int TITLE_Y_OFFSET = 4;
    private static final int TITLE_TO_TEXT_GAP = 18;

    /**
     * Fractional reveal rate: pending goes 2.25, 2.5, 2.75, 3.0 over four calls, revealing 2, 2, 2
     * and then 3 characters, so 9 characters per four calls.
     */
    private static final float TYPEWRITER_CHARS_PER_TICK = 2.25F;

    private static final int DIALOGUE_MAX_LINES = 6;
    /**
     * A talk sound needs at least this many newly revealed characters since the last one, and also
     * VILLAGER_TALK_SOUND_INTERVAL_TICKS elapsed ticks.
     */
    private static final int VILLAGER_TALK_SOUND_INTERVAL_CHARS = 13;
    private static final int VILLAGER_TALK_SOUND_INTERVAL_TICKS = 17;

    private static final int TEXT_COLOR = 0xFFFFFFFF;
    private static final int TEXT_SHADOW_COLOR = 0xCC000000;
    private static final int TEXT_SHADOW_SOFT_COLOR = 0x66000000;

    private static final float TITLE_SCALE = 0.82F;
    private static final float TEXT_SCALE = 0.78F;

    /**
     * Half-size of the box around the player searched for the speaking entity; outside it the
     * camera is left alone.
     */
    private static final double CAMERA_FOCUS_SEARCH_RANGE = 12.0D;
    /**
     * The camera aims slightly below the entity's eye position.
     */
    private static final double CAMERA_HEAD_TARGET_Y_OFFSET = -0.12D;
    /**
     * Fraction of the remaining angle covered per call in approachAngle.
     */
    private static final float CAMERA_FOCUS_SMOOTHNESS = 0.18F;
    /**
     * Target pitch is held within plus or minus 65 degrees.
     */
    private static final float CAMERA_MIN_PITCH = -65.0F;
    private static final float CAMERA_MAX_PITCH = 65.0F;

    private static final int DIALOGUE_BACKDROP_PADDING_X = 12;
    private static final int DIALOGUE_BACKDROP_PADDING_Y = 4;
    private static final int DIALOGUE_BACKDROP_COLOR = 0x26000000;

    /**
     * Option list geometry: rows are 24 high, at most 6 are shown, and the list's bottom sits 136
     * pixels above the screen bottom.
     */
    private static final int OPTIONS_LEFT_MARGIN = 24;
    private static final int OPTIONS_BOTTOM_MARGIN = 136;
    private static final int OPTIONS_HIT_WIDTH = 94;
    private static final int OPTIONS_RIGHT_MARGIN = 16;
    private static final int OPTIONS_MAX_VISIBLE = 6;
    private static final int OPTION_ROW_HEIGHT = 24;

    private static final int OPTION_ARROW_X = 0;
    private static final int OPTION_TEXT_X = 14;
    private static final int OPTION_TEXT_RIGHT_PADDING = 14;
    private static final int OPTION_ARROW_Y_OFFSET = 10;
    private static final int OPTION_LINE_START_X = 10;
    private static final int OPTION_LINE_WIDTH = 54;
    private static final int OPTION_LINE_Y_OFFSET = 20;
    private static final int OPTION_BACKDROP_X = 5;
    private static final int OPTION_BACKDROP_Y = 3;
    private static final int OPTION_BACKDROP_WIDTH = 103;
    private static final int OPTION_BACKDROP_HEIGHT = 17;
    private static final int OPTION_BACKDROP_COLOR = 0x26000000;
    private static final int OPTION_SELECTED_BACKDROP_COLOR = 0x32000000;

    private static final float OPTION_TEXT_SCALE = 0.72F;
    private static final float OPTION_SELECTED_TEXT_SCALE = 0.76F;
    private static final float OPTION_ARROW_SCALE = 0.78F;

    private static final int OPTION_TEXT_COLOR = 0xFFE4DED0;
    private static final int OPTION_SELECTED_TEXT_COLOR = 0xFFFFFFFF;
    private static final int OPTION_DISABLED_TEXT_COLOR = 0xFF8F8A80;
    private static final int OPTION_SEPARATOR_COLOR = 0x4A6D6251;
    private static final int OPTION_SELECTED_SEPARATOR_COLOR = 0xA8B7A17A;
    private static final int SCROLLBAR_BACKGROUND_COLOR = 0x33000000;
    private static final int SCROLLBAR_THUMB_COLOR = 0x889B8765;

    /**
     * Negative sentinel kept apart from the non-negative action codes sent to the server;
     * activating it advances the local dialogue and sends nothing.
     */
    private static final int ACTION_NEXT_DIALOGUE_STEP = -100;

    private final class_437 parent;
    private final UUID villagerUuid;
    private final class_2960 questId;
    private final int dialogueMode;
    private final boolean guardVillager;

    private final String questTitle;
    private final String dialogueLine;
    private final String objective;
    private final String rewards;
    private final String attackChoiceLabel;
    private final String spareChoiceLabel;
    private final List<QuestDialogueStep> dialogueSteps;
    private final String finalOfferDialogueText;
    /**
     * Rebuilt from scratch by rebuildDialogueOptions each time the dialogue step changes; its size
     * drives layout, scrolling and clamping.
     */
    private final List<DialogueOption> dialogueOptions = new ArrayList<>();

    /**
     * Mutable, unlike the other text fields: it starts as the intro or final offer text and is
     * replaced by each step line through setDialogueText.
     */
    private String fullDialogueText;

    private int panelX;
    private int panelY;
    private int optionsX;
    private int optionsY;
    private int optionsVisibleHeight;
    /**
     * Always kept within the option list by clampSelectedOptionIndex, and set to 0 when the list
     * is empty.
     */
    private int selectedOptionIndex = 0;
    /**
     * Index of the first visible option row, held between 0 and size minus visible count.
     */
    private int optionScrollOffset = 0;
    /**
     * Number of dialogue steps already consumed; a step is pending while this is below
     * dialogueSteps.size().
     */
    private int dialogueStepIndex = 0;
    /**
     * Set once the final offer text has been shown, so the Continue option appears only once after
     * the steps.
     */
    private boolean finalOfferDialogueShown = false;

    /**
     * Fraction of a character carried between calls so non-integer reveal rates add up exactly.
     */
    private float typewriterCharactersPending = 0.0F;
    private int visibleCharacters = 0;
    private int lastTalkSoundCharacter = 0;
    /**
     * Starts at minus the tick interval so that the first sound check passes on the tick gate at
     * any age of 0 or more.
     */
    private int lastTalkSoundTick = -17;

    /**
     * Once true, sendAction does nothing; set by the first send or by norsario$closeFromServer.
     */
    private boolean actionSent = false;

    /**
     * The first camera update seeds the eased angles from the player's current rotation, so easing
     * starts from where the player is looking.
     */
    private boolean cameraFocusInitialized = false;
    private float cameraFocusYaw = 0.0F;
    private float cameraFocusPitch = 0.0F;

    /**
     * Normalizes the texts through QuestText.string and picks the opening text: offer modes with
     * at least one step open on the intro line, every other case on the combined line-and-rewards
     * text.
     */
    public QuestDialogueScreen(
            class_437 parent,
            UUID villagerUuid,
            class_2960 questId,
            int dialogueMode,
            boolean guardVillager,
            String title,
            String dialogueLine,
            String objective,
            String rewards,
            String attackChoiceLabel,
            String spareChoiceLabel,
            List<QuestDialogueStep> dialogueSteps
    ) {
        super(QuestText.translatable("screen.norsario.quest_dialogue", "Quest Dialogue"));

        this.parent = parent;
        this.villagerUuid = villagerUuid;
        this.questId = questId;
        this.dialogueMode = dialogueMode;
        this.guardVillager = guardVillager;

        // A null title falls back to the translated generic quest title; other texts go straight
        // through QuestText.string.
        this.questTitle = title == null ? QuestText.tr("quest.norsario.generic", "Quest") : QuestText.string(title);
        this.dialogueLine = QuestText.string(dialogueLine);
        this.objective = QuestText.string(objective);
        this.rewards = QuestText.string(rewards);
        this.attackChoiceLabel = QuestText.string(attackChoiceLabel);
        this.spareChoiceLabel = QuestText.string(spareChoiceLabel);
        // Null becomes an empty list, so step checks never meet null; otherwise List.copyOf is
        // used.
        this.dialogueSteps = dialogueSteps == null ? List.of() : List.copyOf(dialogueSteps);
        // Built once here and shown either at once or, in offer modes with steps, only after every
        // step.
        this.finalOfferDialogueText = buildDialogueText(this.dialogueLine, this.objective, this.rewards);
        this.fullDialogueText = isOfferDialogueMode() && !this.dialogueSteps.isEmpty()
                ? getOfferIntroLine()
                : this.finalOfferDialogueText;
    }

    /**
     * In offer modes the attack label field doubles as the intro line; a null or blank label gives
     * the translated default sentence.
     */
    private String getOfferIntroLine() {
        return attackChoiceLabel != null && !attackChoiceLabel.isBlank()
                ? attackChoiceLabel
                : QuestText.tr("dialogue.norsario.offer_intro_default", "There is something you should know.");
    }

    /**
     * Joins the trimmed dialogue line and trimmed rewards with a newline, skipping null or blank
     * parts: "Hi " and " 5 gold" give "Hi\n5 gold", and two blank inputs give an empty string.
     */
    private static String buildDialogueText(String dialogueLine, String objective, String rewards) {
        StringBuilder builder = new StringBuilder();

        if (dialogueLine != null && !dialogueLine.isBlank()) {
            builder.append(dialogueLine.trim());
        }

        if (rewards != null && !rewards.isBlank()) {
            if (!builder.isEmpty()) {
                builder.append("\n");
            }

            builder.append(rewards.trim());
        }

        return builder.toString();
    }

    @Override
    protected void method_25426() {
        // Centres the panel horizontally: a width of 854 gives (854 - 420) / 2 = 217. Vertically
        // it sits 4 above the bottom, so a height of 480 gives 350, never above 24.
        this.panelX = (this.field_22789 - PANEL_WIDTH) / 2;
        this.panelY = this.field_22790 - PANEL_HEIGHT - PANEL_BOTTOM_MARGIN;

        if (this.panelY < 24) {
            this.panelY = 24;
        }

        // Options must be rebuilt before the layout is computed, since the layout's height depends
        // on the option count; the clamps come last so that selection and scroll fit the new list.
        this.rebuildDialogueOptions();
        this.recalculateOptionsLayout();
        this.clampSelectedOptionIndex();
        this.clampOptionScrollOffset();
    }

    private void recalculateOptionsLayout() {
        this.optionsX = OPTIONS_LEFT_MARGIN;

        // At least one row is reserved even with no options, and at most six: 8 options give 6
        // rows, 144 high, so at height 480 optionsY = 480 - 136 - 144 = 200, never less than 36.
        int visibleRows = Math.min(OPTIONS_MAX_VISIBLE, Math.max(1, this.dialogueOptions.size()));
        this.optionsVisibleHeight = visibleRows * OPTION_ROW_HEIGHT;

        this.optionsY = this.field_22790 - OPTIONS_BOTTOM_MARGIN - this.optionsVisibleHeight;

        if (this.optionsY < 36) {
            this.optionsY = 36;
        }
    }

    /**
     * Builds the options for the current mode and step; the first matching branch wins and
     * returns. Steps take priority in offer, reward and modes 3 and 6, showing the step's choice
     * plus Leave. For example mode 1 with no steps left falls through to the general case: Claim
     * (3), Trade (1), Leave (2).
     */
    private void rebuildDialogueOptions() {
        this.dialogueOptions.clear();

        // The pending step's choice text labels the option that reveals that step's line.
        if (this.isOfferDialogueMode() && this.hasPendingDialogueStep()) {
            this.dialogueOptions.add(new DialogueOption(QuestText.string(this.dialogueSteps.get(this.dialogueStepIndex).choice()), ACTION_NEXT_DIALOGUE_STEP, true));
            this.dialogueOptions.add(new DialogueOption(button("leave", "Leave"), 2, true));
            return;
        }

        // After the last step in an offer mode, a single Continue stands between the steps and the
        // final offer text.
        if (this.isOfferDialogueMode() && this.shouldShowFinalOfferDialogueNext()) {
            this.dialogueOptions.add(new DialogueOption(button("continue", "Continue"), ACTION_NEXT_DIALOGUE_STEP, true));
            this.dialogueOptions.add(new DialogueOption(button("leave", "Leave"), 2, true));
            return;
        }

        if (this.isRewardDialogueMode() && this.hasPendingDialogueStep()) {
            this.dialogueOptions.add(new DialogueOption(QuestText.string(this.dialogueSteps.get(this.dialogueStepIndex).choice()), ACTION_NEXT_DIALOGUE_STEP, true));
            this.dialogueOptions.add(new DialogueOption(button("leave", "Leave"), 2, true));
            return;
        }

        // Once its steps are used up, mode 3 offers spare (4), attack (5) and Leave; mode 6 below
        // offers only attack and Leave.
        if (this.dialogueMode == 3) {
            if (this.hasPendingDialogueStep()) {
                this.dialogueOptions.add(new DialogueOption(QuestText.string(this.dialogueSteps.get(this.dialogueStepIndex).choice()), ACTION_NEXT_DIALOGUE_STEP, true));
                this.dialogueOptions.add(new DialogueOption(button("leave", "Leave"), 2, true));
                return;
            }

            this.dialogueOptions.add(new DialogueOption(this.getSpareChoiceLabel(), 4, true));
            this.dialogueOptions.add(new DialogueOption(this.getAttackChoiceLabel(), 5, true));
            this.dialogueOptions.add(new DialogueOption(button("leave", "Leave"), 2, true));
            return;
        }

        if (this.dialogueMode == 6) {
            if (this.hasPendingDialogueStep()) {
                this.dialogueOptions.add(new DialogueOption(QuestText.string(this.dialogueSteps.get(this.dialogueStepIndex).choice()), ACTION_NEXT_DIALOGUE_STEP, true));
                this.dialogueOptions.add(new DialogueOption(button("leave", "Leave"), 2, true));
                return;
            }

            this.dialogueOptions.add(new DialogueOption(this.getAttackChoiceLabel(), 5, true));
            this.dialogueOptions.add(new DialogueOption(button("leave", "Leave"), 2, true));
            return;
        }

        if (this.dialogueMode == 15) {
            this.dialogueOptions.add(new DialogueOption(this.getSpareChoiceLabel(), 11, true));
            this.dialogueOptions.add(new DialogueOption(button("leave", "Leave"), 2, true));
            return;
        }

        if (this.dialogueMode == 4) {
            this.dialogueOptions.add(new DialogueOption(button("leave", "Leave"), 2, true));
            return;
        }

        if (this.dialogueMode == 14) {
            this.dialogueOptions.add(new DialogueOption(button("trade", "Trade"), 1, true));
            this.dialogueOptions.add(new DialogueOption(button("leave", "Leave"), 2, true));
            return;
        }

        if (this.dialogueMode == 16) {
            // The Manage option with action 12 appears only when guardVillager is set.
            if (this.guardVillager) {
                this.dialogueOptions.add(new DialogueOption(button("manage_guard", "Manage"), 12, true));
            }
            this.dialogueOptions.add(new DialogueOption(button("leave", "Leave"), 2, true));
            return;
        }

        if (this.dialogueMode == 12) {
            this.dialogueOptions.add(new DialogueOption(button("follow_me", "Follow me"), 8, true));
            this.dialogueOptions.add(new DialogueOption(button("not_now", "Not now"), 2, true));
            return;
        }

        if (this.dialogueMode == 13) {
            // In mode 13 the first option toggles between Follow me (8) and Wait here (9), based
            // on whether the spare label field holds "waiting".
            if (this.isCompanionWaiting()) {
                this.dialogueOptions.add(new DialogueOption(button("follow_me", "Follow me"), 8, true));
            } else {
                this.dialogueOptions.add(new DialogueOption(button("wait_here", "Wait here"), 9, true));
            }
            this.dialogueOptions.add(new DialogueOption(button("handle_gear", "Let me handle your gear"), 10, true));
            this.dialogueOptions.add(new DialogueOption(button("leave", "Leave"), 2, true));
            return;
        }

        if (this.dialogueMode == 5) {
            this.dialogueOptions.add(new DialogueOption(button("complete", "Complete"), 6, true));
            this.dialogueOptions.add(new DialogueOption(button("leave", "Leave"), 2, true));
            return;
        }

        // Modes 7, 8 and 9 use their main button, add Manage for guards, and add Leave only when
        // the main button is not already action 2; mode 9 maps to 2 and so shows no second Leave.
        if (this.dialogueMode == 7
                || this.dialogueMode == 8
                || this.dialogueMode == 9) {
            this.dialogueOptions.add(new DialogueOption(this.getMainButtonLabel(), this.getMainButtonAction(), true));

            if (this.guardVillager) {
                this.dialogueOptions.add(new DialogueOption(button("manage_guard", "Manage"), 12, true));
            }

            if (this.getMainButtonAction() != 2) {
                this.dialogueOptions.add(new DialogueOption(button("leave", "Leave"), 2, true));
            }
            return;
        }

        // General case for modes not handled above: when the main action is 2 the list is Trade
        // then the main button, otherwise the main button, then Trade, then Leave.
        int mainButtonAction = this.getMainButtonAction();

        if (mainButtonAction == 2) {
            this.dialogueOptions.add(new DialogueOption(button("trade", "Trade"), 1, true));
            this.dialogueOptions.add(new DialogueOption(this.getMainButtonLabel(), mainButtonAction, true));
            return;
        }

        this.dialogueOptions.add(new DialogueOption(this.getMainButtonLabel(), mainButtonAction, true));
        this.dialogueOptions.add(new DialogueOption(button("trade", "Trade"), 1, true));

        if (mainButtonAction != 2) {
            this.dialogueOptions.add(new DialogueOption(button("leave", "Leave"), 2, true));
        }
    }

    /**
     * Translation key is "button.norsario." plus the key, with the English fallback.
     */
    private static String button(String key, String fallback) {
        return QuestText.tr("button.norsario." + key, fallback);
    }

    /**
     * Each call reveals whole characters from the pending fraction; once the text is fully shown
     * it only counts fullyVisibleTicks.
     */
    @Override
    public void method_25393() {
        super.method_25393();

        if (this.isDialogueFullyVisible()) {
            this.fullyVisibleTicks++;
            return;
        }

        this.typewriterCharactersPending += TYPEWRITER_CHARS_PER_TICK;

        int charactersToReveal = (int) this.typewriterCharactersPending;

        if (charactersToReveal <= 0) {
            return;
        }

        this.typewriterCharactersPending -= charactersToReveal;

        int previousVisibleCharacters = this.visibleCharacters;
        this.visibleCharacters += charactersToReveal;

        // Clamped so a multi-character step can't run past the end; reaching the end resets the
        // settle counter to 0.
        if (this.visibleCharacters > this.fullDialogueText.length()) {
            this.visibleCharacters = this.fullDialogueText.length();
        }

        if (this.visibleCharacters >= this.fullDialogueText.length()) {
            this.fullyVisibleTicks = 0;
        }

        // A sound is considered only when at least one character was added this call.
        if (this.visibleCharacters > previousVisibleCharacters) {
            this.tryPlayVillagerTalkSound();
        }
    }

    /**
     * Camera easing runs on each render call before the text, and the options draw last so they
     * sit over the dialogue.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.updateClientCameraFocus();
        this.drawDialogueContent(context);
        this.drawDialogueOptionsIfReady(context, mouseX, mouseY);
    }

    /**
     * Eases the player's yaw and pitch a fraction of the way toward the entity's eye position
     * shifted by CAMERA_HEAD_TARGET_Y_OFFSET. It skips quietly if the client, player or world is
     * missing, or the entity is absent, removed or not alive. The eased values are written both
     * through method_36456/method_36457 and into field_5982/field_6004, so the two pairs stay
     * equal.
     */
    private void updateClientCameraFocus() {
        class_310 client = class_310.method_1551();

        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return;
        }

        class_1309 villager = this.findDialogueEntity(client);

        if (villager == null || villager.method_31481() || !villager.method_5805()) {
            return;
        }

        class_243 playerEye = client.field_1724.method_33571();
        class_243 target = villager.method_33571().method_1031(0.0D, CAMERA_HEAD_TARGET_Y_OFFSET, 0.0D);
        class_243 delta = target.method_1020(playerEye);

        float targetYaw = yawFromDelta(delta);
        float targetPitch = pitchFromDelta(delta);
        // Pitch is bounded by CAMERA_MIN_PITCH and CAMERA_MAX_PITCH through method_15363 before
        // easing.
        targetPitch = class_3532.method_15363(targetPitch, CAMERA_MIN_PITCH, CAMERA_MAX_PITCH);

        if (!this.cameraFocusInitialized) {
            this.cameraFocusInitialized = true;
            this.cameraFocusYaw = client.field_1724.method_36454();
            this.cameraFocusPitch = client.field_1724.method_36455();
        }

        this.cameraFocusYaw = approachAngle(this.cameraFocusYaw, targetYaw, CAMERA_FOCUS_SMOOTHNESS);
        this.cameraFocusPitch = approachAngle(this.cameraFocusPitch, targetPitch, CAMERA_FOCUS_SMOOTHNESS);

        client.field_1724.method_36456(this.cameraFocusYaw);
        client.field_1724.method_36457(this.cameraFocusPitch);

        client.field_1724.field_5982 = this.cameraFocusYaw;
        client.field_1724.field_6004 = this.cameraFocusPitch;
    }

    /**
     * Searches entities of type class_1309 in the player's box grown by CAMERA_FOCUS_SEARCH_RANGE,
     * matching on villagerUuid. It returns the first match, or null when there is none or the
     * client isn't ready.
     */
    private class_1309 findDialogueEntity(class_310 client) {
        if (client == null || client.field_1687 == null || client.field_1724 == null) {
            return null;
        }

        List<class_1309> villagers = client.field_1687.method_8390(
                class_1309.class,
                client.field_1724.method_5829().method_1014(CAMERA_FOCUS_SEARCH_RANGE),
                candidate -> candidate != null && candidate.method_5667().equals(this.villagerUuid)
        );

        if (villagers.isEmpty()) {
            return null;
        }

        return villagers.get(0);
    }

    /**
     * Yaw comes from method_15349(dz, dx), turned from radians to degrees and then shifted by
     * minus 90.
     */
    private static float yawFromDelta(class_243 delta) {
        double dx = delta.field_1352;
        double dz = delta.field_1350;

        return (float) (class_3532.method_15349(dz, dx) * (180.0D / Math.PI)) - 90.0F;
    }

    /**
     * Pitch uses the vertical offset against the horizontal distance sqrt(dx² + dz²), turned to
     * degrees and negated.
     */
    private static float pitchFromDelta(class_243 delta) {
        double dx = delta.field_1352;
        double dy = delta.field_1351;
        double dz = delta.field_1350;

        double horizontal = Math.sqrt(dx * dx + dz * dz);

        return (float) -(class_3532.method_15349(dy, horizontal) * (180.0D / Math.PI));
    }

    /**
     * Moves current toward target by smoothness times the difference as returned by method_15393,
     * with smoothness bounded to 0..1: a difference of 50 at 0.18 moves the angle by 9.
     */
    private static float approachAngle(float current, float target, float smoothness) {
        float delta = class_3532.method_15393(target - current);

        return current + delta * class_3532.method_15363(smoothness, 0.0F, 1.0F);
    }

    /**
     * The title is placed 4 below panelY, and the body text starts below the title's scaled font
     * height plus an 18-pixel gap, wrapped to PANEL_WIDTH - 24 = 396 display pixels.
     */
    private void drawDialogueContent(class_332 context) {
        int centerX = this.field_22789 / 2;
        int titleY = this.panelY + PANEL_PADDING_Y + TITLE_Y_OFFSET;

        this.drawTitle(context, centerX, titleY);

        int textY = titleY + this.scaledFontHeight(TITLE_SCALE) + TITLE_TO_TEXT_GAP;

        String visibleText = this.getVisibleDialogueText();

        this.drawWrappedCenteredScaledTextWithCleanShadow(
                context,
                visibleText,
                centerX,
                textY,
                PANEL_WIDTH - 24,
                TEXT_COLOR,
                TEXT_SCALE
        );
    }

    /**
     * The title is measured after styling with field_1067, so its centring takes the styled width
     * into account.
     */
    private void drawTitle(class_332 context, int centerX, int y) {
        class_2561 titleText = class_2561.method_43470(this.questTitle).method_27692(class_124.field_1067);

        int titleTextWidth = this.scaledTextWidth(titleText, TITLE_SCALE);
        int textX = centerX - titleTextWidth / 2;

        this.drawScaledTextWithCleanShadow(context, titleText, textX, y, 0xFFFFFFFF, TITLE_SCALE);
    }

    /**
     * Options stay hidden until the text is fully typed. A row under the mouse takes the selection
     * on every draw, so hovering overrides any keyboard choice while the cursor stays on a row.
     */
    private void drawDialogueOptionsIfReady(class_332 context, int mouseX, int mouseY) {
        if (!this.isDialogueFullyVisible()) {
            return;
        }

        if (this.dialogueOptions.isEmpty()) {
            return;
        }

        int hoveredIndex = this.getOptionIndexAt(mouseX, mouseY);

        if (hoveredIndex >= 0) {
            this.selectedOptionIndex = hoveredIndex;
            this.clampSelectedOptionIndex();
            this.clampOptionScrollOffset();
        }

        // Only the window from optionScrollOffset, up to getVisibleOptionCount rows long, is
        // drawn.
        int firstIndex = this.optionScrollOffset;
        int lastExclusive = Math.min(this.dialogueOptions.size(), firstIndex + this.getVisibleOptionCount());

        for (int index = firstIndex; index < lastExclusive; index++) {
            int row = index - firstIndex;
            int rowX = this.optionsX;
            int rowY = this.optionsY + row * OPTION_ROW_HEIGHT;

            this.drawDialogueOptionRow(context, rowX, rowY, index);
        }

        this.drawOptionScrollbarIfNeeded(context);
    }

    /**
     * Draws one option: its backdrop, an arrow when selected, the label, and a thin line under the
     * label whose length follows the text width.
     */
    private void drawDialogueOptionRow(class_332 context, int x, int y, int optionIndex) {
        DialogueOption option = this.dialogueOptions.get(optionIndex);
        boolean selected = optionIndex == this.selectedOptionIndex;
        boolean enabled = option.enabled;

        float textScale = this.getOptionTextScale(option, selected);
        int rowWidth = this.getOptionRowWidth(option);

        this.drawOptionBackdrop(context, x, y, selected, rowWidth);

        class_2561 optionText = selected
                ? class_2561.method_43470(option.label).method_27692(class_124.field_1067)
                : class_2561.method_43470(option.label);

        int color;

        if (!enabled) {
            color = OPTION_DISABLED_TEXT_COLOR;
        } else if (selected) {
            color = OPTION_SELECTED_TEXT_COLOR;
        } else {
            color = OPTION_TEXT_COLOR;
        }

        if (selected) {
            class_2561 arrowText = class_2561.method_43470(">").method_27692(class_124.field_1067);

            this.drawScaledTextWithCleanShadow(
                    context,
                    arrowText,
                    x + OPTION_ARROW_X,
                    y + OPTION_ARROW_Y_OFFSET,
                    0xFFFFFFFF,
                    TEXT_SCALE
            );
        }

        // Centres the label vertically in the 24-pixel row: a scaled font height of 7 puts the
        // text at y + 8.
        int textY = y + (OPTION_ROW_HEIGHT - this.scaledFontHeight(textScale)) / 2;

        this.drawScaledTextWithCleanShadow(
                context,
                optionText,
                x + OPTION_TEXT_X,
                textY,
                color,
                textScale
        );

        int lineStartX = x + OPTION_LINE_START_X;
        int optionTextWidth = this.scaledTextWidth(optionText, textScale);
        // The line spans 72% of the label width, capped at rowWidth - 28 and never shorter than
        // 54: a width of 80 in a 94 row gives min(57, 66) = 57.
        int lineWidth = Math.max(
                OPTION_LINE_WIDTH,
                Math.min(
                        (int) (optionTextWidth * 0.72F),
                        rowWidth - OPTION_LINE_START_X - 18
                )
        );
        int lineEndX = lineStartX + lineWidth;
        int lineColor = selected ? OPTION_SELECTED_SEPARATOR_COLOR : OPTION_SEPARATOR_COLOR;

        int lineY = y + OPTION_LINE_Y_OFFSET;

        context.method_25294(lineStartX, lineY, lineEndX, lineY + 1, lineColor);
    }

    /**
     * The backdrop starts 5 right and 3 down from the row and is at least 103 wide, or wider when
     * the row width less 5 exceeds that.
     */
    private void drawOptionBackdrop(class_332 context, int x, int y, boolean selected, int rowWidth) {
        int bx = x + OPTION_BACKDROP_X;
        int by = y + OPTION_BACKDROP_Y;
        int bw = Math.max(OPTION_BACKDROP_WIDTH, rowWidth - OPTION_BACKDROP_X);
        int bh = OPTION_BACKDROP_HEIGHT;

        int color = selected ? OPTION_SELECTED_BACKDROP_COLOR : OPTION_BACKDROP_COLOR;

        context.method_25294(bx, by, bx + bw, by + bh, color);
    }

    private void drawSolidBackdrop(class_332 context, int x, int y, int width, int height, int color) {
        context.method_25294(x, y, x + width, y + height, color);
    }

    /**
     * Drawn only when the options overflow the visible rows, 5 pixels right of the widest row.
     * With 8 options, 6 visible and a visible height of 144, the bar is 138 high, the thumb
     * max(10, 6/8 × 138) = 103, and offset 1 of a maximum of 2 puts the thumb 17 pixels down.
     */
    private void drawOptionScrollbarIfNeeded(class_332 context) {
        int visibleCount = this.getVisibleOptionCount();

        if (this.dialogueOptions.size() <= visibleCount) {
            return;
        }

        int barX = this.optionsX + this.getOptionsInteractionWidth() + 5;
        int barY = this.optionsY + 3;
        int barHeight = this.optionsVisibleHeight - 6;
        int barWidth = 2;

        context.method_25294(barX, barY, barX + barWidth, barY + barHeight, SCROLLBAR_BACKGROUND_COLOR);

        int total = this.dialogueOptions.size();
        int thumbHeight = Math.max(10, (int) ((float) visibleCount / (float) total * (float) barHeight));
        // Kept at least 1 so the division can't be by zero, although the early return already
        // means the options overflow.
        int maxScroll = Math.max(1, total - visibleCount);
        int thumbY = barY + (int) ((float) this.optionScrollOffset / (float) maxScroll * (float) (barHeight - thumbHeight));

        context.method_25294(barX, thumbY, barX + barWidth, thumbY + thumbHeight, SCROLLBAR_THUMB_COLOR);
    }

    /**
     * Label chosen by mode; the chain matches getMainButtonAction, so Claim pairs with 3, Continue
     * with 7, Leave with 2 and Accept with 0.
     */
    private String getMainButtonLabel() {
        if (this.dialogueMode == 1 || this.dialogueMode == 8) {
            return button("claim", "Claim");
        }

        if (this.dialogueMode == 10 || this.dialogueMode == 11) {
            return button("continue", "Continue");
        }

        if (this.dialogueMode == 2 || this.dialogueMode == 9 || this.dialogueMode == 14) {
            return button("leave", "Leave");
        }

        return button("accept", "Accept");
    }

    /**
     * A blank custom label falls back to the translated Kill text; the constructor has already run
     * the label through QuestText.string.
     */
    private String getAttackChoiceLabel() {
        return this.attackChoiceLabel.isBlank() ? button("kill", "Kill") : this.attackChoiceLabel;
    }

    private String getSpareChoiceLabel() {
        return this.spareChoiceLabel.isBlank() ? button("spare", "Spare") : this.spareChoiceLabel;
    }

    /**
     * In mode 13 the spare label field carries the literal "waiting" as a state marker rather than
     * display text.
     */
    private boolean isCompanionWaiting() {
        return "waiting".equals(this.spareChoiceLabel);
    }

    private int getMainButtonAction() {
        if (this.dialogueMode == 1 || this.dialogueMode == 8) {
            return 3;
        }

        if (this.dialogueMode == 10 || this.dialogueMode == 11) {
            return 7;
        }

        if (this.dialogueMode == 2 || this.dialogueMode == 9 || this.dialogueMode == 14) {
            return 2;
        }

        return 0;
    }

    /**
     * Plays a talk sound only after characters appear, when at least 17 ticks and 13 characters
     * have passed since the last one and the newest character is not whitespace. Example: last
     * sound at character 13, now at 26 with 20 ticks elapsed, so it plays unless character 25 is a
     * space. A skipped whitespace case records nothing, so the next reveal tries again.
     */
    private void tryPlayVillagerTalkSound() {
        if (this.visibleCharacters <= 0) {
            return;
        }

        if (this.ageTicks() - this.lastTalkSoundTick < VILLAGER_TALK_SOUND_INTERVAL_TICKS) {
            return;
        }

        if (this.visibleCharacters - this.lastTalkSoundCharacter < VILLAGER_TALK_SOUND_INTERVAL_CHARS) {
            return;
        }

        char currentChar = this.fullDialogueText.charAt(Math.max(0, this.visibleCharacters - 1));

        if (Character.isWhitespace(currentChar)) {
            return;
        }

        this.lastTalkSoundCharacter = this.visibleCharacters;
        this.lastTalkSoundTick = this.ageTicks();

        this.playVillagerTalkSound();
    }

    /**
     * The player's field_6012 is the clock; without a client or player, the visible character
     * count is used in its place.
     */
    private int ageTicks() {
        class_310 client = class_310.method_1551();

        if (client != null && client.field_1724 != null) {
            return client.field_1724.field_6012;
        }

        return this.visibleCharacters;
    }

    /**
     * Looks again for the entity within 16 blocks. With no match it plays field_15175 at the
     * player at volume 0.25. For a class_1308 match it plays that mob's ambient sound at its
     * position plus method_5751 height at volume 0.45, or nothing when that sound is null. Any
     * other match gets field_15175 one block above its feet at volume 0.35.
     */
    private void playVillagerTalkSound() {
        class_310 client = class_310.method_1551();

        if (client == null || client.field_1687 == null || client.field_1724 == null) {
            return;
        }

        List<class_1309> villagers = client.field_1687.method_8390(
                class_1309.class,
                client.field_1724.method_5829().method_1014(16.0D),
                villager -> villager.method_5667().equals(this.villagerUuid)
        );

        // Pitch is 0.90 plus 0.20 times the value of the world's method_43057, giving some
        // variation between sounds.
        float pitch = 0.90F + client.field_1687.method_8409().method_43057() * 0.20F;

        if (villagers.isEmpty()) {
            client.field_1724.method_5783(
                    class_3417.field_15175,
                    0.25F,
                    pitch
            );
            return;
        }

        class_1309 villager = villagers.get(0);

        if (villager instanceof class_1308 mob) {
            class_3414 ambientSound = ((MobEntityAccessor) mob).norsario$invokeGetAmbientSound();

            if (ambientSound != null) {
                client.field_1687.method_43128(
                        client.field_1724,
                        mob.method_23317(),
                        mob.method_23318() + mob.method_5751(),
                        mob.method_23321(),
                        ambientSound,
                        mob.method_5634(),
                        0.45F,
                        mob.method_6017()
                );
            }

            return;
        }

        client.field_1687.method_43128(
                client.field_1724,
                villager.method_23317(),
                villager.method_23318() + 1.0D,
                villager.method_23321(),
                class_3417.field_15175,
                class_3419.field_15254,
                0.35F,
                pitch
        );
    }

    /**
     * Returns the prefix typed so far, or the whole string once complete; Math.max keeps
     * substring's end from going negative.
     */
    private String getVisibleDialogueText() {
        if (this.visibleCharacters >= this.fullDialogueText.length()) {
            return this.fullDialogueText;
        }

        return this.fullDialogueText.substring(0, Math.max(0, this.visibleCharacters));
    }

    public boolean isDialogueFullyVisible() {
        return this.visibleCharacters >= this.fullDialogueText.length();
    }

    /**
     * Jumps straight to the end; lastTalkSoundCharacter moves too, so no talk sound catches up for
     * the skipped text.
     */
    private void revealFullDialogue() {
        this.visibleCharacters = this.fullDialogueText.length();
        this.lastTalkSoundCharacter = this.visibleCharacters;
        this.fullyVisibleTicks = 0;
    }

    /**
     * A click while text is still typing only completes the text, so a click meant to skip can't
     * also pick an option. After that a click on a row selects and activates it, and clicks
     * elsewhere go to the superclass.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!this.isDialogueFullyVisible()) {
            this.playClickSound();
            this.revealFullDialogue();
            return true;
        }

        int optionIndex = this.getOptionIndexAt(mouseX, mouseY);

        if (optionIndex >= 0) {
            this.selectedOptionIndex = optionIndex;
            this.clampSelectedOptionIndex();
            this.clampOptionScrollOffset();
            this.playClickSound();
            this.activateSelectedOption();
            return true;
        }

        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * The wheel scrolls options only after typing ends, when they overflow and the pointer is over
     * the list; the extra 12 pixels cover the scrollbar drawn 5 pixels past the rows. A positive
     * amount scrolls up by one row.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (!this.isDialogueFullyVisible()) {
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }

        if (this.dialogueOptions.size() <= this.getVisibleOptionCount()) {
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }

        if (!this.isMouseInside(
                mouseX,
                mouseY,
                this.optionsX,
                this.optionsY,
                this.getOptionsInteractionWidth() + 12,
                this.optionsVisibleHeight
        )) {
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }

        if (verticalAmount > 0.0D) {
            this.scrollOptions(-1);
            return true;
        }

        if (verticalAmount < 0.0D) {
            this.scrollOptions(1);
            return true;
        }

        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * While typing, Space and both Enter keys complete the text. Afterwards Up/W and Down/S move
     * the selection, and Enter, keypad Enter or Space activate it; other keys go to the
     * superclass.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!this.isDialogueFullyVisible()) {
            if (keyCode == GLFW.GLFW_KEY_SPACE || keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                this.playClickSound();
                this.revealFullDialogue();
                return true;
            }

            return super.method_25404(keyCode, scanCode, modifiers);
        }

        if (keyCode == GLFW.GLFW_KEY_UP || keyCode == GLFW.GLFW_KEY_W) {
            this.moveSelection(-1);
            this.playClickSound();
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_DOWN || keyCode == GLFW.GLFW_KEY_S) {
            this.moveSelection(1);
            this.playClickSound();
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER || keyCode == GLFW.GLFW_KEY_SPACE) {
            this.playClickSound();
            this.activateSelectedOption();
            return true;
        }

        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Wraps around both ends: with 3 options, moving up from 0 selects 2 and moving down from 2
     * selects 0; the scroll then follows the selection.
     */
    private void moveSelection(int direction) {
        if (this.dialogueOptions.isEmpty()) {
            return;
        }

        int nextIndex = this.selectedOptionIndex + direction;

        if (nextIndex < 0) {
            nextIndex = this.dialogueOptions.size() - 1;
        } else if (nextIndex >= this.dialogueOptions.size()) {
            nextIndex = 0;
        }

        this.selectedOptionIndex = nextIndex;
        this.ensureSelectedOptionVisible();
    }

    /**
     * After shifting the window, drags the selection into the visible range: offset 2 with 6
     * visible and selection 0 makes the selection 2.
     */
    private void scrollOptions(int amount) {
        this.optionScrollOffset += amount;
        this.clampOptionScrollOffset();

        if (this.selectedOptionIndex < this.optionScrollOffset) {
            this.selectedOptionIndex = this.optionScrollOffset;
        }

        int lastVisibleIndex = this.optionScrollOffset + this.getVisibleOptionCount() - 1;

        if (this.selectedOptionIndex > lastVisibleIndex) {
            this.selectedOptionIndex = lastVisibleIndex;
        }

        this.clampSelectedOptionIndex();
    }

    /**
     * Scrolls the minimum amount needed to show the selection: selection 7 with 6 visible and
     * offset 0 gives offset 7 - 6 + 1 = 2.
     */
    private void ensureSelectedOptionVisible() {
        int visibleCount = this.getVisibleOptionCount();

        if (this.selectedOptionIndex < this.optionScrollOffset) {
            this.optionScrollOffset = this.selectedOptionIndex;
        }

        if (this.selectedOptionIndex >= this.optionScrollOffset + visibleCount) {
            this.optionScrollOffset = this.selectedOptionIndex - visibleCount + 1;
        }

        this.clampOptionScrollOffset();
    }

    /**
     * Maps a point to an option index, or -1 when there are no options or the point is outside the
     * list, past the last option or past that row's own width. With optionsY 200, mouseY 230 and
     * offset 2, row 1 gives index 3.
     */
    private int getOptionIndexAt(double mouseX, double mouseY) {
        if (this.dialogueOptions.isEmpty()) {
            return -1;
        }

        if (!this.isMouseInside(
                mouseX,
                mouseY,
                this.optionsX,
                this.optionsY,
                this.getOptionsInteractionWidth(),
                this.optionsVisibleHeight
        )) {
            return -1;
        }

        int row = (int) ((mouseY - this.optionsY) / OPTION_ROW_HEIGHT);
        int index = this.optionScrollOffset + row;

        if (index < 0 || index >= this.dialogueOptions.size()) {
            return -1;
        }

        DialogueOption option = this.dialogueOptions.get(index);

        if (mouseX >= this.optionsX + this.getOptionRowWidth(option)) {
            return -1;
        }

        return index;
    }

    /**
     * Hit and scrollbar width is the widest row and never below OPTIONS_HIT_WIDTH.
     */
    private int getOptionsInteractionWidth() {
        int maxWidth = OPTIONS_HIT_WIDTH;

        for (DialogueOption option : this.dialogueOptions) {
            maxWidth = Math.max(maxWidth, this.getOptionRowWidth(option));
        }

        return maxWidth;
    }

    /**
     * Width is measured on the styled label at its selected scale, so a row keeps its width
     * whether selected or not; method_15340 keeps it between OPTIONS_HIT_WIDTH and
     * getMaxOptionRowWidth.
     */
    private int getOptionRowWidth(DialogueOption option) {
        class_2561 selectedText = class_2561.method_43470(option.label).method_27692(class_124.field_1067);
        int textWidth = this.scaledTextWidth(selectedText, this.getOptionTextScale(option, true));
        int desiredWidth = OPTION_TEXT_X + textWidth + OPTION_TEXT_RIGHT_PADDING;

        return class_3532.method_15340(
                desiredWidth,
                OPTIONS_HIT_WIDTH,
                this.getMaxOptionRowWidth()
        );
    }

    /**
     * Screen width less the left margin and 16 on the right, at least 94: width 854 gives 814.
     */
    private int getMaxOptionRowWidth() {
        return Math.max(OPTIONS_HIT_WIDTH, this.field_22789 - this.optionsX - OPTIONS_RIGHT_MARGIN);
    }

    /**
     * Shrinks labels too wide for the widest row in proportion, down to a 0.52 floor: a label 160
     * wide at 0.76 with 100 available gives 0.475, raised to 0.52, so very long labels can still
     * overflow.
     */
    private float getOptionTextScale(DialogueOption option, boolean selected) {
        float baseScale = selected ? OPTION_SELECTED_TEXT_SCALE : OPTION_TEXT_SCALE;
        int maxTextWidth = Math.max(1, this.getMaxOptionRowWidth() - OPTION_TEXT_X - OPTION_TEXT_RIGHT_PADDING);
        class_2561 optionText = selected
                ? class_2561.method_43470(option.label).method_27692(class_124.field_1067)
                : class_2561.method_43470(option.label);
        int textWidth = this.scaledTextWidth(optionText, baseScale);

        if (textWidth <= maxTextWidth) {
            return baseScale;
        }

        float fitScale = baseScale * ((float) maxTextWidth / (float) textWidth);

        return Math.max(0.52F, fitScale);
    }

    /**
     * Between 1 and OPTIONS_MAX_VISIBLE; matches the row count in recalculateOptionsLayout.
     */
    private int getVisibleOptionCount() {
        return Math.min(OPTIONS_MAX_VISIBLE, Math.max(1, this.dialogueOptions.size()));
    }

    /**
     * Keeps the selection a valid index; an empty list leaves it at 0, so callers check for
     * emptiness before calling get.
     */
    private void clampSelectedOptionIndex() {
        if (this.dialogueOptions.isEmpty()) {
            this.selectedOptionIndex = 0;
            return;
        }

        if (this.selectedOptionIndex < 0) {
            this.selectedOptionIndex = 0;
        }

        if (this.selectedOptionIndex >= this.dialogueOptions.size()) {
            this.selectedOptionIndex = this.dialogueOptions.size() - 1;
        }
    }

    /**
     * The largest offset still fills the window; when everything fits, it is 0.
     */
    private void clampOptionScrollOffset() {
        int visibleCount = this.getVisibleOptionCount();
        int maxOffset = Math.max(0, this.dialogueOptions.size() - visibleCount);

        if (this.optionScrollOffset < 0) {
            this.optionScrollOffset = 0;
        }

        if (this.optionScrollOffset > maxOffset) {
            this.optionScrollOffset = maxOffset;
        }
    }

    /**
     * Activating the sentinel only advances the local dialogue. Any other action is sent once
     * through sendAction, and the screen then returns to the parent without the default action 2
     * going out.
     */
    private void activateSelectedOption() {
        if (this.dialogueOptions.isEmpty()) {
            return;
        }

        this.clampSelectedOptionIndex();

        DialogueOption option = this.dialogueOptions.get(this.selectedOptionIndex);

        if (!option.enabled) {
            return;
        }

        if (option.action == ACTION_NEXT_DIALOGUE_STEP) {
            this.advanceDialogueStep();
            return;
        }

        this.sendAction(option.action);

        // The spare and kill choices leave the screen open until the server closes it
        if (option.action != 4 && option.action != 5) {
            this.closeWithoutSendingAction();
        }
    }

    /**
     * A step is pending only in modes 0, 1, 3, 6, 7 and 8, while steps remain unconsumed.
     */
    private boolean hasPendingDialogueStep() {
        return (this.isThreatChoiceDialogueMode() || this.isOfferDialogueMode() || this.isRewardDialogueMode())
                && this.dialogueStepIndex < this.dialogueSteps.size();
    }

    /**
     * Checks only the step count and the shown flag, not the mode; callers pair it with
     * isOfferDialogueMode.
     */
    private boolean shouldShowFinalOfferDialogueNext() {
        return !this.dialogueSteps.isEmpty()
                && this.dialogueStepIndex >= this.dialogueSteps.size()
                && !this.finalOfferDialogueShown;
    }

    private boolean isThreatChoiceDialogueMode() {
        return this.dialogueMode == 3 || this.dialogueMode == 6;
    }

    private boolean isOfferDialogueMode() {
        return this.dialogueMode == 0 || this.dialogueMode == 7;
    }

    private boolean isRewardDialogueMode() {
        return this.dialogueMode == 1 || this.dialogueMode == 8;
    }

    /**
     * Takes the offer flow one stage on. With steps A and B in mode 0, the intro shows A's choice;
     * activating it shows A's line with B's choice, then B's line with Continue, then the final
     * offer text with the mode's normal options. Each stage resets text, options, layout,
     * selection and scroll.
     */
    private void advanceDialogueStep() {
        if (this.isOfferDialogueMode() && this.shouldShowFinalOfferDialogueNext()) {
            this.finalOfferDialogueShown = true;
            this.setDialogueText(this.finalOfferDialogueText);
            this.rebuildDialogueOptions();
            this.recalculateOptionsLayout();
            this.selectedOptionIndex = 0;
            this.optionScrollOffset = 0;
            this.clampSelectedOptionIndex();
            this.clampOptionScrollOffset();
            return;
        }

        if (!this.hasPendingDialogueStep()) {
            return;
        }

        // The index advances before the rebuild, so the new options show the next step's choice,
        // or Continue after the last step.
        QuestDialogueStep step = this.dialogueSteps.get(this.dialogueStepIndex);
        this.dialogueStepIndex++;

        this.setDialogueText(QuestText.string(step.line()));
        this.rebuildDialogueOptions();
        this.recalculateOptionsLayout();
        this.selectedOptionIndex = 0;
        this.optionScrollOffset = 0;
        this.clampSelectedOptionIndex();
        this.clampOptionScrollOffset();
    }

    /**
     * Null becomes empty text, which counts as fully visible at once. Resetting the sound state
     * lets the new text play its first sound without waiting on the old counters.
     */
    private void setDialogueText(String text) {
        this.fullDialogueText = text == null ? "" : text;
        this.typewriterCharactersPending = 0.0F;
        this.visibleCharacters = 0;
        this.lastTalkSoundCharacter = 0;
        this.lastTalkSoundTick = -VILLAGER_TALK_SOUND_INTERVAL_TICKS;
        this.fullyVisibleTicks = 0;
    }

    /**
     * Sends at most one packet per screen. The payload is written as UUID, then quest identifier,
     * then the int action, and that order is the layout a reader must follow.
     */
    private void sendAction(int action) {
        if (this.actionSent) {
            return;
        }

        this.actionSent = true;

        class_2540 buf = PacketByteBufs.create();

        buf.method_10797(this.villagerUuid);
        buf.method_10812(this.questId);
        buf.method_53002(action);

        ClientPlayNetworking.send(
                new QuestPacketPayload(
                        QuestDialogueNetworking.QUEST_DIALOGUE_ACTION_PAYLOAD,
                        buf
                )
        );
    }

    /**
     * Returns to the parent screen directly rather than through method_25419, so it adds no
     * default action 2 packet.
     */
    private void closeWithoutSendingAction() {
        class_310 client = class_310.method_1551();

        if (client != null) {
            client.method_1507(this.parent);
        }
    }

    private void playClickSound() {
        class_310 client = class_310.method_1551();

        if (client != null && client.method_1483() != null) {
            client.method_1483().method_4873(
                    class_1109.method_47978(
                            class_3417.field_15015,
                            1.0F
                    )
            );
        }
    }

    /**
     * Half-open box test: the left and top edges are inside, the right and bottom edges are not.
     */
    private boolean isMouseInside(
            double mouseX,
            double mouseY,
            int x,
            int y,
            int width,
            int height
    ) {
        return mouseX >= x
                && mouseX < x + width
                && mouseY >= y
                && mouseY < y + height;
    }

    /**
     * Wraps text to the display width divided by the scale, draws at most DIALOGUE_MAX_LINES
     * lines, each centred, over one backdrop sized to the widest line, and returns the y after the
     * last line. At scale 0.78 and width 396, the wrap width is 507 and the line spacing
     * (int)(8.58) + 4 = 12.
     */
    private int drawWrappedCenteredScaledTextWithCleanShadow(
            class_332 context,
            String text,
            int centerX,
            int y,
            int maxDisplayWidth,
            int color,
            float scale
    ) {
        int wrapWidth = Math.max(1, (int) (maxDisplayWidth / scale));
        List<class_5481> wrappedLines = this.field_22793.method_1728(class_2561.method_43470(text), wrapWidth);
        int maxLines = DIALOGUE_MAX_LINES;
        int lineSpacing = (int) (11.0F * scale) + 4;
        int fontHeight = this.scaledFontHeight(scale);
        List<class_5481> linesToDraw = new ArrayList<>();

        // Lines past the sixth are dropped without any marker.
        for (class_5481 line : wrappedLines) {
            if (linesToDraw.size() >= maxLines) {
                break;
            }

            linesToDraw.add(line);
        }

        // Empty text draws nothing, not even the backdrop, and returns y unchanged.
        if (linesToDraw.isEmpty()) {
            return y;
        }

        int maxLineWidth = 0;

        for (class_5481 line : linesToDraw) {
            int lineWidth = (int) Math.ceil(this.field_22793.method_30880(line) * scale);

            if (lineWidth > maxLineWidth) {
                maxLineWidth = lineWidth;
            }
        }

        // Height counts one full scaled font height plus a spacing per extra line: three lines
        // give fontHeight + 24, with 8 more for the backdrop padding.
        int totalTextHeight = fontHeight;

        if (linesToDraw.size() > 1) {
            totalTextHeight += (linesToDraw.size() - 1) * lineSpacing;
        }

        int backdropX = centerX - maxLineWidth / 2 - DIALOGUE_BACKDROP_PADDING_X;
        int backdropY = y - DIALOGUE_BACKDROP_PADDING_Y;
        int backdropWidth = maxLineWidth + DIALOGUE_BACKDROP_PADDING_X * 2;
        int backdropHeight = totalTextHeight + DIALOGUE_BACKDROP_PADDING_Y * 2;

        this.drawSolidBackdrop(
                context,
                backdropX,
                backdropY,
                backdropWidth,
                backdropHeight,
                DIALOGUE_BACKDROP_COLOR
        );

        int currentY = y;

        for (class_5481 line : linesToDraw) {
            int lineWidth = (int) (this.field_22793.method_30880(line) * scale);
            int x = centerX - lineWidth / 2;

            this.drawScaledOrderedTextWithCleanShadow(context, line, x, currentY, color, scale);
            currentY += lineSpacing;
        }

        return currentY;
    }

    /**
     * Rounds the scaled width up, so centring and row widths never come out narrower than the
     * drawn text.
     */
    private int scaledTextWidth(class_2561 text, float scale) {
        return (int) Math.ceil(this.field_22793.method_27525(text) * scale);
    }

    private int scaledFontHeight(float scale) {
        return (int) Math.ceil(this.field_22793.field_2000 * scale);
    }

    /**
     * Draws a soft copy offset by (2, 2), a darker copy at (1, 1), then the text at (0, 0) in the
     * given colour. All three sit under the translation to (x, y) and the scale set first, and the
     * calls to method_22903 and method_22909 bracket them.
     */
    private void drawScaledTextWithCleanShadow(class_332 context, class_2561 text, int x, int y, int color, float scale) {
        context.method_51448().method_22903();
        context.method_51448().method_46416(x, y, 0.0F);
        context.method_51448().method_22905(scale, scale, 1.0F);

        context.method_51439(
                this.field_22793,
                text,
                2,
                2,
                TEXT_SHADOW_SOFT_COLOR,
                false
        );

        context.method_51439(
                this.field_22793,
                text,
                1,
                1,
                TEXT_SHADOW_COLOR,
                false
        );

        context.method_51439(
                this.field_22793,
                text,
                0,
                0,
                color,
                false
        );

        context.method_51448().method_22909();
    }

    /**
     * Same three-layer drawing as drawScaledTextWithCleanShadow, for the wrapped class_5481 lines
     * produced by method_1728.
     */
    private void drawScaledOrderedTextWithCleanShadow(
            class_332 context,
            class_5481 text,
            int x,
            int y,
            int color,
            float scale
    ) {
        context.method_51448().method_22903();
        context.method_51448().method_46416(x, y, 0.0F);
        context.method_51448().method_22905(scale, scale, 1.0F);

        context.method_51430(
                this.field_22793,
                text,
                2,
                2,
                TEXT_SHADOW_SOFT_COLOR,
                false
        );

        context.method_51430(
                this.field_22793,
                text,
                1,
                1,
                TEXT_SHADOW_COLOR,
                false
        );

        context.method_51430(
                this.field_22793,
                text,
                0,
                0,
                color,
                false
        );

        context.method_51448().method_22909();
    }

    /**
     * Plain closing sends action 2 unless an action already went out or the server closed the
     * screen, then returns to the parent.
     */
    @Override
    public void method_25419() {
        if (!this.actionSent) {
            this.sendAction(2);
        }

        class_310 client = class_310.method_1551();

        if (client != null) {
            client.method_1507(this.parent);
        }
    }

    /**
     * Marks the action as sent before going back to the parent, so the closing path doesn't send
     * action 2 to the server.
     */
    public void norsario$closeFromServer() {
        this.actionSent = true;

        class_310 client = class_310.method_1551();

        if (client != null) {
            client.method_1507(this.parent);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * True only for a non-null UUID equal to the one this screen speaks with.
     */
    public boolean norsario$isDialogueVillager(UUID uuid) {
        return uuid != null && uuid.equals(this.villagerUuid);
    }

    /**
     * Returns 0 while text is typing, then rises linearly over 10 counted ticks: 4 ticks plus a
     * tickDelta of 0.5 give 0.45, capped at 1.
     */
    public float norsario$getDialogueSettleProgress(float tickDelta) {
        if (!this.isDialogueFullyVisible()) return 0.0F;

        float progress = (this.fullyVisibleTicks + tickDelta) / 10.0F;
        return Math.min(1.0F, progress);
    }

    /**
     * Immutable option record with label, action code and enabled flag; a null label becomes empty
     * so width measuring and drawing always have a string.
     */
    @Environment(EnvType.CLIENT)
    private static final class DialogueOption {
        private final String label;
        private final int action;
        private final boolean enabled;

        private DialogueOption(String label, int action, boolean enabled) {
            this.label = label == null ? "" : label;
            this.action = action;
            this.enabled = enabled;
        }
    }
}
