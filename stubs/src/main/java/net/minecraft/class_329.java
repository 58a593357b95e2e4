// Stand-in for Minecraft's net.minecraft.client.gui.hud.InGameHud (intermediary class_329): the HUD. Its render
// draws nothing of its own; at its end Fabric's HudRenderCallback is fired, as Fabric API does.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

public class class_329 {
    private final class_338 chatHud = new class_338();

    public class_329(class_310 client) {
    }

    public void method_1753(class_332 context, class_9779 tickCounter) {
        HudRenderCallback.EVENT.invoker().onHudRender(context, tickCounter);
    }

    public class_338 method_1743() {
        return chatHud;
    }
}
