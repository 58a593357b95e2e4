/*
 * Queues quest status messages and shows them one at a time as a centred banner above the screen
 * centre that wipes in, holds, then wipes out. show formats the text and plays its sound at once.
 * render, hooked into the HUD pass by register, takes the next queued message when none is active
 * and advances its age from the player's tick count. The current message and its age are static
 * state that renderOverScreen reads to draw the same frame without advancing it.
 */
package net.norsario.client.gui;

import java.util.ArrayDeque;
import java.util.Queue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.norsario.sound.ModSounds;
import net.minecraft.class_1109;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_9779;

@Environment(EnvType.CLIENT)
public final class QuestNotificationHud {
    private static final int REVEAL_TICKS = 76;
    private static final int HOLD_TICKS = 180;
    private static final int HIDE_TICKS = 82;
    /**
     * A banner lasts 76 + 180 + 82 = 338 player ticks before the next queued one can start.
     */
    private static final int TOTAL_TICKS = REVEAL_TICKS + HOLD_TICKS + HIDE_TICKS;
    private static final float TEXT_SCALE = 1.42F;
    private static final float MIN_TEXT_SCALE = 1.05F;

    private static final Queue<Notification> QUEUE = new ArrayDeque<>();
    private static Notification current;
    private static int age;
    /**
     * Player tick seen on the previous frame; age grows only by the difference, so several frames
     * within one tick add nothing.
     */
    private static int lastTick;

    private QuestNotificationHud() {
    }

    public static void register() {
        HudRenderCallback.EVENT.register(QuestNotificationHud::render);
    }

    public static void show(int type, String questTitle) {
        if (questTitle == null || questTitle.isBlank()) {
            return;
        }

        // Type 0 means started and 2 means new objective; any other value, 1 included, falls
        // through to completed.
        String prefix = switch (type) {
            case 0 -> QuestText.tr("notification.norsario.started", "STARTED");
            case 2 -> QuestText.tr("notification.norsario.new_objective", "NEW OBJECTIVE");
            default -> QuestText.tr("notification.norsario.completed", "COMPLETED");
        };
        QUEUE.add(new Notification(prefix + ": " + QuestText.string(questTitle)));
        // The sound plays when the message is queued, not when its banner later comes up behind
        // earlier ones.
        playNotificationSound(type);
    }

    private static void playNotificationSound(int type) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) {
            return;
        }

        class_3414 sound;
        float volume;
        switch (type) {
            case 0 -> {
                sound = ModSounds.QUEST_START;
                volume = 0.09F;
            }
            case 2 -> {
                sound = ModSounds.NEW_OBJECTIVE;
                volume = 0.20F;
            }
            default -> {
                sound = ModSounds.QUEST_END;
                volume = 0.25F;
            }
        }
        client.method_1483().method_4873(class_1109.method_4757(sound, 1.0F, volume));
    }

    private static void render(class_332 context, class_9779 tickCounter) {
        float tickDelta = tickCounter.method_60637(false);
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1690.field_1842) {
            return;
        }

        if (current == null) {
            current = QUEUE.poll();
            age = 0;
            // Starting from the current tick keeps a new banner's first frame at age zero.
            lastTick = client.field_1724.field_6012;
        }

        if (current == null) {
            return;
        }

        // While a QuestBoardScreen is open this pass skips drawing but still advances the age,
        // which renderOverScreen then uses.
        if (!(client.field_1755 instanceof QuestBoardScreen)) {
            drawNotification(context, client.field_1772, current.text(), age + tickDelta);
        }
        int tick = client.field_1724.field_6012;
        if (tick != lastTick) {
            // A drop in the tick count, as when the player entity is replaced and restarts its
            // count, adds one tick instead of a negative step.
            age += tick > lastTick ? tick - lastTick : 1;
            lastTick = tick;
        }

        if (age >= TOTAL_TICKS) {
            current = null;
            age = 0;
        }
    }

    public static void renderOverScreen(class_332 context, float tickDelta) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1690.field_1842 || current == null) {
            return;
        }

        drawNotification(context, client.field_1772, current.text(), age + tickDelta);
    }

    private static void drawNotification(class_332 context, class_327 textRenderer, String text, float preciseAge) {
        int rawWidth = textRenderer.method_1727(text);
        int maxWidth = Math.round(context.method_51421() * 0.82F);
        // Fits the text into 82% of the width, clamped to 1.05–1.42: on a 400 px screen maxWidth
        // is 328, so 200 px text caps at 1.42, 300 px gets about 1.09, and 400 px stays at 1.05
        // and overflows.
        float scale = Math.max(MIN_TEXT_SCALE, Math.min(TEXT_SCALE, maxWidth / (float) Math.max(1, rawWidth)));
        int drawWidth = Math.round(rawWidth * scale);
        int drawHeight = Math.round(textRenderer.field_2000 * scale);
        int x = (context.method_51421() - drawWidth) / 2;
        int y = context.method_51443() / 2 - 52;

        // Reveal pushes the right clip edge out, then hide pulls the left edge in, so text appears
        // and vanishes left to right; at age 38 reveal is smooth(0.5) = 0.5.
        double reveal = preciseAge < REVEAL_TICKS ? smooth(preciseAge / REVEAL_TICKS) : 1.0D;
        double hide = preciseAge > REVEAL_TICKS + HOLD_TICKS
                ? smooth((preciseAge - REVEAL_TICKS - HOLD_TICKS) / HIDE_TICKS)
                : 0.0D;
        int clipLeft = x + (int) Math.round(drawWidth * hide);
        int clipRight = x + (int) Math.round(drawWidth * reveal);
        if (clipRight <= clipLeft) {
            return;
        }

        // The padding keeps the shadow layers, drawn below and right of the text, inside the clip.
        context.method_44379(clipLeft - 18, y - 14, clipRight + 18, y + drawHeight + 18);
        context.method_51448().method_22903();
        context.method_51448().method_46416(x, y, 0.0F);
        context.method_51448().method_22905(scale, scale, 1.0F);
        drawShadowedText(context, textRenderer, text);
        context.method_51448().method_22909();
        context.method_44380();
    }

    /**
     * Four translucent black copies at small offsets form a soft shadow under the opaque cream
     * text; offsets are in scaled units since the matrix is already scaled.
     */
    private static void drawShadowedText(class_332 context, class_327 textRenderer, String text) {
        context.method_51433(textRenderer, text, 0, 2, 0x36000000, false);
        context.method_51433(textRenderer, text, 1, 2, 0x52000000, false);
        context.method_51433(textRenderer, text, 2, 3, 0x96000000, false);
        context.method_51433(textRenderer, text, 1, 1, 0xC8000000, false);
        context.method_51433(textRenderer, text, 0, 0, 0xFFF0E3C8, false);
    }

    /**
     * Smootherstep 6t^5 - 15t^4 + 10t^3 on the clamped input, flat at both ends; 0.25 maps to
     * about 0.10.
     */
    private static double smooth(double value) {
        double clamped = Math.max(0.0D, Math.min(1.0D, value));
        return clamped * clamped * clamped * (clamped * (clamped * 6.0D - 15.0D) + 10.0D);
    }

    @Environment(EnvType.CLIENT)
    private record Notification(String text) {
    }
}
