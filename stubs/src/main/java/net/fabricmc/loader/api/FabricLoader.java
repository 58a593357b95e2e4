// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader: the mods found on the classpath,
// the config folder under the run folder, and the side the game runs on.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.StandInLoader;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return StandInLoader.INSTANCE;
    }

    boolean isModLoaded(String id);

    Path getConfigDir();

    Path getGameDir();

    EnvType getEnvironmentType();
}
