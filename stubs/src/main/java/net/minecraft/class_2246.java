// Stand-in for Minecraft's net.minecraft.block.Blocks (intermediary class_2246): the vanilla blocks that the
// mod names, registered under their vanilla ids in Registries.BLOCK.
package net.minecraft;

import com.mojang.serialization.MapCodec;

public final class class_2246 {
    public static final class_2248 field_10124 = register("air", class_4970.class_2251.method_9637().method_9634().replaceable());
    public static final class_2248 field_10219 = register("grass_block", solid(0.6F, 0.6F));
    public static final class_2248 field_10566 = register("dirt", solid(0.5F, 0.5F));
    public static final class_2248 field_10253 = register("coarse_dirt", solid(0.5F, 0.5F));
    public static final class_2248 field_10520 = register("podzol", solid(0.5F, 0.5F));
    public static final class_2248 field_10194 = register("dirt_path", solid(0.65F, 0.65F).method_22488());
    public static final class_2248 field_10102 = register("sand", solid(0.5F, 0.5F));
    public static final class_2248 field_10534 = register("red_sand", solid(0.5F, 0.5F));
    public static final class_2248 field_10491 = register("snow_block", solid(0.2F, 0.2F));
    public static final class_2248 field_10415 = register("terracotta", solid(1.25F, 4.2F));
    public static final class_2248 field_10445 = register("cobblestone", solid(2.0F, 6.0F));
    public static final class_2248 field_9989 = register("mossy_cobblestone", solid(2.0F, 6.0F));
    public static final class_2248 field_10056 = register("stone_bricks", solid(1.5F, 6.0F));
    public static final class_2248 field_10065 = register("mossy_stone_bricks", solid(1.5F, 6.0F));
    public static final class_2248 field_10161 = register("oak_planks", solid(2.0F, 3.0F));
    public static final class_2248 field_10515 = register("netherrack", solid(0.4F, 0.4F));
    /**
     * Vanilla gives the chest and the spawner their own block classes and states, such as the
     * chest's facing; in this stub both are one property-less EntityBlock that differs only in the
     * block entity it creates.
     */
    public static final class_2248 field_10034 = register("chest", new EntityBlock(solid(2.5F, 2.5F).method_22488(), class_2595::new));
    public static final class_2248 field_10260 = register("spawner", new EntityBlock(solid(5.0F, 5.0F).method_22488(), class_2636::new));
    public static final class_2248 field_28108 = register("sculk_sensor", solid(1.5F, 1.5F).method_22488());
    public static final class_2248 field_43231 = register("calibrated_sculk_sensor", solid(1.5F, 1.5F).method_22488());
    public static final class_2248 field_37570 = register("sculk_catalyst", solid(3.0F, 3.0F));
    public static final class_2248 field_37571 = register("sculk_shrieker", solid(3.0F, 3.0F).method_22488());
    public static final class_2248 field_38420 = register("reinforced_deepslate", solid(55.0F, 1200.0F));

    static {
        // other vanilla blocks that quest data and the tests name, as plain blocks
        for (String id : new String[] {"stone", "oak_log", "glass", "tnt", "crafting_table", "wheat", "farmland"}) {
            // Vanilla gives these blocks their own values and classes (stone has hardness 1.5 and
            // resistance 6.0, and wheat is a crop with an age); in this stub each is a plain block
            // with 1.0 for both.
            register(id, solid(1.0F, 1.0F));
        }
        for (String id : new String[] {"torch", "wall_torch", "lantern"}) {
            register(id, class_4970.class_2251.method_9637().method_9634());
        }
    }

    private class_2246() {
    }

    private static class_4970.class_2251 solid(float hardness, float resistance) {
        return class_4970.class_2251.method_9637().method_9629(hardness, resistance);
    }

    private static class_2248 register(String id, class_4970.class_2251 settings) {
        return register(id, new class_2248(settings));
    }

    private static class_2248 register(String id, class_2248 block) {
        return class_2378.method_10230(class_7923.field_41175, class_2960.method_60656(id), block);
    }

    /** The chest and the spawner: a block whose block entity the stand-in makes. */
    private static final class EntityBlock extends class_2237 {
        private final class_2591.class_5559<?> blockEntity;

        EntityBlock(class_4970.class_2251 settings, class_2591.class_5559<?> blockEntity) {
            super(settings);
            this.blockEntity = blockEntity;
        }

        @Override
        protected MapCodec<? extends class_2237> method_53969() {
            return method_54094(settings -> new EntityBlock(settings, blockEntity));
        }

        @Override
        protected class_2464 method_9604(class_2680 state) {
            return class_2464.field_11458;
        }

        @Override
        public class_2586 method_10123(class_2338 pos, class_2680 state) {
            return blockEntity.create(pos, state);
        }
    }
}
