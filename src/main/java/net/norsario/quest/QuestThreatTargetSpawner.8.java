package net.norsario.quest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3449;
import net.minecraft.class_3532;
import net.minecraft.class_4076;
import net.minecraft.class_5138;
import net.minecraft.class_5321;
import net.minecraft.class_6833;
import net.minecraft.class_6862;
import net.minecraft.class_6872;
import net.minecraft.class_6874;
import net.minecraft.class_6880;
import net.minecraft.class_7869;
import net.minecraft.class_7924;

public final class QuestThreatTargetSpawner {
	private static final Map<class_5321<class_1937>, Map<UUID, PendingAmbushGlow>> PENDING_AMBUSH_GLOW =
			new HashMap<>();
	private static final Map<StructureLocateCacheKey, Optional<class_2338>> STRUCTURE_LOCATE_CACHE =
			new HashMap<>();
	private static final Map<PredictedStructureCacheKey, Optional<class_2338>>
			PREDICTED_STRUCTURE_CACHE = new HashMap<>();
	private static final Map<PendingThreatLocateKey, PendingThreatLocate>
			PENDING_THREAT_LOCATES = new LinkedHashMap<>();
	private static final Map<UUID, Integer> PENDING_RECONNECT_LOCATE_RESUMES =
			new HashMap<>();
	private static final List<class_2960> MINESHAFT_STRUCTURE_IDS = List.of(
			QuestThreatTargetSpawner.MINESHAFT_STRUCTURE_ID,
			QuestThreatTargetSpawner.MINESHAFT_MESA_STRUCTURE_ID
	);
	private static final class_2960 VILLAGES_STRUCTURE_ID =
			class_2960.method_60655("minecraft", "villages");
	private static final class_2960 RUINED_PORTALS_STRUCTURE_ID =
			class_2960.method_60655("minecraft", "ruined_portals");
	private static boolean progressiveThreatLocateLifecycleRegistered = false;
	private static int progressiveThreatLocateGlobalCooldownTicks = 0;

	private record PredictedStructureCacheKey(
			class_5321<class_1937> worldKey,
			class_2960 structureId,
			int originChunkX,
			int originChunkZ,
			int searchRadiusChunks
	) {
	}

	private record LocatedStructure(
			class_2960 structureId,
			class_2338 pos
	) {
	}

	private record PendingThreatLocateKey(
			UUID playerUuid,
			class_2960 questId,
			UUID questGiverUuid
	) {
	}

