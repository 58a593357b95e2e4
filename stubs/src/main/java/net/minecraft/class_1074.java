// Stand-in for Minecraft's net.minecraft.client.resource.language.I18n (intermediary class_1074): translations
// of the client's language (en_us), read from every assets/<namespace>/lang/en_us.json on the classpath.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class class_1074 {
    private static Map<String, String> translations;

    private class_1074() {
    }

    public static String method_4662(String key, Object... args) {
        String translation = translations().getOrDefault(key, key);
        try {
            return String.format(translation, args);
        } catch (IllegalFormatException exception) {
            return "Format error: " + translation;
        }
    }

    public static boolean method_4663(String key) {
        return translations().containsKey(key);
    }

    /** Stand-in look-up: the language's text of the key, or null. */
    static String translation(String key) {
        return translations().get(key);
    }

    /**
     * The translations load once, on first use, and never reload. Unlike the game, which follows
     * the selected language and resource packs, only en_us files on the classpath count, and a key
     * found in several files keeps the value read last.
     */
    private static synchronized Map<String, String> translations() {
        if (translations == null) {
            translations = new HashMap<>();
            for (String namespace : namespaces()) {
                load("assets/" + namespace + "/lang/en_us.json");
            }
        }
        return translations;
    }

    private static void load(String resource) {
        try {
            Enumeration<URL> urls = class_1074.class.getClassLoader().getResources(resource);
            while (urls.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                        translations.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
        } catch (IOException | RuntimeException exception) {
            System.err.println("Could not read " + resource + ": " + exception);
        }
    }

    /** The namespaces under assets/ in every classpath folder and jar. */
    private static Set<String> namespaces() {
        Set<String> namespaces = new TreeSet<>();
        try {
            Enumeration<URL> roots = class_1074.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    try (Stream<Path> children = Files.list(Paths.get(root.toURI()))) {
                        children.filter(Files::isDirectory).forEach(child -> namespaces.add(child.getFileName().toString()));
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (JarEntry entry : java.util.Collections.list(jar.entries())) {
                        String[] parts = entry.getName().split("/");
                        if (parts.length > 2 && "assets".equals(parts[0])) {
                            namespaces.add(parts[1]);
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException exception) {
            System.err.println("Could not list the classpath's assets: " + exception);
        }
        return namespaces;
    }
}
