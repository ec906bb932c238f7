/*
 * Every client tick, this code copies synced war-ritual data from the rendered living entities
 * into WarClientState, or clears that state when no level is loaded. It then runs the camera and
 * target-highlight update. Several detectors (the execution final impact and spike schedule, war
 * impact, conquest impact, famine pulses) check for their event, mostly against a remembered flag
 * or id, and pass a distance-scaled strength to triggerCameraShake. updateCameraShake runs after
 * them, so a shake triggered in a tick is applied in that same tick. While the cemetery scepter is
 * held, the entity in the line of sight is made to glow on a red local team, and its earlier team
 * and glow state are saved for restoring.
 */
package dalratra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

public class RelicsOfDamnationClient implements ClientModInitializer {
	private static final double RANGE = 20.0D;
	private static final String LOCAL_TEAM_NAME = "rod_local_target";
	/**
	 * Entity currently glowing as the scepter target; null when none. It is paired with the two
	 * saved-state fields below, which clearHighlight puts back.
	 */
	private static LivingEntity highlighted;
	private static PlayerTeam highlightedPreviousTeam;
	private static boolean highlightedWasGlowing;
	/**
	 * Ticks left in the current shake; 0 means no shake is running.
	 */
	private static int shakeTicks;
	/**
	 * Ticks since the current shake started; this drives the impulse, decay and oscillation phase.
	 */
	private static int shakeAge;
	private static float shakeIntensity;
	/**
	 * Rotation offset added in the last tick. It is subtracted before the next offset is added, so
	 * the player's real aim never drifts.
	 */
	private static float previousYawOffset;
	private static float previousPitchOffset;
	/**
	 * UUID of the execution target whose spike schedule is being followed, or null.
	 */
	private static UUID trackedExecution;
	private static int executionAge;
	/**
	 * Last war impact target that shook the camera, so one impact shakes only once.
	 */
	private static UUID warImpactTarget;
	private static boolean conquestFlightSeen;
	private static boolean conquestImpactSeen;
	/**
	 * Highest famine pulse marker already shaken for; -1 means none is present.
	 */
	private static int faminePulseSeen = -1;
	private static boolean deathImpactSeen;