	private static LocatedStructure locateNearestPredictedStructureCandidate(
			class_3218 world,
			class_2960 structureId,
			List<class_6880.class_6883<class_3195>> structureEntries,
			class_2338 origin,
			int radiusChunks
	) {
		if (world == null || structureId == null || structureEntries == null
				|| structureEntries.isEmpty() || origin == null) {
			return null;
		}

		class_7869 placementCalculator = world.method_14178().method_46642();
		int originChunkX = class_4076.method_18675(origin.method_10263());
		int originChunkZ = class_4076.method_18675(origin.method_10260());
		PredictedStructureCacheKey cacheKey = new PredictedStructureCacheKey(
				world.method_27983(),
				structureId,
				originChunkX,
				originChunkZ,
				radiusChunks
		);
		Optional<class_2338> cached = PREDICTED_STRUCTURE_CACHE.get(cacheKey);
		if (cached != null) {
			return cached.map(pos -> new LocatedStructure(structureId, pos)).orElse(null);
		}
		LocatedStructure best = null;
		long bestDistanceSquared = Long.MAX_VALUE;
		int checkedRegions = 0;

		for (class_6880.class_6883<class_3195> structureEntry : structureEntries) {
			for (class_6874 placement : placementCalculator.method_46708(structureEntry)) {
				if (!(placement instanceof class_6872 randomSpreadPlacement)) {
					continue;
				}
				int spacing = Math.max(1, randomSpreadPlacement.method_41632());
				int originRegionX = Math.floorDiv(originChunkX, spacing);
				int originRegionZ = Math.floorDiv(originChunkZ, spacing);
				int radiusRegions = Math.max(1, class_3532.method_15386((float) radiusChunks / spacing) + 1);
				long structureSeed = placementCalculator.method_46714();
				// Walks square rings of regions around the origin, at most 64 regions in total.
				for (int ring = 0; ring <= radiusRegions; ring++) {
					for (int dx = -ring; dx <= ring; dx++) {
						CandidateCheckResult north = checkPredictedRandomSpreadCandidate(
								placementCalculator,
								randomSpreadPlacement,
								structureSeed,
								origin,
								structureEntry,
								originRegionX + dx,
								originRegionZ - ring,
								best,
								bestDistanceSquared
						);
						best = north.located();
						bestDistanceSquared = north.distanceSquared();
						checkedRegions++;
						if (ring > 0) {
							CandidateCheckResult south = checkPredictedRandomSpreadCandidate(
									placementCalculator,
									randomSpreadPlacement,
									structureSeed,
									origin,
									structureEntry,
									originRegionX + dx,
									originRegionZ + ring,
									best,
									bestDistanceSquared
							);
							best = south.located();
							bestDistanceSquared = south.distanceSquared();
							checkedRegions++;
						}
						if (checkedRegions >= 64) {
							PREDICTED_STRUCTURE_CACHE.put(
									cacheKey,
									best == null ? Optional.empty() : Optional.of(best.pos())
							);
							return best;
						}
					}
					for (int dz = -ring + 1; dz <= ring - 1; dz++) {
						CandidateCheckResult west = checkPredictedRandomSpreadCandidate(
								placementCalculator,
								randomSpreadPlacement,
								structureSeed,
								origin,
								structureEntry,
								originRegionX - ring,
								originRegionZ + dz,
								best,
								bestDistanceSquared
						);
						best = west.located();
						bestDistanceSquared = west.distanceSquared();
						checkedRegions++;
						if (ring > 0) {
							CandidateCheckResult east = checkPredictedRandomSpreadCandidate(
									placementCalculator,
									randomSpreadPlacement,
									structureSeed,
									origin,
									structureEntry,
									originRegionX + ring,
									originRegionZ + dz,
									best,
									bestDistanceSquared
							);
							best = east.located();
							bestDistanceSquared = east.distanceSquared();
							checkedRegions++;
						}
						if (checkedRegions >= 64) {
							PREDICTED_STRUCTURE_CACHE.put(
									cacheKey,
									best == null ? Optional.empty() : Optional.of(best.pos())
							);
							return best;
						}
					}
				}
			}
		}
		PREDICTED_STRUCTURE_CACHE.put(
				cacheKey,
				best == null ? Optional.empty() : Optional.of(best.pos())
		);
		return best;
	}

	private static LocatedStructure locateStructureWithoutChunkGeneration(
			class_3218 world,
			class_2960 structureId,
			List<class_6880.class_6883<class_3195>> structureEntries,
			class_2338 origin,
			int radiusChunks
	) {
		if (world == null || structureId == null || structureEntries == null
				|| structureEntries.isEmpty() || origin == null) {
			return null;
		}

		class_7869 placementCalculator = world.method_14178().method_46642();
		Map<class_6874, Set<class_6880<class_3195>>> structuresByPlacement =
				new LinkedHashMap<>();
		for (class_6880.class_6883<class_3195> structureEntry : structureEntries) {
			for (class_6874 placement : placementCalculator.method_46708(structureEntry)) {
				structuresByPlacement.computeIfAbsent(placement, ignored -> new LinkedHashSet<>())
						.add(structureEntry);
			}
		}
		if (structuresByPlacement.isEmpty()) {
			return null;
		}

		class_5138 structureAccessor = world.method_27056();
		LocatedStructure best = null;
		long bestDistanceSquared = Long.MAX_VALUE;
		int originChunkX = class_4076.method_18675(origin.method_10263());
		int originChunkZ = class_4076.method_18675(origin.method_10260());
		for (Map.Entry<class_6874, Set<class_6880<class_3195>>> entry
				: structuresByPlacement.entrySet()) {
			class_6874 placement = entry.getKey();
			if (!(placement instanceof class_6872 randomSpreadPlacement)) {
				continue;
			}
			LocatedStructure located = locateRandomSpreadStructureWithoutChunkGeneration(
					entry.getValue(),
					world,
					structureAccessor,
					placementCalculator,
					randomSpreadPlacement,
					origin,
					originChunkX,
					originChunkZ,
					radiusChunks
			);
			if (located == null) {
				continue;
			}
			long distanceSquared = getHorizontalDistanceSquared(located.pos(), origin);
			if (distanceSquared < bestDistanceSquared) {
				best = located;
				bestDistanceSquared = distanceSquared;
			}
		}
		return best;
	}

