/*
 * Runs a channelled life-drain: while a player keeps using the FAMINE item, the nearest living
 * entity on their line of sight within RANGE is locked, drained on a rising Fibonacci schedule and
 * half of the health it loses heals the caster. begin registers one Channel per caster, and
 * tickServer advances each channel on each call, dropping it once its tick reports completion.
 * Eight item-display entities per channel draw a hand circle, a layered beam, an impact flash and
 * a ground ring. Targets are outlined by joining a shared green scoreboard team, with a reference
 * count so overlapping channels restore a target only when the last one lets go.
 */
package dalratra;

import com.mojang.math.Transformation;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Brightness;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class FamineManager {
	/**
	 * Keyed by caster UUID, so a player has at most one channel; a stopping channel stays here
	 * until its fade ends and tickServer removes it.
	 */
	private static final Map<UUID, Channel> ACTIVE = new HashMap<>();
	/**
	 * Keyed by target UUID; each reservation holds what must be put back when the last channel
	 * releases that target.
	 */
	private static final Map<UUID, GlowReservation> GLOWING_TARGETS = new HashMap<>();
	private static final String GLOW_TEAM_NAME = "rod_famine_glow";
	/**
	 * Length in blocks of the eye ray used by findTarget.
	 */
	private static final double RANGE = 15.0;
	/**
	 * A gap without a target only resets the damage ramp once lostTicks exceeds this, so on the
	 * 21st consecutive empty tick; shorter gaps keep the stage.
	 */
	private static final int GRACE_TICKS = 20;

	private FamineManager() {
	}

	public static void begin(ServerPlayer player, InteractionHand hand) {
		// A second begin while a channel exists, even one that is fading out, keeps the existing
		// channel and its original hand.
		ACTIVE.computeIfAbsent(player.getUUID(), ignored -> new Channel(player, hand));
	}

	public static void stop(ServerPlayer player) {
		Channel channel = ACTIVE.get(player.getUUID());
		if (channel != null) {
			// Only starts the fade; the entry leaves ACTIVE later, in tickServer, once tick
			// returns true.
			channel.requestStop(true);
		}
	}

	public static void tickServer(MinecraftServer server) {
		// The explicit iterator lets finished channels be removed while the map is being walked.
		Iterator<Map.Entry<UUID, Channel>> iterator = ACTIVE.entrySet().iterator();
		while (iterator.hasNext()) {
			Channel channel = iterator.next().getValue();
			if (channel.tick()) {
				iterator.remove();
			}
		}
	}

	public static void cleanupServer(MinecraftServer server) {
		// Channel cleanup releases each channel's own glow reference first; any reservations still
		// left afterwards are restored unconditionally before the map is cleared.
		ACTIVE.values().forEach(Channel::cleanup);
		ACTIVE.clear();
		GLOWING_TARGETS.values().forEach(GlowReservation::restore);
		GLOWING_TARGETS.clear();
	}

	private static final class Channel {
		private final ServerPlayer caster;
		private final ServerLevel level;
		private final InteractionHand hand;
		private final Display.ItemDisplay circle;
		private final Display.ItemDisplay beamCore;
		private final Display.ItemDisplay beamBody;
		private final Display.ItemDisplay beamOuter;
		private final Display.ItemDisplay beamAccent;
		private final Display.ItemDisplay beamAccentBack;
		private final Display.ItemDisplay impact;
		private final Display.ItemDisplay targetCircle;
		private LivingEntity target;
		private int activeTicks;
		private int lostTicks;
		/**
		 * Starts at 0 so the first active tick, which is stage 1, counts as a stage change and
		 * fires a burst.
		 */
		private int lastDamageStage;
		/**
		 * Ranges 0 to 4: counts down from 4 while stopping and up toward 4 while no target is
		 * found, scaling visibility by 1 - fadeTicks / 4.
		 */
		private int fadeTicks;
		/**
		 * Set to 4 by each successful drain and counted down by updateImpact, so the flash lasts
		 * four ticks.
		 */
		private int impactTicks;
		private boolean linkActive;
		private boolean stopping;
		private boolean finished;

		/**
		 * All eight displays are spawned here and collapsed to a near-zero scale until tick
		 * positions them; the circle starts at the hand, the rest at the caster.
		 */
		private Channel(ServerPlayer caster, InteractionHand hand) {
			this.caster = caster;
			this.level = caster.level();
			this.hand = hand;
			this.circle = display(RelicsOfDamnation.FAMINE_VFX_CIRCLE, 0x72FF58);
			this.beamCore = display(RelicsOfDamnation.FAMINE_VFX_BEAM_CORE, 0xB8FF72);
			this.beamBody = display(RelicsOfDamnation.FAMINE_VFX_BEAM_BODY, 0x55D943);
			this.beamOuter = display(RelicsOfDamnation.FAMINE_VFX_BEAM_OUTER, 0x176B35);
			this.beamAccent = display(RelicsOfDamnation.FAMINE_VFX_BEAM_STRAND, 0xAD5CFF);
			this.beamAccentBack = display(RelicsOfDamnation.FAMINE_VFX_BEAM_STRAND, 0x8B3DCC);
			this.impact = display(RelicsOfDamnation.FAMINE_VFX_CIRCLE, 0xAD5CFF);
			this.targetCircle = display(RelicsOfDamnation.FAMINE_VFX_CIRCLE, 0x72FF58);
			setTiny(beamCore, caster.position());
			setTiny(beamBody, caster.position());
			setTiny(beamOuter, caster.position());
			setTiny(beamAccent, caster.position());
			setTiny(beamAccentBack, caster.position());
			setTiny(impact, caster.position());
			setTiny(circle, handOrigin());
			setTiny(targetCircle, caster.position());
		}

		/**
		 * Returns true only when the channel is finished and should be dropped. The order is
		 * fixed: fade handling, validity of the caster, loss of a dead target, a fresh target
		 * search, then visuals, stage bursts and drains.
		 */
		private boolean tick() {
			if (finished) {
				return true;
			}
			if (stopping) {
				fadeTicks--;
				// With fadeTicks starting at 4 this gives 0.75, 0.5 and 0.25, then 0.02 on the
				// tick where cleanup runs, four ticks after requestStop.
				float fade = Math.max(0.02F, fadeTicks / 4.0F);
				setTiny(beamCore, caster.position(), fade);
				setTiny(beamBody, caster.position(), fade);
				setTiny(beamOuter, caster.position(), fade);
				setTiny(beamAccent, caster.position(), fade);
				setTiny(beamAccentBack, caster.position(), fade);
				setTiny(circle, handOrigin(), fade);
				setTiny(impact, caster.position(), fade);
				setTiny(targetCircle, caster.position());
				if (fadeTicks <= 0) {
					cleanup();
					return true;
				}
				return false;
			}
			// Returning false here instead of finishing lets the four-tick fade run on the
			// following ticks.
			if (caster.isRemoved() || !caster.isAlive() || caster.level() != level || !caster.isUsingItem()
					|| !caster.getUseItem().is(RelicsOfDamnation.FAMINE)) {
				requestStop(true);
				return false;
			}

			if (target != null && (!target.isAlive() || target.isDeadOrDying() || target.isRemoved())) {
				play(RelicsOfDamnation.FAMINE_FINISH, target.position(), 0.95F, 0.42F);
				releaseGlow(target);
				target = null;
				linkActive = false;
			}
			// The target is searched again on each tick, so whatever is nearest along the ray at
			// that moment takes over.
			LivingEntity next = findTarget(caster);
			if (next == null) {
				if (target != null) {
					releaseGlow(target);
					target = null;
				}
				if (linkActive) {
					linkActive = false;
					play(RelicsOfDamnation.FAMINE_SNAP, handOrigin(), 0.45F, 0.55F);
				}
				lostTicks++;
				// Visibility 1 - fadeTicks / 4: 0.75 on the first empty tick, down to the 0.02
				// floor from the fourth.
				fadeTicks = Math.min(4, fadeTicks + 1);
				setTiny(beamCore, caster.position(), Math.max(0.02F, 1.0F - fadeTicks / 4.0F));
				setTiny(beamBody, caster.position(), Math.max(0.02F, 1.0F - fadeTicks / 4.0F));
				setTiny(beamOuter, caster.position(), Math.max(0.02F, 1.0F - fadeTicks / 4.0F));
				setTiny(beamAccent, caster.position(), Math.max(0.02F, 1.0F - fadeTicks / 4.0F));
				setTiny(beamAccentBack, caster.position(), Math.max(0.02F, 1.0F - fadeTicks / 4.0F));
				setTiny(circle, handOrigin(), Math.max(0.02F, 1.0F - fadeTicks / 4.0F));
				setTiny(impact, caster.position());
				setTiny(targetCircle, caster.position());
				// Resetting both counters restarts the ramp at stage 1 and makes the next lock
				// fire a stage 1 burst again.
				if (lostTicks > GRACE_TICKS) {
					activeTicks = 0;
					lastDamageStage = 0;
				}
				return false;
			}

			lostTicks = 0;
			// Reference comparison; activeTicks is not reset on a switch, so a new target inherits
			// the current stage.
			if (target != next) {
				if (target != null) {
					releaseGlow(target);
				}
				target = next;
				reserveGlow(target);
				play(RelicsOfDamnation.FAMINE_ACTIVATE, handOrigin(), 0.82F, 0.62F);
				linkActive = true;
			}
			activeTicks++;
			fadeTicks = 0;
			updateCircle();
			updateBeam();
			updateTargetCircle();
			updateImpact();
			// With stageFor, bursts fire at activeTicks 1, 21, 41 and so on, when each new stage
			// starts.
			int stage = stageFor(activeTicks);
			if (stage != lastDamageStage) {
				lastDamageStage = stage;
				escalationBurst(target, stage);
			}
			// Drains land at activeTicks 20, 40, 60: stageFor gives stage 1 at tick 20 and stage 2
			// at tick 40.
			if (activeTicks % 20 == 0) {
				drain(target, stage);
			}
			return false;
		}

		private void drain(LivingEntity victim, int stage) {
			if (victim.isRemoved() || !victim.isAlive()) {
				return;
			}
			// Hearts are doubled into health points: stage 1 asks for 10, stage 2 for 16, stage 3
			// for 26.
			float requestedDamage = fibonacciHearts(stage) * 2.0F;
			// Absorption is counted on both sides, so damage soaked by it is stolen too.
			float before = victim.getHealth() + victim.getAbsorptionAmount();
			if (victim.hurtServer(level, level.damageSources().playerAttack(caster), requestedDamage)) {
				float after = Math.max(0.0F, victim.getHealth()) + victim.getAbsorptionAmount();
				// Only health actually lost counts: a victim with 6 health and no absorption hit
				// for 10 yields 6, healing the caster 3.
				float stolenDamage = Math.max(0.0F, before - after);
				caster.heal(stolenDamage * 0.50F);
				level.playSound(null, victim.getX(), victim.getY() + victim.getBbHeight() * 0.5, victim.getZ(),
						RelicsOfDamnation.FAMINE_DRAIN_PULSE, SoundSource.PLAYERS,
						Math.min(1.0F, 0.52F + stage * 0.045F), Math.max(0.5F, 0.95F - stage * 0.035F));
				if (stolenDamage > 0.0F) {
					level.playSound(null, caster.getX(), caster.getY() + 1.0, caster.getZ(),
							RelicsOfDamnation.FAMINE_RECOVERY, SoundSource.PLAYERS, 0.24F, 1.15F);
				}
				impactTicks = 4;
				// One tag per pulse, numbered by activeTicks / 20; cleanup strips all of them by
				// their shared prefix.
				caster.addTag("rod_famine_pulse_" + activeTicks / 20);
				level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, victim.getX(),
						victim.getY() + victim.getBbHeight() * 0.55, victim.getZ(), Math.min(4, 1 + stage / 3), 0.22,
						0.34, 0.22, 0.025);
				level.sendParticles(ParticleTypes.HAPPY_VILLAGER, victim.getX(),
						victim.getY() + victim.getBbHeight() * 0.55, victim.getZ(), Math.min(3, 1 + stage / 4), 0.16,
						0.28, 0.16, 0.012);
			}
		}

		private void escalationBurst(LivingEntity victim, int stage) {
			// The index is stage - 1 capped at 6, so stage 1 plays the first accent and stage 7
			// onward reuses the seventh; the array needs at least seven entries.
			play(RelicsOfDamnation.FAMINE_STAGE_ACCENTS[Math.min(stage, 7) - 1], beamPoint(),
					Math.min(1.0F, 0.30F + stage * 0.07F), Math.max(0.48F, 1.0F - stage * 0.06F));
			int count = Math.min(6, 1 + stage / 2);
			level.sendParticles(ParticleTypes.WITCH, victim.getX(), victim.getY() + victim.getBbHeight() * 0.5,
					victim.getZ(), count, 0.35 + stage * 0.025, 0.6, 0.35 + stage * 0.025, 0.08);
			level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, handOrigin().x, handOrigin().y, handOrigin().z,
					Math.min(3, 1 + stage / 4), 0.12, 0.14, 0.12, 0.012);
		}

		private void updateCircle() {
			Vec3 forward = caster.getLookAngle().normalize();
			Vec3 origin = handOrigin();
			int stage = stageFor(Math.max(1, activeTicks));
			// A sine wobble of up to ±5.5% plus a stage-based growth capped at 10%.
			float pulse = 1.0F + (float) Math.sin(activeTicks * 0.18) * 0.055F + Math.min(0.10F, stage * 0.012F);
			float activation = Math.min(1.0F, activeTicks / 4.0F);
			// Quadratic ease-out over the first four active ticks: tick 1 gives 0.4375, tick 2
			// gives 0.75, tick 4 and later give 1.
			float easeOut = 1.0F - (1.0F - activation) * (1.0F - activation);
			float scale = Math.max(0.02F, easeOut * (1.0F - fadeTicks / 4.0F));
			// rotationFromNormal turns the disc's +Z face toward the look direction, then it spins
			// about its own axis by 0.018 rad per tick.
			Quaternionf circleRotation = rotationFromNormal(forward).mul(new Quaternionf().rotationZ(activeTicks * 0.018F));
			setItemTransform(circle, origin, circleRotation, new Vector3f(0.30F * pulse, 0.30F * pulse, 0.018F), scale);
			if ((activeTicks & 3) == 0) {
				level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, origin.x, origin.y, origin.z,
						1 + Math.min(2, stage / 3), 0.08, 0.08, 0.08, 0.008);
			}
		}

		private void updateBeam() {
			Vec3 from = handOrigin();
			Vec3 chest = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
			Vec3 direction = chest.subtract(from);
			float length = (float) direction.length();
			int stage = stageFor(activeTicks);
			// A near-zero length cannot be turned into a direction, so the displays keep their
			// previous transform for this tick.
			if (length < 0.05F) {
				return;
			}

			// Width grows 0.055 per stage from 0.14: 0.195 at stage 1, 0.47 at stage 6, capped at
			// 0.5 from stage 7; each layer derives its own width from it.
			float width = Math.min(0.50F, 0.14F + stage * 0.055F);
			float intensity = Math.min(1.0F, 0.78F + stage * 0.04F);
			float outerWidth = Math.min(0.50F, width * 1.20F);
			float bodyWidth = Math.min(0.46F, width * 1.08F);
			float accentWidth = Math.min(0.50F, width * 1.28F);
			// Each layer sits at the midpoint, with its local Y axis turned onto the beam and
			// scaled by the full length.
			Vec3 midpoint = from.add(direction.scale(0.5));
			Quaternionf rotation = rotationFromForward(direction);
			setItemTransform(beamOuter, midpoint, rotation, new Vector3f(outerWidth, length, 0.055F), intensity * 0.92F);
			setItemTransform(beamBody, midpoint, rotation, new Vector3f(bodyWidth, length, 0.045F), intensity);

			// The two accent strands spin in opposite directions about the beam axis, the back one
			// half a turn out of phase.
			Quaternionf rotatingAccent = new Quaternionf(rotation).mul(new Quaternionf().rotationY(activeTicks * 0.12F));
			setItemTransform(beamAccent, midpoint, rotatingAccent, new Vector3f(accentWidth, length, 0.032F), intensity * 0.90F);
			Quaternionf counterAccent = new Quaternionf(rotation)
					.mul(new Quaternionf().rotationY(-activeTicks * 0.10F + (float) Math.PI));
			setItemTransform(beamAccentBack, midpoint, counterAccent, new Vector3f(accentWidth * 0.86F, length, 0.026F),
					intensity * 0.82F);

			setItemTransform(beamCore, midpoint, rotation, new Vector3f(width * 0.68F, length, 0.028F), 1.0F);

			int greenPackets = 1;
			for (int packet = 0; packet < greenPackets; packet++) {
				// Progress wraps at 1, so at stage 1 (0.109 per tick) a green mote travels hand to
				// chest in about nine ticks; violet motes run chest to hand.
				double progress = ((activeTicks * (0.10 + stage * 0.009)) + packet * 0.31) % 1.0;
				Vec3 p = from.lerp(chest, progress);
				level.sendParticles(ParticleTypes.HAPPY_VILLAGER, p.x, p.y, p.z, 1, width * 0.26, width * 0.26,
						width * 0.26, 0.014 + stage * 0.001);
			}

			int violetPackets = 1;
			for (int packet = 0; packet < violetPackets; packet++) {
				double progress = ((activeTicks * (0.075 + stage * 0.011)) + packet * 0.47) % 1.0;
				Vec3 p = chest.lerp(from, progress);
				level.sendParticles(ParticleTypes.WITCH, p.x, p.y, p.z, 1, width * 0.30, width * 0.30,
						width * 0.30, 0.016 + stage * 0.001);
			}

			if (activeTicks % 4 == 0) {
				level.sendParticles(ParticleTypes.HAPPY_VILLAGER, chest.x, chest.y, chest.z, 1, width * 0.45, width * 0.45,
						width * 0.45, 0.01);
				level.sendParticles(ParticleTypes.WITCH, chest.x, chest.y, chest.z, 1, width * 0.36, width * 0.36,
						width * 0.36, 0.012);
			}
			if (activeTicks % 3 == 0) {
				// A beam close to vertical makes the cross product with up nearly zero, so the X
				// axis is used instead to get a usable perpendicular.
				Vec3 orbitAxis = direction.cross(new Vec3(0.0, 1.0, 0.0));
				if (orbitAxis.lengthSqr() < 0.001) {
					orbitAxis = direction.cross(new Vec3(1.0, 0.0, 0.0));
				}
				orbitAxis = orbitAxis.normalize();
				Vec3 orbitSide = direction.cross(orbitAxis).normalize();
				double angle = activeTicks * 0.32;
				// A single spark circles the midpoint at radius width × 1.18, advancing 0.32 rad
				// per call on every third tick.
				Vec3 spark = midpoint.add(orbitAxis.scale(Math.cos(angle) * width * 1.18))
						.add(orbitSide.scale(Math.sin(angle) * width * 1.18));
				level.sendParticles(ParticleTypes.WITCH, spark.x, spark.y, spark.z, 1, 0.015, 0.015, 0.015, 0.008);
			}
		}

		private void updateTargetCircle() {
			if (target == null || target.isRemoved()) {
				setTiny(targetCircle, caster.position(), 0.02F);
				return;
			}
			float pulse = 1.0F + (float) Math.sin(activeTicks * 0.14) * 0.07F;
			float fade = Math.max(0.02F, 1.0F - fadeTicks / 4.0F);
			// Ring diameter is 1.2 times the target's width, clamped to 0.36..2.4, then wobbled by
			// up to ±7%.
			float size = Math.min(2.4F, Math.max(0.36F, target.getBbWidth() * 1.20F)) * pulse;
			// Turning +Z onto +Y lays the disc flat on the ground; it spins slowly the opposite
			// way to the hand circle.
			Quaternionf rotation = rotationFromNormal(new Vec3(0.0, 1.0, 0.0))
					.mul(new Quaternionf().rotationZ(activeTicks * -0.012F));
			setItemTransform(targetCircle, target.position().add(0.0, 0.035, 0.0), rotation,
					new Vector3f(size, size, 0.018F), fade);
		}

		private void updateImpact() {
			if (target == null || impactTicks <= 0) {
				setTiny(impact, caster.position());
				return;
			}
			Vec3 center = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
			Vec3 normal = target.position().subtract(handOrigin()).normalize();
			int stage = stageFor(activeTicks);
			// Shrinks as impactTicks counts down: at stage 1 it is 0.21 with impactTicks 4 and
			// 0.156 with impactTicks 1.
			float pulse = 0.12F + Math.min(0.16F, stage * 0.018F) + impactTicks * 0.018F;
			setItemTransform(impact, center, rotationFromNormal(normal),
					new Vector3f(pulse * 1.15F, pulse * 1.15F, 0.025F), 1.0F);
			if ((activeTicks & 1) == 0) {
				level.sendParticles(ParticleTypes.HAPPY_VILLAGER, center.x, center.y, center.z,
						Math.min(8, 2 + stage), pulse * 0.8, pulse * 0.55, pulse * 0.8, 0.012);
				level.sendParticles(ParticleTypes.WITCH, center.x, center.y, center.z, Math.min(6, 1 + stage),
						pulse * 0.65, pulse * 0.45, pulse * 0.65, 0.018);
			}
			// tick calls drain after updateImpact, so a new flash first shows on the following
			// tick at full size.
			impactTicks--;
		}

		private Vec3 handOrigin() {
			Vec3 forward = caster.getLookAngle().normalize();
			Vec3 side = new Vec3(0.0, 1.0, 0.0).cross(forward).normalize();
			double handSide = hand == InteractionHand.MAIN_HAND ? 0.22 : -0.22;
			// Offset from the eyes: 0.38 forward, 0.22 to one side chosen by the hand, 0.22 down.
			return caster.getEyePosition().add(forward.scale(0.38)).add(side.scale(handSide)).add(0.0, -0.22, 0.0);
		}

		private Vec3 beamPoint() {
			// Midpoint of the beam to the target's chest, or the hand itself when nothing is
			// locked.
			return target == null ? handOrigin() : handOrigin().lerp(target.position().add(0.0, target.getBbHeight() * 0.55, 0.0), 0.5);
		}

		/**
		 * Idempotent: only the first call starts the four-tick countdown; the glow is released
		 * immediately rather than at the end of the fade.
		 */
		private void requestStop(boolean playSnap) {
			if (stopping || finished) {
				return;
			}
			stopping = true;
			fadeTicks = 4;
			if (target != null) {
				releaseGlow(target);
			}
			setTiny(targetCircle, caster.position());
			target = null;
			if (playSnap) {
				play(RelicsOfDamnation.FAMINE_SNAP, caster.position(), 0.52F, 0.52F);
			}
		}

		private void play(SoundEvent sound, Vec3 at, float volume, float pitch) {
			level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
		}

		private Display.ItemDisplay display(Item item, int glow) {
			return display(new ItemStack(item), glow);
		}

		/**
		 * Interpolation of one tick smooths the per-tick transform updates; if creation fails the
		 * exception leaves the constructor, so begin stores nothing.
		 */
		private Display.ItemDisplay display(ItemStack stack, int glow) {
			Display.ItemDisplay display = EntityType.ITEM_DISPLAY.create(level, EntitySpawnReason.COMMAND);
			if (display == null) {
				throw new IllegalStateException("Unable to create Famine display");
			}
			display.setItemStack(stack);
			display.setNoGravity(true);
			display.setGlowColorOverride(glow);
			display.setBrightnessOverride(Brightness.FULL_BRIGHT);
			display.setViewRange(48.0F);
			display.setTransformationInterpolationDuration(1);
			display.setPosRotInterpolationDuration(1);
			level.addFreshEntity(display);
			return display;
		}

		/**
		 * The finished flag makes this safe to reach from both the fade path and cleanupServer
		 * without releasing a glow twice.
		 */
		private void cleanup() {
			if (finished) {
				return;
			}
			finished = true;
			caster.entityTags().removeIf(tag -> tag.startsWith("rod_famine_pulse_"));
			if (target != null) {
				releaseGlow(target);
			}
			target = null;
			cleanupDisplays();
		}

		private void cleanupDisplays() {
			// Displays that were already removed are skipped, so only live entities are discarded.
			if (!circle.isRemoved()) {
				circle.discard();
			}
			if (!beamCore.isRemoved()) {
				beamCore.discard();
			}
			if (!beamBody.isRemoved()) {
				beamBody.discard();
			}
			if (!beamOuter.isRemoved()) {
				beamOuter.discard();
			}
			if (!beamAccent.isRemoved()) {
				beamAccent.discard();
			}
			if (!beamAccentBack.isRemoved()) {
				beamAccentBack.discard();
			}
			if (!impact.isRemoved()) {
				impact.discard();
			}
			if (!targetCircle.isRemoved()) {
				targetCircle.discard();
			}
		}
	}

	/**
	 * Clips the eye ray against block colliders first so nothing behind a wall counts, then among
	 * living entities in a box around the visible segment picks the one whose ray entry point is
	 * closest to the eyes, or returns null.
	 */
	private static LivingEntity findTarget(ServerPlayer player) {
		Vec3 start = player.getEyePosition();
		Vec3 direction = player.getLookAngle().normalize();
		Vec3 end = start.add(direction.scale(RANGE));
		BlockHitResult blockHit = player.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, player));
		double visibleDistance = blockHit.getType() == HitResult.Type.MISS ? RANGE
				: Math.min(RANGE, start.distanceTo(blockHit.getLocation()));
		Vec3 visibleEnd = start.add(direction.scale(visibleDistance));
		// This is a coarse candidate box around the visible ray segment. rayHit then keeps
		// only the entities the ray actually passes through.
		AABB scan = new AABB(start, visibleEnd).inflate(1.0);
		return player
				.level()
				.getEntities(player, scan, entity -> validTarget(entity, player))
				.stream()
				.map(LivingEntity.class::cast)
				.map(entity -> Map.entry(entity, rayHit(entity, start, visibleEnd)))
				.filter(entry -> entry.getValue().isPresent())
				.min(Comparator.comparingDouble(entry -> entry.getValue().get().distanceToSqr(start)))
				.map(Map.Entry::getKey)
				.orElse(null);
	}

	private static boolean validTarget(Entity entity, ServerPlayer caster) {
		// Excludes the caster, anything dead, dying or removed, armor stands and players in
		// spectator mode.
		return entity instanceof LivingEntity living && living != caster && living.isAlive() && !living.isDeadOrDying()
				&& !living.isRemoved() && !(living instanceof ArmorStand)
				&& !(living instanceof Player other && other.isSpectator());
	}

	private static Optional<Vec3> rayHit(Entity entity, Vec3 start, Vec3 end) {
		// The box is grown by 0.12 on each side so near misses still lock; clip yields the point
		// where the segment meets the box, if it does.
		return entity.getBoundingBox().inflate(0.12).clip(start, end);
	}

	/**
	 * Ceiling of activeTicks / 20 with a floor of 1: ticks 0 to 20 give 1, 21 to 40 give 2.
	 */
	private static int stageFor(int activeTicks) {
		return Math.max(1, (activeTicks + 19) / 20);
	}

	/**
	 * Fibonacci-style series starting 5, 8, then 13, 21, 34 and so on, each term capped at 100000
	 * hearts.
	 */
	private static float fibonacciHearts(int stage) {
		if (stage <= 1) {
			return 5.0F;
		}
		if (stage == 2) {
			return 8.0F;
		}
		double previous = 5.0;
		double current = 8.0;
		for (int i = 3; i <= stage; i++) {
			double next = Math.min(100000.0, previous + current);
			previous = current;
			current = next;
		}
		return (float) current;
	}

	/**
	 * Shrinks the display to 0.001 of its size, which keeps it in the world while making it
	 * effectively invisible.
	 */
	private static void setTiny(Display.ItemDisplay display, Vec3 position) {
		setTiny(display, position, 0.001F);
	}

	private static void setTiny(Display.ItemDisplay display, Vec3 position, float visibility) {
		setItemTransform(display, position, new Quaternionf(), new Vector3f(0.001F, 0.001F, 0.001F), visibility);
	}

	private static void setItemTransform(Display.ItemDisplay display, Vec3 position, Quaternionf rotation,
			Vector3f scale, float visibility) {
		// The given scale vector is modified in place, so each caller passes a freshly created
		// one; visibility is floored at 0.001.
		scale.mul(Math.max(0.001F, visibility));
		display.setPos(position.x, position.y, position.z);
		display.setTransformation(new Transformation(new Vector3f(), new Quaternionf(rotation), scale,
				new Quaternionf()));
	}

	/**
	 * Shortest-arc quaternion taking +Y onto the direction, built from the cross product and 1 +
	 * dot; the parallel and opposite cases are handled separately because the cross product
	 * vanishes there.
	 */
	private static Quaternionf rotationFromForward(Vec3 direction) {
		Vector3f to = new Vector3f((float) direction.x, (float) direction.y, (float) direction.z).normalize();
		Vector3f from = new Vector3f(0.0F, 1.0F, 0.0F);
		Vector3f cross = from.cross(to, new Vector3f());
		float dot = from.dot(to);
		if (dot < -0.9999F) {
			return new Quaternionf().rotationX((float) Math.PI);
		}
		if (dot > 0.9999F) {
			return new Quaternionf();
		}
		return new Quaternionf(cross.x(), cross.y(), cross.z(), 1.0F + dot).normalize();
	}

	/**
	 * Same construction as rotationFromForward, but taking +Z, the face normal of the disc models,
	 * onto the direction.
	 */
	private static Quaternionf rotationFromNormal(Vec3 direction) {
		Vector3f to = new Vector3f((float) direction.x, (float) direction.y, (float) direction.z).normalize();
		Vector3f from = new Vector3f(0.0F, 0.0F, 1.0F);
		Vector3f cross = from.cross(to, new Vector3f());
		float dot = from.dot(to);
		if (dot < -0.9999F) {
			return new Quaternionf().rotationX((float) Math.PI);
		}
		if (dot > 0.9999F) {
			return new Quaternionf();
		}
		return new Quaternionf(cross.x(), cross.y(), cross.z(), 1.0F + dot).normalize();
	}

	/**
	 * An existing reservation just gains a reference. Otherwise the team is created green on first
	 * use, and the previous team and glowing flag are recorded before joining, so that restore can
	 * put them back.
	 */
	private static void reserveGlow(LivingEntity target) {
		GlowReservation existing = GLOWING_TARGETS.get(target.getUUID());
		if (existing != null) {
			existing.references++;
			return;
		}
		ServerScoreboard scoreboard = ((ServerLevel) target.level()).getServer().getScoreboard();
		PlayerTeam team = scoreboard.getPlayerTeam(GLOW_TEAM_NAME);
		if (team == null) {
			team = scoreboard.addPlayerTeam(GLOW_TEAM_NAME);
			team.setColor(ChatFormatting.GREEN);
		}
		GlowReservation reservation = new GlowReservation(target, team,
				scoreboard.getPlayersTeam(target.getScoreboardName()), target.hasGlowingTag());
		GLOWING_TARGETS.put(target.getUUID(), reservation);
		scoreboard.addPlayerToTeam(target.getScoreboardName(), team);
		target.setGlowingTag(true);
	}

	/**
	 * Only the last release restores the target and removes its reservation; unknown targets are
	 * ignored.
	 */
	private static void releaseGlow(LivingEntity target) {
		GlowReservation reservation = GLOWING_TARGETS.get(target.getUUID());
		if (reservation == null) {
			return;
		}
		if (--reservation.references > 0) {
			return;
		}
		reservation.restore();
		GLOWING_TARGETS.remove(target.getUUID());
	}

	private static final class GlowReservation {
		private final LivingEntity target;
		private final PlayerTeam famineTeam;
		private final PlayerTeam previousTeam;
		private final boolean wasGlowing;
		/**
		 * Starts at 1 for the channel that created the reservation.
		 */
		private int references = 1;

		private GlowReservation(LivingEntity target, PlayerTeam famineTeam, PlayerTeam previousTeam, boolean wasGlowing) {
			this.target = target;
			this.famineTeam = famineTeam;
			this.previousTeam = previousTeam;
			this.wasGlowing = wasGlowing;
		}

		/**
		 * A removed target is restored too, as the scoreboard keeps its team by name. The previous
		 * team is rejoined only if the target had one.
		 */
		private void restore() {
			ServerScoreboard scoreboard = ((ServerLevel) target.level()).getServer().getScoreboard();
			target.setGlowingTag(false);
			scoreboard.removePlayerFromTeam(target.getScoreboardName(), famineTeam);
			if (previousTeam != null) {
				scoreboard.addPlayerToTeam(target.getScoreboardName(), previousTeam);
			}
			target.setGlowingTag(wasGlowing);
		}
	}
}
