// Stand-in for Minecraft's net.minecraft.client.gui.screen.ingame.CreativeInventoryScreen (intermediary
// class_481): the creative inventory (its handler is the player's open screen handler; nothing is drawn).
package net.minecraft;

public class class_481 extends class_465<class_1703> {
    public class_481(class_746 player, class_7699 enabledFeatures, boolean operatorTabEnabled) {
        super(player.field_7512, player.method_31548(), class_2561.method_43473());
        this.field_2779 = 136;
        this.field_2792 = 195;
    }

    @Override
    protected void method_2389(class_332 context, float delta, int mouseX, int mouseY) {
    }
}
