// Stand-in for Minecraft's net.minecraft.world.World (intermediary class_1937): block states in a map (air
// where none was set), the block entities placed with their blocks, the time, and the world's height.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.function.Predicate;
import net.minecraft.server.MinecraftServer;

public abstract class class_1937 implements class_4538 {
    public static final class_5321<class_1937> field_25179 = dimension("overworld");
    public static final class_5321<class_1937> field_25180 = dimension("the_nether");
    public static final class_5321<class_1937> field_25181 = dimension("the_end");

    public final class_5819 field_9229 = class_5819.method_43049(System.nanoTime());
    private final class_5321<class_1937> registryKey;
    private final boolean isClient;
    private final int bottomY;
    private final int height;
    private final int seaLevel;
    private final Map<Long, class_2680> blockStates = new HashMap<>();
    private final Map<Long, NavigableSet<Integer>> columns = new HashMap<>();
    private final Map<Long, class_2586> blockEntities = new HashMap<>();
    private final Map<Long, Runnable> blockEntityTickers = new HashMap<>();
    private final class_2784 worldBorder = new class_2784();
    private class_6880<class_1959> biome;
    protected long time;
    protected long timeOfDay;
    protected class_2338 spawnPos = class_2338.field_10980;

    protected class_1937(class_5321<class_1937> registryKey, boolean isClient) {
        this.registryKey = registryKey;
        this.isClient = isClient;
        boolean overworld = field_25179.equals(registryKey);
        this.bottomY = overworld ? -64 : 0;
        this.height = overworld ? 384 : 256;
        this.seaLevel = field_25180.equals(registryKey) ? 32 : 63;
        class_2960 biomeId = class_2960.method_60656(field_25180.equals(registryKey) ? "nether_wastes"
                : field_25181.equals(registryKey) ? "the_end" : "plains");
        this.biome = new class_6880.class_6883<>(class_5321.method_29179(class_5321.method_29180(class_2960.method_60656("worldgen/biome")), biomeId), new class_1959());
    }

    private static class_5321<class_1937> dimension(String path) {
        return class_5321.method_29179(class_5321.method_29180(class_2960.method_60656("dimension")), class_2960.method_60656(path));
    }

    public class_5321<class_1937> method_27983() {
        return registryKey;
    }

    public boolean method_8608() {
        return isClient;
    }

    public abstract MinecraftServer method_8503();

    @Override
    public class_5455 method_30349() {
        return class_5455.INSTANCE;
    }

    public class_5819 method_8409() {
        return field_9229;
    }

    public int method_31607() {
        return bottomY;
    }

    public int method_31600() {
        return bottomY + height;
    }

    public int method_8615() {
        return seaLevel;
    }

    public long method_8510() {
        return time;
    }

    public long method_8532() {
        return timeOfDay;
    }

    public class_2338 method_43126() {
        return spawnPos;
    }

    public class_2784 method_8621() {
        return worldBorder;
    }

    public class_6880<class_1959> method_23753(class_2338 pos) {
        return biome;
    }

    /** Lets a test or the host choose the one biome that every position of this world answers. */
    public void setBiome(class_6880<class_1959> biome) {
        this.biome = biome;
    }

    public abstract class_2791 method_8402(int chunkX, int chunkZ, class_2806 leastStatus, boolean create);

    public class_2791 method_8497(int chunkX, int chunkZ) {
        return method_8402(chunkX, chunkZ, class_2806.field_12803, true);
    }

    private boolean isOutOfHeightLimit(class_2338 pos) {
        return pos.method_10264() < bottomY || pos.method_10264() >= bottomY + height;
    }

    private static long column(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        class_2680 state = blockStates.get(pos.method_10063());
        return state == null ? class_2246.field_10124.method_9564() : state;
    }

    @Override
    public class_3610 method_8316(class_2338 pos) {
        return method_8320(pos).method_26227();
    }

