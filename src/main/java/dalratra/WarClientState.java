/*
 * Keeps a client-side map of active war rituals, keyed by target UUID. acceptSyncedEntity adds,
 * replaces or removes an entry from an entity's synced data each tick. clear empties the map when
 * no level is loaded. Readers get an immutable copy through snapshot.
 */
package dalratra;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

public final class WarClientState {
	private static final Map<UUID, Ritual> RITUALS = new HashMap<>();

	private WarClientState() {
	}

	public static Map<UUID, Ritual> snapshot() {
		// The copy stays unchanged even if later updates change the live map.
		return Map.copyOf(RITUALS);
	}

	public static void clear() {
		RITUALS.clear();
	}

	public static void acceptSyncedEntity(LivingEntity entity) {
		if (!(entity instanceof WarRitualAccess access)) {
			return;
		}
		String targetString = access.relicsOfDamnation$getWarTargetUuid();
		final UUID targetId;
		try {
			// An empty target string means the entity itself is the target. An unparsable one is
			// logged, and the update is skipped.
			targetId = targetString.isEmpty() ? entity.getUUID() : UUID.fromString(targetString);
		} catch (IllegalArgumentException exception) {
			RelicsOfDamnation.LOGGER.warn("War state update had an invalid target UUID={} on entity={}", targetString, entity.getUUID());
			return;
		}
		// An inactive or removed ritual, or one with an empty phase, drops its entry; a removal
		// that actually happens is logged.
		if (!access.relicsOfDamnation$isWarActive() || access.relicsOfDamnation$isWarRemoved()
				|| access.relicsOfDamnation$getWarPhase().isEmpty()) {
			if (RITUALS.remove(targetId) != null) {
				RelicsOfDamnation.LOGGER.info("War activation removed client-side target UUID={} active ritual count={}",
						targetId, RITUALS.size());
			}
			return;
		}
		// Entries kept here are always active and never removed, because those cases returned
		// earlier. The first insert is logged, and later updates are logged every 20 ages.
		Ritual previous = RITUALS.put(targetId, new Ritual(targetId, access.relicsOfDamnation$getWarPhase(),
				access.relicsOfDamnation$getWarAge(), access.relicsOfDamnation$getWarStartTime(), true, false,
				access.relicsOfDamnation$isWarImpact()));
		if (previous == null) {
			RelicsOfDamnation.LOGGER.info("War activation received client-side target UUID={} phase={} ritual age={} active ritual count={}",
					targetId, access.relicsOfDamnation$getWarPhase(), access.relicsOfDamnation$getWarAge(), RITUALS.size());
		} else if (access.relicsOfDamnation$getWarAge() % 20 == 0) {
			RelicsOfDamnation.LOGGER.info("War state update target UUID={} phase={} ritual age={} active ritual count={}",
					targetId, access.relicsOfDamnation$getWarPhase(), access.relicsOfDamnation$getWarAge(), RITUALS.size());
		}
	}

	public record Ritual(UUID targetId, String phase, int age, long startTime, boolean active, boolean removed,
			boolean impact) {
	}
}
