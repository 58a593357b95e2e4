/*
 * Places quest threat mobs and finds structure destinations for player quests. All pending work
 * lives in static maps driven by server tick callbacks. prepareThreatTarget settles a position
 * directly when it can; otherwise it queues a PendingThreatLocate, which the locate ticker
 * advances one search step per tick. Each search first builds predicted candidates region by
 * region, then runs bounded searches around a grid of origins, waits for a candidate's chunk,
 * resolves a position inside the structure's pieces, and finally spawns the targets or records the
 * destination. Spawning tries checked positions near the target, then forced and fallback
 * positions, and rolls back a partially spawned group. Several caches hold locate results, a
 * per-world map counts down delayed glow effects, and handlers register lazily, dropping a
 * player's searches on disconnect.
 */
package net.norsario.quest;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.norsario.Norsario;
import net.norsario.block.QuestBoardContract;
import net.norsario.block.QuestBoardEscortData;
import net.norsario.block.QuestBoardProtectionData;
import net.norsario.mixin.ServerChunkManagerAccessor;
import net.norsario.network.QuestNetworking;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1324;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2378;
import net.minecraft.class_238;
import net.minecraft.class_2488;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2577;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.class_3341;
import net.minecraft.class_3443;
import net.minecraft.class_3449;
import net.minecraft.class_3532;
import net.minecraft.class_3730;
import net.minecraft.class_3852;
import net.minecraft.class_4076;
import net.minecraft.class_5134;
import net.minecraft.class_5138;
import net.minecraft.class_5321;
import net.minecraft.class_6833;
import net.minecraft.class_6862;
import net.minecraft.class_6872;
import net.minecraft.class_6874;
import net.minecraft.class_6880;
import net.minecraft.class_6885;
import net.minecraft.class_7869;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9259;
import net.minecraft.server.MinecraftServer;

/**
 * Prepares and places quest threat targets.
 * Spawns quest ambushes, schedules their glow effect, and queues progressive searches for quest
 * structure destinations.
 */
