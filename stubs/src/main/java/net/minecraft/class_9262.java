// Stand-in for Minecraft's net.minecraft.text.RawFilteredPair (intermediary class_9262).
package net.minecraft;

import java.util.Optional;

public record class_9262<T>(T comp_2369, Optional<T> filtered) {
    public static <T> class_9262<T> method_57137(T raw) {
        return new class_9262<>(raw, Optional.empty());
    }
}
