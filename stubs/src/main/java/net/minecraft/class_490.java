// Stand-in for Minecraft's net.minecraft.client.gui.screen.ingame.InventoryScreen (intermediary class_490): the
// survival inventory of the player (its handler is the player's open screen handler; nothing is drawn).
package net.minecraft;

public class class_490 extends class_465<class_1703> {
    public class_490(class_1657 player) {
        super(player.field_7512, player.method_31548(), class_2561.method_43471("container.crafting"));
    }

    @Override
    protected void method_2389(class_332 context, float delta, int mouseX, int mouseY) {
    }
}
