// Stand-in for Fabric API's net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator: no providers here.
package net.fabricmc.fabric.api.datagen.v1;

public final class FabricDataGenerator {
    private FabricDataGenerator() {
    }
}
