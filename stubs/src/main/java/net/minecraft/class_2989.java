// Stand-in for Minecraft's net.minecraft.server.ServerAdvancementLoader (intermediary class_2989): the
// advancements of the data packs, read from data/<namespace>/advancement/**.json at each reload. Only
// the criterion names and requirements are read; an advancement without criteria is left out, as the
// game refuses it.
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_2989 implements class_4013 {
    private static final Logger LOGGER = LoggerFactory.getLogger("ServerAdvancementLoader");
    private static final String FOLDER = "advancement";

    private Map<class_2960, class_8779> advancements = Map.of();

    public class_8779 method_12896(class_2960 id) {
        return advancements.get(id);
    }

    @Override
    public void method_14491(class_3300 manager) {
        Map<class_2960, class_8779> loaded = new HashMap<>();
        for (Map.Entry<class_2960, class_3298> entry : manager.method_14488(FOLDER, id -> id.method_12832().endsWith(".json")).entrySet()) {
            String path = entry.getKey().method_12832();
            class_2960 id = class_2960.method_60655(entry.getKey().method_12836(),
                    path.substring(FOLDER.length() + 1, path.length() - ".json".length()));
            try (Reader reader = new InputStreamReader(entry.getValue().method_14482(), StandardCharsets.UTF_8)) {
                List<List<String>> requirements = requirements(JsonParser.parseReader(reader).getAsJsonObject());
                if (requirements.isEmpty()) {
                    LOGGER.error("Parsing error loading custom advancement {}: Advancement criteria cannot be empty", id);
                    continue;
                }
                loaded.put(id, new class_8779(id, requirements));
            } catch (IOException | RuntimeException exception) {
                LOGGER.error("Parsing error loading custom advancement {}: {}", id, exception.getMessage());
            }
        }
        advancements = loaded;
        LOGGER.info("Loaded {} advancements", loaded.size());
    }

    /**
     * Requirement names are not checked against the criteria: the game refuses an advancement
     * whose requirements do not name exactly its criteria, or that has no criteria though
     * requirements are given.
     */
    private static List<List<String>> requirements(JsonObject json) {
        List<List<String>> requirements = new ArrayList<>();
        if (json.has("requirements")) {
            for (JsonElement anyOf : json.getAsJsonArray("requirements")) {
                List<String> names = new ArrayList<>();
                for (JsonElement name : (JsonArray) anyOf) {
                    names.add(name.getAsString());
                }
                requirements.add(names);
            }
        } else if (json.has("criteria")) {
            for (String name : json.getAsJsonObject("criteria").keySet()) {
                requirements.add(List.of(name));
            }
        }
        return requirements;
    }
}
