// Stand-in for Minecraft's net.minecraft.registry.entry.RegistryEntryList (intermediary class_6885): a list of
// registry entries, given directly or bound to a tag.
package net.minecraft;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public interface class_6885<T> extends Iterable<class_6880<T>> {
    Stream<class_6880<T>> method_40239();

    static <T> class_6886<T> method_40242(List<? extends class_6880<T>> entries) {
        return new class_6886<>(entries);
    }

    abstract class class_6887<T> implements class_6885<T> {
        private final List<class_6880<T>> entries;

        class_6887(List<? extends class_6880<T>> entries) {
            this.entries = List.copyOf(entries);
        }

        @Override
        public Stream<class_6880<T>> method_40239() {
            return entries.stream();
        }

        @Override
        public Iterator<class_6880<T>> iterator() {
            return entries.iterator();
        }

        @Override
        public String toString() {
            return entries.toString();
        }
    }

    final class class_6886<T> extends class_6887<T> {
        class_6886(List<? extends class_6880<T>> entries) {
            super(entries);
        }
    }

    /** The entries bound to a tag. */
    class class_6888<T> extends class_6887<T> {
        private final class_6862<T> tag;

        /**
         * In this stub a tagged list's entries are fixed when it is made, unlike Minecraft, where
         * they are bound to the tag afterwards.
         */
        class_6888(class_6862<T> tag, List<? extends class_6880<T>> entries) {
            super(entries);
            this.tag = tag;
        }

        @Override
        public String toString() {
            return "Named[" + tag + "]" + super.toString();
        }
    }
}
