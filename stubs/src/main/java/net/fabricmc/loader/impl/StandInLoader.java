// Stand-in for Fabric Loader's mod discovery and entrypoint handling: reads every fabric.mod.json on the
// classpath, lists their mixin configs, and creates and calls their entrypoints.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;

public final class StandInLoader implements FabricLoader {
    public static final StandInLoader INSTANCE = new StandInLoader();

    private final List<JsonObject> mods = new ArrayList<>();
    private final Set<String> extraModIds = new LinkedHashSet<>();
    /**
     * The side comes from the fabric.side system property (client if unset), not from how the game
     * was launched as in Fabric Loader.
     */
    private EnvType environment = EnvType.valueOf(System.getProperty("fabric.side", "client").toUpperCase());
    private Path gameDir = Paths.get(System.getProperty("fabric.gameDir", ".")).toAbsolutePath().normalize();

    private StandInLoader() {
        try {
            Enumeration<URL> urls = ClassLoader.getSystemClassLoader().getResources("fabric.mod.json");
            while (urls.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(reader).getAsJsonObject());
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** The mixin configs of every mod, those of the other side left out. */
    public List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        for (JsonObject mod : mods) {
            // Every mod found is kept whatever its own environment field says, while Fabric Loader
            // leaves out mods that are not for the running side.
            if (!mod.has("mixins")) {
                continue;
            }
            for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                if (entry.isJsonPrimitive()) {
                    configs.add(entry.getAsString());
                } else if (EnvType.valueOf(entry.getAsJsonObject().get("environment").getAsString().toUpperCase()) == environment) {
                    configs.add(entry.getAsJsonObject().get("config").getAsString());
                }
            }
        }
        return configs;
    }

    /** Creates each mod's entrypoints of the given key and hands them to the caller, as Fabric Loader does. */
    public <T> void invokeEntrypoints(String key, Class<T> type, Consumer<? super T> invoker) {
        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) {
                continue;
            }
            for (JsonElement entry : entrypoints.getAsJsonArray(key)) {
                try {
                    // Only plain class-name entries work: Fabric Loader also accepts object
                    // entries with an adapter and "Class::member" references, which fail here.
                    invoker.accept(type.cast(Class.forName(entry.getAsString()).getConstructor().newInstance()));
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("Could not create entrypoint " + entry.getAsString(), exception);
                }
            }
        }
    }

    /** Lets a test stand in for another mod being present (for example guardvillagers). */
    public void addModId(String id) {
        extraModIds.add(id);
    }

    /** Takes back a mod id a test added. */
    public void removeModId(String id) {
        extraModIds.remove(id);
    }

    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
    }

    public void setEnvironmentType(EnvType environment) {
        this.environment = environment;
    }

    @Override
    public boolean isModLoaded(String id) {
        // These ids count as loaded even with no fabric.mod.json for them, and ids added by
        // addModId count too.
        if (extraModIds.contains(id) || "minecraft".equals(id) || "fabric-api".equals(id) || "fabricloader".equals(id)) {
            return true;
        }
        return mods.stream().anyMatch(mod -> id.equals(mod.get("id").getAsString()));
    }

    @Override
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public EnvType getEnvironmentType() {
        return environment;
    }
}
