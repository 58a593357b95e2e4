package net.norsario.quest;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import net.norsario.Norsario;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3341;
import net.minecraft.class_3532;
import net.minecraft.class_4076;
import net.minecraft.class_5321;
import net.minecraft.class_6872;
import net.minecraft.class_6874;
import net.minecraft.class_6880;
import net.minecraft.class_6885;
import net.minecraft.class_7869;

public final class QuestThreatTargetSpawner {
	private static final Map<StructureLocateCacheKey, Optional<class_2338>> STRUCTURE_LOCATE_CACHE = new HashMap<>();
	private static final class_2960 VILLAGES_STRUCTURE_ID = class_2960.method_60655("minecraft", "villages");

	private record StructureLocateCacheKey(
			class_5321<class_1937> worldKey,
			class_2960 structureId,
			int originGridX,
			int originGridZ,
			int searchRadiusChunks,
			boolean allowPredictedCandidate
	) {
	}

	private record BoundedStructureLocateCacheKey(
			class_5321<class_1937> worldKey,
			class_2960 structureId,
			int originChunkX,
			int originChunkZ,
			int searchRadiusChunks
	) {
	}

	private record LocatedStructure(class_2960 structureId, class_2338 pos) {
	}

	private record ProgressiveRegionLocateCacheKey(
			class_5321<class_1937> worldKey,
			long structureSeed,
			class_6872 placement,
			List<class_2960> structureGroup,
			int regionX,
			int regionZ
	) {
	}

	private record ProgressiveCandidatePlacement(
			List<class_6880.class_6883<class_3195>> structureEntries,
			List<class_2960> structureGroup,
			class_6872 placement,
			int originRegionX,
			int originRegionZ,
			int radiusRegions
	) {
	}

	private static final class ProgressivePlacementCursor {
		private final ProgressiveCandidatePlacement search;
		private int ring;
		private int perimeterIndex;
		private boolean exhausted;

		private ProgressivePlacementCursor(ProgressiveCandidatePlacement search) {
			this.search = search;
		}
	}

	private record CandidateRegion(int x, int z) {
	}

	private static boolean isUsableSpawnPos(class_3218 world, class_2338 pos, class_3341 pieceBounds) {
		if (pos.method_10264() <= world.method_31607() || pos.method_10264() >= world.method_31600() - 2) {
			return false;
		}
		if (!QuestThreatTargetSpawner.isChunkLoaded(world, pos.method_10263(), pos.method_10260())) {
			return false;
		}
		if (pieceBounds == null || !pieceBounds.method_14662(pos)) {
			return false;
		}
		class_2338 floor = pos.method_10074();
		class_2338 head = pos.method_10084();
		if (!world.method_8320(floor).method_26206(world, floor, class_2350.field_11036)) {
			return false;
		}
		if (!QuestThreatTargetSpawner.isSpawnBodyBlockClear(world, pos) || !QuestThreatTargetSpawner.isSpawnBodyBlockClear(world, head)) {
			return false;
		}
		return world.method_8316(pos).method_15769() && world.method_8316(head).method_15769();
	}

	private static boolean isVillageStructureId(class_2960 structureId) {
		return VILLAGES_STRUCTURE_ID.equals(structureId) || QuestThreatTargetSpawner.VILLAGE_STRUCTURE_IDS.contains(structureId);
	}

	private static LocatedStructure locateResolvedStructureTarget(
			class_3218 world,
			class_2960 structureId,
			class_2338 origin,
			int searchRadius,
			boolean allowPredictedCandidate
	) {
		if (world == null || structureId == null) {
			return null;
		}
		class_2338 searchOrigin = origin == null ? world.method_43126() : origin;
		LocatedStructure located = QuestThreatTargetSpawner.locateStructure(
				world,
				structureId,
				searchOrigin,
				searchRadius,
				allowPredictedCandidate
		);
		return located;
	}

