// Stand-in for Minecraft's net.minecraft.resource.ResourcePackManager (intermediary class_3283): the data packs
// a server can use. "fabric" holds the classpath's data/ folders (the mods' resources, as Fabric's mod
// pack does); "file/<name>" each folder of the world's datapacks/ folder that has a pack.mcmeta.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Profiles here are plain folder paths: "fabric" from the system class loader's data resources and
 * one per datapacks subfolder with a pack.mcmeta. There are no pack objects, no metadata is read,
 * and there is no vanilla pack.
 */
public class class_3283 {
    private static final String MOD_PACK = "fabric";

    private final Path datapacksFolder;
    private final Map<String, List<Path>> profiles = new LinkedHashMap<>();
    private final List<String> enabled = new ArrayList<>();

    public class_3283(Path datapacksFolder) {
        this.datapacksFolder = datapacksFolder;
    }

    public void method_14445() {
        profiles.clear();
        profiles.put(MOD_PACK, classpathRoots());
        if (Files.isDirectory(datapacksFolder)) {
            try (Stream<Path> packs = Files.list(datapacksFolder)) {
                packs.filter(pack -> Files.isRegularFile(pack.resolve("pack.mcmeta")))
                        .sorted()
                        .forEach(pack -> profiles.put("file/" + pack.getFileName(), List.of(pack)));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        enabled.retainAll(profiles.keySet());
    }

    public boolean method_29207(String profile) {
        return profiles.containsKey(profile);
    }

    public Collection<String> method_29210() {
        return Collections.unmodifiableList(new ArrayList<>(enabled));
    }

    public Collection<String> method_29206() {
        return Collections.unmodifiableSet(profiles.keySet());
    }

    /**
     * Unknown names are dropped, and a repeated name is kept once at its first place. Later names
     * win in enabledRoots.
     */
    public void method_14447(Collection<String> profiles) {
        LinkedHashSet<String> wanted = new LinkedHashSet<>(profiles);
        wanted.retainAll(this.profiles.keySet());
        enabled.clear();
        enabled.addAll(wanted);
    }

    /** The root folders of the enabled packs, in order: later ones win. */
    public List<Path> enabledRoots() {
        List<Path> roots = new ArrayList<>();
        for (String profile : enabled) {
            roots.addAll(profiles.get(profile));
        }
        return roots;
    }

    private static List<Path> classpathRoots() {
        List<Path> roots = new ArrayList<>();
        try {
            Enumeration<URL> urls = ClassLoader.getSystemClassLoader().getResources("data");
            while (urls.hasMoreElements()) {
                URI uri = urls.nextElement().toURI();
                if ("jar".equals(uri.getScheme())) {
                    roots.add(jarFileSystem(uri).getPath("/"));
                } else {
                    roots.add(Paths.get(uri).getParent());
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
        return roots;
    }

    private static FileSystem jarFileSystem(URI uri) throws IOException {
        try {
            return FileSystems.newFileSystem(uri, Map.of());
        } catch (FileSystemAlreadyExistsException exception) {
            return FileSystems.getFileSystem(uri);
        }
    }
}
