// Stand-in for Minecraft's net.minecraft.nbt.NbtCompound (intermediary class_2487): a map of named tags.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class class_2487 implements class_2520 {
    private final Map<String, class_2520> entries = new LinkedHashMap<>();

    /** The numeric and array tags, kept with their NBT type id. */
    record Value(Object value, byte type) implements class_2520 {
        @Override
        public byte method_10711() {
            return type;
        }

        @Override
        public class_2520 method_10707() {
            return this;
        }
    }

    @Override
    public byte method_10711() {
        return 10;
    }

    @Override
    public class_2487 method_10707() {
        class_2487 copy = new class_2487();
        entries.forEach((key, value) -> copy.entries.put(key, value.method_10707()));
        return copy;
    }

    public Set<String> method_10541() {
        return entries.keySet();
    }

    public boolean method_10545(String key) {
        return entries.containsKey(key);
    }

    public boolean method_10573(String key, int type) {
        class_2520 value = entries.get(key);
        if (value == null) {
            return false;
        }
        byte actual = value.method_10711();
        return actual == type || type == 99 && actual >= 1 && actual <= 6;
    }

    public class_2520 method_10566(String key, class_2520 value) {
        return entries.put(key, value);
    }




    /**
     * Converts with Java's Number rules, so a stored double of -1.5 read as an int gives -1, where
     * vanilla's double tag floors it to -2.
     */
    private Number number(String key) {
        return entries.get(key) instanceof Value value && value.value() instanceof Number number ? number : 0;
    }

    public void method_10569(String key, int value) {
        entries.put(key, new Value(value, (byte) 3));
    }

    public int method_10550(String key) {
        return number(key).intValue();
    }

    public void method_10544(String key, long value) {
        entries.put(key, new Value(value, (byte) 4));
    }

    public long method_10537(String key) {
        return number(key).longValue();
    }



    public void method_10549(String key, double value) {
        entries.put(key, new Value(value, (byte) 6));
    }

    public double method_10574(String key) {
        return number(key).doubleValue();
    }

    public void method_10556(String key, boolean value) {
        entries.put(key, new Value((byte) (value ? 1 : 0), (byte) 1));
    }

    public boolean method_10577(String key) {
        return number(key).byteValue() != 0;
    }

    public void method_10582(String key, String value) {
        entries.put(key, new class_2519(value));
    }

    public String method_10558(String key) {
        return entries.get(key) instanceof class_2519 string ? string.value() : "";
    }

    private void putIntArray(String key, int[] value) {
        entries.put(key, new Value(value.clone(), (byte) 11));
    }

    public void method_10572(String key, List<Integer> value) {
        putIntArray(key, value.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Vanilla keeps and returns the caller's array itself, so changes to it show in the tag; this
     * stub copies the array on store and on read, so changes never do.
     */
    public int[] method_10561(String key) {
        return entries.get(key) instanceof Value value && value.value() instanceof int[] array ? array.clone() : new int[0];
    }


    public long[] method_10565(String key) {
        return entries.get(key) instanceof Value value && value.value() instanceof long[] array ? array.clone() : new long[0];
    }

    public void method_25927(String key, UUID uuid) {
        putIntArray(key, new int[] {(int) (uuid.getMostSignificantBits() >> 32), (int) uuid.getMostSignificantBits(),
                (int) (uuid.getLeastSignificantBits() >> 32), (int) uuid.getLeastSignificantBits()});
    }

    public boolean method_25928(String key) {
        return method_10561(key).length == 4;
    }

    public UUID method_25926(String key) {
        int[] parts = method_10561(key);
        if (parts.length != 4) {
            throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + parts.length + ".");
        }
        return new UUID((long) parts[0] << 32 | parts[1] & 0xFFFFFFFFL, (long) parts[2] << 32 | parts[3] & 0xFFFFFFFFL);
    }

    public class_2487 method_10562(String key) {
        return entries.get(key) instanceof class_2487 compound ? compound : new class_2487();
    }

    public class_2499 method_10554(String key, int type) {
        if (entries.get(key) instanceof class_2499 list && (list.isEmpty() || list.get(0).method_10711() == type)) {
            return list;
        }
        return new class_2499();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2487 compound && entries.equals(compound.entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        // Prints Java map and record text such as {a=Value[value=1, type=3]}, not vanilla's SNBT
        // form {a:1}.
        return entries.toString();
    }
}
