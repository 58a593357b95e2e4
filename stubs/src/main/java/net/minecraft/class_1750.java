// Stand-in for Minecraft's net.minecraft.item.ItemPlacementContext (intermediary class_1750): placing a
// block item against a block face; the block goes to the neighbouring position on that face.
package net.minecraft;

public class class_1750 extends class_1838 {
    private final class_2338 placementPos;

    public class_1750(class_1937 world, class_1657 player, class_1268 hand, class_1799 stack, class_3965 hit) {
        super(world, player, hand, stack, hit);
        this.placementPos = hit.method_17777().method_10093(hit.method_17780());
    }

    /** The context of a stack's use on a block, as BlockItem places from it. */
    public class_1750(class_1838 context) {
        this(context.method_8045(), context.method_8036(), context.method_20287(), context.method_8041(), context.method_30344());
    }

    /** canPlace: the block at the placement position can be replaced. */
    public boolean method_7716() {
        return method_8045().method_8320(method_8037()).method_26166(this);
    }

    @Override
    public class_2338 method_8037() {
        // Always the neighbour here; the game uses the clicked block itself when that block is
        // replaceable.
        return placementPos;
    }
}
