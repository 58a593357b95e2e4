/*
 * Holds an escort contract's destination structure, search and completion distances, and villager
 * name, with conversion to and from an NBT compound.
 */
package net.norsario.block;

import net.minecraft.class_2487;
import net.minecraft.class_2960;

public record QuestBoardEscortData(class_2960 structureId,
                                   int searchRadius,
                                   int minStructureDistance,
                                   int completionRange,
                                   String villagerName) {
    /**
     * completionRange never drops below 16, so a value of 5 becomes 16. searchRadius is at least 1
     * and minStructureDistance at least 0, and a null or blank name becomes Refugee Villager.
     */
    public QuestBoardEscortData {
        searchRadius = Math.max(1, searchRadius);
        minStructureDistance = Math.max(0, minStructureDistance);
        completionRange = Math.max(16, completionRange);
        villagerName = villagerName == null || villagerName.isBlank() ? "Refugee Villager" : villagerName;
    }

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10582("StructureId", this.structureId.toString());
        nbt.method_10569("SearchRadius", this.searchRadius);
        nbt.method_10569("MinStructureDistance", this.minStructureDistance);
        nbt.method_10569("CompletionRange", this.completionRange);
        nbt.method_10582("VillagerName", this.villagerName);
        return nbt;
    }

    /**
     * A structure id that fails to parse yields null, which the contract then treats as having no
     * escort.
     */
    public static QuestBoardEscortData fromNbt(class_2487 nbt) {
        class_2960 structureId = class_2960.method_12829(nbt.method_10558("StructureId"));
        return structureId == null ? null : new QuestBoardEscortData(
                structureId, nbt.method_10550("SearchRadius"), nbt.method_10550("MinStructureDistance"),
                nbt.method_10550("CompletionRange"), nbt.method_10558("VillagerName"));
    }
}
