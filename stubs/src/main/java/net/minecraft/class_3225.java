// Stand-in for Minecraft's net.minecraft.server.network.ServerPlayerInteractionManager (intermediary class_3225):
// the player's game mode and its breaking of blocks, which fires Fabric's PlayerBlockBreakEvents as Fabric
// does (BEFORE may cancel; AFTER once the block is gone). No drops.
package net.minecraft;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;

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
        if (world.method_8501(pos, class_2246.field_10124.method_9564())) {
            PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(world, field_14008, pos, state, blockEntity);
        }
        return true;
    }
}
