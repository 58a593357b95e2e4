// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback: fired at the end
// of the in-game HUD's render (class_329.method_1753), once per frame.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_332;
import net.minecraft.class_9779;

@FunctionalInterface
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = EventFactory.createArrayBacked(HudRenderCallback.class, callbacks -> (drawContext, tickCounter) -> {
        for (HudRenderCallback callback : callbacks) {
            callback.onHudRender(drawContext, tickCounter);
        }
    });

    void onHudRender(class_332 drawContext, class_9779 tickCounter);
}