    @Override
    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos.method_10063());
    }

    public boolean method_8501(class_2338 pos, class_2680 state) {
        return method_8652(pos, state, 3);
    }

    /**
     * Sets the state as a chunk does: the old state is told it was replaced (which drops its block entity when
     * the block changes), then a block entity is made for a new block that has one.
     */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        // Of the flags, only 64 (moved) is read here. The neighbour notification and client update
        // that Minecraft runs for flags 1 and 2 are not done.
        if (isOutOfHeightLimit(pos)) {
            return false;
        }
        class_2338 immutable = pos.method_10062();
        class_2680 old = method_8320(immutable);
        if (old == state) {
            return false;
        }
        long key = immutable.method_10063();
        NavigableSet<Integer> column = columns.computeIfAbsent(column(immutable.method_10263(), immutable.method_10260()), ignored -> new TreeSet<>());
        if (state.method_26215()) {
            blockStates.remove(key);
            column.remove(immutable.method_10264());
        } else {
            blockStates.put(key, state);
            column.add(immutable.method_10264());
        }
        if (!isClient) {
            old.method_26204().method_9536(old, this, immutable, state, (flags & 64) != 0);
        } else if (!old.method_27852(state.method_26204()) && old.method_31709()) {
            method_8544(immutable);
        }
        // The new state's onBlockAdded, which Minecraft's chunk calls on the server after
        // onStateReplaced, is not called here.
        if (state.method_31709() && method_8320(immutable) == state) {
            class_2586 blockEntity = method_8321(immutable);
            if (blockEntity != null && blockEntity.method_11017().method_20526(state)) {
                blockEntity.method_31664(state);
            } else {
                blockEntity = ((class_2343) state.method_26204()).method_10123(immutable, state);
                if (blockEntity != null) {
                    addBlockEntity(blockEntity);
                }
            }
        }
        method_8413(immutable, old, state, flags);
        return true;
    }

    private void addBlockEntity(class_2586 blockEntity) {
        long key = blockEntity.method_11016().method_10063();
        blockEntities.put(key, blockEntity);
        blockEntity.method_31662(this);
        class_2680 state = blockEntity.method_11010();
        Runnable ticker = state.method_26204() instanceof class_2343 provider
                ? ticker(provider, state, blockEntity.method_11017(), blockEntity)
                : null;
        if (ticker == null) {
            blockEntityTickers.remove(key);
        } else {
            blockEntityTickers.put(key, ticker);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends class_2586> Runnable ticker(class_2343 provider, class_2680 state, class_2591<T> type, class_2586 blockEntity) {
        class_5558<T> ticker = provider.method_31645(this, state, type);
        return ticker == null ? null : () -> ticker.method_31703(this, blockEntity.method_11016(), blockEntity.method_11010(), (T) blockEntity);
    }

    /** Stand-in: the block entities of this world (the renderer's view of them, on the client). */
    public List<class_2586> blockEntities() {
        return List.copyOf(blockEntities.values());
    }

    public void method_8544(class_2338 pos) {
        long key = pos.method_10063();
        blockEntities.remove(key);
        blockEntityTickers.remove(key);
    }

    /** Runs the ticker of each block entity whose block gives one. */
    protected void method_18471() {
        for (Runnable ticker : new ArrayList<>(blockEntityTickers.values())) {
            ticker.run();
        }
    }

    /**
     * This is empty here. In Minecraft it hands the change to the world's listeners, such as the
     * renderer on the client.
     */
    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {
    }

    /** The y above the highest block of the column that counts for that heightmap, or the bottom of the world. */
    public int method_8624(class_2902.class_2903 heightmap, int x, int z) {
        NavigableSet<Integer> column = columns.get(column(x, z));
        if (column != null) {
            for (Iterator<Integer> ys = column.descendingIterator(); ys.hasNext(); ) {
                int y = ys.next();
                if (heightmap.counts(method_8320(new class_2338(x, y, z)))) {
                    return y + 1;
                }
            }
        }
        return bottomY;
    }

    /**
     * This stub plays and sends no sound, unlike Minecraft.
     */
    public void method_8396(class_1657 source, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch) {
    }

    public void method_43128(class_1657 source, double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch) {
    }

    public boolean method_17892(class_1297 entity) {
        return method_8587(entity, entity.method_5829());
    }

    /** No block's collision shape reaches into the box. */
    public boolean method_8587(class_1297 entity, class_238 box) {
        // Only block shapes are tested here. Minecraft's check also fails when the box hits a
        // colliding entity or lies past the world border.
        int minX = class_3532.method_15357(box.field_1323) - 1;
        int minY = class_3532.method_15357(box.field_1322) - 1;
        int minZ = class_3532.method_15357(box.field_1321) - 1;
        int maxX = class_3532.method_15357(box.field_1320);
        int maxY = class_3532.method_15357(box.field_1325);
        int maxZ = class_3532.method_15357(box.field_1324);
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                NavigableSet<Integer> column = columns.get(column(x, z));
                if (column == null) {
                    continue;
                }
                for (int y : column.subSet(minY, true, maxY, true)) {
                    class_2338 pos = new class_2338(x, y, z);
                    class_265 shape = method_8320(pos).method_26220(this, pos);
                    for (class_238 part : shape.method_1096(x, y, z).boxes()) {
                        if (part.method_994(box)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    public abstract boolean method_8649(class_1297 entity);

    public abstract <T extends class_1297> List<T> method_8390(Class<T> entityClass, class_238 box, Predicate<? super T> predicate);

    public abstract <T extends class_1297> List<T> method_18023(class_5575<class_1297, T> filter, class_238 box, Predicate<? super T> predicate);

    public abstract List<? extends class_1657> method_18456();
}
