// Stand-in for Minecraft's net.minecraft.item.BlockItem (intermediary class_1747): the item of a block, which
// places its block when used on a block (place: the placement state, setBlockState, the block's onPlaced, one
// item used up unless in creative).
package net.minecraft;

public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block, class_1792.class_1793 settings) {
        super(settings);
        this.block = block;
    }

    public class_2248 method_7711() {
        return block;
    }

    @Override
    public class_1269 method_7981(class_1838 context) {
        return method_7712(new class_1750(context));
    }

    public class_1269 method_7712(class_1750 context) {
        if (!context.method_7716()) {
            return class_1269.field_5814;
        }
        class_2680 state = block.method_9605(context);
        class_1937 world = context.method_8045();
        class_2338 pos = context.method_8037();
        // Entities in the way never stop placing here; the game refuses a placement state that
        // would collide with an entity.
        if (state == null || !world.method_8652(pos, state, 11)) {
            return class_1269.field_5814;
        }
        class_1657 player = context.method_8036();
        class_1799 stack = context.method_8041();
        class_2680 placed = world.method_8320(pos);
        if (placed.method_27852(state.method_26204())) {
            placed.method_26204().method_9567(world, pos, placed, player, stack);
        }
        if (player == null || !player.method_7337()) {
            stack.method_7934(1);
        }
        return world.method_8608() ? class_1269.field_5812 : class_1269.field_21466;
    }
}
