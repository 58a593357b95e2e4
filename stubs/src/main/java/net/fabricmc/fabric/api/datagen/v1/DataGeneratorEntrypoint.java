// Stand-in for Fabric API's net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint: the "fabric-datagen"
// entrypoint (not run by the stand-in loader: no data generation here).
package net.fabricmc.fabric.api.datagen.v1;

public interface DataGeneratorEntrypoint {
    void onInitializeDataGenerator(FabricDataGenerator fabricDataGenerator);
}
