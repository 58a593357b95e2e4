/*
 * Sends a spared entity walking away from another entity along a fixed horizontal direction, then
 * removes it from the world when its countdown runs out. schedule works out the direction and a
 * first destination, and stops the mob's dialogue focus and targeting. It then stores a Departure
 * under the entity's UUID in the shared DEPARTURES map. The tick handler walks that map after
 * every server tick. It drops entries whose world or living entity is gone, keeps path-aware
 * entities heading to a destination that leapfrogs ahead, pushes every tracked entity along the
 * direction, and discards it when its ticks run out.
 */
package net.norsario.quest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.norsario.quest.dialogue.QuestDialogueFocusManager;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public final class QuestSparedDepartureManager {
	/**
	 * Shared by schedule and tick; scheduling the same UUID again replaces its entry and restarts
	 * the 300-tick countdown.
	 */
	private static final Map<UUID, Departure> DEPARTURES = new HashMap<>();
	/**
	 * Each destination lies this far ahead horizontally, so a unit direction (0.6, 0, 0.8) moves
	 * the target 14.4 along x and 19.2 along z.
	 */
	private static final double STEP_DISTANCE = 24.0;
	private static final double DEPARTURE_PUSH_SPEED = 0.14;
	/**
	 * Squared distance, so a new destination is chosen once the entity is within 3 blocks of the
	 * current one.
	 */
	private static final double DESTINATION_REACHED_DISTANCE_SQUARED = 9.0;
	private static final int PATH_REFRESH_INTERVAL_TICKS = 10;
	private static final int DEPARTURE_TICKS = 300;

	static {
		// Runs once, when the class is first initialised, so departures are processed only after
		// some code has touched this class.
		ServerTickEvents.END_SERVER_TICK.register(QuestSparedDepartureManager::tick);
	}

	private QuestSparedDepartureManager() {
	}

	public static void schedule(class_1309 entity, class_1309 awayFrom) {
		if (entity == null || awayFrom == null || !(entity.method_37908() instanceof class_3218 world)) {
			return;
		}

		// Points from awayFrom to entity; for example, awayFrom at (0, 64, 0) and entity at (3,
		// 70, 4) give (3, 6, 4), which is flattened below to (3, 0, 4) and normalised to (0.6, 0,
		// 0.8).
		class_243 direction = entity.method_19538().method_1020(awayFrom.method_19538());
		// Two entities at the same spot give no usable direction, so positive x is used instead.
		if (direction.method_1027() < 0.01) {
			direction = new class_243(1.0, 0.0, 0.0);
		}
		direction = new class_243(direction.field_1352, 0.0, direction.field_1350);
		// Checked again after y is dropped, because an entity straight above or below awayFrom has
		// a vertical-only offset that flattens to zero.
		if (direction.method_1027() < 0.01) {
			direction = new class_243(1.0, 0.0, 0.0);
		}
		direction = direction.method_1029();

		class_243 destination = findSurfaceDestination(world, entity.method_19538(), direction);
		if (entity instanceof class_1308 mob) {
			QuestDialogueFocusManager.stopFocus(mob);
			mob.method_5977(false);
			mob.method_5980(null);
		}
		if (entity instanceof class_1314 pathAware) {
			pathAware.method_5980(null);
			// Starts walking toward the first destination at speed factor 1.15 right away; tick
			// re-issues this only once the refresh countdown runs out or navigation goes idle.
			pathAware.method_5942().method_6337(destination.field_1352, destination.field_1351, destination.field_1350, 1.15);
		}

		// Entities outside a server world returned early above, so the stored key always names a
		// server world.
		DEPARTURES.put(entity.method_5667(), new Departure(world.method_27983(), direction, destination, DEPARTURE_TICKS));
	}

	private static void tick(MinecraftServer server) {
		var iterator = DEPARTURES.entrySet().iterator();
		while (iterator.hasNext()) {
			var entry = iterator.next();
			Departure departure = entry.getValue();
			class_3218 world = server.method_3847(departure.worldKey());
			// A missing world, or an entity that is unloaded or no longer alive, ends tracking
			// without discarding anything; removing through the iterator keeps the map walk valid.
			class_1297 entity = world == null ? null : world.method_14190(entry.getKey());
			if (entity == null || !entity.method_5805()) {
				iterator.remove();
				continue;
			}

			// Focus and targeting are cleared again on every tick, not only in schedule, so they
			// cannot take the entity back in the middle of its departure.
			departure.ticksLeft--;
			if (entity instanceof class_1308 mob) {
				QuestDialogueFocusManager.stopFocus(mob);
				mob.method_5977(false);
			}
			if (entity instanceof class_1314 pathAware) {
				pathAware.method_5980(null);
				departure.pathRefreshTicks--;
				double destinationDistance = entity.method_19538().method_1025(departure.destination);
				// On arrival, a new destination is placed another 24 blocks along the same
				// direction from the current position, and the counter is zeroed so the path is
				// re-issued on this tick.
				if (destinationDistance <= DESTINATION_REACHED_DISTANCE_SQUARED) {
					departure.destination = findSurfaceDestination(world, entity.method_19538(), departure.direction);
					departure.pathRefreshTicks = 0;
				}
				// Paths are re-issued every 10 ticks, or sooner when navigation reports it has
				// nothing to do.
				if (departure.pathRefreshTicks <= 0 || pathAware.method_5942().method_6357()) {
					pathAware.method_5942().method_6337(departure.destination.field_1352, departure.destination.field_1351, departure.destination.field_1350, 1.15);
					departure.pathRefreshTicks = PATH_REFRESH_INTERVAL_TICKS;
				}
			}
			// Applied to every tracked entity, including ones without navigation, so those still
			// drift away.
			applyDeparturePush(entity, departure.direction);
			// ticksLeft starts at 300 and drops by one per tick, so the entity is discarded on its
			// 300th processed tick.
			if (departure.ticksLeft <= 0) {
				entity.method_31472();
				iterator.remove();
			}
		}
	}

	private static class_243 findSurfaceDestination(class_3218 world, class_243 origin, class_243 direction) {
		// Without a usable direction, the origin itself becomes the destination, or the zero
		// vector when origin is null.
		if (world == null || origin == null || direction == null || direction.method_1027() < 0.01) {
			return origin == null ? class_243.field_1353 : origin;
		}
		double x = origin.field_1352 + direction.field_1352 * STEP_DISTANCE;
		double z = origin.field_1350 + direction.field_1350 * STEP_DISTANCE;
		int blockX = (int) Math.floor(x);
		int blockZ = (int) Math.floor(z);
		// Surface height of the target column; x and z stay fractional while y is a whole block
		// height.
		int y = world.method_8624(class_2902.class_2903.field_13203, blockX, blockZ);
		// A column with nothing above the world's bottom falls back to the origin's floored
		// height.
		if (y <= world.method_31607()) {
			y = (int) Math.floor(origin.field_1351);
		}
		return new class_243(x, y, z);
	}

	private static void applyDeparturePush(class_1297 entity, class_243 direction) {
		if (entity == null || direction == null || direction.method_1027() < 0.01) {
			return;
		}
		class_243 velocity = entity.method_18798();
		// Horizontal speed is overwritten, not added: direction (0.6, 0, 0.8) gives (0.084, vy,
		// 0.112), and the current vertical speed is kept.
		entity.method_18800(
				direction.field_1352 * DEPARTURE_PUSH_SPEED,
				velocity.field_1351,
				direction.field_1350 * DEPARTURE_PUSH_SPEED
		);
		entity.field_6037 = true;
	}

	private static final class Departure {
		private final class_5321<class_1937> worldKey;
		private final class_243 direction;
		/**
		 * Replaced in tick whenever the entity comes within 3 blocks of it.
		 */
		private class_243 destination;
		/**
		 * Starts at 10 because schedule has already issued the first path.
		 */
		private int pathRefreshTicks;
		private int ticksLeft;

		private Departure(class_5321<class_1937> worldKey, class_243 direction, class_243 destination, int ticksLeft) {
			this.worldKey = worldKey;
			this.direction = direction;
			this.destination = destination;
			this.pathRefreshTicks = PATH_REFRESH_INTERVAL_TICKS;
			this.ticksLeft = ticksLeft;
		}

		private class_5321<class_1937> worldKey() {
			return worldKey;
		}
	}
}
