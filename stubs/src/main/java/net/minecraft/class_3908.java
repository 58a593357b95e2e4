// Stand-in for Minecraft's net.minecraft.screen.NamedScreenHandlerFactory (intermediary class_3908): a titled
// factory of screen handlers. createMenu (from ScreenHandlerFactory, which the mod never names) keeps
// the name the mod's source gives it.
package net.minecraft;

public interface class_3908 {
    class_2561 method_5476();

    class_1703 createMenu(int syncId, class_1661 playerInventory, class_1657 player);
}