public final class QuestThreatTargetSpawner {
    /**
     * Lifetime in ticks of the chunk ticket that prepareThreatTarget adds once it settles a
     * position without a search: 20 × 30 = 600. The ambush paths pass the same span as a literal.
     */
    private static final int AMBUSH_FORCE_LOAD_TICKS = 20 * 30;
    private static final int STRUCTURE_LOCATE_CACHE_GRID_BLOCKS = 16;
    private static final int MAX_SYNC_STRUCTURE_LOCATE_RADIUS_BLOCKS = 128;
    private static final int DESTINATION_STRUCTURE_LOCATE_RADIUS_BLOCKS = 16;
    private static final int DESTINATION_STRUCTURE_LOCATE_SPACING_BLOCKS = 512;
    private static final int MAX_PROGRESSIVE_LOCATE_ORIGINS = 1024;
    private static final int MAX_STRUCTURE_START_CANDIDATE_CHECKS_PER_LOCATE = 16;
    private static final int MAX_RANDOM_SPREAD_REGION_CHECKS_PER_LOCATE = 64;
    private static final int MAX_PROGRESSIVE_CANDIDATE_REGION_CHECKS_PER_TICK = 64;
    private static final long PROGRESSIVE_CANDIDATE_REGION_BUDGET_NANOS = 20_000_000L;
    private static final int MAX_THREAT_SPAWN_CANDIDATES = 16;
    private static final int MAX_STRUCTURE_RESOLUTION_COLUMN_CHECKS = 192;
    /**
     * Size limit for BOUNDED_STRUCTURE_LOCATE_CACHE. That map is access-ordered, so the
     * removeEldestEntry override drops the least recently read or written entry as soon as an
     * insertion pushes the size to 4097.
     */
    private static final int MAX_BOUNDED_STRUCTURE_LOCATE_CACHE_ENTRIES = 4096;
    /**
     * Size limit for PROGRESSIVE_REGION_LOCATE_CACHE, enforced the same least-recently-used way.
     * locateProgressiveCandidateRegion counts an eviction whenever it inserts while the map
     * already holds 16,384 entries.
     */
    private static final int MAX_PROGRESSIVE_REGION_LOCATE_CACHE_ENTRIES = 16384;
    private static final int PROGRESSIVE_STRUCTURE_LOCATE_HEAVY_SCAN_MS = 150;
    private static final int PROGRESSIVE_STRUCTURE_LOCATE_HEAVY_COOLDOWN_TICKS = 100;
    private static final int PROGRESSIVE_DESTINATION_CHUNK_TIMEOUT_TICKS = 200;
    /**
     * Ticket type shared by holdProgressiveDestinationChunk and
     * releaseProgressiveDestinationChunk, so a release removes exactly the ticket its hold added.
     * Its 220-tick lifetime is longer than the 200-turn wait limit after which the locate ticker
     * gives up on a destination chunk.
     */
    private static final class_3230<class_1923> PROGRESSIVE_DESTINATION_CHUNK_TICKET = class_3230.method_20628(
        "norsario_progressive_destination",
        Comparator.comparingLong(class_1923::method_8324),
        220
    );
    /**
     * Glow countdowns keyed first by world key, then by entity UUID. scheduleAmbushGlow writes
     * entries; the glow ticker decrements them, applies the effect at zero, and removes a
     * per-world map once it is empty.
     */
    private static final Map<class_5321<class_1937>, Map<UUID, PendingAmbushGlow>> PENDING_AMBUSH_GLOW = new HashMap<>();
    /**
     * locateStructure results keyed by world, structure, 16-block origin cell, radius in chunks,
     * and whether predictions were allowed. Only present positions are ever stored. A cached
     * position outside the caller's effective radius is removed on read. The map has no size limit
     * and is emptied only by clearStructureLocateCaches.
     */
    private static final Map<StructureLocateCacheKey, Optional<class_2338>> STRUCTURE_LOCATE_CACHE = new HashMap<>();
    /**
     * Nearest predicted position per world, structure, origin chunk and radius, written by
     * locateNearestPredictedStructureCandidate. Unlike STRUCTURE_LOCATE_CACHE it also stores empty
     * results, so a region walk that found nothing is not repeated for the same key.
     */
    private static final Map<PredictedStructureCacheKey, Optional<class_2338>> PREDICTED_STRUCTURE_CACHE = new HashMap<>();
    /**
     * Least-recently-used cache of locateStructureVanillaBounded results, keyed by origin chunk.
     * The third constructor argument, true, orders entries by access, so eviction removes the
     * entry unused longest. Empty results are cached as well.
     */
    private static final Map<BoundedStructureLocateCacheKey, Optional<LocatedStructure>> BOUNDED_STRUCTURE_LOCATE_CACHE =
        new LinkedHashMap<>(256, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<BoundedStructureLocateCacheKey, Optional<LocatedStructure>> eldest) {
                return size() > MAX_BOUNDED_STRUCTURE_LOCATE_CACHE_ENTRIES;
            }
        };
    /**
     * Predicted structure position per placement region. The key holds the world, the placement
     * seed, the placement and its sorted structure group, but no search origin. Regions computed
     * for one search are therefore reused by every later search that walks the same regions,
     * whichever player started it.
     */
    private static final Map<ProgressiveRegionLocateCacheKey, Optional<LocatedStructure>> PROGRESSIVE_REGION_LOCATE_CACHE =
        new LinkedHashMap<>(1024, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<ProgressiveRegionLocateCacheKey, Optional<LocatedStructure>> eldest) {
                return size() > MAX_PROGRESSIVE_REGION_LOCATE_CACHE_ENTRIES;
            }
        };
    /**
     * Queued structure searches, one per player, quest and giver. Iteration order is the order in
     * which the locate ticker serves them. rotatePendingLocate moves an entry to the end each time
     * it gets the search step, which gives round-robin turns across players and quests.
     */
    private static final Map<PendingThreatLocateKey, PendingThreatLocate> PENDING_THREAT_LOCATES = new LinkedHashMap<>();
    /**
     * Maps a player UUID to the ticks left before resumeProgressiveStructureLocates runs for that
     * reconnected player. scheduleProgressiveStructureLocateResume fills it with 20, and the
     * locate ticker counts it down before doing any search work.
     */
    private static final Map<UUID, Integer> PENDING_RECONNECT_LOCATE_RESUMES = new HashMap<>();
    private static final class_2960 MINESHAFT_STRUCTURE_ID = class_2960.method_60655("minecraft", "mineshaft");
    private static final class_2960 MINESHAFT_MESA_STRUCTURE_ID = class_2960.method_60655("minecraft", "mineshaft_mesa");
    /**
     * Both mineshaft variants. expandStructureIds maps either id to this whole list, so a quest
     * that asks for one variant also accepts the other.
     */
    private static final List<class_2960> MINESHAFT_STRUCTURE_IDS = List.of(
        MINESHAFT_STRUCTURE_ID,
        MINESHAFT_MESA_STRUCTURE_ID
    );
    private static final class_2960 VILLAGES_STRUCTURE_ID = class_2960.method_60655("minecraft", "villages");
    private static final class_2960 RUINED_PORTALS_STRUCTURE_ID = class_2960.method_60655("minecraft", "ruined_portals");
    /**
     * Concrete village ids that the group id VILLAGES_STRUCTURE_ID expands to in
     * expandStructureIds, in the order getStructureEntries adds them.
     */
    private static final List<class_2960> VILLAGE_STRUCTURE_IDS = List.of(
        class_2960.method_60655("minecraft", "village_desert"),
        class_2960.method_60655("minecraft", "village_plains"),
        class_2960.method_60655("minecraft", "village_savanna"),
        class_2960.method_60655("minecraft", "village_snowy"),
        class_2960.method_60655("minecraft", "village_taiga")
    );
    /**
     * Ruined portal variants. The group id and every member id all expand to this full list.
     */
    private static final List<class_2960> RUINED_PORTAL_STRUCTURE_IDS = List.of(
        class_2960.method_60655("minecraft", "ruined_portal"),
        class_2960.method_60655("minecraft", "ruined_portal_desert"),
        class_2960.method_60655("minecraft", "ruined_portal_jungle"),
        class_2960.method_60655("minecraft", "ruined_portal_swamp"),
        class_2960.method_60655("minecraft", "ruined_portal_mountain"),
        class_2960.method_60655("minecraft", "ruined_portal_ocean")
    );
    /**
     * Maps a requested vanilla structure id to an id in another namespace.
     * resolvePreferredStructureIds switches to the replacement only when the registry holds it as
     * an entry or a tag, and getStructureEntries then skips the tag of the requested id. Both
     * mineshaft ids map to the same replacement.
     */
    private static final Map<class_2960, class_2960> YUNGS_STRUCTURE_REPLACEMENTS = Map.ofEntries(
        Map.entry(class_2960.method_60655("minecraft", "fortress"), class_2960.method_60655("betterfortresses", "fortress")),
        Map.entry(class_2960.method_60655("minecraft", "desert_pyramid"), class_2960.method_60655("betterdeserttemples", "desert_temple")),
        Map.entry(class_2960.method_60655("minecraft", "jungle_pyramid"), class_2960.method_60655("betterjungletemples", "jungle_temple")),
        Map.entry(class_2960.method_60655("minecraft", "monument"), class_2960.method_60655("betteroceanmonuments", "ocean_monument")),
        Map.entry(class_2960.method_60655("minecraft", "stronghold"), class_2960.method_60655("betterstrongholds", "stronghold")),
        Map.entry(class_2960.method_60655("minecraft", "swamp_hut"), class_2960.method_60655("betterwitchhuts", "witch_hut")),
        Map.entry(MINESHAFT_STRUCTURE_ID, class_2960.method_60655("bettermineshafts", "better_mineshafts")),
        Map.entry(MINESHAFT_MESA_STRUCTURE_ID, class_2960.method_60655("bettermineshafts", "better_mineshafts"))
    );
    /**
     * Registration guards: each handler is registered on first need and never again. No code path
     * sets these flags back to false, including server stop.
     */
    private static boolean ambushGlowTickerRegistered = false;
    private static boolean progressiveThreatLocateTickerRegistered = false;
    private static boolean progressiveThreatLocateLifecycleRegistered = false;
    /**
     * Number of ticks during which the locate ticker skips all searching. It is set by
     * progressiveLocateCooldownTicks after a search step takes 150 ms or more, and reset to zero
     * on server stop or when method_16043 reports true.
     */
    private static int progressiveThreatLocateGlobalCooldownTicks = 0;

    private QuestThreatTargetSpawner() {
    }

    /**
     * Moves quest tracking from a mob to the mob it converted into. Every online player's quests
     * are asked to swap previousUuid for the new mob's UUID and position. Only progress entries
     * that report a change are synced to their client. Any null argument makes the call do
     * nothing.
     */
    public static void replaceConvertedThreatTarget(class_3218 world, java.util.UUID previousUuid, class_1308 convertedMob) {
        if (world == null || previousUuid == null || convertedMob == null) {
            return;
        }

        java.util.UUID replacementUuid = convertedMob.method_5667();
        class_2338 replacementPos = convertedMob.method_24515();
        for (class_3222 player : world.method_8503().method_3760().method_14571()) {
            if (!(player instanceof QuestPlayer questPlayer)) {
                continue;
            }
            for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
                if (progress != null && progress.replaceThreatTargetUuid(previousUuid, replacementUuid, replacementPos)) {
                    QuestNetworking.syncQuestToClient(player, progress);
                }
            }
        }
    }

    /**
     * Flags quests whose structures no world can resolve. For each quest it gathers the structure
     * ids of objectives, threat targets and the policy fallback; an id counts as registered once
     * getStructureEntries returns entries in any world. A quest with two missing ids is logged
     * twice but added to the set once. The finished set replaces the manager's list.
     */
    public static void validateQuestStructures(MinecraftServer server) {
        if (server == null) {
            return;
        }

        Set<class_2960> unavailable = new HashSet<>();
        for (QuestDefinition quest : QuestManager.INSTANCE.getAllQuests()) {
            Set<class_2960> structureIds = new HashSet<>();
            for (QuestObjective objective : quest.allObjectives()) {
                if (objective != null && objective.getStructureId() != null) {
                    structureIds.add(objective.getStructureId());
                }
            }
            for (QuestThreatTargetData target : quest.allThreatTargets()) {
                if (target != null && target.getStructureId() != null) {
                    structureIds.add(target.getStructureId());
                }
            }
            if (quest.structureSearchPolicy().fallbackStructureId() != null) {
                structureIds.add(quest.structureSearchPolicy().fallbackStructureId());
            }

            for (class_2960 structureId : structureIds) {
                boolean registered = false;
                for (class_3218 world : server.method_3738()) {
                    if (!getStructureEntries(world, structureId).isEmpty()) {
                        registered = true;
                        break;
                    }
                }
                if (!registered) {
                    unavailable.add(quest.id());
                    Norsario.LOGGER.error(
                        "Quest {} disabled from random offers: structure {} is not registered in any server world.",
                        quest.id(),
                        structureId
                    );
                }
            }
        }

        QuestManager.INSTANCE.setUnavailableStructureQuests(unavailable);
        Norsario.LOGGER.info("Quest structure validation complete: {} quest(s) unavailable.", unavailable.size());
    }

    /**
     * Decides where the current stage's threat targets go, then spawns them now or queues a
     * progressive search. Returns false only for missing input or a failed spawn. True covers:
     * nothing to do, search queued (including an unregistered structure whose failure was already
     * reported), and position stored without spawning.
     */
    public static boolean prepareThreatTarget(class_3222 player,
                                              class_3218 world,
                                              QuestDefinition quest,
                                              java.util.UUID questGiverUuid,
                                              PlayerQuestProgress progress,
                                              class_2338 fallbackPos,
                                              class_2338 playerPos) {
        // A quest whose threatTarget() is null aborts here, even if allThreatTargets() holds
        // targets for the current stage.
        if (world == null || quest == null || quest.threatTarget() == null || questGiverUuid == null || progress == null) {
            Norsario.LOGGER.warn(
                "Quest threat prepare aborted: world={}, quest={}, has_primary_threat={}, giver_uuid={}, progress={}.",
                world != null,
                quest == null ? null : quest.id(),
                quest != null && quest.threatTarget() != null,
                questGiverUuid,
                progress != null
            );
            return false;
        }

        // Only targets of the current objective stage take part, kept in allThreatTargets() order.
        // The first becomes the primary target, and its flags choose the position for the whole
        // group.
        List<QuestThreatTargetData> targetDatas = new ArrayList<>();
        for (QuestThreatTargetData targetData : quest.allThreatTargets()) {
            if (targetData != null && targetData.getStage() == progress.getCurrentObjectiveStage()) {
                targetDatas.add(targetData);
            }
        }
        if (targetDatas.isEmpty()) {
            Norsario.LOGGER.debug(
                "Quest threat prepare skipped for {}: no threat target for stage {}.",
                quest.id(),
                progress.getCurrentObjectiveStage()
            );
            // Returning true lets the caller treat a stage without threats as prepared.
            return true;
        }

        QuestThreatTargetData primaryTargetData = targetDatas.get(0);
        // Structure searches start at the player's position when known, and at fallbackPos
        // otherwise.
        class_2338 structureSearchOrigin = playerPos == null ? fallbackPos : playerPos;

        Norsario.LOGGER.debug(
            "Quest threat prepare start: quest={}, stage={}, targets={}, entity={}, structure={}, search_radius={}, spawn_on_accept={}, spawn_origin[player={},giver={},target={}], spawn_radius[min={},max={}], fallback_pos={}, player_pos={}, existing_target_pos={}, existing_target_uuids={}.",
            quest.id(),
            progress.getCurrentObjectiveStage(),
            targetDatas.size(),
            primaryTargetData.getEntityId(),
            primaryTargetData.getStructureId(),
            primaryTargetData.getSearchRadius(),
            primaryTargetData.shouldSpawnOnAccept(),
            primaryTargetData.shouldSpawnNearPlayer(),
            primaryTargetData.shouldSpawnNearQuestGiver(),
            primaryTargetData.shouldSpawnNearQuestTarget(),
            primaryTargetData.getSpawnMinRadius(),
            primaryTargetData.getSpawnMaxRadius(),
            fallbackPos,
            playerPos,
            progress.getThreatTargetPos(),
            progress.getThreatTargetUuids().size()
        );

        // Position cascade driven by the primary target's flags. Near player uses the player's
        // position, or fallbackPos when that is null; near giver uses fallbackPos; near quest
        // target uses getQuestTargetSpawnOrigin; no structure uses player-or-fallback. A
        // structured target gets a position here only when the player already stands inside the
        // structure, via findLocalStructureAnchor; null means a search is needed.
        class_2338 targetPos = primaryTargetData.shouldSpawnNearPlayer()
            ? (playerPos == null ? fallbackPos : playerPos)
            : primaryTargetData.shouldSpawnNearQuestGiver()
                ? fallbackPos
                : primaryTargetData.shouldSpawnNearQuestTarget()
                    ? getQuestTargetSpawnOrigin(progress, fallbackPos, playerPos)
                    : !primaryTargetData.hasStructure()
                        ? playerPos == null ? fallbackPos : playerPos
                        : playerPos != null && isInsideStructure(world, primaryTargetData.getStructureId(), playerPos)
                            ? findLocalStructureAnchor(world, primaryTargetData.getStructureId(), playerPos)
                            : null;
        // A structure position found too close to where the search starts is discarded, so the
        // progressive search looks farther out. Example: min distance 200 and a local anchor 150
        // blocks from the player. Since 150² ≤ 200², targetPos becomes null and the locate is
        // queued.
        if (targetPos != null
            && primaryTargetData.hasStructure()
            && primaryTargetData.getMinStructureDistance() > 0
            && isWithinHorizontalDistance(targetPos, structureSearchOrigin, primaryTargetData.getMinStructureDistance())) {
            Norsario.LOGGER.debug(
                "Quest threat ignored local structure inside minimum distance: quest={}, structure={}, target_pos={}, origin={}, min_distance={}.",
                quest.id(),
                primaryTargetData.getStructureId(),
                targetPos,
                structureSearchOrigin,
                primaryTargetData.getMinStructureDistance()
            );
            targetPos = null;
        }
        // Any structured target still without a position goes to the progressive locate. This also
        // catches the near-giver case when fallbackPos is null.
        if (targetPos == null && primaryTargetData.hasStructure()) {
            Norsario.LOGGER.debug(
                "Quest threat scheduling progressive locate: quest={}, structure={}, origin={}, radius={}, min_distance={}.",
                quest.id(),
                primaryTargetData.getStructureId(),
                structureSearchOrigin,
                primaryTargetData.getSearchRadius(),
                primaryTargetData.getMinStructureDistance()
            );
            return scheduleProgressiveThreatLocate(player, world, quest, questGiverUuid, progress, targetDatas, primaryTargetData, structureSearchOrigin);
        }
        // Only unstructured targets reach this point without a position, for example
        // spawn-near-giver with a null fallbackPos. They fall back to world.method_43126().
        if (targetPos == null) {
            targetPos = world.method_43126();
            Norsario.LOGGER.warn("Quest threat prepare using world spawn fallback: quest={}, target_pos={}.", quest.id(), targetPos);
        }

        progress.setThreatTargetPos(targetPos);
        // The position is now settled, so any queued search for this player and quest is
        // cancelled. Left running, that search would overwrite the threat target position on a
        // later success.
        cancelPendingThreatLocates(player.method_5667(), quest.id());
        forceAmbushArea(world, targetPos, AMBUSH_FORCE_LOAD_TICKS);
        Norsario.LOGGER.debug(
            "Quest threat prepared target position: quest={}, target_pos={}, spawn_on_accept={}.",
            quest.id(),
            targetPos,
            primaryTargetData.shouldSpawnOnAccept()
        );
        // With spawn-on-accept off, only the position is stored; no mob is created in this method.
        if (!primaryTargetData.shouldSpawnOnAccept()) {
            return true;
        }
        return spawnPreparedThreatTargets(world, quest, questGiverUuid, progress, targetDatas, targetPos);
    }

    /**
     * Returns the stored threat position at the player's height, so a spawn near an earlier target
     * is tried at the player's level. Example: stored (100, 40, -20) and player at y 70 give (100,
     * 70, -20). Without a stored position it picks the player's position, or fallbackPos when that
     * is null.
     */
    private static class_2338 getQuestTargetSpawnOrigin(PlayerQuestProgress progress, class_2338 fallbackPos, class_2338 playerPos) {
        class_2338 targetPos = progress == null ? null : progress.getThreatTargetPos();
        if (targetPos == null) {
            return playerPos == null ? fallbackPos : playerPos;
        }
        if (playerPos == null) {
            return targetPos;
        }
        return new class_2338(targetPos.method_10263(), playerPos.method_10264(), targetPos.method_10260());
    }

    /**
     * Key for STRUCTURE_LOCATE_CACHE. Origins are bucketed by floorDiv 16, so x = -1 and x = -16
     * share cell -1 while x = 0 starts cell 0. allowPredictedCandidate is part of the key, so
     * callers that reject predicted positions never read one cached by callers that accept them.
     */
    private record StructureLocateCacheKey(
        class_5321<class_1937> worldKey,
        class_2960 structureId,
        int originGridX,
        int originGridZ,
        int searchRadiusChunks,
        boolean allowPredictedCandidate
    ) {
    }

    /**
     * Key for PREDICTED_STRUCTURE_CACHE: the origin's chunk coordinates and the radius in chunks.
     */
    private record PredictedStructureCacheKey(
        class_5321<class_1937> worldKey,
        class_2960 structureId,
        int originChunkX,
        int originChunkZ,
        int searchRadiusChunks
    ) {
    }

    /**
     * Key for BOUNDED_STRUCTURE_LOCATE_CACHE. Origin coordinates are block >> 4, so every origin
     * in the same chunk shares one entry.
     */
    private record BoundedStructureLocateCacheKey(
        class_5321<class_1937> worldKey,
        class_2960 structureId,
        int originChunkX,
        int originChunkZ,
        int searchRadiusChunks
    ) {
    }

    /**
     * A search hit: the id of the structure entry that matched (or the requested id when no entry
     * can be named) and the position reported for it.
     */
    private record LocatedStructure(class_2960 structureId, class_2338 pos) {
    }

    /**
     * Key for PROGRESSIVE_REGION_LOCATE_CACHE. regionX and regionZ are in units of the placement's
     * spacing, not chunks or blocks.
     */
    private record ProgressiveRegionLocateCacheKey(
        class_5321<class_1937> worldKey,
        long structureSeed,
        class_6872 placement,
        List<class_2960> structureGroup,
        int regionX,
        int regionZ
    ) {
    }

    /**
     * One random-spread placement to walk in a progressive search: the structure entries that
     * share it, their sorted ids, the region holding the origin, and how many rings of regions to
     * visit.
     */
    private record ProgressiveCandidatePlacement(
        List<class_6880.class_6883<class_3195>> structureEntries,
        List<class_2960> structureGroup,
        class_6872 placement,
        int originRegionX,
        int originRegionZ,
        int radiusRegions
    ) {
    }

    /**
     * Region coordinates in spacing units of one placement. Region (2, -1) with spacing 32 covers
     * chunks 64..95 in x and -32..-1 in z.
     */
    private record CandidateRegion(int x, int z) {
    }

    /**
     * Walk state for one placement. ring is the current square ring of regions around the origin
     * region (0 is the origin region itself), and perimeterIndex is the next cell on that ring.
     * exhausted is set once the ring passes radiusRegions.
     */
    private static final class ProgressivePlacementCursor {
        private final ProgressiveCandidatePlacement search;
        private int ring;
        private int perimeterIndex;
        private boolean exhausted;

        private ProgressivePlacementCursor(ProgressiveCandidatePlacement search) {
            this.search = search;
        }
    }

    /**
     * Incremental producer of predicted destinations. Placements are served round-robin. Regions
     * found during a round are staged, and published to candidates nearest first only after every
     * unfinished placement has completed the same ring. The counters feed
     * logProgressiveRegionCacheStats.
     */
    private static final class ProgressiveDestinationCandidateBuilder {
        private final class_3218 world;
        private final class_2960 structureId;
        private final class_2338 origin;
        private final int searchRadiusBlocks;
        private final List<ProgressivePlacementCursor> placements;
        /**
         * Published candidates. PendingThreatLocate keeps this same list as destinationCandidates,
         * so publishing appends straight into the search queue, and the ticker may clear it once
         * it has consumed it.
         */
        private final List<LocatedStructure> candidates = new ArrayList<>();
        private final List<LocatedStructure> stagedCandidates = new ArrayList<>();
        /**
         * Packed positions already staged, so two placements predicting the same spot yield one
         * candidate.
         */
        private final Set<Long> seenPositions = new HashSet<>();
        private int placementIndex;
        /**
         * remainingPlacements counts cursors not yet exhausted. placementsLeftInRound counts
         * cursors that still have to finish the current ring before staged candidates are
         * published.
         */
        private int remainingPlacements;
        private int placementsLeftInRound;
        private long cachePositiveHits;
        private long cacheNegativeHits;
        private long cacheMisses;
        private long cacheEvictions;
        private long directCandidateNanos;

        private ProgressiveDestinationCandidateBuilder(
            class_3218 world,
            class_2960 structureId,
            class_2338 origin,
            int searchRadiusBlocks,
            List<ProgressiveCandidatePlacement> placements
        ) {
            this.world = world;
            this.structureId = structureId;
            this.origin = origin;
            this.searchRadiusBlocks = searchRadiusBlocks;
            // Each placement gets its own cursor, in the order the placements were grouped.
            this.placements = placements.stream().map(ProgressivePlacementCursor::new).toList();
            this.remainingPlacements = placements.size();
            this.placementsLeftInRound = placements.size();
        }
    }

    /**
     * The giver UUID is part of the key, yet cancellation and lookups elsewhere match on player
     * and quest only.
     */
    private record PendingThreatLocateKey(java.util.UUID playerUuid, class_2960 questId, java.util.UUID questGiverUuid) {
    }

    /**
     * All state of one queued search. An empty targetDatas marks a destination-only search, which
     * records a position without spawning. structureId and maxRadiusBlocks change when
     * handleExhaustedStructureLocate switches to the fallback structure or widens the radius.
     * searchIndex runs through destinationCandidates first and then searchOrigins.
     */
    private static final class PendingThreatLocate {
        private final class_3222 player;
        private final QuestDefinition quest;
        private final java.util.UUID questGiverUuid;
        private final PlayerQuestProgress progress;
        private final List<QuestThreatTargetData> targetDatas;
        private class_2960 structureId;
        private final class_2338 fallbackPos;
        private List<class_2338> searchOrigins;
        private List<LocatedStructure> destinationCandidates;
        private ProgressiveDestinationCandidateBuilder destinationCandidateBuilder;
        private int maxRadiusBlocks;
        private final int minDistanceBlocks;
        private final boolean allowPredictedCandidate;
        /**
         * Packed positions of candidates rejected after resolution. They are kept across radius
         * expansions and cleared only when the structure changes.
         */
        private final Set<Long> rejectedCandidatePositions = new HashSet<>();
        /**
         * Packed positions already tried in the current pass. Cleared on every restart, so a wider
         * search can revisit them.
         */
        private final Set<Long> seenLocatedPositions = new HashSet<>();
        private int rejectedCandidateCount;
        private int searchIndex;
        /**
         * Candidate parked while its chunk loads, together with the load future and the number of
         * ticker turns spent waiting.
         */
        private LocatedStructure locatedCandidateAwaitingChunk;
        private CompletableFuture<class_9259<class_2791>> awaitingChunkFuture;
        private int awaitingChunkTicks;
        private int expansionCount;
        private boolean fallbackStructureTried;
        /**
         * Resolved position of the last rejected candidate. The SPAWN_NEAR_STRUCTURE policy mode
         * falls back to it once the search is exhausted.
         */
        private class_2338 lastRejectedResolvedPos;

        private PendingThreatLocate(
            class_3222 player,
            QuestDefinition quest,
            java.util.UUID questGiverUuid,
            PlayerQuestProgress progress,
            List<QuestThreatTargetData> targetDatas,
            class_2960 structureId,
            class_2338 fallbackPos,
            List<class_2338> searchOrigins,
            ProgressiveDestinationCandidateBuilder destinationCandidateBuilder,
            int maxRadiusBlocks,
            int minDistanceBlocks,
            boolean allowPredictedCandidate
        ) {
            this.player = player;
            this.quest = quest;
            this.questGiverUuid = questGiverUuid;
            this.progress = progress;
            this.targetDatas = targetDatas;
            this.structureId = structureId;
            this.fallbackPos = fallbackPos;
            this.searchOrigins = searchOrigins;
            this.destinationCandidateBuilder = destinationCandidateBuilder;
            // Aliases the builder's candidate list, so candidates published later show up here
            // without copying.
            this.destinationCandidates = destinationCandidateBuilder == null
                ? List.of()
                : destinationCandidateBuilder.candidates;
            this.maxRadiusBlocks = maxRadiusBlocks;
            // A negative minimum is clamped to 0, which turns off the minimum-distance check in
            // the ticker.
            this.minDistanceBlocks = Math.max(0, minDistanceBlocks);
            this.allowPredictedCandidate = allowPredictedCandidate;
        }
    }

    /**
     * Ticks left before the glow is applied to one entity.
     */
    private static final class PendingAmbushGlow {
        private int ticksLeft;

        private PendingAmbushGlow(int ticksLeft) {
            this.ticksLeft = ticksLeft;
        }
    }

    /**
     * Spawns every target of the stage around targetPos as one unit. Up to four passes retry the
     * targets that failed, each pass with a different spawn index so the origins rotate. The first
     * mob spawned becomes the primary target. If any target is still missing after the fourth
     * pass, every mob spawned in this call is discarded and false is returned.
     */
    private static boolean spawnPreparedThreatTargets(class_3218 world, QuestDefinition quest, UUID questGiverUuid,
                                                      PlayerQuestProgress progress, List<QuestThreatTargetData> targetDatas,
                                                      class_2338 targetPos) {
        QuestThreatTargetData firstTarget = targetDatas == null || targetDatas.isEmpty() ? null : targetDatas.get(0);
        // A structured target with a minimum distance is refused when targetPos lies within that
        // distance of the quest giver. Example: min 100, giver at (0, 0), target at (60, 80).
        // Since 100² ≤ 100², nothing spawns.
        if (firstTarget != null && firstTarget.hasStructure()
            && firstTarget.getMinStructureDistance() > 0
            && progress.getQuestGiverPos() != null
            && isWithinHorizontalDistance(targetPos, progress.getQuestGiverPos(), firstTarget.getMinStructureDistance())) {
            Norsario.LOGGER.warn("Quest {} refused to spawn structured target at {} because it is within {} blocks of giver {}.",
                quest.id(), targetPos, firstTarget.getMinStructureDistance(), progress.getQuestGiverPos());
            return false;
        }

        boolean[] spawnedTargets = new boolean[targetDatas.size()];
        List<class_1308> spawnedMobs = new ArrayList<>();
        int spawnedCount = 0;
        for (int pass = 0; pass < 4 && spawnedCount < targetDatas.size(); pass++) {
            for (int i = 0; i < targetDatas.size(); i++) {
                if (spawnedTargets[i]) {
                    continue;
                }

                QuestThreatTargetData targetData = targetDatas.get(i);
                // Structure-bound targets are checked against the concrete variant found at
                // targetPos. Targets placed near the quest target get no structure constraint.
                class_2960 spawnStructureId = targetData.hasStructure() && !targetData.shouldSpawnNearQuestTarget()
                    ? resolveSpawnStructureId(world, targetData.getStructureId(), targetPos)
                    : null;
                // The spawn index folds in the pass. Three targets, pass 2, index 1 give 1 + 2 × 3
                // = 7, which shifts the first offset in buildThreatSpawnOrigins and the ring start
                // in addThreatSpawnRingOrigins.
                int spawnIndex = i + (pass * targetDatas.size());
                Norsario.LOGGER.debug("Quest threat spawn attempt: quest={}, pass={}, target_index={}, entity={}, target_pos={}, requested_structure={}, spawn_structure={}.",
                    quest.id(), pass, i, targetData.getEntityId(), targetPos, targetData.getStructureId(), spawnStructureId);
                class_1308 mob = spawnThreatTarget(world, quest, questGiverUuid, targetData, targetPos,
                    spawnStructureId, spawnIndex);
                if (mob == null) {
                    if (pass == 3) {
                        Norsario.LOGGER.warn("Quest {} failed to spawn threat target {}.", quest.id(), targetData.getEntityId());
                    }
                    continue;
                }

                progress.addThreatTargetUuid(mob.method_5667());
                progress.setThreatTargetPosition(mob.method_5667(), mob.method_24515());
                // The entity returned by method_5854 is registered along with the mob, so it is
                // tracked and, on rollback, removed with it.
                if (mob.method_5854() != null) {
                    progress.addThreatTargetUuid(mob.method_5854().method_5667());
                    progress.setThreatTargetPosition(mob.method_5854().method_5667(), mob.method_5854().method_24515());
                }
                spawnedMobs.add(mob);
                // Only the first successful mob sets the primary UUID and the recorded threat
                // position.
                if (spawnedCount == 0) {
                    progress.setThreatTargetUuid(mob.method_5667());
                    progress.setThreatTargetPos(mob.method_24515());
                }
                if (targetData.shouldGlow()) {
                    // Targets marked to glow get the effect 600 ticks later, through the shared
                    // glow ticker.
                    scheduleAmbushGlow(world, mob.method_5667(), 600);
                }
                Norsario.LOGGER.debug("Quest threat spawned: quest={}, entity={}, uuid={}, pos={}, total_registered={}.",
                    quest.id(), targetData.getEntityId(), mob.method_5667(), mob.method_24515(),
                    progress.getThreatTargetUuids().size());
                spawnedTargets[i] = true;
                spawnedCount++;
            }
        }

        if (spawnedCount < targetDatas.size()) {
            // Roll back partial spawns so the preparation fails as a whole.
            for (class_1308 spawnedMob : spawnedMobs) {
                if (spawnedMob == null) {
                    continue;
                }
                progress.removeThreatTargetUuid(spawnedMob.method_5667());
                if (spawnedMob.method_5854() != null) {
                    progress.removeThreatTargetUuid(spawnedMob.method_5854().method_5667());
                    spawnedMob.method_5854().method_31472();
                }
                spawnedMob.method_31472();
            }
            progress.setThreatTargetUuid(null);
            Norsario.LOGGER.error("Quest {} prepared only {}/{} threat target(s); preparation is treated as failed.",
                quest.id(), spawnedCount, targetDatas.size());
            return false;
        }

        return true;
    }

    /**
     * Finds which concrete entry of a possibly grouped id contains targetPos; for example, the
     * villages group id resolves to the variant actually standing there. Falls back to the
     * requested id when no entry contains the position or an input is null.
     */
    private static class_2960 resolveSpawnStructureId(class_3218 world, class_2960 requestedStructureId, class_2338 targetPos) {
        if (world == null || requestedStructureId == null || targetPos == null) {
            return requestedStructureId;
        }

        for (class_6880.class_6883<class_3195> entry : getStructureEntries(world, requestedStructureId)) {
            class_2960 concreteId = entry.method_40230().map(class_5321::method_29177).orElse(null);
            class_5321<class_3195> key = entry.method_40230().orElse(null);
            if (concreteId != null && key != null && isInsideStructure(world, targetPos, key)) {
                return concreteId;
            }
        }
        return requestedStructureId;
    }

    /**
     * Creates one probe mob used only to test positions, then tries each candidate with a freshly
     * created mob until one spawns. A structured spawn that runs out of candidates returns null so
     * the caller can reject that structure. An unstructured spawn goes on to a forced position and
     * finally to forceSpawnThreatTargetFallback.
     */
    private static class_1308 spawnThreatTarget(class_3218 world, QuestDefinition quest, UUID questGiverUuid,
                                                QuestThreatTargetData targetData, class_2338 targetPos,
                                                class_2960 structureId, int targetIndex) {
        class_1297 entity = createEntity(world, targetData.getEntityId());
        if (!(entity instanceof class_1308 mob)) {
            Norsario.LOGGER.warn("Quest {} threat target {} is not a mob.", quest.id(), targetData.getEntityId());
            return null;
        }

        List<class_2338> candidates = findThreatTargetSpawnCandidates(world, targetPos, structureId, targetIndex, mob,
            targetData.getSpawnMinRadius(), targetData.getSpawnMaxRadius(), targetData.shouldSpawnNearQuestTarget());
        Norsario.LOGGER.debug("Quest threat spawn candidates: quest={}, entity={}, target_pos={}, structure={}, count={}, min_radius={}, max_radius={}.",
            quest.id(), targetData.getEntityId(), targetPos, structureId, candidates.size(),
            targetData.getSpawnMinRadius(), targetData.getSpawnMaxRadius());
        for (class_2338 candidate : candidates) {
            // The configured Y offset is applied after a candidate is chosen. The check in
            // spawnThreatTargetMobWithMount therefore judges the shifted position, not the
            // candidate itself.
            class_2338 spawnCandidate = applySpawnYOffset(world, candidate, targetData.getSpawnYOffset());
            class_1308 candidateMob = createThreatTargetMob(world, quest, questGiverUuid, targetData, targetIndex, spawnCandidate);
            if (spawnThreatTargetMobWithMount(world, quest, questGiverUuid, targetData, targetIndex, candidateMob, spawnCandidate)) {
                return candidateMob;
            }
        }

        // Structured spawns never use the forced or fallback paths below, so this method cannot
        // place a structure target through them.
        if (structureId != null) {
            Norsario.LOGGER.warn("Quest {} found no compatible remaining spawn position for threat target {} inside structure {}; rejecting this structure candidate.",
                quest.id(), targetData.getEntityId(), structureId);
            return null;
        }

        class_2338 forcedPos = findForcedSpawnPosInRadius(world, mob, targetPos, null,
            targetData.getSpawnMinRadius(), targetData.getSpawnMaxRadius(), targetIndex, targetData.shouldSpawnNearQuestTarget());
        class_2338 adjustedForcedPos = applySpawnYOffset(world, forcedPos, targetData.getSpawnYOffset());
        class_1308 forcedMob = createThreatTargetMob(world, quest, questGiverUuid, targetData, targetIndex, adjustedForcedPos);
        Norsario.LOGGER.warn("Quest threat trying forced spawn: quest={}, entity={}, forced_pos={}, adjusted_pos={}, structure=null.",
            quest.id(), targetData.getEntityId(), forcedPos, adjustedForcedPos);
        if (spawnThreatTargetMobWithMount(world, quest, questGiverUuid, targetData, targetIndex, forcedMob, adjustedForcedPos)) {
            return forcedMob;
        }

        return forceSpawnThreatTargetFallback(world, quest, questGiverUuid, targetData, targetPos, targetIndex);
    }

    /**
     * Last resort that skips every position check. It walks five positions in order (the target,
     * its surface, a nearby usable surface, world.method_43126() with the offset, and that
     * position's surface) and returns the first mob that method_8649 accepts. Null entries are
     * skipped.
     */
    private static class_1308 forceSpawnThreatTargetFallback(class_3218 world, QuestDefinition quest, UUID questGiverUuid,
                                                             QuestThreatTargetData targetData, class_2338 targetPos,
                                                             int targetIndex) {
        if (world == null || quest == null || targetData == null) {
            return null;
        }

        List<class_2338> fallbackPositions = new ArrayList<>();
        // A null target is replaced by world.method_43126(), so the list still has a starting
        // point.
        class_2338 safeTargetPos = targetPos == null ? world.method_43126() : targetPos;
        fallbackPositions.add(applySpawnYOffset(world, safeTargetPos, targetData.getSpawnYOffset()));
        // toSurfacePos and findUsableSurfacePos go through surfaceAt, which requests full chunks
        // with loading allowed, unlike the loaded-only helpers used in normal placement.
        fallbackPositions.add(applySpawnYOffset(world, toSurfacePos(world, safeTargetPos), targetData.getSpawnYOffset()));
        fallbackPositions.add(applySpawnYOffset(world, findUsableSurfacePos(world, safeTargetPos), targetData.getSpawnYOffset()));
        fallbackPositions.add(applySpawnYOffset(world, world.method_43126(), targetData.getSpawnYOffset()));
        fallbackPositions.add(toSurfacePos(world, world.method_43126()));

        for (class_2338 fallbackPos : fallbackPositions) {
            if (fallbackPos == null) {
                continue;
            }
            class_1308 mob = createThreatTargetMob(world, quest, questGiverUuid, targetData, targetIndex, fallbackPos);
            if (forceSpawnThreatTargetMobWithMount(world, quest, questGiverUuid, targetData, targetIndex, mob, fallbackPos)) {
                Norsario.LOGGER.warn("Quest {} force-spawned threat target {} at fallback position {}.",
                    quest.id(), targetData.getEntityId(), fallbackPos);
                return mob;
            }
        }

        Norsario.LOGGER.error("Quest {} could not force-spawn threat target {} after all fallbacks.", quest.id(), targetData.getEntityId());
        return null;
    }

    /**
     * Shifts a position vertically by spawnYOffset and keeps the result between minY and maxY.
     * Example: y 60 with offset +8 gives 68. A zero offset or null input returns the position
     * unchanged.
     */
    private static class_2338 applySpawnYOffset(class_3218 world, class_2338 spawnPos, int spawnYOffset) {
        if (world == null || spawnPos == null || spawnYOffset == 0) {
            return spawnPos;
        }

        int minY = world.method_31607() + 1;
        int maxY = world.method_31600() - 2;
        int y = class_3532.method_15340(spawnPos.method_10264() + spawnYOffset, minY, maxY);
        return new class_2338(spawnPos.method_10263(), y, spawnPos.method_10260());
    }

    /**
     * Checked spawn: the position must pass the flying or ground rules for the target type before
     * anything is added. With a mount, the mount is added first at its own Y offset. If the mount
     * cannot be created or added, the rider still spawns alone; if the rider fails after the mount
     * was added, the mount is discarded.
     */
    private static boolean spawnThreatTargetMobWithMount(class_3218 world, QuestDefinition quest, UUID questGiverUuid,
                                                         QuestThreatTargetData targetData, int targetIndex, class_1308 mob,
                                                         class_2338 spawnPos) {
        if (world == null || targetData == null || mob == null || spawnPos == null) {
            Norsario.LOGGER.warn("Quest threat spawnEntity skipped: world={}, target_data={}, mob={}, spawn_pos={}.",
                world != null, targetData != null, mob != null, spawnPos);
            return false;
        }

        if (!isUsableThreatSpawnPos(world, mob, spawnPos, targetData.getEntityId())) {
            Norsario.LOGGER.warn("Quest threat spawnEntity rejected unsafe position: entity={}, pos={}, block={}, head_block={}, world={}.",
                targetData.getEntityId(), spawnPos, world.method_8320(spawnPos),
                world.method_8320(spawnPos.method_10084()), world.method_27983().method_29177());
            return false;
        }

        if (!targetData.hasMount()) {
            boolean spawned = world.method_8649(mob);
            if (!spawned) {
                Norsario.LOGGER.warn("Quest threat spawnEntity returned false: entity={}, pos={}, block={}, head_block={}, world={}.",
                    targetData.getEntityId(), spawnPos, world.method_8320(spawnPos),
                    world.method_8320(spawnPos.method_10084()), world.method_27983().method_29177());
            }
            return spawned;
        }

        class_2338 mountSpawnPos = applySpawnYOffset(world, spawnPos, getMountSpawnYOffset(targetData.getMountEntityId()));
        class_1308 mount = createThreatTargetMount(world, quest, questGiverUuid, targetData, targetIndex, mountSpawnPos);
        // Only a mount that was actually created is checked here. A failed mount creation falls
        // through to the rider-only spawn below.
        if (mount != null && !isUsableMountSpawnPos(world, mount, mountSpawnPos, targetData.getMountEntityId())) {
            Norsario.LOGGER.warn("Quest threat mount spawnEntity rejected unsafe position: entity={}, mount={}, pos={}, block={}, head_block={}, world={}.",
                targetData.getEntityId(), targetData.getMountEntityId(), mountSpawnPos,
                world.method_8320(mountSpawnPos), world.method_8320(mountSpawnPos.method_10084()),
                world.method_27983().method_29177());
            return false;
        }
        if (mount == null || !world.method_8649(mount)) {
            return world.method_8649(mob);
        }
        if (!world.method_8649(mob)) {
            mount.method_31472();
            return false;
        }
        // method_5873 runs only after both entities were accepted by method_8649.
        mob.method_5873(mount, true);
        return true;
    }

    /**
     * Unchecked counterpart of spawnThreatTargetMobWithMount, used by the final fallbacks. No
     * position rules apply; the mob is moved onto the block centre, and the same mount ordering
     * and rider-only fallback are kept.
     */
    private static boolean forceSpawnThreatTargetMobWithMount(class_3218 world, QuestDefinition quest, UUID questGiverUuid,
                                                              QuestThreatTargetData targetData, int targetIndex,
                                                              class_1308 mob, class_2338 spawnPos) {
        if (world == null || targetData == null || mob == null || spawnPos == null) {
            return false;
        }

        // Load the chunk fully before placing the mob there.
        world.method_8402(spawnPos.method_10263() >> 4, spawnPos.method_10260() >> 4, class_2806.field_12803, true);
        mob.method_5808(spawnPos.method_10263() + 0.5D, spawnPos.method_10264(), spawnPos.method_10260() + 0.5D,
            mob.method_36454(), mob.method_36455());
        if (!targetData.hasMount()) {
            return world.method_8649(mob);
        }

        class_2338 mountSpawnPos = applySpawnYOffset(world, spawnPos, getMountSpawnYOffset(targetData.getMountEntityId()));
        class_1308 mount = createThreatTargetMount(world, quest, questGiverUuid, targetData, targetIndex, mountSpawnPos);
        if (mount == null) {
            return world.method_8649(mob);
        }
        world.method_8402(mountSpawnPos.method_10263() >> 4, mountSpawnPos.method_10260() >> 4, class_2806.field_12803, true);
        mount.method_5808(mountSpawnPos.method_10263() + 0.5D, mountSpawnPos.method_10264(), mountSpawnPos.method_10260() + 0.5D,
            mount.method_36454(), mount.method_36455());
        if (!world.method_8649(mount)) {
            return world.method_8649(mob);
        }
        if (!world.method_8649(mob)) {
            mount.method_31472();
            return false;
        }
        mob.method_5873(mount, true);
        return true;
    }

    /**
     * Extra height for mounts placed above their rider: 8 blocks for minecraft:ghast, 5 for
     * minecraft:phantom, none otherwise. spawnQuestAmbush repeats the same values inline.
     */
    private static int getMountSpawnYOffset(class_2960 mountEntityId) {
        if (class_2960.method_60655("minecraft", "ghast").equals(mountEntityId)) {
            return 8;
        }
        if (class_2960.method_60655("minecraft", "phantom").equals(mountEntityId)) {
            return 5;
        }
        return 0;
    }

    /**
     * Ground mounts use the normal mob rules. Flying mounts only need a height strictly inside the
     * limits, a loaded chunk, no fluid at the position, and a box free of colliding blocks other
     * than soft cover at feet and head. No floor is required.
     */
    private static boolean isUsableMountSpawnPos(class_3218 world, class_1308 mount, class_2338 pos, class_2960 mountEntityId) {
        if (!isFlyingMount(mountEntityId)) {
            return isUsableSpawnPosForMob(world, mount, pos, null);
        }
        if (world == null || mount == null || pos == null) {
            return false;
        }
        if (pos.method_10264() <= world.method_31607() + 1 || pos.method_10264() >= world.method_31600() - 2) {
            return false;
        }
        if (!isChunkLoaded(world, pos.method_10263(), pos.method_10260())) {
            return false;
        }
        return world.method_8316(pos).method_15769() && isSpawnSpaceClearAllowingSoftBlocks(world, mount, pos);
    }

    /**
     * Same split as isUsableMountSpawnPos, keyed on the threat's own entity id: ghasts and
     * phantoms may spawn in open air.
     */
    private static boolean isUsableThreatSpawnPos(class_3218 world, class_1308 mob, class_2338 pos, class_2960 entityId) {
        if (!isFlyingThreat(entityId)) {
            return isUsableSpawnPosForMob(world, mob, pos, null);
        }
        if (world == null || mob == null || pos == null) {
            return false;
        }
        if (pos.method_10264() <= world.method_31607() + 1 || pos.method_10264() >= world.method_31600() - 2) {
            return false;
        }
        if (!isChunkLoaded(world, pos.method_10263(), pos.method_10260())) {
            return false;
        }
        return world.method_8316(pos).method_15769() && isSpawnSpaceClearAllowingSoftBlocks(world, mob, pos);
    }

    private static boolean isFlyingMount(class_2960 mountEntityId) {
        return class_2960.method_60655("minecraft", "ghast").equals(mountEntityId)
            || class_2960.method_60655("minecraft", "phantom").equals(mountEntityId);
    }

    /**
     * Collects up to 16 checked positions in priority order. First come rotated origins at the
     * target's height; then a structure-based position if nothing was found; then the target
     * column; then surface positions near each origin, unless preferTargetHeightOnly. Each stage
     * is timed for the debug line at the end.
     */
    private static List<class_2338> findThreatTargetSpawnCandidates(class_3218 world, class_2338 targetPos,
                                                                    class_2960 structureId, int targetIndex,
                                                                    class_1308 probeMob, int spawnMinRadius, int spawnMaxRadius,
                                                                    boolean preferTargetHeightOnly) {
        long totalStartedAt = System.nanoTime();
        List<class_2338> candidates = new ArrayList<>();
        int minRadius = Math.max(0, spawnMinRadius);
        int maxRadius = Math.max(minRadius, spawnMaxRadius);
        // Resolving the structure start once lets every later check test piece boxes directly,
        // instead of querying the structure for each block.
        class_3449 structureStart = structureId == null
            ? null
            : findStructureStartForResolution(world, targetPos, structureId);

        long originsStartedAt = System.nanoTime();
        List<class_2338> origins = buildThreatSpawnOrigins(targetPos, minRadius, maxRadius, targetIndex);
        long originsElapsedUs = (System.nanoTime() - originsStartedAt) / 1000L;

        long preferredHeightStartedAt = System.nanoTime();
        for (class_2338 origin : origins) {
            if (candidates.size() >= 16) {
                break;
            }
            addPreferredHeightCandidateIfInRadius(candidates, world, probeMob, targetPos,
                origin, structureId, targetPos.method_10264(), minRadius, maxRadius, structureStart);
        }
        long preferredHeightElapsedUs = (System.nanoTime() - preferredHeightStartedAt) / 1000L;

        long structureStartedAt = System.nanoTime();
        // Only when the height-preserving pass found nothing is the structure searched for any
        // usable block. That block is raised up to 8 blocks if needed, and kept only if it still
        // falls inside the spawn ring.
        if (structureId != null && candidates.isEmpty()) {
            class_2338 candidate = findSpawnPos(world, targetPos, structureId);
            addClearCandidateIfInRadius(candidates, world, probeMob, targetPos, candidate, structureId, minRadius, maxRadius);
        }
        long structureElapsedUs = (System.nanoTime() - structureStartedAt) / 1000L;

        long centerStartedAt = System.nanoTime();
        if (minRadius <= 0 && candidates.size() < 16) {
            addPreferredHeightCandidateIfInRadius(candidates, world, probeMob, targetPos,
                targetPos, structureId, targetPos.method_10264(), minRadius, maxRadius, structureStart);
        }
        long centerElapsedUs = (System.nanoTime() - centerStartedAt) / 1000L;

        long surfaceStartedAt = System.nanoTime();
        // The surface pass reads only loaded chunks, so this stage never requests chunk
        // generation.
        if (!preferTargetHeightOnly && candidates.size() < 16) {
            for (class_2338 origin : origins) {
                if (candidates.size() >= 16) {
                    break;
                }
                class_2338 surface = findUsableSurfacePosLoadedOnly(world, origin);
                if (surface == null) {
                    continue;
                }
                addPreferredHeightCandidateIfInRadius(candidates, world, probeMob, targetPos,
                    surface, structureId, surface.method_10264(), minRadius, maxRadius, structureStart);
            }
        }
        long surfaceElapsedUs = (System.nanoTime() - surfaceStartedAt) / 1000L;

        Norsario.LOGGER.debug("Quest threat spawn candidate build END: target_pos={}, structure={}, origins={}, candidates={}, origin_us={}, preferred_height_us={}, structure_us={}, center_us={}, surface_us={}, total_us={}.",
            targetPos, structureId, origins.size(), candidates.size(),
            Long.valueOf(originsElapsedUs), Long.valueOf(preferredHeightElapsedUs), Long.valueOf(structureElapsedUs),
            Long.valueOf(centerElapsedUs), Long.valueOf(surfaceElapsedUs), Long.valueOf((System.nanoTime() - totalStartedAt) / 1000L));
        return candidates;
    }

    /**
     * Builds horizontal origins around targetPos, all at its height. The 13 preferred offsets come
     * first, rotated by targetIndex. Then come square rings every 4 blocks from max(1, minRadius)
     * out to maxRadius, plus the outer ring. Every origin must pass the circular radius test, and
     * duplicates are dropped.
     */
    private static List<class_2338> buildThreatSpawnOrigins(class_2338 targetPos, int minRadius, int maxRadius, int targetIndex) {
        List<class_2338> origins = new ArrayList<>();

        int[][] preferredOffsets = new int[][] {
                {0, 0},
                {5, 0},
                {-5, 0},
                {0, 5},
                {0, -5},
                {7, 4},
                {-7, 4},
                {7, -4},
                {-7, -4},
                {10, 0},
                {-10, 0},
                {0, 10},
                {0, -10}
        };

        // Rotation by targetIndex: index 2 starts at {-5, 0}, so targets placed together do not
        // all try the same first offset.
        for (int i = 0; i < preferredOffsets.length; i++) {
            int index = Math.floorMod(targetIndex + i, preferredOffsets.length);
            int[] offset = preferredOffsets[index];
            addThreatSpawnOriginIfInRadius(origins, targetPos, offset[0], offset[1], minRadius, maxRadius);
        }

        // With a maximum of 0, only the target column can pass the radius test, so no rings are
        // built.
        if (maxRadius <= 0) {
            addThreatSpawnOriginIfInRadius(origins, targetPos, 0, 0, minRadius, maxRadius);
            return origins;
        }

        int firstRing = Math.max(1, minRadius);
        // Example: minRadius 0 and maxRadius 10 give rings 1, 5 and 9. Since (10 - 1) mod 4 = 1,
        // ring 10 is added below as well.
        for (int radius = firstRing; radius <= maxRadius; radius += 4) {
            addThreatSpawnRingOrigins(origins, targetPos, radius, minRadius, maxRadius, targetIndex);
        }

        // Always sample the outer edge too, even when the radius is not perfectly divisible by the ring step.
        if (Math.floorMod(maxRadius - firstRing, 4) != 0) {
            addThreatSpawnRingOrigins(origins, targetPos, maxRadius, minRadius, maxRadius, targetIndex);
        }

        return origins;
    }

    /**
     * Samples the perimeter of a square ring every 4 blocks: first the z = ±radius rows across
     * their width, then the x = ±radius columns without their ends. For radius 5 the rows use x =
     * -5, -1, 3 and the columns use z = -1, giving 8 offsets. The circle test later drops corners
     * beyond maxRadius.
     */
    private static void addThreatSpawnRingOrigins(
            List<class_2338> origins,
            class_2338 targetPos,
            int radius,
            int minRadius,
            int maxRadius,
            int targetIndex
    ) {
        List<int[]> offsets = new ArrayList<>();

        for (int xOffset = -radius; xOffset <= radius; xOffset += 4) {
            offsets.add(new int[] {xOffset, -radius});
            offsets.add(new int[] {xOffset, radius});
        }

        for (int zOffset = -radius + 4; zOffset <= radius - 4; zOffset += 4) {
            offsets.add(new int[] {-radius, zOffset});
            offsets.add(new int[] {radius, zOffset});
        }

        if (offsets.isEmpty()) {
            return;
        }

        // The start offset is spread by 7 per target: targetIndex 3 on a ring of 8 offsets starts
        // at 21 mod 8 = 5.
        int start = Math.floorMod(targetIndex * 7, offsets.size());

        for (int i = 0; i < offsets.size(); i++) {
            int index = Math.floorMod(start + i, offsets.size());
            int[] offset = offsets.get(index);
            addThreatSpawnOriginIfInRadius(origins, targetPos, offset[0], offset[1], minRadius, maxRadius);
        }
    }

    /**
     * Adds targetPos shifted by the offset if its horizontal distance lies within [minRadius,
     * maxRadius]. The list check keeps origins unique, at a cost linear in the list size.
     */
    private static void addThreatSpawnOriginIfInRadius(
            List<class_2338> origins,
            class_2338 targetPos,
            int xOffset,
            int zOffset,
            int minRadius,
            int maxRadius
    ) {
        if (!isOffsetInSpawnRadius(xOffset, zOffset, minRadius, maxRadius)) {
            return;
        }

        class_2338 origin = targetPos.method_10069(xOffset, 0, zOffset);
        if (!origins.contains(origin)) {
            origins.add(origin);
        }
    }

    /**
     * Raises the candidate up to 8 blocks until it is usable, then keeps it only if it lies inside
     * the spawn ring around center.
     */
    private static void addClearCandidateIfInRadius(
            List<class_2338> candidates,
            class_3218 world,
            class_1308 probeMob,
            class_2338 center,
            class_2338 candidate,
            class_2960 structureId,
            int minRadius,
            int maxRadius
    ) {
        class_2338 clearCandidate = findClearOrRaisedSpawnPos(world, probeMob, candidate, structureId);
        addCandidateIfInRadius(candidates, center, clearCandidate, minRadius, maxRadius);
    }

    private static void addPreferredHeightCandidateIfInRadius(
            List<class_2338> candidates,
            class_3218 world,
            class_1308 probeMob,
            class_2338 center,
            class_2338 horizontalOrigin,
            class_2960 structureId,
            int preferredY,
            int minRadius,
            int maxRadius
    ) {
        addPreferredHeightCandidateIfInRadius(
                candidates,
                world,
                probeMob,
                center,
                horizontalOrigin,
                structureId,
                preferredY,
                minRadius,
                maxRadius,
                null
        );
    }

    /**
     * No second radius check is needed here: findPreferredHeightSpawnPos already skips positions
     * outside the ring around center.
     */
    private static void addPreferredHeightCandidateIfInRadius(
            List<class_2338> candidates,
            class_3218 world,
            class_1308 probeMob,
            class_2338 center,
            class_2338 horizontalOrigin,
            class_2960 structureId,
            int preferredY,
            int minRadius,
            int maxRadius,
            class_3449 structureStart
    ) {
        class_2338 candidate = findPreferredHeightSpawnPos(
                world,
                probeMob,
                horizontalOrigin,
                structureId,
                preferredY,
                center,
                minRadius,
                maxRadius,
                structureStart
        );
        if (candidate != null) {
            candidates.add(candidate);
        }
    }

    private static void addCandidateIfInRadius(List<class_2338> candidates, class_2338 center, class_2338 candidate, int minRadius, int maxRadius) {
        if (candidate == null || !isBlockPosInSpawnRadius(candidate, center, minRadius, maxRadius)) {
            return;
        }

        candidates.add(candidate);
    }

    /**
     * Euclidean horizontal distance with both bounds inclusive. Example: offset (7, 4) is about
     * 8.06 away, so it lies inside an 8..10 ring but outside a 0..8 one.
     */
    private static boolean isOffsetInSpawnRadius(int xOffset, int zOffset, int minRadius, int maxRadius) {
        double distance = Math.sqrt((double) xOffset * xOffset + (double) zOffset * zOffset);
        return distance >= minRadius && distance <= maxRadius;
    }

    private static boolean isBlockPosInSpawnRadius(class_2338 pos, class_2338 center, int minRadius, int maxRadius) {
        if (pos == null || center == null) {
            return false;
        }

        int xOffset = pos.method_10263() - center.method_10263();
        int zOffset = pos.method_10260() - center.method_10260();
        return isOffsetInSpawnRadius(xOffset, zOffset, minRadius, maxRadius);
    }

    /**
     * Looks for a spawn position in stages and, if all of them fail, returns an unchecked position
     * so the caller still has somewhere to try. With both radii at zero it returns a point 2 to 5
     * blocks above the target; targetIndex 5 gives 2 + 5 mod 4 = 3 blocks up.
     */
    private static class_2338 findForcedSpawnPosInRadius(
            class_3218 world,
            class_1308 probeMob,
            class_2338 targetPos,
            class_2960 structureId,
            int spawnMinRadius,
            int spawnMaxRadius,
            int targetIndex,
            boolean preferTargetHeightOnly
    ) {
        if (world == null || targetPos == null) {
            return targetPos;
        }

        int minRadius = Math.max(0, spawnMinRadius);
        int maxRadius = Math.max(minRadius, spawnMaxRadius);

        if (minRadius <= 0 && maxRadius <= 0) {
            return targetPos.method_10086(2 + Math.floorMod(targetIndex, 4));
        }

        List<class_2338> origins = buildThreatSpawnOrigins(targetPos, minRadius, maxRadius, targetIndex);

        for (class_2338 origin : origins) {
            class_2338 candidate = findPreferredHeightSpawnPos(world, probeMob, origin, structureId, targetPos.method_10264(), targetPos, minRadius, maxRadius);
            if (candidate != null) {
                return candidate;
            }
        }

        if (structureId != null) {
            for (class_2338 origin : origins) {
                class_2338 structureSpawn = findSpawnPos(world, origin, structureId);
                class_2338 clearSpawn = findClearOrRaisedSpawnPos(world, probeMob, structureSpawn, structureId);
                if (clearSpawn != null && isBlockPosInSpawnRadius(clearSpawn, targetPos, minRadius, maxRadius)) {
                    return clearSpawn;
                }
            }
        }

        if (!preferTargetHeightOnly) {
            for (class_2338 origin : origins) {
                class_2338 fallbackSurface = findUsableSurfacePosLoadedOnly(world, origin);
                if (fallbackSurface == null) {
                    continue;
                }

                class_2338 candidate = findPreferredHeightSpawnPos(world, probeMob, fallbackSurface, structureId, fallbackSurface.method_10264(), targetPos, minRadius, maxRadius);
                if (candidate != null) {
                    return candidate;
                }
            }
        }

        // The final answer is not validated: an origin chosen by targetIndex at the target's
        // height, or the target itself when no origin passed the radius test.
        class_2338 horizontalPos = origins.isEmpty() ? targetPos : origins.get(Math.floorMod(targetIndex, origins.size()));
        return new class_2338(horizontalPos.method_10263(), targetPos.method_10264(), horizontalPos.method_10260());
    }

    private static class_2338 findPreferredHeightSpawnPos(
            class_3218 world,
            class_1308 mob,
            class_2338 horizontalOrigin,
            class_2960 structureId,
            int preferredY
    ) {
        return findPreferredHeightSpawnPos(world, mob, horizontalOrigin, structureId, preferredY, null, 0, Integer.MAX_VALUE, null);
    }

    private static class_2338 findPreferredHeightSpawnPos(
            class_3218 world,
            class_1308 mob,
            class_2338 horizontalOrigin,
            class_2960 structureId,
            int preferredY,
            class_2338 center,
            int minRadius,
            int maxRadius
    ) {
        return findPreferredHeightSpawnPos(world, mob, horizontalOrigin, structureId, preferredY, center, minRadius, maxRadius, null);
    }

    /**
     * Scans 13 columns around horizontalOrigin and, in each, 21 heights around preferredY: the
     * level itself, then up to 3 above, then down to 8 below, then farther out. A column is fully
     * tested before the next, so a close column at any listed height beats a farther column at the
     * exact height. Positions outside the ring are skipped before the costly check.
     */
    private static class_2338 findPreferredHeightSpawnPos(
            class_3218 world,
            class_1308 mob,
            class_2338 horizontalOrigin,
            class_2960 structureId,
            int preferredY,
            class_2338 center,
            int minRadius,
            int maxRadius,
            class_3449 structureStart
    ) {
        if (world == null || mob == null || horizontalOrigin == null) {
            return null;
        }

        int[][] nearbyOffsets = new int[][] {
                {0, 0},
                {1, 0},
                {-1, 0},
                {0, 1},
                {0, -1},
                {1, 1},
                {-1, 1},
                {1, -1},
                {-1, -1},
                {2, 0},
                {-2, 0},
                {0, 2},
                {0, -2}
        };

        int[] verticalOffsets = new int[] {0, 1, 2, 3, -1, -2, -3, -4, -5, -6, -7, -8, 4, 5, 6, 7, 8, -10, -12, 10, 12};

        for (int[] nearbyOffset : nearbyOffsets) {
            int x = horizontalOrigin.method_10263() + nearbyOffset[0];
            int z = horizontalOrigin.method_10260() + nearbyOffset[1];

            for (int verticalOffset : verticalOffsets) {
                class_2338 candidate = new class_2338(x, preferredY + verticalOffset, z);

                if (center != null && !isBlockPosInSpawnRadius(candidate, center, minRadius, maxRadius)) {
                    continue;
                }

                if (isUsableSpawnPosForMob(world, mob, candidate, structureId, structureStart)) {
                    return candidate;
                }
            }
        }

        return null;
    }

    /**
     * Tries the position and up to 8 blocks above it, never below.
     */
    private static class_2338 findClearOrRaisedSpawnPos(class_3218 world, class_1308 mob, class_2338 pos, class_2960 structureId) {
        if (world == null || mob == null || pos == null) {
            return null;
        }

        for (int dy = 0; dy <= 8; dy++) {
            class_2338 candidate = pos.method_10086(dy);
            if (isUsableSpawnPosForMob(world, mob, candidate, structureId)) {
                return candidate;
            }
        }

        return null;
    }

    private static boolean isUsableSpawnPosForMob(class_3218 world, class_1308 mob, class_2338 pos, class_2960 structureId) {
        return isUsableSpawnPosForMob(world, mob, pos, structureId, null);
    }

    /**
     * Ground spawn rules: height strictly between method_31607() + 1 and method_31600() - 2; a
     * loaded chunk; inside the structure when one is given; a floor passing method_26206 toward
     * field_11036; clear or soft body and head blocks with no fluid; and a bounding box that
     * collides only with soft blocks at feet and head.
     */
    private static boolean isUsableSpawnPosForMob(class_3218 world, class_1308 mob, class_2338 pos, class_2960 structureId, class_3449 structureStart) {
        if (world == null || mob == null || pos == null) {
            return false;
        }

        if (pos.method_10264() <= world.method_31607() + 1 || pos.method_10264() >= world.method_31600() - 2) {
            return false;
        }

        // Skip positions in unloaded chunks and keep sampling nearby blocks instead.
        if (!isChunkLoaded(world, pos.method_10263(), pos.method_10260())) {
            return false;
        }

        if (structureId != null) {
            // A resolved start is checked against its piece boxes, which is cheaper than the
            // structure lookup used when no start is known.
            boolean inside = structureStart != null ? isInsideStructureStart(structureStart, pos) : isInsideStructure(world, structureId, pos);
            if (!inside) {
                return false;
            }
        }

        class_2338 floor = pos.method_10074();
        class_2338 body = pos;
        class_2338 head = pos.method_10084();

        class_2680 feet = world.method_8320(floor);
        if (!feet.method_26206(world, floor, class_2350.field_11036)) {
            return false;
        }

        if (!isSpawnBodyBlockClear(world, body) || !isSpawnBodyBlockClear(world, head)) {
            return false;
        }

        if (!world.method_8316(body).method_15769() || !world.method_8316(head).method_15769()) {
            return false;
        }

        // Soft blocks at the body and head positions are allowed; blocks with collision still reject the spawn.
        return isSpawnSpaceClearAllowingSoftBlocks(world, mob, pos);
    }

    /**
     * Tests the boxes of individual pieces, so space between the pieces of one structure counts as
     * outside.
     */
    private static boolean isInsideStructureStart(class_3449 start, class_2338 pos) {
        if (start == null || pos == null) {
            return false;
        }

        for (class_3443 piece : start.method_14963()) {
            if (piece == null || piece.method_14935() == null) {
                continue;
            }

            if (piece.method_14935().method_14662(pos)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A body block passes when method_26215 holds for it or when it counts as soft cover.
     */
    private static boolean isSpawnBodyBlockClear(class_3218 world, class_2338 pos) {
        if (world == null || pos == null) {
            return false;
        }

        class_2680 state = world.method_8320(pos);
        return state.method_26215() || isSoftSpawnBlock(world, pos, state);
    }

    private static boolean isSoftSpawnBlock(class_3218 world, class_2338 pos, class_2680 state) {
        if (world == null || pos == null || state == null) {
            return false;
        }

        // Never treat fluids as soft cover.
        if (!world.method_8316(pos).method_15769()) {
            return false;
        }

        // Blocks without a collision shape can be passed through.
        if (state.method_26220(world, pos).method_1110()) {
            return true;
        }

        // A few specific block types also count as soft cover.
        return state.method_26204() instanceof class_2577
                || state.method_26204() instanceof class_2488;
    }

    /**
     * First tries the full-box test of isSpawnSpaceClear. If that fails, the blocks overlapped by
     * the mob's box are checked one by one: soft blocks at feet or head are tolerated, and any
     * other colliding block rejects the spot.
     */
    private static boolean isSpawnSpaceClearAllowingSoftBlocks(class_3218 world, class_1308 mob, class_2338 pos) {
        if (world == null || mob == null || pos == null) {
            return false;
        }

        if (isSpawnSpaceClear(world, mob, pos)) {
            return true;
        }

        // Moves the mob to the block centre at pos as a side effect; the box read on the next line
        // is the one at that position.
        mob.method_5808(pos.method_10263() + 0.5D, pos.method_10264(), pos.method_10260() + 0.5D, mob.method_36454(), mob.method_36455());
        class_238 box = mob.method_5829();

        int minX = class_3532.method_15357(box.field_1323);
        int minY = class_3532.method_15357(box.field_1322);
        int minZ = class_3532.method_15357(box.field_1321);
        // The tiny subtraction keeps a box that ends exactly on a block boundary from reaching
        // into the next block: a top at 66.0 gives maxY 65, not 66.
        int maxX = class_3532.method_15357(box.field_1320 - 0.0000001D);
        int maxY = class_3532.method_15357(box.field_1325 - 0.0000001D);
        int maxZ = class_3532.method_15357(box.field_1324 - 0.0000001D);

        class_2338 head = pos.method_10084();
        for (class_2338 checked : class_2338.method_10094(minX, minY, minZ, maxX, maxY, maxZ)) {
            class_2680 state = world.method_8320(checked);
            boolean softSpawnCover = isSoftSpawnBlock(world, checked, state);

            // Blocks without collision never block the mob's bounding box. Soft blocks are only
            // allowed at the foot and head positions; anything else with collision rejects the spawn.
            if (state.method_26220(world, checked).method_1110()) {
                continue;
            }

            boolean markerSpace = checked.equals(pos) || checked.equals(head);
            if (markerSpace && softSpawnCover) {
                continue;
            }

            return false;
        }

        return true;
    }

    /**
     * Builds a configured mob at spawnPos that has not yet been added to the world: random yaw,
     * method_5943 with field_16467, health, equipment and effects, the configured name, then the
     * quest tags. Returns null when the id does not produce a class_1308 or spawnPos is null.
     */
    private static class_1308 createThreatTargetMob(class_3218 world, QuestDefinition quest, UUID questGiverUuid, QuestThreatTargetData targetData, int targetIndex, class_2338 spawnPos) {
        class_1297 entity = createEntity(world, targetData.getEntityId());
        if (!(entity instanceof class_1308 mob) || spawnPos == null) {
            return null;
        }

        mob.method_5808(spawnPos.method_10263() + 0.5D, spawnPos.method_10264(), spawnPos.method_10260() + 0.5D, world.method_8409().method_43057() * 360.0F, 0.0F);
        mob.method_5943(world, world.method_8404(spawnPos), class_3730.field_16467, null);
        applyThreatTargetStats(world, mob, targetData);
        QuestEntityNames.setConfiguredQuestName(mob, targetData.getName());
        mob.method_5971();

        // Delivery recipients are quest props: clear their own quest-giver state.
        if (targetData.hasDelivery() && mob instanceof QuestGiver questGiver) {
            questGiver.norsario$setQuestId(null);
            questGiver.norsario$setRumor(null, "");
            questGiver.norsario$setQuestRollDone(true);

            // A villager recipient gets the profession that deliveryRecipientProfession derives
            // from the configured name.
            if (mob instanceof class_1646 villager) {
                villager.method_7195(villager.method_7231().method_16921(deliveryRecipientProfession(targetData.getName())));
            }
        }

        // Tags the mob with quest id, giver UUID and the spare flag, which
        // findExistingCurrentStageThreatTarget later compares when looking for a live target.
        if (mob instanceof QuestThreatTarget threatTarget) {
            threatTarget.norsario$setThreatTarget(quest.id(), questGiverUuid, targetData.isSpareEnabled());
        }

        return mob;
    }

    /**
     * Maps keywords in a recipient name to a profession value. Checks run in order, so a name
     * containing both "leather" and "smith" gets the leather branch. A name with none of the
     * keywords, or a null name, gets field_17051.
     */
    private static class_3852 deliveryRecipientProfession(String recipientName) {
        String lower = recipientName == null ? "" : recipientName.toLowerCase(Locale.ROOT);

        if (lower.contains("leather")) {
            return class_3852.field_17059;
        }
        if (lower.contains("shepherd")) {
            return class_3852.field_17063;
        }
        if (lower.contains("librarian")) {
            return class_3852.field_17060;
        }
        if (lower.contains("farmer") || lower.contains("baker")) {
            return class_3852.field_17056;
        }
        if (lower.contains("mason") || lower.contains("builder")) {
            return class_3852.field_17061;
        }
        if (lower.contains("enchanter")) {
            return class_3852.field_17055;
        }
        if (lower.contains("engineer")) {
            return class_3852.field_17064;
        }
        if (lower.contains("smith")) {
            return class_3852.field_17052;
        }
        return class_3852.field_17051;
    }

    /**
     * Builds the mount the same way as createThreatTargetMob, using the mount's health, equipment
     * and name. No status effects are applied, and the mount carries the same quest tags as its
     * rider.
     */
    private static class_1308 createThreatTargetMount(class_3218 world, QuestDefinition quest, UUID questGiverUuid, QuestThreatTargetData targetData, int targetIndex, class_2338 spawnPos) {
        class_1297 entity = createEntity(world, targetData.getMountEntityId());
        if (!(entity instanceof class_1308 mob) || spawnPos == null) {
            return null;
        }

        mob.method_5808(spawnPos.method_10263() + 0.5D, spawnPos.method_10264(), spawnPos.method_10260() + 0.5D, world.method_8409().method_43057() * 360.0F, 0.0F);
        mob.method_5943(world, world.method_8404(spawnPos), class_3730.field_16467, null);
        applyMobStats(world, mob, targetData.getMountMaxHealth(), targetData.getMountEquipment());
        QuestEntityNames.setConfiguredQuestName(mob, targetData.getMountName());
        mob.method_5971();

        if (mob instanceof QuestThreatTarget threatTarget) {
            threatTarget.norsario$setThreatTarget(quest.id(), questGiverUuid, targetData.isSpareEnabled());
        }

        return mob;
    }

    /**
     * Positions the mob at the block centre and asks method_8587 about its box there.
     */
    private static boolean isSpawnSpaceClear(class_3218 world, class_1308 mob, class_2338 pos) {
        if (world == null || mob == null || pos == null) {
            return false;
        }

        mob.method_5808(pos.method_10263() + 0.5D, pos.method_10264(), pos.method_10260() + 0.5D, mob.method_36454(), mob.method_36455());
        return world.method_8587(mob, mob.method_5829());
    }

    /**
     * Spawns up to count ambush mobs near origin. They are tagged as ambush spawns but not tied to
     * any quest progress. Each attempt builds one mob, picks a position by attempt index, tickets
     * the chunk for 600 ticks and schedules a glow 600 ticks out. The return value counts the mobs
     * that method_8649 accepted.
     */
    public static int spawnAmbush(
            class_3218 world,
            class_2960 entityId,
            int count,
            class_2338 origin,
            class_1309 target,
            double maxHealth,
            Map<String, QuestItemStackData> equipment
    ) {
        if (world == null || entityId == null || count <= 0 || origin == null) {
            return 0;
        }

        int spawned = 0;
        int attempts = 0;
        // Attempt budget of 24 per mob. The max only matters when count × 24 overflows: count
        // 100,000,000 gives a negative product, and the budget becomes count.
        int maxAttempts = Math.max(count * 24, count);
        List<class_2338> validCaveSpawnPositions = new ArrayList<>();

        // Force the area around the ambush origin and each spawn point for 600 ticks.
        forceAmbushArea(world, origin, 600);

        // An id that does not yield a class_1308 still uses up an attempt, so the loop ends even
        // for unusable ids.
        while (spawned < count && attempts < maxAttempts) {
            class_1297 entity = createEntity(world, entityId);
            if (!(entity instanceof class_1308 mob)) {
                attempts++;
                continue;
            }

            class_2338 spawnPos = findQuestAmbushSpawnPos(world, origin, attempts, validCaveSpawnPositions);
            // Each spawn point gets its own ticket, because chosen positions several blocks from
            // origin can lie in a neighbouring chunk.
            forceAmbushArea(world, spawnPos, 600);
            mob.method_5808(spawnPos.method_10263() + 0.5D, spawnPos.method_10264(), spawnPos.method_10260() + 0.5D, world.method_8409().method_43057() * 360.0F, 0.0F);
            mob.method_5943(world, world.method_8404(spawnPos), class_3730.field_16467, null);
            applyMobStats(world, mob, maxHealth, equipment);
            mob.method_5971();

            if (mob instanceof QuestThreatTarget threatTarget) {
                threatTarget.norsario$setAmbushSpawned(true);
                threatTarget.norsario$setAmbushTargetUuid(target == null ? null : target.method_5667());
            }

            if (target != null && target.method_5805()) {
                mob.method_5980(target);
            }

            if (world.method_8649(mob)) {
                scheduleAmbushGlow(world, mob.method_5667(), 600);
                spawned++;
            }

            attempts++;
        }

        return spawned;
    }

    /**
     * Convenience overload without a mount: it passes a null mount id, so no mount is created and
     * the mount settings are ignored.
     */
    public static int spawnQuestAmbush(
            class_3218 world,
            QuestDefinition quest,
            UUID questGiverUuid,
            PlayerQuestProgress progress,
            class_2960 entityId,
            String customName,
            int count,
            class_2338 origin,
            class_1309 target,
            UUID ownerPlayerUuid,
            double maxHealth,
            Map<String, QuestItemStackData> equipment
    ) {
        return spawnQuestAmbush(world, quest, questGiverUuid, progress, entityId, customName, count, origin, target,
                ownerPlayerUuid, maxHealth, equipment, null, "", -1.0, Map.of());
    }

    /**
     * Quest ambush: like spawnAmbush, but every mob is named, tagged with quest, giver, target and
     * owner, optionally mounted, and has its UUID added to progress. The spare flag is forced off
     * for ambushers. Returns the number of riders spawned.
     */
    public static int spawnQuestAmbush(
            class_3218 world,
            QuestDefinition quest,
            UUID questGiverUuid,
            PlayerQuestProgress progress,
            class_2960 entityId,
            String customName,
            int count,
            class_2338 origin,
            class_1309 target,
            UUID ownerPlayerUuid,
            double maxHealth,
            Map<String, QuestItemStackData> equipment,
            class_2960 mountEntityId,
            String mountName,
            double mountMaxHealth,
            Map<String, QuestItemStackData> mountEquipment
    ) {
        if (world == null || quest == null || questGiverUuid == null || progress == null || entityId == null || count <= 0 || origin == null) {
            return 0;
        }

        int spawned = 0;
        int attempts = 0;
        // Same budget rule as spawnAmbush: 24 attempts per requested mob, falling back to count on
        // overflow.
        int maxAttempts = Math.max(count * 24, count);
        List<class_2338> validCaveSpawnPositions = new ArrayList<>();
        forceAmbushArea(world, origin, 600);

        while (spawned < count && attempts < maxAttempts) {
            class_1297 entity = createEntity(world, entityId);
            if (!(entity instanceof class_1308 mob)) {
                attempts++;
                continue;
            }

            class_2338 spawnPos = findQuestAmbushSpawnPos(world, origin, attempts, validCaveSpawnPositions);
            forceAmbushArea(world, spawnPos, 600);
            mob.method_5808(spawnPos.method_10263() + 0.5D, spawnPos.method_10264(), spawnPos.method_10260() + 0.5D, world.method_8409().method_43057() * 360.0F, 0.0F);
            mob.method_5943(world, world.method_8404(spawnPos), class_3730.field_16467, null);
            applyMobStats(world, mob, maxHealth, equipment);
            QuestEntityNames.setConfiguredQuestName(mob, customName);
            mob.method_5971();

            class_1308 mount = null;
            if (mountEntityId != null) {
                class_1297 mountEntity = createEntity(world, mountEntityId);
                if (mountEntity instanceof class_1308 createdMount) {
                    mount = createdMount;
                    // Same heights as getMountSpawnYOffset: 8 above the rider's spot for
                    // minecraft:ghast, 5 for minecraft:phantom.
                    int mountYOffset = net.minecraft.class_2960.method_60655("minecraft", "ghast").equals(mountEntityId) ? 8
                            : net.minecraft.class_2960.method_60655("minecraft", "phantom").equals(mountEntityId) ? 5 : 0;
                    mount.method_5808(spawnPos.method_10263() + 0.5D, spawnPos.method_10264() + mountYOffset, spawnPos.method_10260() + 0.5D, mob.method_36454(), 0.0F);
                    mount.method_5943(world, world.method_8404(spawnPos), class_3730.field_16467, null);
                    applyMobStats(world, mount, mountMaxHealth, mountEquipment);
                    QuestEntityNames.setConfiguredQuestName(mount, mountName);
                    mount.method_5971();
                }
            }

            if (mob instanceof QuestThreatTarget threatTarget) {
                threatTarget.norsario$setThreatTarget(quest.id(), questGiverUuid, false);
                threatTarget.norsario$setAmbushSpawned(true);
                threatTarget.norsario$setAmbushTargetUuid(target == null ? null : target.method_5667());
                threatTarget.norsario$setAmbushOwnerPlayerUuid(ownerPlayerUuid);
            }

            // The mount is added first. If it is refused, this attempt spawns nothing and the loop
            // tries again with the next index.
            boolean mountSpawned = mount == null || world.method_8649(mount);
            if (mountSpawned && world.method_8649(mob)) {
                if (mount != null) {
                    mob.method_5873(mount, true);
                    // The mount receives the same method_5980 call as its rider.
                    if (target != null && target.method_5805()) mount.method_5980(target);
                }

                // Ambushers join the tracked UUID set but never replace the primary threat target.
                progress.addThreatTargetUuid(mob.method_5667());
                if (target != null && target.method_5805()) {
                    mob.method_5980(target);
                }
                scheduleAmbushGlow(world, mob.method_5667(), 600);
                spawned++;
            }
            attempts++;
        }

        return spawned;
    }

    /**
     * Scheduling the same UUID again replaces its entry and restarts the countdown. A non-positive
     * delay schedules nothing.
     */
    private static void scheduleAmbushGlow(class_3218 world, UUID entityUuid, int delayTicks) {
        if (world == null || entityUuid == null || delayTicks <= 0) return;
        ensureAmbushGlowTickerRegistered();
        Map<UUID, PendingAmbushGlow> pendingGlow = PENDING_AMBUSH_GLOW.computeIfAbsent(world.method_27983(), key -> new HashMap<>());
        pendingGlow.put(entityUuid, new PendingAmbushGlow(delayTicks));
    }

    /**
     * Queues a progressive search for the primary target's structure. The radius is at least 128
     * blocks. Predicted candidates come from a region-walking builder; unless every placement of
     * the structure is random-spread, a grid of origins for bounded searches follows them. Any
     * earlier search of this player for the quest is replaced.
     */
    private static boolean scheduleProgressiveThreatLocate(
            net.minecraft.class_3222 player,
            class_3218 world,
            QuestDefinition quest,
            UUID questGiverUuid,
            PlayerQuestProgress progress,
            List<QuestThreatTargetData> targetDatas,
            QuestThreatTargetData primaryTargetData,
            class_2338 fallbackPos
    ) {
        if (player == null || world == null || quest == null || questGiverUuid == null || progress == null || targetDatas == null || targetDatas.isEmpty() || primaryTargetData == null || !primaryTargetData.hasStructure()) {
            return false;
        }

        // An unregistered structure is reported to the player right away. Returning true marks the
        // request as handled, with the failure recorded on progress.
        if (getStructureEntries(world, primaryTargetData.getStructureId()).isEmpty()) {
            Norsario.LOGGER.error(
                    "Quest threat locate rejected before search: quest={}, structure={} is not registered in world={}.",
                    quest.id(),
                    primaryTargetData.getStructureId(),
                    world.method_27983().method_29177()
            );
            markStructureLocateFailed(player, progress, primaryTargetData.getStructureId(), 0, "unregistered_structure");
            return true;
        }

        ensureProgressiveThreatLocateTickerRegistered();
        // fallbackPos here is the caller's search origin; when it is null, world.method_43126() is
        // used.
        class_2338 origin = fallbackPos == null ? world.method_43126() : fallbackPos;
        // Radius floor: a target that asks for 64 blocks is still searched out to 128.
        int maxRadiusBlocks = Math.max(128, primaryTargetData.getSearchRadius());
        ProgressiveDestinationCandidateBuilder candidateBuilder = createProgressiveDestinationCandidateBuilder(
                world,
                primaryTargetData.getStructureId(),
                origin,
                maxRadiusBlocks
        );
        long originBuildStartedAt = System.currentTimeMillis();
        Norsario.LOGGER.debug(
                "Quest progressive locate origin build START: quest={}, radius={}, spacing={}.",
                quest.id(),
                maxRadiusBlocks,
                512
        );
        // When every placement is random-spread, the builder's predictions cover the whole search,
        // so no origin grid is built.
        boolean predictablePlacement = hasOnlyPredictableRandomSpreadPlacements(world, primaryTargetData.getStructureId());
        List<class_2338> searchOrigins = predictablePlacement
                ? List.of()
                : buildProgressiveLocateOrigins(
                        origin,
                        maxRadiusBlocks,
                        512
                );
        Norsario.LOGGER.debug(
                "Quest progressive locate origin build END: quest={}, origins={}, elapsed_ms={}.",
                quest.id(),
                searchOrigins.size(),
                System.currentTimeMillis() - originBuildStartedAt
        );
        if (!predictablePlacement && candidateBuilder == null && searchOrigins.isEmpty()) {
            return false;
        }

        UUID playerUuid = player.method_5667();
        cancelPendingThreatLocates(playerUuid, quest.id());
        PendingThreatLocateKey key = new PendingThreatLocateKey(playerUuid, quest.id(), questGiverUuid);
        PendingThreatLocate pending = new PendingThreatLocate(
                player,
                quest,
                questGiverUuid,
                progress,
                List.copyOf(targetDatas),
                primaryTargetData.getStructureId(),
                origin,
                searchOrigins,
                candidateBuilder,
                maxRadiusBlocks,
                primaryTargetData.getMinStructureDistance(),
                true
        );
        // Marking the progress as searching and syncing it lets the client show the search before
        // the first result arrives.
        PENDING_THREAT_LOCATES.put(key, pending);
        progress.setStructureLocateSearching(primaryTargetData.getStructureId(), maxRadiusBlocks);
        QuestNetworking.syncQuestToClient(player, progress);
        Norsario.LOGGER.debug(
                "Quest progressive locate QUEUED: quest={}, candidate_build_pending={}, origins={}.",
                quest.id(),
                candidateBuilder != null,
                searchOrigins.size()
        );
        return true;
    }

    /**
     * Destination-only search with no minimum distance.
     */
    public static boolean startProgressiveStructureDestinationLocate(
            net.minecraft.class_3222 player,
            QuestDefinition quest,
            UUID questGiverUuid,
            PlayerQuestProgress progress,
            class_2960 structureId,
            class_2338 origin,
            int searchRadius
    ) {
        return startProgressiveStructureDestinationLocateInternal(player, quest, questGiverUuid, progress, structureId, origin, searchRadius, 0);
    }

    private static boolean isFlyingThreat(class_2960 entityId) {
        return net.minecraft.class_2960.method_60655("minecraft", "ghast").equals(entityId)
                || net.minecraft.class_2960.method_60655("minecraft", "phantom").equals(entityId);
    }

    /**
     * Queues a destination-only search (no targets to spawn) for structureId around origin, or
     * around the player when origin is null. An unregistered structure is reported as a failure
     * and counts as handled. If the player already has a destination search for the same quest and
     * structure, that search keeps running and true is returned.
     */
    private static boolean startProgressiveStructureDestinationLocateInternal(
            net.minecraft.class_3222 player,
            QuestDefinition quest,
            UUID questGiverUuid,
            PlayerQuestProgress progress,
            class_2960 structureId,
            class_2338 origin,
            int searchRadius,
            int minStructureDistance
    ) {
        if (player == null || quest == null || questGiverUuid == null || progress == null || structureId == null) return false;
        class_3218 world = player.method_51469();
        if (getStructureEntries(world, structureId).isEmpty()) {
            Norsario.LOGGER.error(
                    "Quest destination locate rejected before search: quest={}, structure={} is not registered in world={}.",
                    quest.id(),
                    structureId,
                    world.method_27983().method_29177()
            );
            markStructureLocateFailed(player, progress, structureId, 0, "unregistered_structure");
            return true;
        }
        ensureProgressiveThreatLocateTickerRegistered();
        class_2338 safeOrigin = origin == null ? player.method_24515() : origin;
        int maxRadiusBlocks = Math.max(128, searchRadius);
        ProgressiveDestinationCandidateBuilder candidateBuilder = createProgressiveDestinationCandidateBuilder(world, structureId, safeOrigin, maxRadiusBlocks);
        boolean predictablePlacement = hasOnlyPredictableRandomSpreadPlacements(world, structureId);
        List<class_2338> searchOrigins = predictablePlacement ? List.of() : buildProgressiveLocateOrigins(safeOrigin, maxRadiusBlocks, 512);
        if (!predictablePlacement && candidateBuilder == null && searchOrigins.isEmpty()) return false;
        UUID playerUuid = player.method_5667();
        if (hasPendingStructureDestinationLocate(playerUuid, quest.id(), structureId)) {
            return true;
        }
        cancelPendingThreatLocates(playerUuid, quest.id());
        PendingThreatLocateKey key = new PendingThreatLocateKey(playerUuid, quest.id(), questGiverUuid);
        PENDING_THREAT_LOCATES.put(key, new PendingThreatLocate(player, quest, questGiverUuid, progress, List.of(), structureId, safeOrigin, searchOrigins, candidateBuilder, maxRadiusBlocks, Math.max(0, minStructureDistance), true));
        progress.setStructureLocateSearching(structureId, maxRadiusBlocks);
        QuestNetworking.syncQuestToClient(player, progress);
        Norsario.LOGGER.debug(
                "Quest progressive locate QUEUED: quest={}, candidate_build_pending={}, origins={}.",
                quest.id(),
                candidateBuilder != null,
                searchOrigins.size()
        );
        return true;
    }

    public static boolean startProgressiveStructureDestinationLocate(
            net.minecraft.class_3222 player,
            QuestDefinition quest,
            UUID questGiverUuid,
            PlayerQuestProgress progress,
            class_2960 structureId,
            class_2338 origin,
            int searchRadius,
            int minStructureDistance
    ) {
        return startProgressiveStructureDestinationLocateInternal(player, quest, questGiverUuid, progress, structureId, origin, searchRadius, minStructureDistance);
    }

    /**
     * Destination-only entries are those with an empty targetDatas. The giver UUID in the key is
     * ignored.
     */
    private static boolean hasPendingStructureDestinationLocate(UUID playerUuid, class_2960 questId, class_2960 structureId) {
        if (playerUuid == null || questId == null || structureId == null || PENDING_THREAT_LOCATES.isEmpty()) {
            return false;
        }

        for (Map.Entry<PendingThreatLocateKey, PendingThreatLocate> entry : PENDING_THREAT_LOCATES.entrySet()) {
            PendingThreatLocateKey key = entry.getKey();
            PendingThreatLocate pending = entry.getValue();
            if (playerUuid.equals(key.playerUuid())
                    && questId.equals(key.questId())
                    && pending.targetDatas.isEmpty()
                    && structureId.equals(pending.structureId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every queued search of the player for the quest, whatever its giver or kind.
     */
    private static void cancelPendingThreatLocates(UUID playerUuid, class_2960 questId) {
        if (playerUuid == null || questId == null || PENDING_THREAT_LOCATES.isEmpty()) return;
        PENDING_THREAT_LOCATES.entrySet().removeIf(entry -> playerUuid.equals(entry.getKey().playerUuid()) && questId.equals(entry.getKey().questId()));
    }

    private static List<class_2338> buildProgressiveLocateOrigins(class_2338 origin, int maxRadiusBlocks) {
        return buildProgressiveLocateOrigins(origin, maxRadiusBlocks, 128);
    }

    /**
     * Builds bounded-search origins on a square grid: the origin itself, then grid rings whose
     * points lie within maxRadiusBlocks + 128, sorted nearest first. Example with spacing 512 and
     * radius 1024: ring 1 keeps all 8 points and ring 2 keeps 12 (the corners at about 1448 are
     * dropped), 21 origins in total. With radius 128 only the origin remains.
     */
    private static List<class_2338> buildProgressiveLocateOrigins(class_2338 origin, int maxRadiusBlocks, int spacingBlocks) {
        List<class_2338> origins = new ArrayList<>();
        if (origin == null) {
            return origins;
        }

        origins.add(origin);
        int spacing = Math.max(16, spacingBlocks);
        int radiusWithValidationMargin = Math.max(1, maxRadiusBlocks + 128);
        // Widen the spacing so the origin grid stays within the search budget.
        int minimumSpacingForBudget = class_3532.method_15384(
                radiusWithValidationMargin * Math.sqrt(0.0030679615757712823)
        );
        // The factor under the square root gives about 0.0554, so radii up to roughly 9,000 blocks
        // keep the 512-block spacing the callers pass, and larger radii widen it in steps of 16.
        spacing = Math.max(spacing, class_3532.method_15386(minimumSpacingForBudget / 16.0F) * 16);
        int maxGridRadius = class_3532.method_15386((float) maxRadiusBlocks / spacing);

        for (int ring = 1; ring <= maxGridRadius; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                addProgressiveLocateOrigin(origins, origin, dx, -ring, spacing, maxRadiusBlocks);
                addProgressiveLocateOrigin(origins, origin, dx, ring, spacing, maxRadiusBlocks);
            }
            for (int dz = -ring + 1; dz <= ring - 1; dz++) {
                addProgressiveLocateOrigin(origins, origin, -ring, dz, spacing, maxRadiusBlocks);
                addProgressiveLocateOrigin(origins, origin, ring, dz, spacing, maxRadiusBlocks);
            }
        }

        origins.sort(Comparator.comparingLong(pos -> getHorizontalDistanceSquared(pos, origin)));
        // Above 1024 origins an even sample is kept. Index i takes source i × (size - 1) / 1023,
        // so both the nearest and the farthest origin survive; with 2047 origins, every second one
        // is kept.
        if (origins.size() > 1024) {
            List<class_2338> sampled = new ArrayList<>(1024);
            for (int i = 0; i < 1024; i++) {
                int sourceIndex = (int) ((long) i * (origins.size() - 1) / 1023L);
                sampled.add(origins.get(sourceIndex));
            }
            return sampled;
        }
        return origins;
    }

    /**
     * Turns grid cell (gridX, gridZ) into block coordinates, spacing apart, at origin's height,
     * and drops cells beyond maxRadiusBlocks + 128.
     */
    private static void addProgressiveLocateOrigin(List<class_2338> origins, class_2338 origin, int gridX, int gridZ, int spacing, int maxRadiusBlocks) {
        int x = origin.method_10263() + gridX * spacing;
        int z = origin.method_10260() + gridZ * spacing;
        double maxSearchDistance = maxRadiusBlocks + 128;
        if (class_3532.method_33723((double) x - origin.method_10263()) + class_3532.method_33723((double) z - origin.method_10260()) > maxSearchDistance * maxSearchDistance) {
            return;
        }
        origins.add(new class_2338(x, origin.method_10264(), z));
    }

    /**
     * Inclusive horizontal distance test in long arithmetic, ignoring Y. Null positions are never
     * within range, and a maxDistance below 1 is treated as 1. Example: (0, 0) and (3, 4) with max
     * 5 give 25 ≤ 25, so true.
     */
    private static boolean isWithinHorizontalDistance(class_2338 first, class_2338 second, int maxDistance) {
        if (first == null || second == null) return false;
        long dx = (long) first.method_10263() - second.method_10263();
        long dz = (long) first.method_10260() - second.method_10260();
        long distanceSquared = dx * dx + dz * dz;
        long maxDistanceSquared = (long) Math.max(1, maxDistance) * Math.max(1, maxDistance);
        return distanceSquared <= maxDistanceSquared;
    }

    // Registers the server tick handler that advances pending structure locates, performing at most
    // one search step per tick across all pending entries.
    private static void ensureProgressiveThreatLocateTickerRegistered() {
        if (progressiveThreatLocateTickerRegistered) {
            return;
        }
        progressiveThreatLocateTickerRegistered = true;
        ensureProgressiveThreatLocateLifecycleRegistered();
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // When server.method_16043() is true, pending searches, reconnect resumes and the
            // cooldown are dropped instead of processed.
            if (server.method_16043()) {
                PENDING_THREAT_LOCATES.clear();
                PENDING_RECONNECT_LOCATE_RESUMES.clear();
                progressiveThreatLocateGlobalCooldownTicks = 0;
                return;
            }
            // Reconnect countdowns run before any searching. A value of 20 resumes on the 20th
            // tick after scheduling, and only if the player is still listed and method_14239 is
            // false. The entry is removed either way.
            if (!PENDING_RECONNECT_LOCATE_RESUMES.isEmpty()) {
                Iterator<Map.Entry<UUID, Integer>> resumeIterator = PENDING_RECONNECT_LOCATE_RESUMES.entrySet().iterator();
                while (resumeIterator.hasNext()) {
                    Map.Entry<UUID, Integer> entry = resumeIterator.next();
                    int ticksLeft = entry.getValue() - 1;
                    if (ticksLeft > 0) {
                        entry.setValue(ticksLeft);
                        continue;
                    }
                    class_3222 reconnectingPlayer = server.method_3760().method_14602(entry.getKey());
                    if (reconnectingPlayer != null && !reconnectingPlayer.method_14239()) {
                        resumeProgressiveStructureLocates(reconnectingPlayer);
                    }
                    resumeIterator.remove();
                }
            }
            if (PENDING_THREAT_LOCATES.isEmpty()) {
                return;
            }
            // While the cooldown runs, no entry advances, including entries waiting for a chunk.
            if (progressiveThreatLocateGlobalCooldownTicks > 0) {
                progressiveThreatLocateGlobalCooldownTicks--;
                return;
            }

            boolean searchedThisTick = false;
            // Iterates over a copy, because rotating and removing entries changes the map during
            // the loop.
            for (Map.Entry<PendingThreatLocateKey, PendingThreatLocate> entry : new ArrayList<>(PENDING_THREAT_LOCATES.entrySet())) {
                PendingThreatLocateKey key = entry.getKey();
                PendingThreatLocate pending = entry.getValue();
                // Searches whose player is null or has method_14239 true, and searches for quests
                // already failed, claimed or completed, are dropped.
                if (pending.player == null || pending.player.method_14239()
                    || pending.progress.isFailed() || pending.progress.isClaimed() || pending.progress.isCompleted()) {
                    PENDING_THREAT_LOCATES.remove(key, pending);
                    continue;
                }

                class_3218 world = pending.player.method_51469();
                LocatedStructure located = null;
                class_2791 completedChunk = null;
                boolean resumedFromChunkLoad = false;
                // Phase one: the builder is still running and every published candidate has been
                // tried, so this entry spends the tick's single search step on the builder.
                // Consumed candidates are cleared first; since the list is the builder's own, new
                // rounds then start at index 0.
                if (pending.destinationCandidateBuilder != null
                    && pending.locatedCandidateAwaitingChunk == null
                    && pending.searchIndex >= pending.destinationCandidates.size()) {
                    if (searchedThisTick) {
                        continue;
                    }
                    searchedThisTick = true;
                    rotatePendingLocate(key, pending);
                    if (pending.searchIndex > 0) {
                        pending.destinationCandidates.clear();
                        pending.searchIndex = 0;
                    }
                    // When the builder reports completion it is released, but its candidate list
                    // stays referenced by the pending entry and is searched next.
                    if (advanceProgressiveDestinationCandidates(pending.destinationCandidateBuilder)) {
                        logProgressiveRegionCacheStats(pending, "candidate_scan_complete");
                        pending.destinationCandidateBuilder = null;
                        Norsario.LOGGER.debug(
                            "Quest progressive locate candidate build COMPLETE: quest={}, candidates={}.",
                            pending.quest.id(),
                            pending.destinationCandidates.size()
                        );
                    }
                    continue;
                }
                // Phase two: a candidate is parked until its chunk reaches field_12803. The chunk
                // is ticketed and requested once, then polled on this entry's turns. A failed,
                // empty or timed-out load releases the ticket and rejects the candidate.
                if (pending.locatedCandidateAwaitingChunk != null) {
                    if (searchedThisTick) {
                        continue;
                    }
                    searchedThisTick = true;
                    rotatePendingLocate(key, pending);
                    LocatedStructure waitingCandidate = pending.locatedCandidateAwaitingChunk;
                    class_2806 awaitedStatus = class_2806.field_12803;
                    if (pending.awaitingChunkFuture == null) {
                        holdProgressiveDestinationChunk(world, waitingCandidate.pos());
                        pending.awaitingChunkFuture = requestProgressiveChunkLoad(world, waitingCandidate.pos(), awaitedStatus);
                    }
                    if (!pending.awaitingChunkFuture.isDone()) {
                        pending.awaitingChunkTicks++;
                        // The 200 limit counts this entry's turns, not server ticks; with other
                        // entries competing for the single step, the wait in ticks is longer.
                        if (pending.awaitingChunkTicks >= 200) {
                            releaseProgressiveDestinationChunk(world, waitingCandidate.pos());
                            pending.locatedCandidateAwaitingChunk = null;
                            pending.awaitingChunkFuture = null;
                            pending.awaitingChunkTicks = 0;
                            rejectPendingDestinationCandidate(pending, waitingCandidate, null);
                            Norsario.LOGGER.warn(
                                "Quest progressive locate destination chunk timed out: quest={}, structure={}, pos={}, status={}.",
                                pending.quest.id(),
                                waitingCandidate.structureId(),
                                waitingCandidate.pos(),
                                awaitedStatus
                            );
                        }
                        continue;
                    }
                    if (pending.awaitingChunkFuture.isCompletedExceptionally()) {
                        releaseProgressiveDestinationChunk(world, waitingCandidate.pos());
                        pending.locatedCandidateAwaitingChunk = null;
                        pending.awaitingChunkFuture = null;
                        pending.awaitingChunkTicks = 0;
                        rejectPendingDestinationCandidate(pending, waitingCandidate, null);
                        Norsario.LOGGER.warn(
                            "Quest progressive locate destination chunk failed: quest={}, structure={}, pos={}, status={}.",
                            pending.quest.id(),
                            waitingCandidate.structureId(),
                            waitingCandidate.pos(),
                            awaitedStatus
                        );
                        continue;
                    }

                    // The load result is unwrapped with method_57130(null); a null there means the
                    // result carried no chunk.
                    class_9259<class_2791> optionalChunk = pending.awaitingChunkFuture.getNow(null);
                    completedChunk = optionalChunk == null ? null : optionalChunk.method_57130(null);
                    if (completedChunk == null) {
                        releaseProgressiveDestinationChunk(world, waitingCandidate.pos());
                        pending.locatedCandidateAwaitingChunk = null;
                        pending.awaitingChunkFuture = null;
                        pending.awaitingChunkTicks = 0;
                        rejectPendingDestinationCandidate(pending, waitingCandidate, null);
                        Norsario.LOGGER.warn(
                            "Quest {} progressive locate FULL chunk unavailable for {} at {}; candidate rejected.",
                            pending.quest.id(),
                            waitingCandidate.structureId(),
                            waitingCandidate.pos()
                        );
                        continue;
                    }

                    // Success: the ticket is released and the loaded chunk is passed on as
                    // completedChunk, which the chest preparation below receives.
                    releaseProgressiveDestinationChunk(world, waitingCandidate.pos());
                    pending.awaitingChunkFuture = null;
                    located = waitingCandidate;
                    pending.locatedCandidateAwaitingChunk = null;
                    pending.awaitingChunkTicks = 0;
                    resumedFromChunkLoad = true;
                    Norsario.LOGGER.info(
                        "Quest {} progressive locate FULL chunk ready for {} at {}.",
                        pending.quest.id(),
                        waitingCandidate.structureId(),
                        waitingCandidate.pos()
                    );
                }

                // Without a chunk result, an entry that finds the tick's step already used waits
                // for its next turn.
                if (located == null && searchedThisTick) {
                    continue;
                }
                QuestThreatTargetData primaryTargetData = pending.targetDatas.isEmpty() ? null : pending.targetDatas.get(0);
                // Total steps are the published candidates plus the grid origins. While a builder
                // is still running, the candidate count can grow between turns.
                int totalSearchSteps = pending.destinationCandidates.size() + pending.searchOrigins.size();
                if (located == null) {
                    searchedThisTick = true;
                    rotatePendingLocate(key, pending);
                    if (pending.searchIndex >= pending.destinationCandidates.size() && pending.destinationCandidateBuilder != null) {
                        continue;
                    }
                    // All candidates and origins have been tried, so
                    // handleExhaustedStructureLocate chooses between the fallback structure, a
                    // wider radius, a policy fallback, and failure.
                    if (pending.searchIndex >= totalSearchSteps) {
                        handleExhaustedStructureLocate(key, pending, world);
                        continue;
                    }
                    long startedAt = System.currentTimeMillis();
                    // Indexes below destinationCandidates.size() read predictions. The rest map
                    // onto searchOrigins, each searched with a 16-block bounded locate.
                    if (pending.searchIndex < pending.destinationCandidates.size()) {
                        LocatedStructure candidate = pending.destinationCandidates.get(pending.searchIndex++);
                        located = candidate;
                    } else {
                        int originIndex = pending.searchIndex++ - pending.destinationCandidates.size();
                        class_2338 searchOrigin = pending.searchOrigins.get(originIndex);
                        located = locateStructureVanillaBounded(world, pending.structureId, searchOrigin, 16);
                    }
                    long elapsed = System.currentTimeMillis() - startedAt;
                    // A step that takes 150 ms or more pauses all searching;
                    // progressiveLocateCooldownTicks sets the length.
                    if (elapsed >= 150L) {
                        progressiveThreatLocateGlobalCooldownTicks = progressiveLocateCooldownTicks(elapsed);
                        Norsario.LOGGER.warn(
                            "Quest progressive locate heavy fallback scan: quest={}, elapsed_ms={}, cooldown_ticks={}.",
                            pending.quest.id(),
                            elapsed,
                            progressiveThreatLocateGlobalCooldownTicks
                        );
                    }
                }

                // Candidates are skipped when beyond maxRadiusBlocks of the search origin, within
                // minDistanceBlocks of it, already seen in this pass, or rejected before. Example:
                // origin (0, 0), max 512, min 100; hits at (80, 0) and (600, 0) are both skipped.
                // A resumed candidate bypasses the seen check, since it was marked seen before it
                // was parked.
                if (located == null
                    || !isWithinHorizontalDistance(located.pos(), pending.fallbackPos, pending.maxRadiusBlocks)
                    || (pending.minDistanceBlocks > 0
                        && isWithinHorizontalDistance(located.pos(), pending.fallbackPos, pending.minDistanceBlocks))
                    || (!resumedFromChunkLoad && !pending.seenLocatedPositions.add(located.pos().method_10063()))
                    || pending.rejectedCandidatePositions.contains(located.pos().method_10063())) {
                    continue;
                }
                // Unless the position can come from structure metadata alone, the candidate is
                // parked and its full chunk requested. The decision is made again when the chunk
                // returns.
                if (!resumedFromChunkLoad && !canResolveDestinationFromStructureMetadata(pending)) {
                    pending.locatedCandidateAwaitingChunk = located;
                    holdProgressiveDestinationChunk(world, located.pos());
                    pending.awaitingChunkFuture = requestProgressiveChunkLoad(world, located.pos(), class_2806.field_12803);
                    pending.awaitingChunkTicks = 0;
                    continue;
                }
                boolean metadataOnly = canResolveDestinationFromStructureMetadata(pending);
                long resolveStartedAt = System.currentTimeMillis();
                Norsario.LOGGER.debug(
                    "Quest progressive locate resolution START: quest={}, structure={}, located_pos={}, target_mode={}.",
                    pending.quest.id(),
                    located.structureId(),
                    located.pos(),
                    metadataOnly ? "destination" : "spawn_target"
                );
                // Destination searches that need blocks resolve a usable position inside the
                // loaded pieces. Threat searches and metadata-only destinations clamp the located
                // position into the nearest piece box instead.
                class_2338 targetPos = !metadataOnly && primaryTargetData == null
                    ? resolveConfirmedStructureDestinationPos(world, located.structureId(), located.pos())
                    : resolveStructureMetadataDestinationPos(world, located.structureId(), located.pos());
                Norsario.LOGGER.debug(
                    "Quest progressive locate resolution END: quest={}, structure={}, located_pos={}, resolved_pos={}, elapsed_ms={}.",
                    pending.quest.id(),
                    located.structureId(),
                    located.pos(),
                    targetPos,
                    System.currentTimeMillis() - resolveStartedAt
                );
                // Confirmed destinations must also lie inside the structure or pass the mineshaft
                // evidence test. Otherwise the candidate is rejected and the search continues.
                if (targetPos == null
                    || (!metadataOnly && primaryTargetData == null
                        && !isConfirmedStructureTarget(world, located.structureId(), targetPos))) {
                    rejectPendingDestinationCandidate(pending, located, targetPos);
                    continue;
                }
                pending.progress.setThreatTargetPos(targetPos);
                // Destination-only searches also hand the position to every active reach-structure
                // objective.
                if (primaryTargetData == null) {
                    setActiveReachStructureTargetPos(pending.progress, pending.quest, targetPos);
                }
                QuestEvents.prepareBreakBlockObjectives(
                    pending.player,
                    pending.quest,
                    pending.progress,
                    targetPos,
                    targetPos.method_10264()
                );
                // The first active generated block objective that has a target overrides the
                // position, so the stored position matches that objective's block.
                for (QuestObjective objective : pending.quest.allObjectives()) {
                    if (objective != null
                        && objective.isGeneratedBlockObjective()
                        && pending.progress.isObjectiveActive(objective)) {
                        class_2338 generatedTarget = pending.progress.getObjectiveTargetPos(objective.getId());
                        if (generatedTarget != null) {
                            targetPos = generatedTarget;
                            pending.progress.setThreatTargetPos(generatedTarget);
                            break;
                        }
                    }
                }
                // Whether a chest is needed is read before preparation. If one was needed but no
                // chest position exists afterwards, the candidate is rejected and the stored
                // position is cleared.
                boolean chestRequired = QuestItemChestSpawner.hasUnpreparedActiveChestItemObjective(pending.quest, pending.progress);
                QuestItemChestSpawner.prepareQuestItemChestAtConfirmedTarget(
                    pending.player,
                    pending.progress.getQuestGiverPos() == null ? pending.fallbackPos : pending.progress.getQuestGiverPos(),
                    pending.quest,
                    pending.progress,
                    completedChunk
                );
                if (pending.progress.getQuestItemChestPos() != null) {
                    targetPos = pending.progress.getQuestItemChestPos();
                    pending.progress.setThreatTargetPos(targetPos);
                } else if (chestRequired) {
                    pending.progress.setThreatTargetPos(null);
                    Norsario.LOGGER.warn(
                        "Quest progressive locate candidate rejected: quest={}, reason=required_container_not_placed, structure={}, located_pos={}, resolved_pos={}; search will continue.",
                        pending.quest.id(),
                        located.structureId(),
                        located.pos(),
                        targetPos
                    );
                    rejectPendingDestinationCandidate(pending, located, targetPos);
                    continue;
                }
                // Metadata-only results were not read from blocks, so their chunks are not
                // ticketed here.
                if (!metadataOnly) {
                    forceAmbushArea(world, targetPos, 600);
                }
                // Targets bound to another id are rebound to the concrete id that was found, so
                // spawn checks run against the structure actually located. Targets without a
                // structure are left as they are.
                class_2960 activeStructureId = located.structureId();
                // Counts as spawned when there are no targets or the primary target does not spawn
                // on accept. Otherwise all targets must spawn, and a failure rejects this
                // candidate while the search continues.
                boolean spawned = primaryTargetData == null || !primaryTargetData.shouldSpawnOnAccept() || spawnPreparedThreatTargets(
                    world,
                    pending.quest,
                    pending.questGiverUuid,
                    pending.progress,
                    pending.targetDatas.stream()
                        .map(target -> target.getStructureId() == null || target.getStructureId().equals(activeStructureId)
                            ? target
                            : target.withStructure(activeStructureId))
                        .toList(),
                    targetPos
                );
                if (!spawned) {
                    Norsario.LOGGER.warn(
                        "Quest progressive locate candidate rejected: quest={}, reason=target_spawn_failed, structure={}, located_pos={}, resolved_pos={}; search will continue.",
                        pending.quest.id(),
                        located.structureId(),
                        located.pos(),
                        targetPos
                    );
                    rejectPendingDestinationCandidate(pending, located, targetPos);
                    continue;
                }
                QuestNetworking.syncQuestToClient(pending.player, pending.progress);
                logProgressiveRegionCacheStats(pending, "accepted");
                Norsario.LOGGER.debug(
                    "Quest progressive locate ACCEPTED: quest={}, structure={}, located_pos={}, target_pos={}, distance={}.",
                    pending.quest.id(),
                    located.structureId(),
                    located.pos(),
                    targetPos,
                    Math.round(Math.sqrt(located.pos().method_40081(
                        pending.fallbackPos.method_10263(),
                        located.pos().method_10264(),
                        pending.fallbackPos.method_10260()
                    )))
                );
                // Success ends the search. remove(key, pending) leaves untouched any entry that
                // replaced this one under the same key.
                PENDING_THREAT_LOCATES.remove(key, pending);
            }
        });
    }

    // 20 ticks of global cooldown per started 150 ms of scan time, capped at 100 ticks.
    private static int progressiveLocateCooldownTicks(long elapsedMs) {
        // Examples: 150 ms gives 1 × 20 = 20 ticks; 301 ms gives (301 + 149) / 150 = 3, so 60
        // ticks; 800 ms gives 6 × 20 = 120, capped to 100.
        long multiples = Math.max(1L, (elapsedMs + 150L - 1L) / 150L);
        return (int) Math.min(100L, multiples * 20L);
    }

    // Moves the entry to the end of the insertion order so pending locates are served round-robin.
    private static void rotatePendingLocate(PendingThreatLocateKey key, PendingThreatLocate pending) {
        // remove(key, pending) succeeds only for this exact entry, so a search that replaced it
        // under the same key is not moved.
        if (PENDING_THREAT_LOCATES.remove(key, pending)) {
            PENDING_THREAT_LOCATES.put(key, pending);
        }
    }

    /**
     * A destination can be taken from piece boxes alone only for destination-only searches with no
     * active escort objective, no unprepared chest objective and no active generated block
     * objective. Each of those needs the real blocks of a fully loaded chunk.
     */
    private static boolean canResolveDestinationFromStructureMetadata(PendingThreatLocate pending) {
        if (pending == null || !pending.targetDatas.isEmpty()) {
            return false;
        }
        for (QuestObjective objective : pending.quest.allObjectives()) {
            if (objective != null && pending.progress.isObjectiveActive(objective) && objective.isEscortEntityObjective()) {
                return false;
            }
        }
        if (QuestItemChestSpawner.hasUnpreparedActiveChestItemObjective(pending.quest, pending.progress)) {
            return false;
        }
        for (QuestObjective objective : pending.quest.allObjectives()) {
            if (objective != null && pending.progress.isObjectiveActive(objective) && objective.isGeneratedBlockObjective()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Order once a search runs dry: switch once to the policy's fallback structure at the same
     * radius; then widen the radius while policy.nextRadius returns more; then place threat
     * targets at a spot chosen by the policy mode; otherwise report failure with the last radius
     * tried.
     */
    private static void handleExhaustedStructureLocate(
        PendingThreatLocateKey key,
        PendingThreatLocate pending,
        class_3218 world
    ) {
        QuestStructureSearchPolicy policy = pending.quest.structureSearchPolicy();
        if (!pending.fallbackStructureTried && policy.fallbackStructureId() != null
            && !policy.fallbackStructureId().equals(pending.structureId)
            && !getStructureEntries(world, policy.fallbackStructureId()).isEmpty()) {
            class_2960 previousStructureId = pending.structureId;
            pending.fallbackStructureTried = true;
            restartPendingLocate(pending, world, policy.fallbackStructureId(), pending.maxRadiusBlocks);
            Norsario.LOGGER.debug(
                "Quest structure search switched to fallback: quest={}, previous_structure={}, fallback_structure={}, radius={}.",
                pending.quest.id(),
                previousStructureId,
                policy.fallbackStructureId(),
                pending.maxRadiusBlocks
            );
            return;
        }

        int nextRadius = policy.nextRadius(pending.maxRadiusBlocks, pending.expansionCount);
        if (nextRadius > pending.maxRadiusBlocks) {
            pending.expansionCount++;
            restartPendingLocate(pending, world, pending.structureId, nextRadius);
            return;
        }

        QuestThreatTargetData primary = pending.targetDatas.isEmpty() ? null : pending.targetDatas.get(0);
        // SPAWN_NEAR_STRUCTURE reuses the last rejected resolved position, which is null if no
        // rejection had one. SPAWN_NEAR_ORIGIN takes a loaded surface near the search origin.
        // Other modes have no fallback spot.
        class_2338 fallbackTarget = policy.mode() == QuestStructureSearchPolicy.Mode.SPAWN_NEAR_STRUCTURE
            ? pending.lastRejectedResolvedPos
            : policy.mode() == QuestStructureSearchPolicy.Mode.SPAWN_NEAR_ORIGIN
                ? findUsableSurfacePosLoadedOnly(world, pending.fallbackPos)
                : null;
        if (primary != null && fallbackTarget != null) {
            // The structure is stripped from every target, so the spawn is not limited to a
            // structure's inside and may use the forced fallbacks.
            List<QuestThreatTargetData> targets = pending.targetDatas.stream()
                .map(target -> target.withStructure(null))
                .toList();
            pending.progress.setThreatTargetPos(fallbackTarget);
            if (spawnPreparedThreatTargets(world, pending.quest, pending.questGiverUuid, pending.progress, targets, fallbackTarget)) {
                pending.progress.clearStructureLocateFailure();
                pending.player.method_7353(
                    class_2561.method_43470("The target could not be placed in the requested structure and was moved to a safe fallback location."),
                    false
                );
                QuestNetworking.syncQuestToClient(pending.player, pending.progress);
                PENDING_THREAT_LOCATES.remove(key, pending);
                return;
            }
        }
        // Failure path, also taken when the fallback spawn fails. Destination-only searches end
        // here once no fallback structure or wider radius remains.
        PENDING_THREAT_LOCATES.remove(key, pending);
        markStructureLocateFailed(pending.player, pending.progress, pending.structureId, pending.maxRadiusBlocks, "not_found_in_radius");
    }

    /**
     * Restarts a search for structureId at the given radius (at least 128): a new builder and
     * origin grid, index 0, and a cleared seen set. Rejected positions survive unless the
     * structure changes, so a widened search skips candidates already found unusable. The parked
     * chunk wait is dropped, and the client is told the search restarted.
     */
    private static void restartPendingLocate(
        PendingThreatLocate pending,
        class_3218 world,
        class_2960 structureId,
        int radius
    ) {
        boolean structureChanged = !Objects.equals(pending.structureId, structureId);
        pending.structureId = structureId;
        pending.maxRadiusBlocks = Math.max(128, radius);
        pending.destinationCandidateBuilder = createProgressiveDestinationCandidateBuilder(
            world,
            structureId,
            pending.fallbackPos,
            pending.maxRadiusBlocks
        );
        pending.destinationCandidates = pending.destinationCandidateBuilder == null
            ? List.of()
            : pending.destinationCandidateBuilder.candidates;
        pending.searchOrigins = hasOnlyPredictableRandomSpreadPlacements(world, structureId)
            ? List.of()
            : buildProgressiveLocateOrigins(pending.fallbackPos, pending.maxRadiusBlocks, 512);
        pending.searchIndex = 0;
        pending.seenLocatedPositions.clear();
        if (structureChanged) {
            pending.rejectedCandidatePositions.clear();
            pending.rejectedCandidateCount = 0;
        }
        pending.locatedCandidateAwaitingChunk = null;
        pending.awaitingChunkFuture = null;
        pending.awaitingChunkTicks = 0;
        pending.progress.setStructureLocateSearching(structureId, pending.maxRadiusBlocks);
        QuestNetworking.syncQuestToClient(pending.player, pending.progress);
    }

    /**
     * Registers the glow ticker once. Each tick, every entry's entity is looked up. A null or dead
     * result drops the entry, a positive count is decremented, and at zero method_5834(true) is
     * applied. With a delay of 600, the effect lands on the 601st tick after scheduling.
     */
    private static void ensureAmbushGlowTickerRegistered() {
        if (ambushGlowTickerRegistered) {
            return;
        }

        ambushGlowTickerRegistered = true;

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (PENDING_AMBUSH_GLOW.isEmpty()) {
                return;
            }

            Iterator<Map.Entry<class_5321<class_1937>, Map<UUID, PendingAmbushGlow>>> worldIterator =
                    PENDING_AMBUSH_GLOW.entrySet().iterator();

            while (worldIterator.hasNext()) {
                Map.Entry<class_5321<class_1937>, Map<UUID, PendingAmbushGlow>> worldEntry = worldIterator.next();
                class_3218 world = server.method_3847(worldEntry.getKey());

                if (world == null) {
                    worldIterator.remove();
                    continue;
                }

                Iterator<Map.Entry<UUID, PendingAmbushGlow>> glowIterator =
                        worldEntry.getValue().entrySet().iterator();

                while (glowIterator.hasNext()) {
                    Map.Entry<UUID, PendingAmbushGlow> glowEntry = glowIterator.next();
                    PendingAmbushGlow pendingGlow = glowEntry.getValue();
                    class_1297 entity = world.method_14190(glowEntry.getKey());

                    // An entity the lookup returns null for loses its pending glow; it is not
                    // retried later.
                    if (entity == null || !entity.method_5805()) {
                        glowIterator.remove();
                        continue;
                    }

                    if (pendingGlow.ticksLeft > 0) {
                        pendingGlow.ticksLeft--;
                        continue;
                    }

                    entity.method_5834(true);
                    glowIterator.remove();
                }

                if (worldEntry.getValue().isEmpty()) {
                    worldIterator.remove();
                }
            }
        });
    }

    /**
     * Each call creates its own ticket type with the requested lifetime and adds one ticket, at
     * level argument 2, to origin's chunk. Repeated calls for the same chunk add separate tickets.
     */
    public static void forceAmbushArea(class_3218 world, class_2338 origin, int ticks) {
        if (world == null || origin == null || ticks <= 0) {
            return;
        }

        // a ticket type expires its tickets after its own ticks: one type for the ticks asked
        class_3230<class_1923> ticket = class_3230.method_20628("norsario_ambush", Comparator.comparingLong(class_1923::method_8324), ticks);
        class_1923 chunkPos = new class_1923(origin);
        world.method_14178().method_17297(ticket, chunkPos, 2, chunkPos);
    }

    /**
     * Applies health and equipment, then each status effect whose id resolves in the effect
     * registry. Ids that do not resolve are skipped silently.
     */
    private static void applyThreatTargetStats(class_3218 world, class_1308 mob, QuestThreatTargetData targetData) {
        applyMobStats(world, mob, targetData.getMaxHealth(), targetData.getEquipment());

        for (QuestStatusEffectData effectData : targetData.getStatusEffects()) {
            world.method_30349()
                    .method_30530(class_7924.field_41208)
                    .method_55841(effectData.effectId())
                    .ifPresent(effect -> mob.method_6092(new class_1293(
                            effect,
                            effectData.duration(),
                            effectData.amplifier(),
                            effectData.ambient(),
                            effectData.showParticles(),
                            effectData.showIcon()
                    )));
        }
    }

    private static void applyMobStats(
            class_3218 world,
            class_1308 mob,
            double maxHealthValue,
            Map<String, QuestItemStackData> equipment
    ) {
        // With a base of 20: 40 gives 40, -2.5 gives 20 × 2.5 = 50, -1005 gives 20 + 5 = 25, and
        // any value from -1 to 0 leaves health unchanged.
        if (maxHealthValue > 0.0D || maxHealthValue < -1.0D) {
            class_1324 maxHealth = mob.method_5996(class_5134.field_23716);
            if (maxHealth != null) {
                // Values <= -1000 add (|value| - 1000) to the base health, other values below -1 multiply it.
                double resolvedMaxHealth;
                if (maxHealthValue <= -1000.0D) {
                    resolvedMaxHealth = maxHealth.method_6201() + (-maxHealthValue - 1000.0D);
                } else if (maxHealthValue < -1.0D) {
                    resolvedMaxHealth = maxHealth.method_6201() * Math.abs(maxHealthValue);
                } else {
                    resolvedMaxHealth = maxHealthValue;
                }

                maxHealth.method_6192(resolvedMaxHealth);
                mob.method_6033((float) resolvedMaxHealth);
            }
        }

        if (equipment == null || equipment.isEmpty()) {
            return;
        }

        for (Map.Entry<String, QuestItemStackData> entry : equipment.entrySet()) {
            class_1304 slot = getEquipmentSlot(entry.getKey());
            if (slot == null) {
                Norsario.LOGGER.warn("Ignored unknown equipment slot '{}' for quest target.", entry.getKey());
                continue;
            }

            // An item id that resolves to class_1802.field_8162 puts class_1799.field_8037 into
            // the slot. Other ids go through createStack, and an empty result is logged and
            // skipped.
            if (class_1802.field_8162.equals(world.method_30349()
                    .method_30530(class_7924.field_41197)
                    .method_10223(entry.getValue().getItemId()))) {
                mob.method_5673(slot, class_1799.field_8037);
                continue;
            }

            class_1799 stack = entry.getValue().createStack(world);
            if (stack.method_7960()) {
                Norsario.LOGGER.warn("Ignored unknown equipment item '{}' for quest target.", entry.getValue().getItemId());
                continue;
            }

            mob.method_5673(slot, stack);
        }
    }

    /**
     * Accepts aliases after trimming and lower-casing, so " Weapon " matches the main-hand branch.
     * Other names go to class_1304.method_5924; a name it rejects with IllegalArgumentException
     * yields null, which applyMobStats logs and skips.
     */
    private static class_1304 getEquipmentSlot(String slotName) {
        if (slotName == null || slotName.isBlank()) {
            return null;
        }

        String normalizedSlotName = slotName.trim().toLowerCase(Locale.ROOT);
        switch (normalizedSlotName) {
            case "mainhand", "main_hand", "hand", "weapon" -> {
                return class_1304.field_6173;
            }
            case "offhand", "off_hand" -> {
                return class_1304.field_6171;
            }
            case "helmet" -> {
                return class_1304.field_6169;
            }
            case "chestplate" -> {
                return class_1304.field_6174;
            }
            case "leggings" -> {
                return class_1304.field_6172;
            }
            case "boots" -> {
                return class_1304.field_6166;
            }
        }

        try {
            return class_1304.method_5924(normalizedSlotName);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Looks the id up in the entity type registry and creates an instance with method_5883.
     * Nothing is added to the world here.
     */
    private static class_1297 createEntity(class_3218 world, class_2960 entityId) {
        class_1299<?> entityType = world.method_30349()
                .method_30530(class_7924.field_41266)
                .method_10223(entityId);
        if (entityType == null) {
            return null;
        }

        return entityType.method_5883(world);
    }

    private static class_2338 findTargetPos(class_3218 world, QuestThreatTargetData targetData, class_2338 fallbackPos) {
        if (targetData.hasStructure()) {
            return null;
        }

        return fallbackPos == null
                ? world.method_43126()
                : fallbackPos.method_10069(32, 0, 32);
    }

    /**
     * Resolution for locateStructureAnchorTarget, tried in order: a usable block inside the
     * structure, a surface position inside it, any position inside it, a usable surface near the
     * located position, and finally the located column at fallbackY within the vertical limits.
     */
    private static class_2338 resolveLocatedStructureTargetPos(
            class_3218 world,
            class_2960 structureId,
            class_2338 locatedPos,
            int fallbackY
    ) {
        if (world == null || structureId == null || locatedPos == null) {
            return locatedPos;
        }

        class_2338 usableStructurePos = findUsableStructurePos(world, locatedPos, structureId);
        if (usableStructurePos != null) {
            return usableStructurePos;
        }

        class_2338 containedSurfacePos = findContainedSurfaceStructurePos(world, locatedPos, structureId);
        if (containedSurfacePos != null) {
            return containedSurfacePos;
        }

        class_2338 containedStructurePos = findAnyContainedStructurePos(world, locatedPos, structureId);
        if (containedStructurePos != null) {
            return containedStructurePos;
        }

        class_2338 surfaceFallback = findUsableSurfacePos(world, locatedPos);
        if (surfaceFallback != null) {
            return surfaceFallback;
        }

        return new class_2338(
                locatedPos.method_10263(),
                class_3532.method_15340(
                        fallbackY,
                        world.method_31607() + 1,
                        world.method_31600() - 2
                ),
                locatedPos.method_10260()
        );
    }

    /**
     * Strict resolution used for destination searches. It needs a resolvable structure start, then
     * tries a usable block within 192 columns of the pieces, a contained surface within another
     * 192, and finally any contained position. Without a start it returns null, which rejects the
     * candidate.
     */
    private static class_2338 resolveConfirmedStructureDestinationPos(
            class_3218 world,
            class_2960 structureId,
            class_2338 locatedPos
    ) {
        if (world == null || structureId == null || locatedPos == null) {
            return null;
        }

        class_3449 structureStart = findStructureStartForResolution(world, locatedPos, structureId);
        if (structureStart == null) {
            return null;
        }

        class_2338 usableStructurePos = findBoundedUsableStructurePosInPieces(world, locatedPos, structureStart, 192);
        if (usableStructurePos != null) {
            return usableStructurePos;
        }

        class_2338 containedSurfacePos = findContainedSurfacePosInPieces(world, locatedPos, structureStart, 192);
        if (containedSurfacePos != null) {
            return containedSurfacePos;
        }

        return findAnyContainedStructurePos(world, locatedPos, structureId);
    }

    /**
     * Metadata-only resolution: reads the structure start from the chunk at field_16423 without
     * loading it, then clamps the located position into the nearest piece box, with no block
     * checks. Example: located (100, 70, 100) and nearest box x 110..130, y 40..50, z 90..95 give
     * (110, 50, 95).
     */
    private static class_2338 resolveStructureMetadataDestinationPos(
            class_3218 world,
            class_2960 structureId,
            class_2338 locatedPos
    ) {
        class_3449 start = findStructureStartInChunk(world, structureId, locatedPos, class_2806.field_16423);
        if (start == null) {
            return null;
        }

        for (class_3341 bounds : getOrderedStructurePieceBounds(start, locatedPos)) {
            int minY = Math.max(world.method_31607() + 1, bounds.method_35416());
            int maxY = Math.min(world.method_31600() - 2, bounds.method_35419());
            if (minY > maxY) {
                continue;
            }

            return new class_2338(
                    class_3532.method_15340(locatedPos.method_10263(), bounds.method_35415(), bounds.method_35418()),
                    class_3532.method_15340(locatedPos.method_10264(), minY, maxY),
                    class_3532.method_15340(locatedPos.method_10260(), bounds.method_35417(), bounds.method_35420())
            );
        }

        return null;
    }

    /**
     * Piece boxes sorted by the horizontal distance from center to their nearest edge. Boxes
     * containing center's column come first, with distance 0.
     */
    private static List<class_3341> getOrderedStructurePieceBounds(class_3449 start, class_2338 center) {
        List<class_3341> bounds = new ArrayList<>();
        for (class_3443 piece : start.method_14963()) {
            if (piece != null && piece.method_14935() != null) {
                bounds.add(piece.method_14935());
            }
        }

        // Pieces closest to the center (horizontally) are tried first.
        bounds.sort(Comparator.comparingLong(box -> squaredHorizontalDistanceTo(box, center)));
        return bounds;
    }

    /**
     * Example: box x 0..10, z 0..10 and pos (15, *, 3). The nearest point is (10, 3), so the
     * result is 5² + 0² = 25.
     */
    private static long squaredHorizontalDistanceTo(class_3341 box, class_2338 pos) {
        long x = class_3532.method_15340(pos.method_10263(), box.method_35415(), box.method_35418());
        long z = class_3532.method_15340(pos.method_10260(), box.method_35417(), box.method_35420());
        long dx = x - pos.method_10263();
        long dz = z - pos.method_10260();
        return dx * dx + dz * dz;
    }

    /**
     * Unbounded scan used by findUsableStructurePos. For each piece, nearest first, it tries the
     * column closest to center and then every other column of the box, top-down. maxY is
     * method_31600() - 3, the highest y that isUsableSpawnPos accepts.
     */
    private static class_2338 findUsableStructurePosInPieces(
            class_3218 world,
            class_2338 center,
            class_3449 structureStart,
            class_2338 avoidPos,
            long minDistanceSquared
    ) {
        for (class_3341 pieceBounds : getOrderedStructurePieceBounds(structureStart, center)) {
            int minY = Math.max(world.method_31607() + 1, pieceBounds.method_35416());
            int maxY = Math.min(world.method_31600() - 3, pieceBounds.method_35419());
            if (minY > maxY) {
                continue;
            }

            int preferredX = class_3532.method_15340(center.method_10263(), pieceBounds.method_35415(), pieceBounds.method_35418());
            int preferredZ = class_3532.method_15340(center.method_10260(), pieceBounds.method_35417(), pieceBounds.method_35420());
            class_2338 candidate = findUsableStructurePosInColumn(
                    world, pieceBounds, preferredX, preferredZ, minY, maxY, avoidPos, minDistanceSquared);
            if (candidate != null) {
                return candidate;
            }

            for (int x = pieceBounds.method_35415(); x <= pieceBounds.method_35418(); x++) {
                for (int z = pieceBounds.method_35417(); z <= pieceBounds.method_35420(); z++) {
                    if (x == preferredX && z == preferredZ) {
                        continue;
                    }

                    candidate = findUsableStructurePosInColumn(
                            world, pieceBounds, x, z, minY, maxY, avoidPos, minDistanceSquared);
                    if (candidate != null) {
                        return candidate;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the highest usable block in one column of the piece. Columns closer than the minimum
     * distance to avoidPos, and columns in unloaded chunks, are skipped before any block is read.
     */
    private static class_2338 findUsableStructurePosInColumn(
            class_3218 world,
            class_3341 pieceBounds,
            int x,
            int z,
            int minY,
            int maxY,
            class_2338 avoidPos,
            long minDistanceSquared
    ) {
        if (avoidPos != null) {
            long dx = (long) x - avoidPos.method_10263();
            long dz = (long) z - avoidPos.method_10260();
            if (dx * dx + dz * dz < minDistanceSquared) {
                return null;
            }
        }

        if (!isChunkLoaded(world, x, z)) {
            return null;
        }

        // Scan the column from the top down.
        for (int y = maxY; y >= minY; y--) {
            class_2338 candidate = new class_2338(x, y, z);
            if (isUsableSpawnPos(world, candidate, pieceBounds)) {
                return candidate;
            }
        }

        return null;
    }

    private static class_2338 findContainedSurfacePosInPieces(
            class_3218 world,
            class_2338 center,
            class_3449 structureStart
    ) {
        return findContainedSurfacePosInPieces(world, center, structureStart, 192);
    }

    /**
     * Budgeted search for a surface inside the pieces: the column nearest center first, then a
     * grid whose stride grows with the piece area. Example: a 40 × 40 piece gives √(1600 / 16) =
     * 10, so 16 sampled columns; small pieces keep a stride of 4. All pieces share the column
     * budget.
     */
    private static class_2338 findContainedSurfacePosInPieces(
            class_3218 world,
            class_2338 center,
            class_3449 structureStart,
            int maxColumnChecks
    ) {
        int checkedColumns = 0;
        for (class_3341 pieceBounds : getOrderedStructurePieceBounds(structureStart, center)) {
            int preferredX = class_3532.method_15340(center.method_10263(), pieceBounds.method_35415(), pieceBounds.method_35418());
            int preferredZ = class_3532.method_15340(center.method_10260(), pieceBounds.method_35417(), pieceBounds.method_35420());
            class_2338 surface = surfaceAtLoadedOnly(world, preferredX, preferredZ);
            checkedColumns++;
            if (isSurfaceInsidePiece(pieceBounds, surface)) {
                return surface;
            }

            // Sample the piece on a grid sized to its area instead of every column.
            int width = Math.max(1, pieceBounds.method_35418() - pieceBounds.method_35415() + 1);
            int depth = Math.max(1, pieceBounds.method_35420() - pieceBounds.method_35417() + 1);
            int stride = Math.max(4, class_3532.method_15384(Math.sqrt((double) width * depth / 16.0D)));
            for (int x = pieceBounds.method_35415(); x <= pieceBounds.method_35418(); x += stride) {
                for (int z = pieceBounds.method_35417(); z <= pieceBounds.method_35420(); z += stride) {
                    if (checkedColumns >= maxColumnChecks) {
                        return null;
                    }

                    if (x == preferredX && z == preferredZ) {
                        continue;
                    }

                    checkedColumns++;
                    surface = surfaceAtLoadedOnly(world, x, z);
                    if (isSurfaceInsidePiece(pieceBounds, surface)) {
                        return surface;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Budgeted twin of findUsableStructurePosInPieces with a finer grid: stride √(area / 24), at
     * least 2. Example: a 36 × 24 piece gives √36 = 6, so 6 × 4 sampled columns after the
     * preferred one. At most maxColumnChecks columns are tested across all pieces.
     */
    private static class_2338 findBoundedUsableStructurePosInPieces(
            class_3218 world,
            class_2338 center,
            class_3449 structureStart,
            int maxColumnChecks
    ) {
        int checkedColumns = 0;
        for (class_3341 pieceBounds : getOrderedStructurePieceBounds(structureStart, center)) {
            int minY = Math.max(world.method_31607() + 1, pieceBounds.method_35416());
            int maxY = Math.min(world.method_31600() - 3, pieceBounds.method_35419());
            if (minY > maxY) {
                continue;
            }

            int preferredX = class_3532.method_15340(center.method_10263(), pieceBounds.method_35415(), pieceBounds.method_35418());
            int preferredZ = class_3532.method_15340(center.method_10260(), pieceBounds.method_35417(), pieceBounds.method_35420());
            class_2338 candidate = findUsableStructurePosInColumn(
                    world, pieceBounds, preferredX, preferredZ, minY, maxY, null, 0L);
            checkedColumns++;
            if (candidate != null) {
                return candidate;
            }

            int width = Math.max(1, pieceBounds.method_35418() - pieceBounds.method_35415() + 1);
            int depth = Math.max(1, pieceBounds.method_35420() - pieceBounds.method_35417() + 1);
            int stride = Math.max(2, class_3532.method_15384(Math.sqrt((double) width * depth / 24.0D)));
            for (int x = pieceBounds.method_35415(); x <= pieceBounds.method_35418(); x += stride) {
                for (int z = pieceBounds.method_35417(); z <= pieceBounds.method_35420(); z += stride) {
                    if (checkedColumns >= maxColumnChecks) {
                        return null;
                    }

                    if (x == preferredX && z == preferredZ) {
                        continue;
                    }

                    checkedColumns++;
                    candidate = findUsableStructurePosInColumn(world, pieceBounds, x, z, minY, maxY, null, 0L);
                    if (candidate != null) {
                        return candidate;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Counts a surface as inside when it, the block below it, or the block above it falls in the
     * piece box, which tolerates a surface one block past the box edge.
     */
    private static boolean isSurfaceInsidePiece(class_3341 pieceBounds, class_2338 surface) {
        return pieceBounds != null
                && surface != null
                && (pieceBounds.method_14662(surface)
                || pieceBounds.method_14662(surface.method_10074())
                || pieceBounds.method_14662(surface.method_10084()));
    }

    private static boolean isSurfaceInsideStructureStart(class_3449 structureStart, class_2338 surface) {
        return surface != null
                && (isInsideStructureStart(structureStart, surface)
                || isInsideStructureStart(structureStart, surface.method_10074())
                || isInsideStructureStart(structureStart, surface.method_10084()));
    }

    /**
     * Tries each concrete entry of the id and returns the first valid start found around center.
     */
    private static class_3449 findStructureStartForResolution(
            class_3218 world,
            class_2338 center,
            class_2960 structureId
    ) {
        if (world == null || center == null || structureId == null) {
            return null;
        }

        for (class_6880.class_6883<class_3195> structureEntry : getStructureEntries(world, structureId)) {
            class_5321<class_3195> structureKey = structureEntry.method_40230().orElse(null);
            class_3449 start = structureKey == null
                    ? null
                    : findStructureStartForResolution(world, center, structureKey);
            if (start != null) {
                return start;
            }
        }

        return null;
    }

    /**
     * Two lookups: first the start recorded in center's chunk, read only if that chunk is already
     * at field_12803; then a query through method_41413 for a start of this key at center. Either
     * result must pass method_16657.
     */
    private static class_3449 findStructureStartForResolution(
            class_3218 world,
            class_2338 center,
            class_5321<class_3195> structureKey
    ) {
        if (world == null || center == null || structureKey == null) {
            return null;
        }

        class_2378<class_3195> structureRegistry = world.method_30349().method_30530(class_7924.field_41246);
        class_6880.class_6883<class_3195> structureEntry = structureRegistry.method_40264(structureKey).orElse(null);
        if (structureEntry != null) {
            // Only look at the chunk if it is already fully generated.
            class_2791 chunk = world.method_8402(
                    center.method_10263() >> 4,
                    center.method_10260() >> 4,
                    class_2806.field_12803,
                    false
            );
            if (chunk != null) {
                class_3449 start = world.method_27056()
                        .method_26975(class_4076.method_33705(chunk), structureEntry.comp_349(), chunk);
                if (start != null && start.method_16657()) {
                    return start;
                }
            }
        }

        class_3449 containing = world.method_27056().method_41413(center, entry -> entry.method_40225(structureKey));
        return containing != null && containing.method_16657() ? containing : null;
    }

    /**
     * Records the failure on progress and, when a player is given, sends a message with three
     * clickable commands. Example: "No minecraft:stronghold was found within 512 blocks. [Retry]
     * [Search farther] [Abandon]". A radius of 0 drops the "within" part.
     */
    private static void markStructureLocateFailed(
            class_3222 player,
            PlayerQuestProgress progress,
            class_2960 structureId,
            int attemptedRadius,
            String reason
    ) {
        if (progress == null) {
            return;
        }

        progress.setStructureLocateFailure(reason, structureId, attemptedRadius);
        if (player == null) {
            return;
        }

        class_2561 retry = class_2561.method_43470("[Retry]")
                .method_27694(style -> style.method_10958(
                        new class_2558(
                                class_2558.class_2559.field_11750,
                                "/mebahelquestlocate retry " + progress.getQuestId()
                        )
                ));

        class_2561 expand = class_2561.method_43470(" [Search farther]")
                .method_27694(style -> style.method_10958(
                        new class_2558(
                                class_2558.class_2559.field_11750,
                                "/mebahelquestlocate expand " + progress.getQuestId()
                        )
                ));

        class_2561 abandon = class_2561.method_43470(" [Abandon]")
                .method_27694(style -> style.method_10958(
                        new class_2558(
                                class_2558.class_2559.field_11750,
                                "/mebahelquestlocate abandon " + progress.getQuestId()
                        )
                ));

        player.method_7353(
                class_2561.method_43470(
                                "No " + structureId + " was found"
                                        + (attemptedRadius > 0 ? " within " + attemptedRadius + " blocks. " : ". ")
                        )
                        .method_10852(retry)
                        .method_10852(expand)
                        .method_10852(abandon),
                false
        );
        QuestNetworking.syncQuestToClient(player, progress);
    }

    /**
     * Stores the candidate's packed located position so later passes skip it, and remembers the
     * resolved position for the SPAWN_NEAR_STRUCTURE fallback.
     */
    private static void rejectPendingDestinationCandidate(
            PendingThreatLocate pending,
            LocatedStructure located,
            class_2338 resolvedPos
    ) {
        if (pending == null || located == null || located.pos() == null) {
            return;
        }

        pending.rejectedCandidatePositions.add(located.pos().method_10063());
        pending.rejectedCandidateCount++;
        if (resolvedPos != null) {
            pending.lastRejectedResolvedPos = resolvedPos.method_10062();
        }
    }

    /**
     * Every active reach-structure objective that names a structure gets the same target position.
     */
    private static void setActiveReachStructureTargetPos(
            PlayerQuestProgress progress,
            QuestDefinition quest,
            class_2338 targetPos
    ) {
        if (progress == null || quest == null || targetPos == null) {
            return;
        }

        for (QuestObjective objective : quest.allObjectives()) {
            if (objective != null
                    && objective.isReachStructureObjective()
                    && progress.isObjectiveActive(objective)
                    && objective.getStructureId() != null) {
                progress.setObjectiveTargetPos(objective.getId(), targetPos);
            }
        }
    }

    /**
     * Block-only check for a position inside one piece box: height above method_31607() and below
     * method_31600() - 2, loaded chunk, floor test, clear or soft body and head, and no fluid. No
     * mob box is tested.
     */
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

    /**
     * Public lookup that never accepts predicted positions. The radius is capped at 128 blocks
     * inside locateStructure.
     */
    public static class_2338 locateStructureTarget(class_3218 world, class_2960 structureId, class_2338 origin, int searchRadius) {
        LocatedStructure located = QuestThreatTargetSpawner.locateStructure(world, structureId, origin, searchRadius, false);
        return located == null ? null : located.pos();
    }

    /**
     * One bounded search through method_12103 around origin, cached per origin chunk. Example: 16
     * blocks is 1 chunk, so origins in the same chunk share the cached answer, including an empty
     * one.
     */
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
        // The located holder's key names the concrete entry, for example a village variant for a
        // grouped request. Without a key, the requested id is kept.
        class_2960 locatedStructureId = located.getSecond().method_40230().map(class_5321::method_29177).orElse(structureId);
        LocatedStructure result = new LocatedStructure(locatedStructureId, located.getFirst());
        QuestThreatTargetSpawner.BOUNDED_STRUCTURE_LOCATE_CACHE.put(cacheKey, Optional.of(result));
        return result;
    }

    /**
     * Builds the progressive builder. It collects each entry's class_6872 placements, groups
     * entries that share a placement instance (by identity, not equals), and sizes a region walk
     * for each group. Returns null when the structure has no such placement. Example: 512 blocks
     * is 32 chunks; with spacing 32 the walk covers 2 rings, 25 regions.
     */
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
            // Spacing is at least 1, so the region division below cannot divide by zero.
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

    /**
     * One bounded step: at most 64 regions and about 20 ms, though the first region is checked
     * even if the clock has already run out. Hits within the search radius are staged once per
     * position. Returns true once every placement is exhausted.
     */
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
            // A cursor hands the turn to the next placement only after finishing a ring, so each
            // placement completes ring n before the next one starts its ring n.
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

    /**
     * Publishes the staged hits of a finished round sorted nearest first, so candidates reach the
     * search queue ring by ring. It then opens the next round for the placements still active.
     */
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
        // Ring 1 has 8 cells: indexes 0..2 give the row dz = -1 for dx = -1..1, indexes 3..5 the
        // row dz = 1, 6 gives (-1, 0) and 7 gives (1, 0). After the last cell the cursor moves to
        // the next ring.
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

    /**
     * Looks a region up in the shared cache and otherwise predicts its start position without
     * reading chunks. Both hits and empty results are cached. The result carries the builder's
     * requested id, not the concrete entry's id.
     */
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
            // Counting an eviction at the limit is exact here, because the get above missed, so
            // this put always adds a new key.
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

    /**
     * Example: 30 hits and 10 misses give a hit rate of 75.0 %. direct_avg_ms divides prediction
     * time by the number of misses only.
     */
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

    /**
     * True only when the structure has at least one placement and every placement is a class_6872.
     * An id with no entries gives false.
     */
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

    /**
     * Nearest structure within at most 128 blocks: the cache first, then starts found in loaded
     * chunks, then, if allowed, predicted positions. Example: a radius of 300 is capped to 128
     * blocks, which is 8 chunks.
     */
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
            // A cached position is reused only if it lies within the effective radius of this
            // origin. Cells are 16 blocks wide, so a hit near the radius edge for one origin can
            // be too far for another origin in the same cell.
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
        // Without permission for predictions, the search ends with loaded-chunk results only.
        if (!allowPredictedCandidate) {
            return null;
        }

        LocatedStructure predicted = locateNearestPredictedStructureCandidate(world, structureId, structureEntries, searchOrigin, radiusChunks);
        if (predicted != null) {
            QuestThreatTargetSpawner.STRUCTURE_LOCATE_CACHE.put(cacheKey, Optional.of(predicted.pos()));
        }
        return predicted;
    }

    /**
     * Nearest predicted start over all random-spread placements of the entries, walking square
     * rings of regions. The 64-region budget is shared by all entries and placements, so
     * placements late in the order may never be examined. Empty results are cached too.
     */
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
                // Same region radius rule as the builder: the radius in chunks divided by the
                // spacing, plus one ring.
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

    /**
     * Nearest start confirmed without generating chunks. Entries are grouped per placement (by
     * equals, in entry order); each random-spread group is walked by
     * locateRandomSpreadStructureWithoutChunkGeneration, and the closest result wins.
     */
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

    /**
     * Compares one region's predicted position with the best so far. found is true whenever the
     * region has a prediction, even when it is not closer.
     */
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

    /**
     * Derives the region's start chunk from the seed with method_40169 and keeps it only when
     * method_41639 accepts it. The result is placement.method_41636 for that chunk, or null.
     */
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
                // Here the 64-region budget is per placement, and it counts every visited region,
                // including regions with no prediction.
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

    /**
     * Result of one region check: the best candidate and its squared distance so far, and whether
     * this region produced a structure.
     */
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

    /**
     * Confirms a structure at a predicted chunk only when that chunk passes method_12123. For each
     * entry, a field_36240 presence skips it and field_36239 accepts it without reading the chunk.
     * Any other answer reads the chunk at field_16423 without loading it and requires a valid
     * start.
     */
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

    /**
     * Collects registry entries for an id without duplicates: the members of the tag named by the
     * id (unless a replacement is in use), then, for each resolved id, its tag members and its own
     * entry. Example: the villages group id yields its tag's members plus the five ids of
     * VILLAGE_STRUCTURE_IDS.
     */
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
        // A replacement is in use when the requested id resolved to exactly its replacement. The
        // requested id's own tag is then not read, so the members of that tag stay out.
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

    /**
     * Uses the replacement id only when the registry knows it as an entry or a tag; otherwise the
     * id goes through expandStructureIds.
     */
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

    /**
     * Converts block to chunk by arithmetic shift, so x = -1 maps to chunk -1 and x = 15 to chunk
     * 0.
     */
    private static boolean isChunkLoaded(class_3218 world, int x, int z) {
        return world != null && world.method_14178().method_12123(x >> 4, z >> 4);
    }

    /**
     * Group and member ids expand to their whole group; any other id stands alone.
     */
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

    /**
     * On disconnect, the player's queued searches are removed. On server stop, searches, resumes,
     * caches and pending glows are cleared, so none of them carries over to the next run.
     */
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

    /**
     * Removes only the player's destination-only searches for this quest and structure; threat
     * searches are kept.
     */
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

    /**
     * Asks the chunk manager, through the mixin accessor, for a future of the chunk at status with
     * loading allowed. Missing input yields an already failed future, which the ticker treats as a
     * failed load.
     */
    private static CompletableFuture<class_9259<class_2791>> requestProgressiveChunkLoad(net.minecraft.class_3218 world, class_2338 pos, class_2806 status) {
        if (world == null || pos == null || status == null) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Missing chunk load parameters"));
        }

        return ((ServerChunkManagerAccessor) world.method_14178())
            .norsario$invokeGetChunkFuture(pos.method_10263() >> 4, pos.method_10260() >> 4, status, true);
    }

    /**
     * Adds the shared ticket at level argument 0; releaseProgressiveDestinationChunk removes it
     * with the same arguments.
     */
    private static void holdProgressiveDestinationChunk(net.minecraft.class_3218 world, class_2338 pos) {
        if (world == null || pos == null) {
            return;
        }

        class_1923 chunkPos = new class_1923(pos);
        world.method_14178().method_17297(PROGRESSIVE_DESTINATION_CHUNK_TICKET, chunkPos, 0, chunkPos);
    }

    private static void releaseProgressiveDestinationChunk(net.minecraft.class_3218 world, class_2338 pos) {
        if (world == null || pos == null) {
            return;
        }

        class_1923 chunkPos = new class_1923(pos);
        world.method_14178().method_17300(PROGRESSIVE_DESTINATION_CHUNK_TICKET, chunkPos, 0, chunkPos);
    }

    private static class_2960 findStructureStartIdInChunk(net.minecraft.class_3218 world, class_2960 structureId, class_2338 candidatePos, class_2806 requiredStatus) {
        if (world == null || structureId == null || candidatePos == null) {
            return null;
        }

        class_2791 chunk = world.method_8402(
            candidatePos.method_10263() >> 4,
            candidatePos.method_10260() >> 4,
            requiredStatus == null ? class_2806.field_16423 : requiredStatus,
            false
        );
        if (chunk == null) {
            return null;
        }

        class_5138 accessor = world.method_27056();
        for (class_6880.class_6883<class_3195> entry : getStructureEntries(world, structureId)) {
            class_3449 start = accessor.method_26975(
                class_4076.method_33705(chunk),
                entry.comp_349(),
                chunk
            );
            if (start != null && start.method_16657()) {
                return getStructureEntryId(entry);
            }
        }

        return null;
    }

    private static class_2960 findStructureStartIdInChunk(net.minecraft.class_3218 world, class_2960 structureId, class_2791 chunk) {
        if (world == null || structureId == null || chunk == null) {
            return null;
        }

        class_5138 accessor = world.method_27056();
        for (class_6880.class_6883<class_3195> entry : getStructureEntries(world, structureId)) {
            class_3449 start = accessor.method_26975(
                class_4076.method_33705(chunk),
                entry.comp_349(),
                chunk
            );
            if (start != null && start.method_16657()) {
                return getStructureEntryId(entry);
            }
        }

        return null;
    }

    /**
     * Reads the chunk at requiredStatus (field_16423 when null) without loading it, and returns
     * the first valid start of any entry. Returns null when the chunk is not available.
     */
    private static class_3449 findStructureStartInChunk(net.minecraft.class_3218 world, class_2960 structureId, class_2338 candidatePos, class_2806 requiredStatus) {
        if (world == null || structureId == null || candidatePos == null) {
            return null;
        }

        class_2791 chunk = world.method_8402(
            candidatePos.method_10263() >> 4,
            candidatePos.method_10260() >> 4,
            requiredStatus == null ? class_2806.field_16423 : requiredStatus,
            false
        );
        if (chunk == null) {
            return null;
        }

        class_5138 accessor = world.method_27056();
        for (class_6880.class_6883<class_3195> entry : getStructureEntries(world, structureId)) {
            class_3449 start = accessor.method_26975(
                class_4076.method_33705(chunk),
                entry.comp_349(),
                chunk
            );
            if (start != null && start.method_16657()) {
                return start;
            }
        }

        return null;
    }

    /**
     * Drops the player's searches and any pending resume. No search state is saved, so a later
     * resume rebuilds the searches from quest progress.
     */
    public static void suspendProgressiveStructureLocates(UUID playerUuid) {
        if (playerUuid == null) {
            return;
        }

        PENDING_THREAT_LOCATES.entrySet().removeIf(entry -> playerUuid.equals(entry.getKey().playerUuid()));
        PENDING_RECONNECT_LOCATE_RESUMES.remove(playerUuid);
    }

    /**
     * The resume runs 20 ticks later in the locate ticker, where resumeProgressiveStructureLocates
     * rebuilds the searches.
     */
    public static void scheduleProgressiveStructureLocateResume(class_3222 player) {
        if (player == null) {
            return;
        }

        ensureProgressiveThreatLocateTickerRegistered();
        PENDING_RECONNECT_LOCATE_RESUMES.put(player.method_5667(), 20);
    }

    /**
     * Restarts a failed search for the given quest, or, when no id is given, for the tracked or
     * first recoverable one. The radius starts at the attempted radius, at least 128; expanding
     * doubles it, so 512 becomes 1024. The new search starts at the player's current position.
     */
    public static boolean retryFailedStructureLocate(class_3222 player, class_2960 requestedQuestId, boolean expandRadius) {
        if (!(player instanceof QuestPlayer questPlayer)) {
            return false;
        }

        PlayerQuestProgress progress = findRecoverableStructureLocateProgress(questPlayer, requestedQuestId);
        if (progress == null) {
            return false;
        }

        QuestDefinition quest = resolveStructureLocateQuest(progress.getQuestId());
        if (quest == null) {
            return false;
        }

        class_2960 structureId = progress.getStructureLocateFailureId();
        int attempted = Math.max(128, progress.getStructureLocateAttemptedRadius());
        int radius = expandRadius ? Math.max(attempted + 1, attempted * 2) : attempted;
        class_2338 searchOrigin = player.method_24515();
        progress.clearStructureLocateFailure();

        QuestThreatTargetData target = quest.threatTargetForStage(progress.getCurrentObjectiveStage());
        if (target != null && target.hasStructure()) {
            boolean scheduled = prepareThreatTarget(
                player,
                player.method_51469(),
                quest,
                progress.getQuestGiverUuid(),
                progress,
                progress.getQuestGiverPos(),
                searchOrigin
            );
            // prepareThreatTarget queues the search with the target's own radius, so a larger
            // retry radius is applied by restarting the queued search.
            PendingThreatLocate pending = findPendingLocate(player.method_5667(), quest.id());
            if (scheduled && pending != null && radius > pending.maxRadiusBlocks) {
                restartPendingLocate(pending, player.method_51469(), structureId, radius);
            }
            return scheduled;
        }

        boolean scheduled = startProgressiveStructureDestinationLocate(
            player,
            quest,
            progress.getQuestGiverUuid(),
            progress,
            structureId,
            searchOrigin,
            radius
        );
        // A destination search that could not be queued is recorded as failed again, with reason
        // retry_failed.
        if (!scheduled) {
            markStructureLocateFailed(player, progress, structureId, radius, "retry_failed");
        }
        return scheduled;
    }

    /**
     * Cancels searches, clears the failure, and marks the quest failed rather than completed, then
     * syncs the client.
     */
    public static boolean abandonFailedStructureLocate(class_3222 player, class_2960 requestedQuestId) {
        if (!(player instanceof QuestPlayer questPlayer)) {
            return false;
        }

        PlayerQuestProgress progress = findRecoverableStructureLocateProgress(questPlayer, requestedQuestId);
        if (progress == null) {
            return false;
        }

        cancelPendingThreatLocates(player.method_5667(), progress.getQuestId());
        progress.clearStructureLocateFailure();
        progress.setFailed(true);
        progress.setCompleted(false);
        QuestNetworking.syncQuestToClient(player, progress);
        return true;
    }

    /**
     * Re-attaches or respawns the current stage's threat targets. Chunks at saved positions are
     * loaded fully first, so live targets can be found by UUID; a live match only refreshes the
     * stored position. Otherwise tracking is cleared and the targets are spawned at the old
     * position; if that fails, the old UUIDs, positions and primary are restored.
     */
    public static ThreatRespawnResult repairOrRespawnCurrentThreatTarget(class_3222 player, class_2960 requestedQuestId) {
        if (player == null || requestedQuestId == null || !(player instanceof QuestPlayer questPlayer)) {
            return ThreatRespawnResult.failure("Player and quest id are required.");
        }

        PlayerQuestProgress progress = null;
        for (PlayerQuestProgress candidate : questPlayer.norsario$getQuests()) {
            if (candidate != null && requestedQuestId.equals(candidate.getQuestId())) {
                progress = candidate;
                break;
            }
        }
        if (progress == null) {
            return ThreatRespawnResult.failure("No active quest found for " + requestedQuestId + ".");
        }
        if (progress.isCompleted() || progress.isClaimed() || progress.isFailed()) {
            return ThreatRespawnResult.failure("Quest is already completed, claimed, or failed.");
        }
        if (progress.isThreatTargetSpared() || progress.isThreatTargetAttackTriggered()) {
            return ThreatRespawnResult.failure("Quest target branch is already resolved or in combat.");
        }

        QuestDefinition quest = resolveStructureLocateQuest(requestedQuestId);
        if (quest == null) {
            return ThreatRespawnResult.failure("Unknown quest: " + requestedQuestId + ".");
        }

        int currentStage = progress.getCurrentObjectiveStage();
        List<QuestThreatTargetData> targetDatas = quest.allThreatTargets().stream()
            .filter(target -> target != null && target.getStage() == currentStage)
            .toList();
        // A stage whose primary target does not spawn on accept has nothing to respawn.
        if (targetDatas.isEmpty() || !targetDatas.get(0).shouldSpawnOnAccept()) {
            return ThreatRespawnResult.failure("Current quest stage has no respawnable threat target.");
        }

        net.minecraft.class_3218 world = player.method_51469();
        // Snapshots of the old tracking, used to restore it if the respawn fails.
        Set<UUID> oldUuids = progress.getThreatTargetUuids();
        Map<UUID, class_2338> oldPositions = progress.getThreatTargetPositions();
        UUID oldPrimaryUuid = progress.getThreatTargetUuid();
        class_2338 oldTargetPos = progress.getThreatTargetPos();
        for (class_2338 savedPos : oldPositions.values()) {
            if (savedPos != null) {
                world.method_8402(savedPos.method_10263() >> 4, savedPos.method_10260() >> 4, class_2806.field_12803, true);
            }
        }

        class_1308 existingTarget = findExistingCurrentStageThreatTarget(player, quest, progress, targetDatas, oldUuids);
        if (existingTarget != null) {
            progress.setThreatTargetUuid(existingTarget.method_5667());
            progress.setThreatTargetPosition(existingTarget.method_5667(), existingTarget.method_24515());
            progress.setThreatTargetPos(existingTarget.method_24515());
            QuestNetworking.syncQuestToClient(player, progress);
            return ThreatRespawnResult.success("Quest target still exists; marker updated.");
        }

        // Respawn origin: the last threat position, else the giver's position, else the player's
        // position.
        class_2338 respawnOrigin = oldTargetPos;
        if (respawnOrigin == null) {
            respawnOrigin = progress.getQuestGiverPos() == null ? player.method_24515() : progress.getQuestGiverPos();
        }

        for (UUID uuid : oldUuids) {
            progress.removeThreatTargetUuid(uuid);
        }
        progress.setThreatTargetUuid(null);

        if (!spawnPreparedThreatTargets(world, quest, progress.getQuestGiverUuid(), progress, targetDatas, respawnOrigin)) {
            for (UUID uuid : oldUuids) {
                progress.addThreatTargetUuid(uuid);
                progress.setThreatTargetPosition(uuid, oldPositions.get(uuid));
            }
            progress.setThreatTargetUuid(oldPrimaryUuid);
            progress.setThreatTargetPos(oldTargetPos);
            return ThreatRespawnResult.failure("Quest target could not be respawned; previous tracking was preserved.");
        }
        QuestNetworking.syncQuestToClient(player, progress);
        return ThreatRespawnResult.success("Quest target respawned for the current stage.");
    }

    /**
     * A candidate matches when it is alive, its type is one of the stage's entity ids, it carries
     * the threat tag, and its quest id and giver UUID equal those of this progress. Every server
     * world is searched.
     */
    private static class_1308 findExistingCurrentStageThreatTarget(class_3222 player, QuestDefinition quest, PlayerQuestProgress progress, List<QuestThreatTargetData> targetDatas, Set<UUID> targetUuids) {
        if (player.method_5682() == null) {
            return null;
        }

        for (net.minecraft.class_3218 candidateWorld : player.method_5682().method_3738()) {
            for (UUID uuid : targetUuids) {
                class_1297 entity = candidateWorld.method_14190(uuid);
                if (!(entity instanceof class_1308 mob) || !mob.method_5805()) {
                    continue;
                }

                class_2960 entityId = candidateWorld.method_30349()
                    .method_30530(class_7924.field_41266)
                    .method_10221(mob.method_5864());
                boolean expectedType = targetDatas.stream().anyMatch(target -> target.getEntityId().equals(entityId));
                if (mob instanceof QuestThreatTarget threatTarget
                    && expectedType
                    && threatTarget.norsario$isQuestThreatTarget()
                    && quest.id().equals(threatTarget.norsario$getThreatQuestId())
                    && Objects.equals(progress.getQuestGiverUuid(), threatTarget.norsario$getThreatQuestGiverUuid())) {
                    return mob;
                }
            }
        }

        return null;
    }

    public record ThreatRespawnResult(boolean success, String message) {
        private static ThreatRespawnResult success(String message) {
            return new ThreatRespawnResult(true, message);
        }

        private static ThreatRespawnResult failure(String message) {
            return new ThreatRespawnResult(false, message);
        }
    }

    /**
     * With an id, the first progress for that quest with a recoverable failure wins. Without one,
     * a tracked progress wins, else the first recoverable one in list order. Failed or claimed
     * quests are never picked.
     */
    private static PlayerQuestProgress findRecoverableStructureLocateProgress(QuestPlayer questPlayer, class_2960 requestedQuestId) {
        PlayerQuestProgress firstRecoverable = null;
        for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
            if (progress == null || !progress.hasStructureLocateFailure() || progress.isFailed() || progress.isClaimed()) {
                continue;
            }
            if (requestedQuestId == null || requestedQuestId.equals(progress.getQuestId())) {
                if (requestedQuestId != null || progress.isTracked()) {
                    return progress;
                }
                if (firstRecoverable == null) {
                    firstRecoverable = progress;
                }
            }
        }
        return firstRecoverable;
    }

    /**
     * Looks in the quest manager first, then converts a board contract to a quest definition.
     * Returns null when neither knows the id.
     */
    private static QuestDefinition resolveStructureLocateQuest(class_2960 questId) {
        QuestDefinition quest = QuestManager.INSTANCE.getQuest(questId);
        if (quest != null) {
            return quest;
        }
        QuestBoardContract boardContract = QuestBoardKillQuestManager.INSTANCE.getContract(questId);
        return boardContract == null ? null : boardContract.toQuestDefinition();
    }

    private static PendingThreatLocate findPendingLocate(UUID playerUuid, class_2960 questId) {
        for (Map.Entry<PendingThreatLocateKey, PendingThreatLocate> entry : PENDING_THREAT_LOCATES.entrySet()) {
            if (playerUuid.equals(entry.getKey().playerUuid()) && questId.equals(entry.getKey().questId())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Rebuilds searches after a reconnect. For each quest, in order: skip quests that are
     * finished, have a locate failure or are already searching; re-prepare a structured threat
     * target that has no position, or spawns on accept but has no tracked UUIDs; stop if a
     * position exists; otherwise start a destination search from board protection, board escort,
     * or the first active objective with a structure.
     */
    public static void resumeProgressiveStructureLocates(class_3222 player) {
        if (!(player instanceof QuestPlayer questPlayer)) {
            return;
        }

        for (PlayerQuestProgress progress : questPlayer.norsario$getQuests()) {
            if (progress == null
                || progress.isCompleted()
                || progress.isClaimed()
                || progress.isFailed()
                || progress.hasStructureLocateFailure()) {
                continue;
            }

            QuestDefinition quest = resolveStructureLocateQuest(progress.getQuestId());
            if (quest == null || hasPendingThreatLocate(player.method_5667(), quest.id())) {
                continue;
            }

            QuestThreatTargetData targetData = quest.threatTargetForStage(progress.getCurrentObjectiveStage());
            if (targetData != null && targetData.hasStructure()
                && (progress.getThreatTargetPos() == null || (targetData.shouldSpawnOnAccept() && progress.getThreatTargetUuids().isEmpty()))) {
                prepareThreatTarget(player, player.method_51469(), quest, progress.getQuestGiverUuid(), progress, progress.getQuestGiverPos(), player.method_24515());
                continue;
            }
            if (progress.getThreatTargetPos() != null) {
                continue;
            }

            QuestBoardContract boardContract = QuestBoardKillQuestManager.INSTANCE.getContract(quest.id());
            if (boardContract != null && boardContract.protection() != null) {
                QuestBoardProtectionData protection = QuestBoardKillQuestManager.INSTANCE.resolveCurrentProtectionSettings(boardContract.protection());
                startProgressiveStructureDestinationLocate(
                    player,
                    quest,
                    progress.getQuestGiverUuid(),
                    progress,
                    protection.structureId(),
                    progress.getQuestGiverPos(),
                    protection.searchRadius(),
                    protection.minStructureDistance()
                );
                continue;
            }
            if (boardContract != null && boardContract.escort() != null) {
                QuestBoardEscortData escort = boardContract.escort();
                startProgressiveStructureDestinationLocate(
                    player,
                    quest,
                    progress.getQuestGiverUuid(),
                    progress,
                    escort.structureId(),
                    progress.getQuestGiverPos(),
                    escort.searchRadius(),
                    escort.minStructureDistance()
                );
                continue;
            }

            for (QuestObjective objective : quest.allObjectives()) {
                if (objective != null && objective.getStructureId() != null && progress.isObjectiveActive(objective)) {
                    startProgressiveStructureDestinationLocate(
                        player,
                        quest,
                        progress.getQuestGiverUuid(),
                        progress,
                        objective.getStructureId(),
                        progress.getQuestGiverPos(),
                        objective.getSearchRadius()
                    );
                    break;
                }
            }
        }
    }

    private static boolean hasPendingThreatLocate(UUID playerUuid, class_2960 questId) {
        return playerUuid != null
            && questId != null
            && PENDING_THREAT_LOCATES.keySet().stream()
                .anyMatch(key -> playerUuid.equals(key.playerUuid()) && questId.equals(key.questId()));
    }

    /**
     * Anchor near origin: a local anchor from loaded chunks if the origin is inside the structure,
     * otherwise a non-predicted locate within 128 blocks resolved by
     * resolveLocatedStructureTargetPos.
     */
    public static class_2338 locateStructureAnchorTarget(net.minecraft.class_3218 world, class_2960 structureId, class_2338 origin, int searchRadius, int fallbackY) {
        if (world == null || structureId == null) {
            return null;
        }

        class_2338 searchOrigin = origin == null ? world.method_43126() : origin;
        class_2338 localAnchor = locateStructureAnchorTargetLoadedOnly(world, structureId, searchOrigin, searchRadius, fallbackY);
        if (localAnchor != null) {
            return localAnchor;
        }

        LocatedStructure located = locateStructure(world, structureId, searchOrigin, searchRadius, false);
        return located == null
            ? null
            : resolveLocatedStructureTargetPos(world, located.structureId(), located.pos(), fallbackY);
    }

    public static class_2338 locateStructureAnchorTargetLoadedOnly(net.minecraft.class_3218 world, class_2960 structureId, class_2338 origin, int searchRadius, int fallbackY) {
        if (world == null || structureId == null) {
            return null;
        }

        class_2338 searchOrigin = origin == null ? world.method_43126() : origin;
        class_2338 localAnchor = findLocalStructureAnchor(world, structureId, searchOrigin);
        if (localAnchor != null) {
            return localAnchor;
        }

        return null;
    }

    /**
     * Null positions get Long.MAX_VALUE, so they sort after every real position.
     */
    private static long getHorizontalDistanceSquared(class_2338 first, class_2338 second) {
        if (first == null || second == null) {
            return Long.MAX_VALUE;
        }

        long dx = (long) first.method_10263() - second.method_10263();
        long dz = (long) first.method_10260() - second.method_10260();
        return dx * dx + dz * dz;
    }

    /**
     * Returns the first anchor of an entry whose structure contains center; otherwise the
     * mineshaft evidence anchor, which applies only to the minecraft:mineshaft id.
     */
    public static class_2338 findLocalStructureAnchor(net.minecraft.class_3218 world, class_2960 structureId, class_2338 center) {
        if (world == null || structureId == null || center == null) {
            return null;
        }

        class_2338 structureAnchor = null;
        for (class_6880.class_6883<class_3195> structureEntry : getStructureEntries(world, structureId)) {
            class_5321<class_3195> structureKey = structureEntry.method_40230().orElse(null);
            structureAnchor = structureKey == null ? null : findLocalStructureAnchor(world, structureKey, center);
            if (structureAnchor != null) {
                break;
            }
        }
        if (structureAnchor != null) {
            return structureAnchor;
        }

        return findLikelyMineshaftAnchor(world, structureId, center);
    }

    public static boolean isLikelyLocalStructureArea(net.minecraft.class_3218 world, class_2960 structureId, class_2338 center) {
        return findLikelyMineshaftAnchor(world, structureId, center) != null;
    }

    /**
     * A resolved destination counts as confirmed when it lies inside the structure or, for
     * mineshafts, when there is mineshaft evidence around it.
     */
    private static boolean isConfirmedStructureTarget(net.minecraft.class_3218 world, class_2960 structureId, class_2338 pos) {
        return world != null
            && structureId != null
            && pos != null
            && (isInsideStructure(world, structureId, pos) || isLikelyLocalStructureArea(world, structureId, pos));
    }

    public static boolean isInsideStructure(net.minecraft.class_3218 world, class_2960 structureId, class_2338 pos) {
        if (world == null || structureId == null || pos == null) {
            return false;
        }

        for (class_6880.class_6883<class_3195> structureEntry : getStructureEntries(world, structureId)) {
            class_5321<class_3195> structureKey = structureEntry.method_40230().orElse(null);
            if (structureKey != null && isInsideStructure(world, pos, structureKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Evidence box of ±12 horizontally and ±6 vertically: up to 25 × 13 × 25 = 8,125 blocks.
     */
    private static final int MINESHAFT_EVIDENCE_RADIUS_XZ = 12;
    private static final int MINESHAFT_EVIDENCE_RADIUS_Y = 6;
    /**
     * Counting stops at 8 evidence blocks; findLikelyMineshaftAnchor needs only 3.
     */
    private static final int MINESHAFT_MIN_EVIDENCE_BLOCKS = 8;
    /**
     * Placement anchors are searched in square shells up to 8 blocks out and 5 blocks up or down.
     */
    private static final int MINESHAFT_PLACEMENT_SEARCH_RADIUS = 8;
    private static final int MINESHAFT_PLACEMENT_VERTICAL_RADIUS = 5;

    /**
     * Applies only when center lies inside this structure: a usable block, then a contained
     * surface, then center itself.
     */
    private static class_2338 findLocalStructureAnchor(class_3218 world, class_5321<class_3195> structureKey, class_2338 center) {
        if (world == null || structureKey == null || center == null || !isInsideStructure(world, center, structureKey)) {
            return null;
        }

        class_2338 localUsablePos = findUsableStructurePos(world, center, structureKey);
        if (localUsablePos != null) {
            return localUsablePos;
        }

        class_2338 containedSurfacePos = findContainedSurfaceStructurePos(world, center, structureKey);
        if (containedSurfacePos != null) {
            return containedSurfacePos;
        }

        return center.method_10062();
    }

    private static class_2338 findLikelyMineshaftAnchor(class_3218 world, class_2960 structureId, class_2338 center) {
        // Only the exact minecraft:mineshaft id uses the evidence test, not the mesa variant.
        if (world == null || structureId == null || center == null || !MINESHAFT_STRUCTURE_ID.equals(structureId)) {
            return null;
        }

        // Require several typical mineshaft blocks nearby, at least one of them rail or cobweb
        if (countMineshaftEvidenceBlocks(world, center, MINESHAFT_EVIDENCE_RADIUS_XZ, MINESHAFT_EVIDENCE_RADIUS_Y)
                < 3
                || !hasStrongMineshaftEvidenceBlock(world, center, MINESHAFT_EVIDENCE_RADIUS_XZ, MINESHAFT_EVIDENCE_RADIUS_Y)) {
            return null;
        }

        class_2338 nearbyAnchor = findNearbyMineshaftPlacementAnchor(world, center);
        // With enough evidence but no free spot nearby, center itself is returned.
        return nearbyAnchor == null ? center.method_10062() : nearbyAnchor;
    }

    /**
     * Each shell iterates its full box and skips inner columns, so shell r visits (2r + 1)²
     * columns per height but tests only its 8r ring columns (1 for r = 0).
     */
    private static class_2338 findNearbyMineshaftPlacementAnchor(class_3218 world, class_2338 center) {
        if (world == null || center == null) {
            return null;
        }

        for (int radius = 0; radius <= MINESHAFT_PLACEMENT_SEARCH_RADIUS; radius++) {
            for (class_2338 candidate : class_2338.method_10094(
                    center.method_10263() - radius,
                    Math.max(world.method_31607() + 1, center.method_10264() - MINESHAFT_PLACEMENT_VERTICAL_RADIUS),
                    center.method_10260() - radius,
                    center.method_10263() + radius,
                    Math.min(world.method_31600() - 2, center.method_10264() + MINESHAFT_PLACEMENT_VERTICAL_RADIUS),
                    center.method_10260() + radius)) {
                if (Math.max(Math.abs(candidate.method_10263() - center.method_10263()), Math.abs(candidate.method_10260() - center.method_10260())) != radius) {
                    continue;
                }
                if (!isChunkLoaded(world, candidate.method_10263(), candidate.method_10260())) {
                    continue;
                }
                if (isSafeMineshaftAnchorPos(world, candidate)) {
                    return candidate.method_10062();
                }
            }
        }

        return null;
    }

    /**
     * Stricter than the spawn rules: both body blocks must pass method_26215 and hold no fluid,
     * and the floor must pass method_26206 toward field_11036. Soft cover is not allowed.
     */
    private static boolean isSafeMineshaftAnchorPos(class_3218 world, class_2338 pos) {
        if (world == null || pos == null) {
            return false;
        }

        if (!isChunkLoaded(world, pos.method_10263(), pos.method_10260())) {
            return false;
        }

        if (!world.method_8320(pos).method_26215() || !world.method_8320(pos.method_10084()).method_26215()) {
            return false;
        }
        if (!world.method_8316(pos).method_15769() || !world.method_8316(pos.method_10084()).method_15769()) {
            return false;
        }

        class_2338 floor = pos.method_10074();
        return world.method_8320(floor).method_26206(world, floor, class_2350.field_11036);
    }

    /**
     * Counts evidence blocks in loaded chunks only, stopping at MINESHAFT_MIN_EVIDENCE_BLOCKS.
     */
    private static int countMineshaftEvidenceBlocks(class_3218 world, class_2338 center, int horizontalRadius, int verticalRadius) {
        if (world == null || center == null) {
            return 0;
        }

        int count = 0;
        for (class_2338 checkedPos : class_2338.method_10094(
                center.method_10263() - horizontalRadius,
                Math.max(world.method_31607() + 1, center.method_10264() - verticalRadius),
                center.method_10260() - horizontalRadius,
                center.method_10263() + horizontalRadius,
                Math.min(world.method_31600() - 2, center.method_10264() + verticalRadius),
                center.method_10260() + horizontalRadius)) {
            if (!isChunkLoaded(world, checkedPos.method_10263(), checkedPos.method_10260())) {
                continue;
            }
            if (isMineshaftEvidenceBlock(world.method_8320(checkedPos))) {
                count++;
                if (count >= MINESHAFT_MIN_EVIDENCE_BLOCKS) {
                    return count;
                }
            }
        }
        return count;
    }

    private static boolean isMineshaftEvidenceBlock(class_2680 state) {
        class_2960 blockId = class_7923.field_41175.method_10221(state.method_26204());
        return class_2960.method_60655("minecraft", "rail").equals(blockId)
                || class_2960.method_60655("minecraft", "cobweb").equals(blockId)
                || class_2960.method_60655("minecraft", "oak_planks").equals(blockId)
                || class_2960.method_60655("minecraft", "oak_fence").equals(blockId)
                || class_2960.method_60655("minecraft", "chain").equals(blockId);
    }

    /**
     * Any rail or cobweb in the box is enough.
     */
    private static boolean hasStrongMineshaftEvidenceBlock(class_3218 world, class_2338 center, int horizontalRadius, int verticalRadius) {
        if (world == null || center == null) {
            return false;
        }

        for (class_2338 checkedPos : class_2338.method_10094(
                center.method_10263() - horizontalRadius,
                Math.max(world.method_31607() + 1, center.method_10264() - verticalRadius),
                center.method_10260() - horizontalRadius,
                center.method_10263() + horizontalRadius,
                Math.min(world.method_31600() - 2, center.method_10264() + verticalRadius),
                center.method_10260() + horizontalRadius)) {
            if (!isChunkLoaded(world, checkedPos.method_10263(), checkedPos.method_10260())) {
                continue;
            }
            if (isStrongMineshaftEvidenceBlock(world.method_8320(checkedPos))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isStrongMineshaftEvidenceBlock(class_2680 state) {
        class_2960 blockId = class_7923.field_41175.method_10221(state.method_26204());
        return class_2960.method_60655("minecraft", "rail").equals(blockId)
                || class_2960.method_60655("minecraft", "cobweb").equals(blockId);
    }

    /**
     * Searches the structure first, then the nearest loaded surface near targetPos.
     */
    private static class_2338 findSpawnPos(class_3218 world, class_2338 targetPos, class_2960 structureId) {
        if (structureId != null) {
            class_2338 structureSpawnPos = findUsableStructurePos(world, targetPos, structureId);
            if (structureSpawnPos != null) {
                return structureSpawnPos;
            }
        }

        return findUsableSurfacePosLoadedOnly(world, targetPos);
    }

    private static class_2338 findUsableStructurePos(class_3218 world, class_2338 center, class_2960 structureId) {
        return findUsableStructureBlockPos(world, center, structureId);
    }

    public static class_2338 findUsableStructureBlockPos(class_3218 world, class_2338 center, class_2960 structureId) {
        return findUsableStructureBlockPos(world, center, structureId, null, 0);
    }

    /**
     * Tries each concrete entry and returns the first usable block. Columns closer than
     * minDistance to avoidPos are excluded.
     */
    public static class_2338 findUsableStructureBlockPos(class_3218 world, class_2338 center, class_2960 structureId, class_2338 avoidPos, int minDistance) {
        if (world == null || center == null || structureId == null) {
            return null;
        }

        for (class_6880.class_6883<class_3195> structureEntry : getStructureEntries(world, structureId)) {
            class_5321<class_3195> structureKey = structureEntry.method_40230().orElse(null);
            class_2338 pos = structureKey == null ? null : findUsableStructurePos(world, center, structureKey, avoidPos, minDistance);
            if (pos != null) {
                return pos;
            }
        }
        return null;
    }

    private static class_2338 findUsableStructurePos(class_3218 world, class_2338 center, class_5321<class_3195> structureKey) {
        return findUsableStructurePos(world, center, structureKey, null, 0);
    }

    /**
     * With a resolved start, the piece boxes are scanned. Without one, square rings every 4 blocks
     * out to 64 are searched, each column from 2 below its method_8624 value down to minY, until a
     * block inside the structure passes isUsableSpawnPos.
     */
    private static class_2338 findUsableStructurePos(class_3218 world, class_2338 center, class_5321<class_3195> structureKey, class_2338 avoidPos, int minDistance) {
        if (center == null || structureKey == null) {
            return null;
        }

        int minY = world.method_31607() + 1;
        int maxY = world.method_31600() - 3;
        class_3449 structureStart = findStructureStartForResolution(world, center, structureKey);
        long minDistanceSquared = (long) Math.max(0, minDistance) * Math.max(0, minDistance);
        if (structureStart != null) {
            return findUsableStructurePosInPieces(world, center, structureStart, avoidPos, minDistanceSquared);
        }
        // No resolved start: scan square rings around the center in steps of 4 blocks
        for (int radius = 0; radius <= 64; radius += 4) {
            for (int dx = -radius; dx <= radius; dx += 4) {
                for (int dz = -radius; dz <= radius; dz += 4) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }

                    int x = center.method_10263() + dx;
                    int z = center.method_10260() + dz;
                    if (!isChunkLoaded(world, x, z)) {
                        continue;
                    }
                    int topY = Math.min(maxY, world.method_8624(class_2902.class_2903.field_13203, x, z) - 2);
                    for (int y = topY; y >= minY; y--) {
                        class_2338 candidate = new class_2338(x, y, z);
                        if (avoidPos != null) {
                            long playerDx = (long) candidate.method_10263() - avoidPos.method_10263();
                            long playerDz = (long) candidate.method_10260() - avoidPos.method_10260();
                            if (playerDx * playerDx + playerDz * playerDz < minDistanceSquared) {
                                continue;
                            }
                        }
                        if (isUsableSpawnPos(world, candidate, structureKey)) {
                            return candidate;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Any contained position: with a start, center clamped into the nearest piece box whose chunk
     * is loaded, with no block checks. Without a start, ring columns are searched top-down for any
     * block inside the structure.
     */
    private static class_2338 findAnyContainedStructurePos(class_3218 world, class_2338 center, class_2960 structureId) {
        if (world == null || center == null || structureId == null) {
            return null;
        }

        for (class_6880.class_6883<class_3195> structureEntry : getStructureEntries(world, structureId)) {
            class_5321<class_3195> structureKey = structureEntry.method_40230().orElse(null);
            class_2338 pos = structureKey == null ? null : findAnyContainedStructurePos(world, center, structureKey);
            if (pos != null) {
                return pos;
            }
        }
        return null;
    }

    private static class_2338 findContainedSurfaceStructurePos(class_3218 world, class_2338 center, class_2960 structureId) {
        if (world == null || center == null || structureId == null) {
            return null;
        }

        for (class_6880.class_6883<class_3195> structureEntry : getStructureEntries(world, structureId)) {
            class_5321<class_3195> structureKey = structureEntry.method_40230().orElse(null);
            class_2338 pos = structureKey == null ? null : findContainedSurfaceStructurePos(world, center, structureKey);
            if (pos != null) {
                return pos;
            }
        }
        return null;
    }

    /**
     * Surface inside the structure: the piece-based search first, then up to 25 fixed offsets out
     * to 20 blocks. A loaded surface is accepted when it, the block below or the block above lies
     * in the start's pieces, or in the structure when no start is known.
     */
    private static class_2338 findContainedSurfaceStructurePos(class_3218 world, class_2338 center, class_5321<class_3195> structureKey) {
        if (world == null || center == null || structureKey == null) {
            return null;
        }

        class_3449 structureStart = findStructureStartForResolution(world, center, structureKey);
        if (structureStart != null) {
            class_2338 pieceSurface = findContainedSurfacePosInPieces(world, center, structureStart);
            if (pieceSurface != null) {
                return pieceSurface;
            }
        }

        int[][] offsets = new int[][]{
                {0, 0}, {4, 0}, {-4, 0}, {0, 4}, {0, -4},
                {8, 0}, {-8, 0}, {0, 8}, {0, -8},
                {12, 0}, {-12, 0}, {0, 12}, {0, -12},
                {16, 0}, {-16, 0}, {0, 16}, {0, -16},
                {12, 12}, {-12, 12}, {12, -12}, {-12, -12},
                {20, 20}, {-20, 20}, {20, -20}, {-20, -20}
        };
        for (int[] offset : offsets) {
            class_2338 surface = surfaceAtLoadedOnly(world, center.method_10263() + offset[0], center.method_10260() + offset[1]);
            if (surface == null) {
                continue;
            }
            if (structureStart != null) {
                if (isSurfaceInsideStructureStart(structureStart, surface)) {
                    return surface;
                }
                continue;
            }
            if (isInsideStructure(world, surface, structureKey)
                    || isInsideStructure(world, surface.method_10074(), structureKey)
                    || isInsideStructure(world, surface.method_10084(), structureKey)) {
                return surface;
            }
        }

        return null;
    }

    private static class_2338 findAnyContainedStructurePos(class_3218 world, class_2338 center, class_5321<class_3195> structureKey) {
        if (world == null || center == null || structureKey == null) {
            return null;
        }

        int minY = world.method_31607() + 1;
        int maxY = world.method_31600() - 2;
        class_3449 structureStart = findStructureStartForResolution(world, center, structureKey);
        if (structureStart != null) {
            // Clamp the center into each piece's bounds and take the first loaded one
            for (class_3341 pieceBounds : getOrderedStructurePieceBounds(structureStart, center)) {
                int x = class_3532.method_15340(center.method_10263(), pieceBounds.method_35415(), pieceBounds.method_35418());
                int minPieceY = Math.max(world.method_31607() + 1, pieceBounds.method_35416());
                int maxPieceY = Math.min(world.method_31600() - 2, pieceBounds.method_35419());
                if (minPieceY > maxPieceY) {
                    continue;
                }
                int y = class_3532.method_15340(center.method_10264(), minPieceY, maxPieceY);
                int z = class_3532.method_15340(center.method_10260(), pieceBounds.method_35417(), pieceBounds.method_35420());
                if (isChunkLoaded(world, x, z)) {
                    return new class_2338(x, y, z);
                }
            }
            return null;
        }
        for (int radius = 0; radius <= 64; radius += 4) {
            for (int dx = -radius; dx <= radius; dx += 4) {
                for (int dz = -radius; dz <= radius; dz += 4) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }

                    int x = center.method_10263() + dx;
                    int z = center.method_10260() + dz;
                    if (!isChunkLoaded(world, x, z)) {
                        continue;
                    }
                    // Unlike findUsableStructurePos, this scan starts at the method_8624 value
                    // itself.
                    int topY = Math.min(maxY, world.method_8624(class_2902.class_2903.field_13203, x, z));
                    for (int y = topY; y >= minY; y--) {
                        class_2338 candidate = new class_2338(x, y, z);
                        if (isInsideStructure(world, candidate, structureKey)) {
                            return candidate;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Unlike the mob check, y only has to be above method_31607() and below method_31600() - 2,
     * and no mob box is tested.
     */
    private static boolean isUsableSpawnPos(class_3218 world, class_2338 pos, class_5321<class_3195> structureKey) {
        if (pos.method_10264() <= world.method_31607() || pos.method_10264() >= world.method_31600() - 2) {
            return false;
        }

        if (!isChunkLoaded(world, pos.method_10263(), pos.method_10260())) {
            return false;
        }
        if (structureKey != null && !isInsideStructure(world, pos, structureKey)) {
            return false;
        }

        class_2338 floor = pos.method_10074();
        class_2338 head = pos.method_10084();
        if (!world.method_8320(floor).method_26206(world, floor, class_2350.field_11036)) {
            return false;
        }

        if (!isSpawnBodyBlockClear(world, pos) || !isSpawnBodyBlockClear(world, head)) {
            return false;
        }

        return world.method_8316(pos).method_15769() && world.method_8316(head).method_15769();
    }

    /**
     * Asks for the start of this key covering pos; only a valid start counts.
     */
    private static boolean isInsideStructure(class_3218 world, class_2338 pos, class_5321<class_3195> structureKey) {
        class_3449 start = world.method_27056().method_41413(pos, entry -> entry.method_40225(structureKey));
        return start != null && start.method_16657();
    }

    /**
     * Surface near pos, else near method_43126(), else that position's column raised to at least
     * method_31607() + 2. The result is never null.
     */
    private static class_2338 toSurfacePos(class_3218 world, class_2338 pos) {
        class_2338 surfacePos = findUsableSurfacePos(world, pos);
        if (surfacePos != null) {
            return surfacePos;
        }

        class_2338 spawnPos = world.method_43126();
        surfacePos = findUsableSurfacePos(world, spawnPos);
        if (surfacePos != null) {
            return surfacePos;
        }

        return new class_2338(spawnPos.method_10263(), Math.max(world.method_31607() + 2, spawnPos.method_10264()), spawnPos.method_10260());
    }

    /**
     * Tries 13 offsets, out to 12 blocks diagonally, and returns the first surface found.
     * surfaceAt requests full chunks with loading allowed.
     */
    private static class_2338 findUsableSurfacePos(class_3218 world, class_2338 center) {
        int[][] offsets = new int[][]{
                {0, 0}, {4, 0}, {-4, 0}, {0, 4}, {0, -4},
                {8, 0}, {-8, 0}, {0, 8}, {0, -8},
                {12, 12}, {-12, 12}, {12, -12}, {-12, -12}
        };
        for (int[] offset : offsets) {
            class_2338 candidate = surfaceAt(world, center.method_10263() + offset[0], center.method_10260() + offset[1]);
            if (candidate != null) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Cycles 12 offsets 2 to 4 blocks from origin by index, then falls back to a surface near the
     * offset, and finally to toSurfacePos.
     */
    private static class_2338 findAmbushSpawnPos(class_3218 world, class_2338 origin, int index) {
        int[][] offsets = new int[][]{
                {2, 0}, {-2, 0}, {0, 2}, {0, -2},
                {3, 1}, {-3, 1}, {3, -1}, {-3, -1},
                {4, 0}, {-4, 0}, {0, 4}, {0, -4}
        };
        int[] offset = offsets[Math.floorMod(index, offsets.length)];
        class_2338 candidate = findUsableNearbyAmbushPos(world, origin.method_10069(offset[0], 0, offset[1]));
        if (candidate != null) {
            return candidate;
        }

        candidate = findUsableSurfacePos(world, origin.method_10069(offset[0], 0, offset[1]));
        if (candidate != null) {
            return candidate;
        }

        return toSurfacePos(world, origin);
    }

    /**
     * Quest ambush position for one attempt: an offset 5 to 8 blocks out, chosen by index mod 8
     * (index 9 gives (-5, 0)). A usable spot near it is remembered in validCaveSpawnPositions,
     * which the caller shares across attempts. Failing that, a free spot in shells up to 3 blocks
     * around a remembered position is used, or that position itself.
     */
    private static class_2338 findQuestAmbushSpawnPos(class_3218 world, class_2338 origin, int index, List<class_2338> validCaveSpawnPositions) {
        int[][] offsets = new int[][]{
                {5, 0}, {-5, 0}, {0, 5}, {0, -5},
                {7, 4}, {-7, 4}, {7, -4}, {-7, -4}
        };
        int[] offset = offsets[Math.floorMod(index, offsets.length)];
        class_2338 candidate = findUsableNearbyAmbushPos(world, origin.method_10069(offset[0], 0, offset[1]));
        if (candidate != null) {
            validCaveSpawnPositions.add(candidate);
            return candidate;
        }

        // Reuse a previously found position and look for a free spot in rings around it
        if (!validCaveSpawnPositions.isEmpty()) {
            class_2338 fallback = validCaveSpawnPositions.get(Math.floorMod(index, validCaveSpawnPositions.size()));
            for (int radius = 1; radius <= 3; radius++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                            continue;
                        }
                        class_2338 nearby = fallback.method_10069(dx, 0, dz);
                        if (isUsableAmbushPos(world, nearby)) {
                            validCaveSpawnPositions.add(nearby);
                            return nearby;
                        }
                    }
                }
            }
            return fallback;
        }

        class_2338 originCandidate = findUsableNearbyAmbushPos(world, origin);
        if (originCandidate != null) {
            validCaveSpawnPositions.add(originCandidate);
            return originCandidate;
        }

        // With no remembered position and nothing usable near origin, the plain ambush search is
        // used. It can end at toSurfacePos, so a position is returned in every case.
        return findAmbushSpawnPos(world, origin, index);
    }

    /**
     * Lower levels first: all 9 offsets at dy = -3 are tried before dy = -2, and so on up to +3.
     */
    private static class_2338 findUsableNearbyAmbushPos(class_3218 world, class_2338 center) {
        int[][] offsets = new int[][]{
                {0, 0}, {2, 0}, {-2, 0}, {0, 2}, {0, -2},
                {3, 2}, {-3, 2}, {3, -2}, {-3, -2}
        };
        for (int dy = -3; dy <= 3; dy++) {
            for (int[] offset : offsets) {
                class_2338 candidate = center.method_10069(offset[0], dy, offset[1]);
                if (isUsableAmbushPos(world, candidate)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Lighter than the threat checks: height limits, a loaded chunk, the floor test, and clear or
     * soft body and head. There is no fluid or mob box test.
     */
    private static boolean isUsableAmbushPos(class_3218 world, class_2338 pos) {
        if (world == null || pos == null || pos.method_10264() <= world.method_31607() + 1 || pos.method_10264() >= world.method_31600() - 2) {
            return false;
        }
        if (!isChunkLoaded(world, pos.method_10263(), pos.method_10260())) {
            return false;
        }

        return world.method_8320(pos.method_10074()).method_26206(world, pos.method_10074(), class_2350.field_11036)
                && isSpawnBodyBlockClear(world, pos)
                && isSpawnBodyBlockClear(world, pos.method_10084());
    }

    private static class_2338 findUsableSurfacePosLoadedOnly(class_3218 world, class_2338 center) {
        if (world == null || center == null) {
            return null;
        }

        int[][] offsets = new int[][]{
                {0, 0}, {4, 0}, {-4, 0}, {0, 4}, {0, -4},
                {8, 0}, {-8, 0}, {0, 8}, {0, -8},
                {12, 12}, {-12, 12}, {12, -12}, {-12, -12}
        };
        for (int[] offset : offsets) {
            class_2338 candidate = surfaceAtLoadedOnly(world, center.method_10263() + offset[0], center.method_10260() + offset[1]);
            if (candidate != null) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Surface from the field_13203 heightmap, switching to field_13202 when the first is within 2
     * of the bottom. Returns null for unloaded chunks or for heights at either limit.
     */
    private static class_2338 surfaceAtLoadedOnly(class_3218 world, int x, int z) {
        if (!isChunkLoaded(world, x, z)) {
            return null;
        }
        int y = world.method_8624(class_2902.class_2903.field_13203, x, z);
        if (y <= world.method_31607() + 2) {
            y = world.method_8624(class_2902.class_2903.field_13202, x, z);
        }
        if (y <= world.method_31607() + 2 || y >= world.method_31600()) {
            return null;
        }
        return new class_2338(x, y, z);
    }

    /**
     * Same as surfaceAtLoadedOnly, but first requests the chunk at field_12803 with loading
     * allowed.
     */
    private static class_2338 surfaceAt(class_3218 world, int x, int z) {
        // Loads the chunk fully if needed
        world.method_8402(x >> 4, z >> 4, class_2806.field_12803, true);
        int y = world.method_8624(class_2902.class_2903.field_13203, x, z);
        if (y <= world.method_31607() + 2) {
            y = world.method_8624(class_2902.class_2903.field_13202, x, z);
        }
        if (y <= world.method_31607() + 2 || y >= world.method_31600()) {
            return null;
        }
        return new class_2338(x, y, z);
    }

    private static class_2338 toSurfacePosOld(class_3218 world, class_2338 pos) {
        int x = pos.method_10263();
        int z = pos.method_10260();
        int y = world.method_8624(class_2902.class_2903.field_13202, x, z);
        return new class_2338(x, y, z);
    }

}
