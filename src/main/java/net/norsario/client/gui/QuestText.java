/*
 * Turns quest strings into game text. A string is shown literally, or as a translation when it
 * carries a translate: token or looks like a bare dotted key. Registry ids become localized names
 * with a readable path as fallback.
 */
package net.norsario.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1074;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_5250;

@Environment(EnvType.CLIENT)
public final class QuestText {
    private static final String TRANSLATE_PREFIX = "translate:";

    private QuestText() {
    }

    /**
     * Tries the token form first, then a bare key whose fallback is its last segment, so
     * quest.norsario.find_cave falls back to find cave; anything else is literal, with null shown
     * as an empty string.
     */
    public static class_5250 literalOrTranslate(String value) {
        TranslationToken token = parseToken(value);
        if (token == null && looksLikeTranslationKey(value)) {
            token = new TranslationToken(value.trim(), readableFallback(value), new Object[0]);
        }
        if (token == null) {
            return class_2561.method_43470(value == null ? "" : value);
        }

        return class_2561.method_48322(token.key(), token.fallback(), token.args());
    }

    public static class_5250 translatable(String key, String fallback, Object... args) {
        return class_2561.method_48322(key, fallback, args);
    }

    public static String string(String value) {
        return literalOrTranslate(value).getString();
    }

    public static String tr(String key, String fallback, Object... args) {
        return translatable(key, fallback, args).getString();
    }

    public static String itemName(class_2960 id) {
        return registryName("item", id);
    }

    public static String blockName(class_2960 id) {
        return registryName("block", id);
    }

    public static String entityName(class_2960 id) {
        return registryName("entity", id);
    }

    public static String enchantmentName(class_2960 id) {
        return registryName("enchantment", id);
    }

    public static String registryName(String type, class_2960 id) {
        if (id == null) {
            return tr("journal.norsario.unknown", "unknown");
        }

        // For item and minecraft:oak_log this builds item.minecraft.oak_log; without a loaded
        // translation the result is oak log.
        String key = type + "." + id.method_12836() + "." + id.method_12832();
        if (class_1074.method_4663(key)) {
            return class_1074.method_4662(key, new Object[0]);
        }
        return readableFallback(id.method_12832());
    }

    /**
     * A key needs no spaces or line breaks and a dot somewhere after its first character.
     */
    private static boolean looksLikeTranslationKey(String value) {
        return value != null
                && !value.isBlank()
                && value.indexOf(' ') < 0
                && value.indexOf('\n') < 0
                && value.indexOf('.') > 0;
    }

    private static String readableFallback(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        // Keeps the text after the last dot or colon, so minecraft:oak_log and block.x.oak_log
        // both give oak log.
        int separator = Math.max(value.lastIndexOf('.'), value.lastIndexOf(':'));
        String path = separator >= 0 ? value.substring(separator + 1) : value;
        return path.replace("_", " ");
    }

    /**
     * Parses translate:key|fallback|arg1|arg2; for translate:quest.x|Find %s|3 the key is quest.x,
     * the fallback Find %s and the single argument 3. Without a bar the key doubles as the
     * fallback, and an empty payload or key gives null.
     */
    private static TranslationToken parseToken(String value) {
        if (value == null || !value.startsWith(TRANSLATE_PREFIX)) {
            return null;
        }

        String payload = value.substring(TRANSLATE_PREFIX.length()).trim();
        if (payload.isEmpty()) {
            return null;
        }

        int separator = payload.indexOf('|');
        if (separator < 0) {
            return new TranslationToken(payload, payload, new Object[0]);
        }

        String key = payload.substring(0, separator).trim();
        if (key.isEmpty()) {
            return null;
        }

        String remainder = payload.substring(separator + 1);
        // The -1 limit keeps empty trailing parts, so a trailing bar yields an empty last argument
        // instead of dropping it.
        String[] parts = remainder.split("\\|", -1);
        Object[] args = new Object[Math.max(0, parts.length - 1)];
        for (int i = 1; i < parts.length; i++) {
            args[i - 1] = parts[i];
        }
        return new TranslationToken(key, parts.length == 0 ? "" : parts[0], args);
    }

    @Environment(EnvType.CLIENT)
    private record TranslationToken(String key, String fallback, Object[] args) {
    }
}