	public static class_2338 locateStructureTarget(class_3218 world, class_2960 structureId, class_2338 origin, int searchRadius) {
		LocatedStructure located = QuestThreatTargetSpawner.locateStructure(world, structureId, origin, searchRadius, false);
		return located == null ? null : located.pos();
	}

	private static LocatedStructure locateStructureVanillaBounded(
			class_3218 world,
			class_2960 structureId,
			class_2338 origin,
			int searchRadiusBlocks
	) {
		if (world == null || structureId == null || origin == null) {
			return null;
		}
		int radiusChunks = Math.max(1, class_3532.method_15386(Math.max(1, searchRadiusBlocks) / 16.0f));
		BoundedStructureLocateCacheKey cacheKey = new BoundedStructureLocateCacheKey(
				world.method_27983(),
				structureId,
				origin.method_10263() >> 4,
				origin.method_10260() >> 4,
				radiusChunks
		);
		Optional<LocatedStructure> cached = QuestThreatTargetSpawner.BOUNDED_STRUCTURE_LOCATE_CACHE.get(cacheKey);
		if (cached != null) {
			return cached.orElse(null);
		}
		List<class_6880.class_6883<class_3195>> structureEntries = QuestThreatTargetSpawner.getStructureEntries(world, structureId);
		if (structureEntries.isEmpty()) {
			QuestThreatTargetSpawner.BOUNDED_STRUCTURE_LOCATE_CACHE.put(cacheKey, Optional.empty());
			return null;
		}
		Pair<class_2338, class_6880<class_3195>> located = world.method_14178()
				.method_12129()
				.method_12103(world, class_6885.method_40242(structureEntries), origin, radiusChunks, false);
		if (located == null) {
			QuestThreatTargetSpawner.BOUNDED_STRUCTURE_LOCATE_CACHE.put(cacheKey, Optional.empty());
			return null;
		}
		class_2960 locatedStructureId = located.getSecond().method_40230().map(class_5321::method_29177).orElse(structureId);
		LocatedStructure result = new LocatedStructure(locatedStructureId, located.getFirst());
		QuestThreatTargetSpawner.BOUNDED_STRUCTURE_LOCATE_CACHE.put(cacheKey, Optional.of(result));
		return result;
	}

	private static ProgressiveDestinationCandidateBuilder createProgressiveDestinationCandidateBuilder(
			class_3218 world,
			class_2960 structureId,
			class_2338 origin,
			int searchRadiusBlocks
	) {
		if (world == null || structureId == null || origin == null) {
			return null;
		}
		List<class_6880.class_6883<class_3195>> structureEntries = QuestThreatTargetSpawner.getStructureEntries(world, structureId);
		if (structureEntries.isEmpty()) {
			return null;
		}

		int radiusChunks = Math.max(1, class_3532.method_15386(Math.max(1, searchRadiusBlocks) / 16.0f));
		class_7869 placementCalculator = world.method_14178().method_46642();
		int originChunkX = class_4076.method_18675(origin.method_10263());
		int originChunkZ = class_4076.method_18675(origin.method_10260());
		List<ProgressiveCandidatePlacement> placements = new ArrayList<>();
		Map<class_6872, List<class_6880.class_6883<class_3195>>> entriesByPlacement = new IdentityHashMap<>();
		List<class_6872> placementOrder = new ArrayList<>();
		for (class_6880.class_6883<class_3195> structureEntry : structureEntries) {
			for (class_6874 placement : placementCalculator.method_46708(structureEntry)) {
				if (!(placement instanceof class_6872 randomSpreadPlacement)) {
					continue;
				}
				List<class_6880.class_6883<class_3195>> groupedEntries = entriesByPlacement.get(randomSpreadPlacement);
				if (groupedEntries == null) {
					groupedEntries = new ArrayList<>();
					entriesByPlacement.put(randomSpreadPlacement, groupedEntries);
					placementOrder.add(randomSpreadPlacement);
				}
				if (!groupedEntries.contains(structureEntry)) {
					groupedEntries.add(structureEntry);
				}
			}
		}
		for (class_6872 placement : placementOrder) {
			List<class_6880.class_6883<class_3195>> groupedEntries = List.copyOf(entriesByPlacement.get(placement));
			List<class_2960> structureGroup = groupedEntries.stream()
					.map(QuestThreatTargetSpawner::getStructureEntryId)
					.filter(Objects::nonNull)
					.sorted()
					.toList();
			int spacing = Math.max(1, placement.method_41632());
			int originRegionX = Math.floorDiv(originChunkX, spacing);
			int originRegionZ = Math.floorDiv(originChunkZ, spacing);
			int radiusRegions = Math.max(1, class_3532.method_15386(radiusChunks / (float) spacing) + 1);
			placements.add(new ProgressiveCandidatePlacement(
					groupedEntries,
					structureGroup,
					placement,
					originRegionX,
					originRegionZ,
					radiusRegions
			));
		}
		return placements.isEmpty()
				? null
				: new ProgressiveDestinationCandidateBuilder(world, structureId, origin, searchRadiusBlocks, placements);
	}