	private static CandidateCheckResult checkPredictedRandomSpreadCandidate(
			class_7869 placementCalculator,
			class_6872 placement,
			long structureSeed,
			class_2338 origin,
			class_6880<class_3195> structureEntry,
			int regionChunkX,
			int regionChunkZ,
			LocatedStructure best,
			long bestDistanceSquared
	) {
		class_2338 locatePos = getPredictedRandomSpreadLocatePos(
				placementCalculator,
				placement,
				structureSeed,
				regionChunkX,
				regionChunkZ
		);
		if (locatePos == null) {
			return new CandidateCheckResult(best, bestDistanceSquared, false);
		}
		long distanceSquared = getHorizontalDistanceSquared(locatePos, origin);
		if (distanceSquared < bestDistanceSquared) {
			return new CandidateCheckResult(
					new LocatedStructure(getStructureEntryId(structureEntry), locatePos),
					distanceSquared,
					true
			);
		}
		return new CandidateCheckResult(best, bestDistanceSquared, true);
	}

	private static class_2338 getPredictedRandomSpreadLocatePos(
			class_7869 placementCalculator,
			class_6872 placement,
			int regionX,
			int regionZ
	) {
		return getPredictedRandomSpreadLocatePos(
				placementCalculator,
				placement,
				placementCalculator.method_46714(),
				regionX,
				regionZ
		);
	}

	private static class_2338 getPredictedRandomSpreadLocatePos(
			class_7869 placementCalculator,
			class_6872 placement,
			long structureSeed,
			int regionX,
			int regionZ
	) {
		class_1923 startChunk = placement.method_40169(structureSeed, regionX, regionZ);
		return placement.method_41639(
				placementCalculator,
				startChunk.field_9181,
				startChunk.field_9180
		) ? placement.method_41636(startChunk).method_10062() : null;
	}

	// Stops at the first ring of regions that holds a structure, or after 64 regions.
	private static LocatedStructure locateRandomSpreadStructureWithoutChunkGeneration(
			Set<class_6880<class_3195>> structureEntries,
			class_3218 world,
			class_5138 structureAccessor,
			class_7869 placementCalculator,
			class_6872 placement,
			class_2338 origin,
			int originChunkX,
			int originChunkZ,
			int radius
	) {
		if (structureEntries == null || structureEntries.isEmpty() || world == null
				|| structureAccessor == null || placementCalculator == null
				|| placement == null || origin == null) {
			return null;
		}
		int spacing = Math.max(1, placement.method_41632());
		int originRegionX = Math.floorDiv(originChunkX, spacing);
		int originRegionZ = Math.floorDiv(originChunkZ, spacing);
		int radiusRegions = Math.max(1, class_3532.method_15386((float) radius / spacing) + 1);
		long structureSeed = placementCalculator.method_46714();
		LocatedStructure best = null;
		long bestDistanceSquared = Long.MAX_VALUE;
		int regionChecks = 0;

		for (int ring = 0; ring <= radiusRegions; ring++) {
			boolean foundInRing = false;
			for (int dx = -ring; dx <= ring; dx++) {
				if (regionChecks++ >= 64) {
					return best;
				}
				CandidateCheckResult north = checkRandomSpreadCandidateWithoutChunkGeneration(
						structureEntries,
						world,
						structureAccessor,
						placementCalculator,
						placement,
						origin,
						structureSeed,
						originRegionX + dx,
						originRegionZ - ring,
						best,
						bestDistanceSquared
				);
				best = north.located();
				bestDistanceSquared = north.distanceSquared();
				foundInRing |= north.found();
				if (ring > 0) {
					if (regionChecks++ >= 64) {
						return best;
					}
					CandidateCheckResult south = checkRandomSpreadCandidateWithoutChunkGeneration(
							structureEntries,
							world,
							structureAccessor,
							placementCalculator,
							placement,
							origin,
							structureSeed,
							originRegionX + dx,
							originRegionZ + ring,
							best,
							bestDistanceSquared
					);
					best = south.located();
					bestDistanceSquared = south.distanceSquared();
					foundInRing |= south.found();
				}
			}
			for (int dz = -ring + 1; dz <= ring - 1; dz++) {
				if (regionChecks++ >= 64) {
					return best;
				}
				CandidateCheckResult west = checkRandomSpreadCandidateWithoutChunkGeneration(
						structureEntries,
						world,
						structureAccessor,
						placementCalculator,
						placement,
						origin,
						structureSeed,
						originRegionX - ring,
						originRegionZ + dz,
						best,
						bestDistanceSquared
				);
				best = west.located();
				bestDistanceSquared = west.distanceSquared();
				foundInRing |= west.found();
				if (ring > 0) {
					if (regionChecks++ >= 64) {
						return best;
					}
					CandidateCheckResult east = checkRandomSpreadCandidateWithoutChunkGeneration(
							structureEntries,
							world,
							structureAccessor,
							placementCalculator,
							placement,
							origin,
							structureSeed,
							originRegionX + ring,
							originRegionZ + dz,
							best,
							bestDistanceSquared
					);
					best = east.located();
					bestDistanceSquared = east.distanceSquared();
					foundInRing |= east.found();
				}
			}
			if (foundInRing) {
				return best;
			}
		}
		return best;
	}

