// Stand-in for Minecraft's net.minecraft.resource.LifecycledResourceManagerImpl (intermediary class_6861): the
// resource manager of one reload, over the root folders of the enabled packs (later roots win).
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class class_6861 implements class_3300 {
    private final class_3264 type;
    private final List<Path> packRoots;

    public class_6861(class_3264 type, List<Path> packRoots) {
        this.type = type;
        this.packRoots = List.copyOf(packRoots);
    }

    @Override
    public Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> allowedPathPredicate) {
        Map<class_2960, class_3298> found = new TreeMap<>();
        for (Path root : packRoots) {
            Path typeFolder = root.resolve(type.method_14413());
            if (!Files.isDirectory(typeFolder)) {
                continue;
            }
            try (Stream<Path> namespaces = Files.list(typeFolder)) {
                for (Path namespaceFolder : namespaces.filter(Files::isDirectory).toList()) {
                    String namespace = fileName(namespaceFolder);
                    Path start = namespaceFolder.resolve(startingPath);
                    if (!Files.isDirectory(start)) {
                        continue;
                    }
                    try (Stream<Path> files = Files.walk(start)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            String path = namespaceFolder.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                            class_2960 id = class_2960.method_12829(namespace + ":" + path);
                            if (id != null && allowedPathPredicate.test(id)) {
                                found.put(id, new class_3298(file));
                            }
                        }
                    }
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return found;
    }

    private static String fileName(Path path) {
        String name = path.getFileName().toString();
        return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
    }
}
