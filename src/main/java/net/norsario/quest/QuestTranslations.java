/*
 * Turns a quest string into either a displayable text component or a plain fallback string,
 * recognising two forms: an explicit "translate:key|fallback|arg..." token and a bare dotted key
 * with no spaces or line breaks. text and fallbackString apply the same precedence (token first,
 * then bare key, then the literal value), so both stay consistent for the same input.
 */
package net.norsario.quest;

import net.minecraft.class_2561;
import net.minecraft.class_5250;

public final class QuestTranslations {
    private static final String TRANSLATE_PREFIX = "translate:";

    private QuestTranslations() {
    }

    public static class_5250 text(String value) {
        TranslationToken token = parseToken(value);

        if (token == null && looksLikeTranslationKey(value)) {
            // A bare key such as "norsario.rumor.old_mill" gets the fallback "old mill" and no
            // arguments.
            token = new TranslationToken(value.trim(), readableFallback(value), new Object[0]);
        }

        if (token == null) {
            return class_2561.method_43470(value == null ? "" : value);
        }

        return class_2561.method_48322(token.key(), token.fallback(), token.args());
    }

    public static String fallbackString(String value) {
        TranslationToken token = parseToken(value);

        if (token != null) {
            return token.fallback();
        }

        if (looksLikeTranslationKey(value)) {
            return readableFallback(value);
        }

        return value == null ? "" : value;
    }

    private static TranslationToken parseToken(String value) {
        // The prefix must start the string exactly; leading spaces make the whole value a literal.
        if (value == null || !value.startsWith(TRANSLATE_PREFIX)) {
            return null;
        }

        String payload = value.substring(TRANSLATE_PREFIX.length()).trim();

        if (payload.isEmpty()) {
            return null;
        }

        int separator = payload.indexOf('|');

        // With no pipe, "translate:a.b.c_d" uses key "a.b.c_d" and fallback "c d".
        if (separator < 0) {
            return new TranslationToken(payload, readableFallback(payload), new Object[0]);
        }

        String key = payload.substring(0, separator).trim();

        if (key.isEmpty()) {
            return null;
        }

        String remainder = payload.substring(separator + 1);
        // Limit -1 keeps trailing empty fields, so "a.b|Hi %s|" gives fallback "Hi %s" and one
        // empty argument.
        String[] parts = remainder.split("\\|", -1);
        Object[] args = new Object[Math.max(0, parts.length - 1)];

        for (int index = 1; index < parts.length; index++) {
            args[index - 1] = parts[index];
        }

        return new TranslationToken(key, parts.length == 0 ? "" : parts[0], args);
    }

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

        // Cuts after the last dot or colon, whichever comes later, so "norsario:old_mill" also
        // yields "old mill".
        int separator = Math.max(value.lastIndexOf('.'), value.lastIndexOf(':'));
        String path = separator >= 0 ? value.substring(separator + 1) : value;
        return path.replace("_", " ");
    }

    private record TranslationToken(String key, String fallback, Object[] args) {
    }
}