	private record CandidateCheckResult(
			LocatedStructure located,
			long distanceSquared,
			boolean found
	) {
	}

	private static CandidateCheckResult checkRandomSpreadCandidateWithoutChunkGeneration(
			Set<class_6880<class_3195>> structureEntries,
			class_3218 world,
			class_5138 structureAccessor,
			class_7869 placementCalculator,
			class_6872 placement,
			class_2338 origin,
			long structureSeed,
			int regionChunkX,
			int regionChunkZ,
			LocatedStructure best,
			long bestDistanceSquared
	) {
		class_2338 locatePos = getPredictedRandomSpreadLocatePos(
				placementCalculator,
				placement,
				structureSeed,
				regionChunkX,
				regionChunkZ
		);
		if (locatePos == null) {
			return new CandidateCheckResult(best, bestDistanceSquared, false);
		}
		class_1923 startChunk = new class_1923(locatePos);
		LocatedStructure located = checkStructureCandidateWithoutChunkGeneration(
				structureEntries,
				world,
				structureAccessor,
				placement,
				startChunk
		);
		if (located == null) {
			return new CandidateCheckResult(best, bestDistanceSquared, false);
		}
		long distanceSquared = getHorizontalDistanceSquared(located.pos(), origin);
		if (distanceSquared < bestDistanceSquared) {
			return new CandidateCheckResult(located, distanceSquared, true);
		}
		return new CandidateCheckResult(best, bestDistanceSquared, true);
	}

	private static LocatedStructure checkStructureCandidateWithoutChunkGeneration(
			Set<class_6880<class_3195>> structureEntries,
			class_3218 world,
			class_5138 structureAccessor,
			class_6874 placement,
			class_1923 chunkPos
	) {
		if (structureEntries == null || structureEntries.isEmpty() || world == null
				|| structureAccessor == null || placement == null || chunkPos == null) {
			return null;
		}
		if (!world.method_14178().method_12123(chunkPos.field_9181, chunkPos.field_9180)) {
			return null;
		}
		for (class_6880<class_3195> structureEntry : structureEntries) {
			class_3195 structure = structureEntry.comp_349();
			class_6833 presence = structureAccessor.method_39783(
					chunkPos,
					structure,
					placement,
					false
			);
			if (presence == class_6833.field_36240) {
				continue;
			}
			if (presence == class_6833.field_36239) {
				return new LocatedStructure(
						getStructureEntryId(structureEntry),
						placement.method_41636(chunkPos)
				);
			}
			class_2791 chunk = world.method_8402(
					chunkPos.field_9181,
					chunkPos.field_9180,
					class_2806.field_16423,
					false
			);
			if (chunk == null) {
				continue;
			}
			class_3449 start = structureAccessor.method_26975(
					class_4076.method_33705(chunk),
					structure,
					chunk
			);
			if (start != null && start.method_16657()) {
				return new LocatedStructure(
						getStructureEntryId(structureEntry),
						placement.method_41636(start.method_34000())
				);
			}
		}
		return null;
	}

	private static class_2960 getStructureEntryId(class_6880<class_3195> structureEntry) {
		if (structureEntry == null) {
			return null;
		}
		return structureEntry.method_40230()
				.map(class_5321::method_29177)
				.orElse(null);
	}