	private static boolean advanceProgressiveDestinationCandidates(ProgressiveDestinationCandidateBuilder builder) {
		int regionChecks = 0;
		long startedAt = System.nanoTime();
		while (builder.remainingPlacements > 0 && regionChecks < 64 && (regionChecks == 0 || System.nanoTime() - startedAt < 20_000_000L)) {
			ProgressivePlacementCursor cursor = builder.placements.get(builder.placementIndex);
			if (cursor.exhausted) {
				advanceProgressivePlacementIndex(builder);
				continue;
			}
			ProgressiveCandidatePlacement search = cursor.search;
			int currentRing = cursor.ring;
			CandidateRegion region = nextProgressiveCandidateRegion(cursor);
			if (region == null) {
				cursor.exhausted = true;
				builder.remainingPlacements--;
				builder.placementsLeftInRound--;
				advanceProgressivePlacementIndex(builder);
				publishProgressiveCandidateRoundIfComplete(builder);
				continue;
			}
			regionChecks++;
			LocatedStructure located = locateProgressiveCandidateRegion(builder, search, region);
			boolean completedPlacementRing = cursor.ring != currentRing;
			if (completedPlacementRing) {
				builder.placementsLeftInRound--;
				advanceProgressivePlacementIndex(builder);
			}
			if (located != null) {
				class_2338 locatePos = located.pos();
				if (isWithinHorizontalDistance(locatePos, builder.origin, builder.searchRadiusBlocks)
						&& builder.seenPositions.add(locatePos.method_10063())) {
					builder.stagedCandidates.add(located);
					Norsario.LOGGER.info(
							"Quest progressive locate predicted candidate found: structure={}, pos={}.",
							located.structureId(),
							locatePos
					);
				}
			}
			if (completedPlacementRing) {
				publishProgressiveCandidateRoundIfComplete(builder);
			}
		}
		return builder.remainingPlacements == 0;
	}

	private static void publishProgressiveCandidateRoundIfComplete(ProgressiveDestinationCandidateBuilder builder) {
		if (builder.placementsLeftInRound > 0) {
			return;
		}
		builder.stagedCandidates.sort(Comparator.comparingLong(candidate -> getHorizontalDistanceSquared(candidate.pos(), builder.origin)));
		builder.candidates.addAll(builder.stagedCandidates);
		builder.stagedCandidates.clear();
		builder.placementsLeftInRound = builder.remainingPlacements;
	}

	private static void advanceProgressivePlacementIndex(ProgressiveDestinationCandidateBuilder builder) {
		if (builder.placements.isEmpty()) {
			return;
		}
		builder.placementIndex = (builder.placementIndex + 1) % builder.placements.size();
	}

