// Stand-in for Minecraft's net.minecraft.text.MutableText (intermediary class_5250): a literal or a
// translation with its arguments, a style and siblings. A translation shows the language's text (en_us, as
// class_1074 loads it), else its fallback, else its key.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    private final String literal;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.EMPTY;

    class_5250(String literal, String key, String fallback, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String key() {
        return key;
    }

    @Override
    public String getString() {
        StringBuilder builder = new StringBuilder();
        if (literal != null) {
            builder.append(literal);
        } else {
            String translation = class_1074.translation(key);
            String pattern = translation != null ? translation : fallback != null ? fallback : key;
            Object[] shown = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                shown[i] = args[i] instanceof class_2561 text ? text.getString() : args[i];
            }
            try {
                // String.format here takes any Java conversion, whereas the game's translations
                // read only %s, %n$s and %%, and with no arguments the pattern is kept as it is,
                // so a %% stays doubled.
                builder.append(args.length == 0 ? pattern : String.format(pattern, shown));
            } catch (java.util.IllegalFormatException exception) {
                builder.append(pattern);
            }
        }
        for (class_2561 sibling : siblings) {
            builder.append(sibling.getString());
        }
        return builder.toString();
    }

    @Override
    public class_2583 getStyle() {
        return style;
    }

    @Override
    public List<class_2561> getSiblings() {
        return siblings;
    }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    public class_5250 method_27692(class_124 formatting) {
        style = style.method_10977(formatting);
        return this;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        style = styleUpdater.apply(style);
        return this;
    }

    @Override
    public String toString() {
        return getString();
    }
}