	private static List<class_6880.class_6883<class_3195>> getStructureEntries(
			class_3218 world,
			class_2960 structureId
	) {
		List<class_6880.class_6883<class_3195>> entries = new ArrayList<>();
		Set<class_5321<class_3195>> seenKeys = new HashSet<>();
		if (world == null || structureId == null) {
			return entries;
		}
		class_2378<class_3195> structureRegistry =
				world.method_30349().method_30530(class_7924.field_41246);
		List<class_2960> resolvedIds = resolvePreferredStructureIds(
				structureRegistry,
				structureId
		);
		class_2960 replacementId = YUNGS_STRUCTURE_REPLACEMENTS.get(structureId);
		boolean usingReplacement = replacementId != null
				&& resolvedIds.size() == 1
				&& replacementId.equals(resolvedIds.get(0));
		if (!usingReplacement) {
			structureRegistry
					.method_40266(class_6862.method_40092(class_7924.field_41246, structureId))
					.ifPresent(tagEntries -> tagEntries.forEach(entry -> {
						class_5321<class_3195> key = entry.method_40230().orElse(null);
						if (key != null && seenKeys.add(key)) {
							structureRegistry.method_40264(key).ifPresent(entries::add);
						}
					}));
		}
		for (class_2960 concreteId : resolvedIds) {
			structureRegistry
					.method_40266(class_6862.method_40092(class_7924.field_41246, concreteId))
					.ifPresent(tagEntries -> tagEntries.forEach(entry -> {
						class_5321<class_3195> key = entry.method_40230().orElse(null);
						if (key != null && seenKeys.add(key)) {
							structureRegistry.method_40264(key).ifPresent(entries::add);
						}
					}));
			class_5321<class_3195> structureKey =
					class_5321.method_29179(class_7924.field_41246, concreteId);
			Optional<class_6880.class_6883<class_3195>> structureEntry =
					structureRegistry.method_40264(structureKey);
			structureEntry.ifPresent(entry -> {
				if (seenKeys.add(structureKey)) {
					entries.add(entry);
				}
			});
		}
		return entries;
	}

	private static List<class_2960> resolvePreferredStructureIds(
			class_2378<class_3195> structureRegistry,
			class_2960 structureId
	) {
		class_2960 replacementId = YUNGS_STRUCTURE_REPLACEMENTS.get(structureId);
		if (replacementId != null
				&& (structureRegistry.method_10250(replacementId)
				|| structureRegistry
						.method_40266(class_6862.method_40092(class_7924.field_41246, replacementId))
						.isPresent())) {
			return List.of(replacementId);
		}
		return expandStructureIds(structureId);
	}

	private static boolean isChunkLoaded(class_3218 world, int x, int z) {
		return world != null && world.method_14178().method_12123(x >> 4, z >> 4);
	}

	private static List<class_2960> expandStructureIds(class_2960 structureId) {
		if (MINESHAFT_STRUCTURE_IDS.contains(structureId)) {
			return MINESHAFT_STRUCTURE_IDS;
		}
		if (VILLAGES_STRUCTURE_ID.equals(structureId)) {
			return VILLAGE_STRUCTURE_IDS;
		}
		if (RUINED_PORTALS_STRUCTURE_ID.equals(structureId)
				|| RUINED_PORTAL_STRUCTURE_IDS.contains(structureId)) {
			return RUINED_PORTAL_STRUCTURE_IDS;
		}
		return List.of(structureId);
	}

	private static void ensureProgressiveThreatLocateLifecycleRegistered() {
		if (progressiveThreatLocateLifecycleRegistered) {
			return;
		}
		progressiveThreatLocateLifecycleRegistered = true;
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			UUID disconnectedPlayerUuid = handler.field_14140.method_5667();
			suspendProgressiveStructureLocates(disconnectedPlayerUuid);
		});
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
			PENDING_THREAT_LOCATES.clear();
			PENDING_RECONNECT_LOCATE_RESUMES.clear();
			progressiveThreatLocateGlobalCooldownTicks = 0;
			clearStructureLocateCaches();
			PENDING_AMBUSH_GLOW.clear();
		});
	}

	public static void clearStructureLocateCaches() {
		STRUCTURE_LOCATE_CACHE.clear();
		PREDICTED_STRUCTURE_CACHE.clear();
		BOUNDED_STRUCTURE_LOCATE_CACHE.clear();
		PROGRESSIVE_REGION_LOCATE_CACHE.clear();
	}

	public static void cancelPendingStructureDestinationLocate(
			UUID playerUuid,
			class_2960 questId,
			class_2960 structureId
	) {
		if (playerUuid == null || questId == null || structureId == null
				|| PENDING_THREAT_LOCATES.isEmpty()) {
			return;
		}
		PENDING_THREAT_LOCATES.entrySet().removeIf(entry -> {
			PendingThreatLocateKey key = entry.getKey();
			PendingThreatLocate pending = entry.getValue();
			return playerUuid.equals(key.playerUuid())
					&& questId.equals(key.questId())
					&& pending.targetDatas.isEmpty()
					&& structureId.equals(pending.structureId);
		});
	}

}
