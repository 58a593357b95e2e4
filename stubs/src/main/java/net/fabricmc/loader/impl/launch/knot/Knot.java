// Stand-in for Fabric Loader's Knot launcher: calls the mods' entrypoints (main, then client on the
// client side), then hands over to the stand-in game.
package net.fabricmc.loader.impl.launch.knot;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.StandInLoader;

public final class Knot {
    private static boolean initialized;

    private Knot() {
    }

    /** Runs the entrypoints once per JVM, as the game's start does. */
    public static synchronized void initializeMods() {
        if (initialized) {
            return;
        }
        initialized = true;
        StandInLoader loader = StandInLoader.INSTANCE;
        loader.invokeEntrypoints("main", ModInitializer.class, ModInitializer::onInitialize);
        if (loader.getEnvironmentType() == EnvType.CLIENT) {
            loader.invokeEntrypoints("client", ClientModInitializer.class, ClientModInitializer::onInitializeClient);
        }
    }

    public static void main(String[] args) {
        initializeMods();
    }
}