	// Walks square rings of regions around the origin region, one region per call.
	private static CandidateRegion nextProgressiveCandidateRegion(ProgressivePlacementCursor cursor) {
		ProgressiveCandidatePlacement search = cursor.search;
		if (cursor.ring > search.radiusRegions()) {
			return null;
		}
		int ring = cursor.ring;
		if (ring == 0) {
			cursor.ring = 1;
			cursor.perimeterIndex = 0;
			return new CandidateRegion(search.originRegionX(), search.originRegionZ());
		}
		int index = cursor.perimeterIndex++;
		int sideWidth = ring * 2 + 1;
		int sideInnerWidth = ring * 2 - 1;
		int total = ring * 8;
		int dx;
		int dz;
		if (index < sideWidth) {
			dx = -ring + index;
			dz = -ring;
		} else if ((index -= sideWidth) < sideWidth) {
			dx = -ring + index;
			dz = ring;
		} else if ((index -= sideWidth) < sideInnerWidth) {
			dx = -ring;
			dz = -ring + 1 + index;
		} else {
			index -= sideInnerWidth;
			dx = ring;
			dz = -ring + 1 + index;
		}
		if (cursor.perimeterIndex >= total) {
			cursor.ring++;
			cursor.perimeterIndex = 0;
		}
		return new CandidateRegion(search.originRegionX() + dx, search.originRegionZ() + dz);
	}

	private static LocatedStructure locateProgressiveCandidateRegion(
			ProgressiveDestinationCandidateBuilder builder,
			ProgressiveCandidatePlacement search,
			CandidateRegion region
	) {
		class_3218 world = builder.world;
		ProgressiveRegionLocateCacheKey cacheKey = new ProgressiveRegionLocateCacheKey(
				world.method_27983(),
				world.method_14178().method_46642().method_46714(),
				search.placement(),
				search.structureGroup(),
				region.x(),
				region.z()
		);
		Optional<LocatedStructure> cached = QuestThreatTargetSpawner.PROGRESSIVE_REGION_LOCATE_CACHE.get(cacheKey);
		if (cached != null) {
			if (cached.isPresent()) {
				builder.cachePositiveHits += 1L;
			} else {
				builder.cacheNegativeHits += 1L;
			}
			return cached.orElse(null);
		}
		builder.cacheMisses += 1L;
		long directStartedAt = System.nanoTime();
		class_2338 locatePos = getPredictedRandomSpreadLocatePos(
				world.method_14178().method_46642(),
				search.placement(),
				region.x(),
				region.z()
		);
		builder.directCandidateNanos += System.nanoTime() - directStartedAt;
		if (locatePos == null) {
			if (QuestThreatTargetSpawner.PROGRESSIVE_REGION_LOCATE_CACHE.size() >= 16_384) {
				builder.cacheEvictions += 1L;
			}
			QuestThreatTargetSpawner.PROGRESSIVE_REGION_LOCATE_CACHE.put(cacheKey, Optional.empty());
			return null;
		}
		LocatedStructure result = new LocatedStructure(builder.structureId, locatePos);
		if (QuestThreatTargetSpawner.PROGRESSIVE_REGION_LOCATE_CACHE.size() >= 16_384) {
			builder.cacheEvictions += 1L;
		}
		QuestThreatTargetSpawner.PROGRESSIVE_REGION_LOCATE_CACHE.put(cacheKey, Optional.of(result));
		return result;
	}

	private static void logProgressiveRegionCacheStats(PendingThreatLocate pending, String outcome) {
		if (pending == null || pending.destinationCandidateBuilder == null) {
			return;
		}
		ProgressiveDestinationCandidateBuilder builder = pending.destinationCandidateBuilder;
		long hits = builder.cachePositiveHits + builder.cacheNegativeHits;
		long requests = hits + builder.cacheMisses;
		double hitRate = requests == 0L ? 0.0 : (hits * 100.0) / requests;
		double directMs = builder.directCandidateNanos / 1_000_000.0;
		double averageDirectMs = builder.cacheMisses == 0L ? 0.0 : directMs / builder.cacheMisses;
		Norsario.LOGGER.info(
				"Quest progressive region cache stats: quest={}, structure={}, outcome={}, regions={}, hits={}, positive_hits={}, negative_hits={}, misses={}, hit_rate_pct={}, evictions={}, direct_ms={}, direct_avg_ms={}, cached_entries={}.",
				pending.quest.id(),
				pending.structureId,
				outcome,
				requests,
				hits,
				builder.cachePositiveHits,
				builder.cacheNegativeHits,
				builder.cacheMisses,
				Math.round(hitRate * 10.0) / 10.0,
				builder.cacheEvictions,
				Math.round(directMs * 10.0) / 10.0,
				Math.round(averageDirectMs * 1000.0) / 1000.0,
				QuestThreatTargetSpawner.PROGRESSIVE_REGION_LOCATE_CACHE.size()
		);
	}

