/*
 * Defines a two-block-tall board block with four facings, split into lower and upper halves by
 * HALF. Placing the lower half sets the upper half above it and asks the new block entity for
 * offers. Only the lower half gets a block entity, a server ticker and the field_11458 render
 * type. Using either half resolves to the lower position, plays a sound and opens the board
 * through QuestBoardNetworking. Replacing either half with a different block removes the other
 * half too.
 */
package net.norsario.block;

import com.mojang.serialization.MapCodec;

import net.norsario.network.QuestBoardNetworking;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2350;
import net.minecraft.class_2415;
import net.minecraft.class_2464;
import net.minecraft.class_2470;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_2591;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2753;
import net.minecraft.class_2754;
import net.minecraft.class_2756;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

import org.jetbrains.annotations.Nullable;

public class QuestBoardBlock extends class_2237 implements class_2343 {
    /**
     * method_53969 returns this codec, which builds the block from the settings-taking
     * constructor.
     */
    public static final MapCodec<QuestBoardBlock> CODEC = method_54094(QuestBoardBlock::new);
    public static final class_2753 FACING = class_2741.field_12481;
    public static final class_2754<class_2756> HALF = class_2741.field_12533;

    /**
     * Each box spans 2.0 high and 2.0 wide (-0.5 to 1.5), centred on the block, and 0.5 deep.
     * North, for example, runs on z from -0.0625 to 0.4375, so it sticks 1/16 past the block's
     * edge; South mirrors it from 0.5625 to 1.0625, and East and West swap the axes.
     */
    private static final class_265 NORTH_SHAPE = class_259.method_1081(-0.5D, 0.0D, -0.0625D, 1.5D, 2.0D, 0.4375D);
    private static final class_265 SOUTH_SHAPE = class_259.method_1081(-0.5D, 0.0D, 0.5625D, 1.5D, 2.0D, 1.0625D);
    private static final class_265 EAST_SHAPE = class_259.method_1081(0.5625D, 0.0D, -0.5D, 1.0625D, 2.0D, 1.5D);
    private static final class_265 WEST_SHAPE = class_259.method_1081(-0.0625D, 0.0D, -0.5D, 0.4375D, 2.0D, 1.5D);

    public QuestBoardBlock(class_4970.class_2251 settings) {
        super(settings);
        // The default state faces field_11043 and is the lower half (field_12607).
        this.method_9590((class_2680) ((class_2680) ((class_2680) this.method_9595().method_11664())
                .method_11657(FACING, class_2350.field_11043))
                .method_11657(HALF, class_2756.field_12607));
    }

    @Override
    protected MapCodec<? extends class_2237> method_53969() {
        return CODEC;
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // FACING and HALF must both be added here, or the method_11657 calls in the constructor
        // and elsewhere would have no such property to set.
        builder.method_11667(FACING, HALF);
    }

    @Nullable
    public class_2680 method_9605(class_1750 ctx) {
        // Placement yields null, which refuses the placement, unless pos.method_10264() is below
        // method_31600() minus one and the state at the upper-half position pos.method_10084()
        // accepts this context.
        class_2338 pos = ctx.method_8037();
        if (pos.method_10264() < ctx.method_8045().method_31600() - 1 && ctx.method_8045().method_8320(pos.method_10084()).method_26166(ctx)) {
            return (class_2680) ((class_2680) this.method_9564()
                    .method_11657(FACING, ctx.method_8042()))
                    .method_11657(HALF, class_2756.field_12607);
        }
        return null;
    }

    @Override
    public class_2680 method_9598(class_2680 state, class_2470 rotation) {
        // Only FACING is rotated; HALF is left as it was.
        return (class_2680) state.method_11657(FACING, rotation.method_10503((class_2350) state.method_11654(FACING)));
    }

    @Override
    public class_2680 method_9569(class_2680 state, class_2415 mirror) {
        return state.method_26186(mirror.method_10345((class_2350) state.method_11654(FACING)));
    }

