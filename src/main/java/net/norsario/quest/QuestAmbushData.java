/*
 * Describes an ambush spawn: which entity to spawn, how many, its name, health and equipment, plus
 * an optional mount with the same settings. The constructor turns null names and maps into empty
 * ones, copies the maps, and raises a negative count to 0.
 */
package net.norsario.quest;

import java.util.Map;

import net.minecraft.class_2960;

public record QuestAmbushData(class_2960 entityId, String name, int count, double maxHealth, Map<String, QuestItemStackData> equipment, class_2960 mountEntityId, String mountName, double mountMaxHealth, Map<String, QuestItemStackData> mountEquipment) {
	public QuestAmbushData {
		name = name == null ? "" : name;
		count = Math.max(0, count);
		equipment = equipment == null ? Map.of() : Map.copyOf(equipment);
		mountName = mountName == null ? "" : mountName;
		mountEquipment = mountEquipment == null ? Map.of() : Map.copyOf(mountEquipment);
	}

	public boolean isUsable() {
		return entityId != null && count > 0;
	}

	public boolean hasMount() {
		return mountEntityId != null;
	}
}
