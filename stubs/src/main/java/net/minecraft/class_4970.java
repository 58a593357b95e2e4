// Stand-in for Minecraft's net.minecraft.block.AbstractBlock (intermediary class_4970): a block's settings
// and the overridable behaviour that a block state delegates to.
package net.minecraft;

import com.mojang.serialization.MapCodec;
import java.util.Map;
import java.util.function.Function;

public abstract class class_4970 {
    protected final class_2251 field_23155;

    protected class_4970(class_2251 settings) {
        this.field_23155 = settings;
    }

    protected abstract MapCodec<? extends class_2248> method_53969();

    /** A codec handle for the block type; nothing is serialized through it here. */
    protected static <B extends class_2248> MapCodec<B> method_54094(Function<class_2251, B> blockFromSettings) {
        return new MapCodec<>() {
        };
    }

    protected class_1269 method_55766(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_3965 hit) {
        return class_1269.field_5811;
    }

    protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return class_259.method_1077();
    }

    protected class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return field_23155.collidable ? method_9530(state, world, pos, context) : class_259.method_1073();
    }

    protected void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
        if (state.method_31709() && !state.method_27852(newState.method_26204())) {
            world.method_8544(pos);
        }
    }

    protected class_2680 method_9598(class_2680 state, class_2470 rotation) {
        return state;
    }

    protected class_2680 method_9569(class_2680 state, class_2415 mirror) {
        return state;
    }

    protected class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }

    /** AbstractBlock.Settings: hardness, resistance and the flags that the stand-in's block states read. */
    public static class class_2251 {
        float hardness;
        float resistance;
        boolean opaque = true;
        boolean collidable = true;
        boolean replaceable;

        protected class_2251() {
        }

        protected class_2251(class_2251 other) {
            this.hardness = other.hardness;
            this.resistance = other.resistance;
            this.opaque = other.opaque;
            this.collidable = other.collidable;
            this.replaceable = other.replaceable;
        }

        public static class_2251 method_9637() {
            return new class_2251();
        }

        public static class_2251 method_9630(class_4970 block) {
            return new class_2251(block.field_23155);
        }

        public class_2251 method_9629(float hardness, float resistance) {
            this.hardness = hardness;
            this.resistance = Math.max(0.0F, resistance);
            return this;
        }

        public class_2251 method_22488() {
            this.opaque = false;
            return this;
        }

        public class_2251 method_9634() {
            this.collidable = false;
            this.opaque = false;
            return this;
        }

        /** Replaceable by placement, as air and snow layers are (Settings.replaceable()). */
        class_2251 replaceable() {
            this.replaceable = true;
            return this;
        }
    }

    /** AbstractBlock.AbstractBlockState: a block with its property values. */
    public abstract static class class_4971 extends class_2688<class_2248, class_2680> {
        protected class_4971(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
            super(block, values);
        }

        protected abstract class_2680 method_26233();

        public class_2248 method_26204() {
            return field_24739;
        }

        public boolean method_27852(class_2248 block) {
            return field_24739 == block;
        }

        public boolean method_26215() {
            return field_24739 == class_2246.field_10124;
        }

        public boolean method_45474() {
            return field_24739.field_23155.replaceable;
        }

        /**
         * The context is ignored here, whereas the game's check lets the block decide and refuses
         * replacement when the held stack is this block's own item.
         */
        public boolean method_26166(class_1750 context) {
            return method_45474();
        }

        public boolean method_31709() {
            return field_24739 instanceof class_2343;
        }

        public class_2680 method_26186(class_2470 rotation) {
            return field_24739.method_9598(method_26233(), rotation);
        }

        public class_265 method_26220(class_1922 world, class_2338 pos) {
            return field_24739.method_9549(method_26233(), world, pos, class_3726.method_16194());
        }

        public boolean method_26206(class_1922 world, class_2338 pos, class_2350 direction) {
            return method_26220(world, pos).coversFace(direction);
        }

        public boolean method_26212(class_1922 world, class_2338 pos) {
            return field_24739.field_23155.opaque && method_26220(world, pos).isFullCube();
        }

        public float method_26214(class_1922 world, class_2338 pos) {
            return field_24739.field_23155.hardness;
        }

        /**
         * Always empty here, whereas the game asks the block, so water or a waterlogged block
         * gives a non-empty fluid state.
         */
        public class_3610 method_26227() {
            return class_3610.EMPTY;
        }

        /** onUse: a player's right-click on this block, handed to the block's onUse. */
        public class_1269 method_55781(class_1937 world, class_1657 player, class_3965 hit) {
            return field_24739.method_55766(method_26233(), world, hit.method_17777(), player, hit);
        }
    }
}