    // The upper half reuses the full two-block shape shifted down by one block.
    @Override
    public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        class_265 shape = this.getFullShape(state);
        return state.method_11654(HALF) == class_2756.field_12609 ? shape.method_1096(0.0D, -1.0D, 0.0D) : shape;
    }

    @Override
    public class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        // Uses the same shifted full shape as method_9530, so both shapes match on each half.
        class_265 shape = this.getFullShape(state);
        return state.method_11654(HALF) == class_2756.field_12609 ? shape.method_1096(0.0D, -1.0D, 0.0D) : shape;
    }

    private class_265 getFullShape(class_2680 state) {
        // field_11043 and any other value fall through to NORTH_SHAPE.
        return switch ((class_2350) state.method_11654(FACING)) {
            case field_11035 -> SOUTH_SHAPE;
            case field_11034 -> EAST_SHAPE;
            case field_11039 -> WEST_SHAPE;
            default -> NORTH_SHAPE;
        };
    }

    @Override
    public class_2464 method_9604(class_2680 state) {
        // The lower half gets field_11458 and the upper half gets field_11455.
        return state.method_11654(HALF) == class_2756.field_12607 ? class_2464.field_11458 : class_2464.field_11455;
    }

    @Nullable
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        // The upper half returns null, so the lower position holds the only block entity for a
        // board.
        return state.method_11654(HALF) == class_2756.field_12607 ? new QuestBoardBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends class_2586> class_5558<T> method_31645(class_1937 world, class_2680 state, class_2591<T> type) {
        // The ticker is only handed out off the method_8608 side, for the lower half and the
        // matching type; the lambda re-checks the world and entity classes before calling
        // serverTick.
        if (!world.method_8608() && state.method_11654(HALF) == class_2756.field_12607 && type == ModBlocks.QUEST_BOARD_BLOCK_ENTITY) {
            return (tickerWorld, pos, tickerState, blockEntity) -> {
                if (tickerWorld instanceof class_3218 serverWorld && blockEntity instanceof QuestBoardBlockEntity board) {
                    board.serverTick(serverWorld);
                }
            };
        }
        return null;
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_3965 hit) {
        // Upper-half hits map to pos.method_10074(), so the sound and the board opening both
        // target the lower position where the block entity lives.
        class_2338 lowerPos = state.method_11654(HALF) == class_2756.field_12609 ? pos.method_10074() : pos;
        // On the method_8608 side this returns field_5812 without playing a sound or opening
        // anything.
        if (world.method_8608()) {
            return class_1269.field_5812;
        }

        // Pitch is 0.9 plus up to 0.15 times world.field_9229.method_43057(), so repeated clicks
        // vary slightly.
        world.method_8396(null, lowerPos, class_3417.field_17481, class_3419.field_15245, 0.7F, 0.9F + world.field_9229.method_43057() * 0.15F);
        QuestBoardNetworking.open(player, lowerPos);
        return class_1269.field_21466;
    }

    @Override
    public void method_9567(class_1937 world, class_2338 pos, class_2680 state, @Nullable class_1309 placer, class_1799 itemStack) {
        super.method_9567(world, pos, state, placer, itemStack);
        // The upper half is set with flag 3 only when the placed state is the lower half, so
        // setting the upper half does not cause yet another placement.
        if (state.method_11654(HALF) == class_2756.field_12607) {
            world.method_8652(pos.method_10084(), (class_2680) state.method_11657(HALF, class_2756.field_12609), 3);
        }

        // ensureOffers is given the world's own random source, at the lower position where
        // placement happened.
        if (world.method_8321(pos) instanceof QuestBoardBlockEntity board) {
            board.ensureOffers(world.field_9229);
        }
    }

    @Override
    public void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
        // A state change within this same block, such as a new FACING, keeps both halves; only a
        // change to a different block removes the partner.
        if (!state.method_27852(newState.method_26204())) {
            class_2338 otherPos = state.method_11654(HALF) == class_2756.field_12607 ? pos.method_10084() : pos.method_10074();
            class_2680 otherState = world.method_8320(otherPos);
            // The partner is cleared only if it is this block with the opposite HALF, so an
            // unrelated block or a mismatched half there is left alone.
            if (otherState.method_27852(this) && otherState.method_11654(HALF) != state.method_11654(HALF)) {
                // Remove the other half without dropping it a second time.
                world.method_8652(otherPos, class_2246.field_10124.method_9564(), 35);
            }
        }
        // The base removal runs after the partner is handled, for the original position.
        super.method_9536(state, world, pos, newState, moved);
    }
}
