/*
 * Renders up to four offer notes on a quest board block entity. For each slot with a non-null
 * offer, it builds an item stack from the note variant chosen by that slot's skin index. It draws
 * the stack at half scale at a fixed point on the board face, rotating the whole layout about the
 * block centre to follow the board's FACING property.
 */
package net.norsario.client.renderer;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.norsario.block.ModBlocks;
import net.norsario.block.QuestBoardBlock;
import net.norsario.block.QuestBoardBlockEntity;
import net.minecraft.class_1799;
import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5614;
import net.minecraft.class_811;
import net.minecraft.class_827;

import org.joml.Quaternionf;

/** Draws the note item of each offer on the face of a quest board. */
@Environment(EnvType.CLIENT)
public class QuestBoardBlockEntityRenderer implements class_827<QuestBoardBlockEntity> {
    // Note centres on the north face of the two-block board: x across, y up.
    private static final double[][] NOTE_POSITIONS = {{0.0D, 1.4D}, {1.0D, 1.4D}, {0.0D, 0.6D}, {1.0D, 0.6D}};
    /**
     * Pushes the notes 0.07 blocks out from the face, toward negative z before rotation.
     */
    private static final double FACE_OFFSET = -0.07D;

    public QuestBoardBlockEntityRenderer(class_5614.class_5615 context) {
    }

    @Override
    public void method_3569(QuestBoardBlockEntity board, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {
        List<class_2960> offers = board.getOffers();
        // The default facing keeps 0 degrees; the other three rotate the layout about the y axis
        // so the notes stay on the front face.
        float angle = switch ((class_2350) board.method_11010().method_11654(QuestBoardBlock.FACING)) {
            case field_11035 -> 180.0F;
            case field_11034 -> -90.0F;
            case field_11039 -> 90.0F;
            default -> 0.0F;
        };
        // Stops at the shorter of the offer list and the four positions, so offers past the fourth
        // are not drawn; a null offer leaves its spot empty.
        for (int slot = 0; slot < offers.size() && slot < NOTE_POSITIONS.length; slot++) {
            if (offers.get(slot) == null) {
                continue;
            }
            // getOfferSkin must give a valid index into QUEST_BOARD_NOTES, or the array access
            // throws.
            class_1799 note = new class_1799(ModBlocks.QUEST_BOARD_NOTES[board.getOfferSkin(slot)]);
            // Each note's transform is pushed and popped so it never leaks into the next note or
            // the caller.
            matrices.method_22903();
            // Moves to the block centre, rotates, then moves back by half a block. For example,
            // slot 1 lands at x 1.0 - 0.5 = 0.5 from the centre, y 1.4, and z -0.57 before
            // rotation, just outside the face.
            matrices.method_22904(0.5D, 0.0D, 0.5D);
            matrices.method_22907(new Quaternionf().rotationY((float) Math.toRadians(angle)));
            matrices.method_22904(NOTE_POSITIONS[slot][0] - 0.5D, NOTE_POSITIONS[slot][1], FACE_OFFSET - 0.5D);
            matrices.method_22905(0.5F, 0.5F, 0.5F);
            class_310.method_1551().method_1480().method_23178(note, class_811.field_4319, light, overlay, matrices, vertexConsumers, board.method_10997(), slot);
            matrices.method_22909();
        }
    }
}
