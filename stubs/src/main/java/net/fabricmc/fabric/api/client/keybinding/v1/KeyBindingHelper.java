// Stand-in for Fabric API's net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper: registers a mod's
// key binding (the binding is known by its translation key from its creation on: class_304.byId).
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_304;

public final class KeyBindingHelper {
    private static final List<class_304> MOD_KEY_BINDINGS = new ArrayList<>();

    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        // Fabric also refuses a second binding with an equal translation key, and any binding once
        // the game options exist.
        if (MOD_KEY_BINDINGS.contains(keyBinding)) {
            throw new IllegalArgumentException("Attempted to register a key binding twice");
        }
        MOD_KEY_BINDINGS.add(keyBinding);
        return keyBinding;
    }
}
