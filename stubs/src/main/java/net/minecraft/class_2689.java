// Stand-in for Minecraft's net.minecraft.state.StateManager (intermediary class_2689): every combination of
// an owner's property values as one state each.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

public class class_2689<O, S extends class_2688<O, S>> {
    private final O owner;
    private final List<S> states;

    private class_2689(O owner, List<class_2769<?>> properties, BiFunction<O, Map<class_2769<?>, Comparable<?>>, S> factory) {
        this.owner = owner;
        List<Map<class_2769<?>, Comparable<?>>> combinations = new ArrayList<>();
        combinations.add(new LinkedHashMap<>());
        for (class_2769<?> property : properties) {
            List<Map<class_2769<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<class_2769<?>, Comparable<?>> combination : combinations) {
                for (Comparable<?> value : property.method_11898()) {
                    Map<class_2769<?>, Comparable<?>> extended = new LinkedHashMap<>(combination);
                    extended.put(property, value);
                    next.add(extended);
                }
            }
            combinations = next;
        }
        Map<Map<class_2769<?>, Comparable<?>>, S> byValues = new HashMap<>();
        List<S> created = new ArrayList<>();
        for (Map<class_2769<?>, Comparable<?>> combination : combinations) {
            S state = factory.apply(owner, combination);
            byValues.put(new HashMap<>(combination), state);
            created.add(state);
        }
        Map<Map<class_2769<?>, Comparable<?>>, S> table = Collections.unmodifiableMap(byValues);
        for (S state : created) {
            state.setStates(table);
        }
        this.states = List.copyOf(created);
    }

    public S method_11664() {
        return states.get(0);
    }

    @Override
    public String toString() {
        return "StateManager{owner=" + owner + ", states=" + states.size() + "}";
    }

    /** StateManager.Builder: the properties a block appends before its states are made. */
    public static class class_2690<O, S extends class_2688<O, S>> {
        private final O owner;
        private final List<class_2769<?>> properties = new ArrayList<>();

        public class_2690(O owner) {
            this.owner = owner;
        }

        /**
         * Only a repeated name is rejected in this stub, unlike the game's builder, which also
         * throws for names outside lowercase letters, digits and underscores and for properties
         * with fewer than two values.
         */
        public class_2690<O, S> method_11667(class_2769<?>... added) {
            for (class_2769<?> property : added) {
                if (properties.stream().anyMatch(existing -> existing.method_11899().equals(property.method_11899()))) {
                    throw new IllegalArgumentException(owner + " has duplicate property " + property.method_11899());
                }
                properties.add(property);
            }
            return this;
        }

        public class_2689<O, S> method_11668(BiFunction<O, Map<class_2769<?>, Comparable<?>>, S> factory) {
            return new class_2689<>(owner, properties, factory);
        }
    }
}