	@Override
	public void onInitializeClient() {
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			if (client.level == null) {
				WarClientState.clear();
			} else {
				for (Entity entity : client.level.entitiesForRendering()) {
					if (entity instanceof LivingEntity living) {
						WarClientState.acceptSyncedEntity(living);
					}
				}
			}
			updateTargetHighlight(client);
		});
	}

	private static void triggerCameraShake() {
		triggerCameraShake(0.45F);
	}

	private static void triggerCameraShake(float intensity) {
		triggerCameraShake(16, intensity);
	}

	/**
	 * A duration at least as long as the time left restarts the shake at age 0, while a shorter
	 * one keeps the running timing. Intensity only ever rises here. Example: with 10 ticks left,
	 * (5, 0.3) keeps the 10 ticks and raises intensity to 0.3 if it was lower.
	 */
	private static void triggerCameraShake(int duration, float intensity) {
		if (duration >= shakeTicks) {
			shakeTicks = duration;
			shakeAge = 0;
		}
		shakeIntensity = Math.max(shakeIntensity, intensity);
	}

	/**
	 * Looks for the event entity by UUID: the player itself, or an entity inside the player's box
	 * inflated by range. Strength falls off linearly. Example: range 28 at distance 14 gives
	 * falloff 0.5, so 1.25 becomes 0.625. Entities in the box corners can lie beyond range, and
	 * they give no shake.
	 */
	private static void triggerNearbyShake(Minecraft client, UUID eventId, float strength, double range, int duration) {
		LocalPlayer player = client.player;
		if (client.level == null || player == null) {
			return;
		}
		Entity event = player.getUUID().equals(eventId)
				? player
				: client.level.getEntities(player, player.getBoundingBox().inflate(range),
						entity -> entity.getUUID().equals(eventId)).stream().findFirst().orElse(null);
		if (event == null) {
			return;
		}
		double distance = Math.sqrt(event.distanceToSqr(player));
		float falloff = (float) Math.max(0.0D, 1.0D - distance / range);
		if (falloff > 0.0F) {
			triggerCameraShake(duration, strength * falloff);
		}
	}

	private static void updateTargetHighlight(Minecraft client) {
		// The camera detectors run every tick, whether or not a scepter is held.
		updateExecutionCameraImpulses(client);
		updateWarCameraShake(client);
		updateConquestCameraShake(client);
		updateFamineCameraFeedback(client);
		updateCameraShake(client);
		LivingEntity next = null;
		LocalPlayer player = client.player;
		if (client.level != null && player != null && !player.isSpectator()
				&& (player.getMainHandItem().is(RelicsOfDamnation.CEMETERY_SCEPTER)
						|| player.getOffhandItem().is(RelicsOfDamnation.CEMETERY_SCEPTER))) {
			next = findVisibleTarget(client, player);
		}

		// The same target stays; its glow flag is set again each tick.
		if (next == highlighted) {
			if (highlighted != null) {
				highlighted.setGlowingTag(true);
			}
			return;
		}

		// Restores the old target's team and glow before the new one's state is saved.
		clearHighlight(client);
		highlighted = next;
		if (highlighted != null && client.level != null) {
			highlightedWasGlowing = highlighted.hasGlowingTag();
			highlightedPreviousTeam = client.level.getScoreboard().getPlayersTeam(highlighted.getScoreboardName());
			PlayerTeam localTeam = getOrCreateLocalTeam(client);
			client.level.getScoreboard().addPlayerToTeam(highlighted.getScoreboardName(), localTeam);
			highlighted.setGlowingTag(true);
		}
	}

	private static void updateWarCameraShake(Minecraft client) {
		if (client.level == null || client.player == null) {
			warImpactTarget = null;
			return;
		}
		UUID impact = null;
		// Takes the first ritual flagged impact. The snapshot is an unordered copy, so if several
		// rituals are impacting at once, which one is picked is not fixed.
		for (WarClientState.Ritual ritual : WarClientState.snapshot().values()) {
			if (ritual.impact()) {
				impact = ritual.targetId();
				break;
			}
		}
		if (impact != null && !impact.equals(warImpactTarget)) {
			warImpactTarget = impact;
			triggerNearbyShake(client, impact, 1.25F, 28.0D, 13);
		} else if (impact == null) {
			warImpactTarget = null;
		}
	}

	private static void updateConquestCameraShake(Minecraft client) {
		if (!(client.player instanceof LocalPlayer player)) {
			conquestFlightSeen = false;
			conquestImpactSeen = false;
			return;
		}
		Entity impactEntity = player.entityTags().contains("rod_conquest_impact")
				? player
				: client.level.getEntities(player, player.getBoundingBox().inflate(28.0),
						entity -> entity.entityTags().contains("rod_conquest_impact")).stream().findFirst().orElse(null);
		boolean impact = impactEntity != null;
		// Fires only on the tick the tag first appears. Example: at distance 7, falloff 0.75 gives
		// intensity 1.5 for 14 ticks.
		if (impact && !conquestImpactSeen) {
			double distance = Math.sqrt(impactEntity.distanceToSqr(player));
			float falloff = (float) Math.max(0.0D, 1.0D - distance / 28.0D);
			triggerCameraShake(14, 2.0F * falloff);
		}

		conquestFlightSeen = false;
		conquestImpactSeen = impact;
	}

	private static void updateFamineCameraFeedback(Minecraft client) {
		LocalPlayer player = client.player;
		if (client.level == null || player == null) {
			return;
		}
		int newest = -1;
		Entity pulseEntity = null;
		List<Entity> nearby = new ArrayList<>();
		// getEntities leaves out the player, so the player is checked separately.
		if (player.entityTags().stream().anyMatch(tag -> tag.startsWith("rod_famine_pulse_"))) {
			nearby.add(player);
		}
		nearby.addAll(client.level.getEntities(player, player.getBoundingBox().inflate(24.0),
				entity -> entity.entityTags().stream().anyMatch(tag -> tag.startsWith("rod_famine_pulse_"))));
		for (Entity entity : nearby) {
			for (String tag : entity.entityTags()) {
				if (!tag.startsWith("rod_famine_pulse_")) {
					continue;
				}
				try {
					// The suffix after the prefix is read as an integer marker. Tags whose suffix
					// does not parse are skipped, and the highest marker wins along with its
					// entity.
					int marker = Integer.parseInt(tag.substring("rod_famine_pulse_".length()));
					if (marker > newest) {
						newest = marker;
						pulseEntity = entity;
					}
				} catch (NumberFormatException ignored) {
				}
			}
		}
		if (newest >= 0 && newest != faminePulseSeen && pulseEntity != null) {
			double distance = Math.sqrt(pulseEntity.distanceToSqr(player));
			float falloff = (float) Math.max(0.0D, 1.0D - distance / 24.0D);
			// Strength grows by 0.012 per marker from 0.045. Marker 3 gives 0.081; from marker 8
			// on, 0.141 is capped at 0.14.
			float strength = Math.min(0.14F, 0.045F + newest * 0.012F);
			triggerCameraShake(5, strength * falloff);
			faminePulseSeen = newest;
		} else if (newest < 0) {
			faminePulseSeen = -1;
		}
	}

	private static void updateExecutionCameraImpulses(Minecraft client) {
		if (client.level == null || client.player == null) {
			return;
		}
		Entity entity = client.player.entityTags().contains(ExecutionManager.FINAL_IMPACT_TAG)
				? client.player
				: client.level.getEntities(client.player, client.player.getBoundingBox().inflate(32.0D),
						candidate -> candidate instanceof LivingEntity living
								&& living.entityTags().contains(ExecutionManager.FINAL_IMPACT_TAG)).stream()
						.findFirst().orElse(null);
		// This is the same edge trigger as conquest, but stronger and longer: 2.35 over 18 ticks
		// within 32 blocks.
		if (entity != null && !deathImpactSeen) {
			double distance = Math.sqrt(entity.distanceToSqr(client.player));
			float falloff = (float) Math.max(0.0D, 1.0D - distance / 32.0D);
			triggerCameraShake(18, 2.35F * falloff);
		}
		deathImpactSeen = entity != null;
		if (trackedExecution == null) {
			// Follows the nearest executing entity, and only when none is tracked yet.
			LivingEntity nearby = findNearbyExecution(client);
			if (nearby != null) {
				trackedExecution = nearby.getUUID();
				executionAge = 0;
			}
		}
		if (trackedExecution == null) {
			return;
		}
		LivingEntity target = findTrackedExecution(client, trackedExecution);
		if (target == null || !target.entityTags().contains(ExecutionManager.EXECUTING_TAG)) {
			// A lost or untagged target is forgotten only after more than 4 counted ticks; the
			// ticks it is missing count too.
			if (++executionAge > 4) {
				trackedExecution = null;
				executionAge = 0;
			}
			return;
		}
		// A newly tracked target reaches age 1 in its first tick.
		executionAge++;
		// One growing shake every 20 ticks between ticks 156 and 315 of the execution, on the
		// spike hits.
		boolean spikeImpact = executionAge >= 156 && executionAge < 316
				&& (executionAge - 156) % 20 == 0;
		if (spikeImpact) {
			// Spike index runs 0 to 7, so the intensity climbs from 0.55 (age 156) to 1.25 (age
			// 296).
			int spike = (executionAge - 156) / 20;
			triggerCameraShake(10, 0.55F + spike * 0.10F);
		}
	}

	/**
	 * Searches only within 32 blocks, so a target farther away counts as missing.
	 */
	private static LivingEntity findTrackedExecution(Minecraft client, UUID id) {
		LocalPlayer player = client.player;
		if (player == null) {
			return null;
		}
		return client.level.getEntities(player, player.getBoundingBox().inflate(32.0D),
				entity -> entity instanceof LivingEntity living && living.getUUID().equals(id)).stream()
				.map(entity -> (LivingEntity) entity).findFirst().orElse(null);
	}

	/**
	 * Of all executing entities within 32 blocks, picks the one with the smallest squared distance
	 * to the player.
	 */
	private static LivingEntity findNearbyExecution(Minecraft client) {
		LocalPlayer player = client.player;
		if (player == null) {
			return null;
		}
		return client.level.getEntities(player, player.getBoundingBox().inflate(32.0D),
				entity -> entity instanceof LivingEntity living
						&& living.entityTags().contains(ExecutionManager.EXECUTING_TAG))
				.stream()
				.map(entity -> (LivingEntity) entity)
				.min(Comparator.comparingDouble(entity -> entity.distanceToSqr(player)))
				.orElse(null);
	}

	private static void updateCameraShake(Minecraft client) {
		if (!(client.player instanceof LocalPlayer player)) {
			shakeTicks = 0;
			shakeAge = 0;
			return;
		}
		// With no shake running, the intensity is dropped so the next trigger's max starts from
		// zero.
		if (shakeTicks <= 0) {
			shakeIntensity = 0.0F;
			return;
		}

		player.setYRot(player.getYRot() - previousYawOffset);
		player.setXRot(player.getXRot() - previousPitchOffset);
		// elapsed takes the age before it is incremented, so the first shaken tick uses 0.
		float elapsed = shakeAge++;
		float decay = (float) Math.exp(-elapsed / 4.2F);
		float impulse = elapsed == 0.0F ? 1.0F : 0.0F;
		float vibration = (float) Math.sin(elapsed * 3.05D) * 0.48F;
		float lowDisplacement = (float) Math.sin(elapsed * 1.05D) * 0.28F;
		previousYawOffset = (impulse * 0.78F + (vibration + lowDisplacement) * decay) * shakeIntensity;
		previousPitchOffset = (impulse * -0.42F + (float) Math.cos(elapsed * 2.65D) * 0.30F * decay) * shakeIntensity;
		player.setYRot(player.getYRot() + previousYawOffset);
		player.setXRot(player.getXRot() + previousPitchOffset);
		shakeTicks--;
		// On the last tick the offset is removed again, so the view ends where the player was
		// aiming.
		if (shakeTicks == 0) {
			player.setYRot(player.getYRot() - previousYawOffset);
			player.setXRot(player.getXRot() - previousPitchOffset);
			previousYawOffset = 0.0F;
			previousPitchOffset = 0.0F;
			shakeIntensity = 0.0F;
			shakeAge = 0;
		}
	}

	private static LivingEntity findVisibleTarget(Minecraft client, LocalPlayer player) {
		Vec3 start = player.getEyePosition();
		Vec3 direction = player.getLookAngle().normalize();
		Vec3 end = start.add(direction.scale(RANGE));
		// The ray stops at the first colliding block, so targets behind walls are never found.
		// Fluids do not stop it.
		BlockHitResult blockHit = client.level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, player));
		double visibleDistance = blockHit.getType() == HitResult.Type.MISS
				? RANGE
				: Math.min(RANGE, start.distanceTo(blockHit.getLocation()));
		Vec3 visibleEnd = start.add(direction.scale(visibleDistance));

		// Leaves out the player, anything dead or removed, entities being executed, armor stands
		// and spectating players.
		Predicate<Entity> valid = entity -> entity instanceof LivingEntity living
				&& living != player
				&& living.isAlive()
				&& !living.isDeadOrDying()
				&& !living.isRemoved()
				&& !living.entityTags().contains(ExecutionManager.EXECUTING_TAG)
				&& !(living instanceof ArmorStand)
				&& !(living instanceof Player other && other.isSpectator());

		// Candidates come from a box around the ray, padded by 1. Each candidate's box, grown by
		// 0.12, must actually cross the ray segment, and the hit point nearest the eyes wins.
		return client.level.getEntities(player, new AABB(start, visibleEnd).inflate(1.0D), valid).stream()
				.map(entity -> (LivingEntity) entity)
				.map(entity -> Map.entry(entity, entity.getBoundingBox().inflate(0.12D).clip(start, visibleEnd)))
				.filter(entry -> entry.getValue().isPresent())
				.min(Comparator.comparingDouble(entry -> entry.getValue().get().distanceToSqr(start)))
				.map(Map.Entry::getKey)
				.orElse(null);
	}

	/**
	 * Reuses the named team if it exists, otherwise creates it with red as its color.
	 */
	private static PlayerTeam getOrCreateLocalTeam(Minecraft client) {
		PlayerTeam existing = client.level.getScoreboard().getPlayerTeam(LOCAL_TEAM_NAME);
		if (existing != null) {
			return existing;
		}
		PlayerTeam created = client.level.getScoreboard().addPlayerTeam(LOCAL_TEAM_NAME);
		created.setColor(ChatFormatting.RED);
		return created;
	}

	private static void clearHighlight(Minecraft client) {
		if (highlighted == null) {
			return;
		}
		// The entity is taken off the local team and put back on its saved team, if it had one.
		// Then its saved glow flag is restored and all highlight state is reset.
		highlighted.setGlowingTag(false);
		if (client.level != null) {
			client.level.getScoreboard().removePlayerFromTeam(highlighted.getScoreboardName());
			if (highlightedPreviousTeam != null) {
				client.level.getScoreboard().addPlayerToTeam(highlighted.getScoreboardName(), highlightedPreviousTeam);
			}
		}
		highlighted.setGlowingTag(highlightedWasGlowing);
		highlighted = null;
		highlightedPreviousTeam = null;
		highlightedWasGlowing = false;
	}
}
