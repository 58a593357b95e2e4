// Stand-in for Minecraft's net.minecraft.server.network.ServerPlayerInteractionManager (intermediary class_3225):
// the player's game mode and its breaking of blocks, which fires Fabric's PlayerBlockBreakEvents as Fabric
// does (BEFORE may cancel; AFTER once the block is gone). No drops. Its right-click on a block (interactBlock)
// asks Fabric's UseBlockCallback first, as Fabric does, then the block's onUse, then the held stack's use.
package net.minecraft;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;

public class class_3225 {
    protected class_3222 field_14008;
    private class_1934 gameMode = class_1934.field_9215;

    public class_3225(class_3222 player) {
        this.field_14008 = player;
    }

    public class_1934 method_14257() {
        return gameMode;
    }

    public boolean method_30118(class_1934 gameMode) {
        if (this.gameMode == gameMode) {
            return false;
        }
        this.gameMode = gameMode;
        return true;
    }

    /**
     * interactBlock: UseBlockCallback decides unless it passes; then, unless the player sneaks holding something,
     * the block's onUse (main hand only); unless that was accepted, the stack's use on the block.
     */
    public class_1269 method_14262(class_3222 player, class_1937 world, class_1799 stack, class_1268 hand, class_3965 hit) {
        if (player.method_7325()) {
            return class_1269.field_5811;
        }
        class_1269 result = UseBlockCallback.EVENT.invoker().interact(player, world, hand, hit);
        if (result != class_1269.field_5811) {
            return result;
        }
        boolean holding = !player.method_5998(class_1268.field_5808).method_7960() || !player.method_5998(class_1268.field_5810).method_7960();
        if (!(player.method_5715() && holding) && hand == class_1268.field_5808) {
            result = world.method_8320(hit.method_17777()).method_55781(world, player, hit);
            if (result.method_23665()) {
                return result;
            }
        }
        return stack.method_7981(new class_1838(world, player, hand, stack, hit));
    }

    public boolean method_14266(class_2338 pos) {
        class_3218 world = field_14008.method_51469();
        class_2680 state = world.method_8320(pos);
        if (state.method_26215()) {
            return false;
        }
        class_2586 blockEntity = world.method_8321(pos);
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(world, field_14008, pos, state, blockEntity)) {
            return false;
        }
        // Unlike the game, neither game mode nor held item is checked, so any player breaks any
        // block that is not air.
        if (world.method_8501(pos, class_2246.field_10124.method_9564())) {
            PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(world, field_14008, pos, state, blockEntity);
        }
        return true;
    }
}