	private static boolean hasOnlyPredictableRandomSpreadPlacements(class_3218 world, class_2960 structureId) {
		if (world == null || structureId == null) {
			return false;
		}
		class_7869 calculator = world.method_14178().method_46642();
		boolean foundPlacement = false;
		for (class_6880.class_6883<class_3195> entry : QuestThreatTargetSpawner.getStructureEntries(world, structureId)) {
			for (class_6874 placement : calculator.method_46708(entry)) {
				foundPlacement = true;
				if (!(placement instanceof class_6872)) {
					return false;
				}
			}
		}
		return foundPlacement;
	}

	private static LocatedStructure locateStructure(
			class_3218 world,
			class_2960 structureId,
			class_2338 origin,
			int searchRadiusBlocks,
			boolean allowPredictedCandidate
	) {
		if (world == null || structureId == null || origin == null) {
			return null;
		}
		List<class_6880.class_6883<class_3195>> structureEntries = QuestThreatTargetSpawner.getStructureEntries(world, structureId);
		if (structureEntries.isEmpty()) {
			Norsario.LOGGER.debug(
					"Quest structure locate aborted: no registry entries for structure={} in world={}.",
					structureId,
					world.method_27983().method_29177()
			);
			return null;
		}

		class_2338 searchOrigin = origin == null ? world.method_43126() : origin;
		int requestedRadiusBlocks = Math.max(1, searchRadiusBlocks);
		int effectiveRadiusBlocks = Math.min(requestedRadiusBlocks, 128);
		int radiusChunks = Math.max(1, class_3532.method_15386(effectiveRadiusBlocks / 16.0f));
		StructureLocateCacheKey cacheKey = new StructureLocateCacheKey(
				world.method_27983(),
				structureId,
				Math.floorDiv(searchOrigin.method_10263(), 16),
				Math.floorDiv(searchOrigin.method_10260(), 16),
				radiusChunks,
				allowPredictedCandidate
		);
		Optional<class_2338> cached = QuestThreatTargetSpawner.STRUCTURE_LOCATE_CACHE.get(cacheKey);
		if (cached != null) {
			class_2338 cachedPos = cached.orElse(null);
			if (cachedPos != null && isWithinHorizontalDistance(cachedPos, searchOrigin, effectiveRadiusBlocks)) {
				return new LocatedStructure(structureId, cachedPos);
			}
			QuestThreatTargetSpawner.STRUCTURE_LOCATE_CACHE.remove(cacheKey);
		}

		LocatedStructure generatedOrCached = locateStructureWithoutChunkGeneration(world, structureId, structureEntries, searchOrigin, radiusChunks);
		if (generatedOrCached != null) {
			QuestThreatTargetSpawner.STRUCTURE_LOCATE_CACHE.put(cacheKey, Optional.of(generatedOrCached.pos()));
			return generatedOrCached;
		}
		if (!allowPredictedCandidate) {
			return null;
		}

		LocatedStructure predicted = locateNearestPredictedStructureCandidate(world, structureId, structureEntries, searchOrigin, radiusChunks);
		if (predicted != null) {
			QuestThreatTargetSpawner.STRUCTURE_LOCATE_CACHE.put(cacheKey, Optional.of(predicted.pos()));
		}
		return predicted;
	}
}
