// Stand-in for Minecraft's net.minecraft.block.spawner.MobSpawnerLogic (intermediary class_1917): what a
// spawner spawns (its SpawnData) and its timing values, kept in the spawner's NBT. The stand-in spawner does
// not spawn mobs by itself.
package net.minecraft;

public class class_1917 {
    private class_2487 spawnData = new class_2487();
    private int spawnDelay = 20;
    private int minSpawnDelay = 200;
    private int maxSpawnDelay = 800;
    private int spawnCount = 4;
    private int maxNearbyEntities = 6;
    private int requiredPlayerRange = 16;
    private int spawnRange = 4;

    /**
     * The whole SpawnData is replaced by one that holds only the entity id. Minecraft sets the id
     * inside the current entry's entity data and keeps its other keys.
     */
    public void method_8274(class_1299<?> type, class_1937 world, class_5819 random, class_2338 pos) {
        class_2487 entity = new class_2487();
        entity.method_10582("id", class_7923.field_41177.method_10221(type).toString());
        spawnData = new class_2487();
        spawnData.method_10566("entity", entity);
    }

    /**
     * SpawnPotentials is ignored here, unlike in Minecraft.
     */
    public void method_8280(class_1937 world, class_2338 pos, class_2487 nbt) {
        spawnDelay = nbt.method_10545("Delay") ? nbt.method_10550("Delay") : spawnDelay;
        if (nbt.method_10573("SpawnData", 10)) {
            spawnData = nbt.method_10562("SpawnData").method_10707();
        }
        if (nbt.method_10573("MinSpawnDelay", 99)) {
            minSpawnDelay = nbt.method_10550("MinSpawnDelay");
            maxSpawnDelay = nbt.method_10550("MaxSpawnDelay");
            spawnCount = nbt.method_10550("SpawnCount");
        }
        if (nbt.method_10573("MaxNearbyEntities", 99)) {
            maxNearbyEntities = nbt.method_10550("MaxNearbyEntities");
            requiredPlayerRange = nbt.method_10550("RequiredPlayerRange");
        }
        if (nbt.method_10573("SpawnRange", 99)) {
            spawnRange = nbt.method_10550("SpawnRange");
        }
    }

    public class_2487 method_8272(class_2487 nbt) {
        nbt.method_10569("Delay", spawnDelay);
        nbt.method_10569("MinSpawnDelay", minSpawnDelay);
        nbt.method_10569("MaxSpawnDelay", maxSpawnDelay);
        nbt.method_10569("SpawnCount", spawnCount);
        nbt.method_10569("MaxNearbyEntities", maxNearbyEntities);
        nbt.method_10569("RequiredPlayerRange", requiredPlayerRange);
        nbt.method_10569("SpawnRange", spawnRange);
        nbt.method_10566("SpawnData", spawnData.method_10707());
        return nbt;
    }
}
