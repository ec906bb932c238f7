/*
 * Runs a timed, server-side ritual that freezes nearby living entities, builds floating
 * item-display visuals around each one, and then strikes them with magic damage. `begin` collects
 * and ranks targets and registers one `Session` per caster in the shared `ACTIVE` map.
 * `tickServer` then advances every session each tick. A session steps its targets through DOMAIN,
 * SUMMON, ROTATE, SKY_STRIKE and CLEANUP, tagging entities and updating their displays as it goes.
 * Each `Target` remembers the entity's motion, rotation, gravity and AI so that `release` can
 * restore them after the impact or on cleanup.
 */
package dalratra;

import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Holds only static state and helpers; the private constructor keeps it from being instantiated.
 * The public tag names are added to and removed from target entities and the caster during a
 * ritual.
 */
public final class WarManager {
    public static final String TARGET_TAG = "relics_of_damnation.war_target";
    public static final String ACTIVE_TAG = "relics_of_damnation.war_active";
    public static final String FLASH_TAG = "relics_of_damnation.war_wave_flash";
    public static final String IMPACT_TAG = "relics_of_damnation.war_impact";
    private static final String START_PREFIX = "relics_of_damnation.war_start.";
    private static final String PHASE_PREFIX = "relics_of_damnation.war_phase.";
    public static final String TIME_PREFIX = "relics_of_damnation.war_time.";

    /**
     * Keyed by caster UUID, so a caster can run only one ritual at a time; `begin` refuses a
     * second one while the first is still in this map.
     */
    private static final Map<UUID, Session> ACTIVE = new HashMap<>();
    /**
     * Item cooldown applied only when a ritual actually starts, in ticks.
     */
    private static final int COOLDOWN_TICKS = 400;
    private static final int MAX_TARGETS = 15;
    private static final int DOMAIN_TICKS = 36;
    private static final int SUMMON_TICKS = 80;
    private static final int ROTATE_TICKS = 40;
    private static final int ANTICIPATION_TICKS = 5;
    private static final int IMPACT_FADE_TICKS = 8;
    private static final int CIRCLE_COUNT = 6;
    private static final int LAYERS_PER_CIRCLE = 3;
    private static final double TWO_PI = Math.PI * 2.0D;
    /**
     * One height per circle index, in blocks above the target's feet; circle i grows upward from
     * `HEIGHTS[i-1]` to `HEIGHTS[i]`.
     */
    private static final float[] HEIGHTS = {0.05F, 1.35F, 3.0F, 6.0F, 10.5F, 16.0F};
    /**
     * Per-circle Z tilt in radians, applied in `circleRotation` so that stacked circles are not
     * perfectly parallel.
     */
    private static final float[] CIRCLE_TILTS = {-0.070F, 0.045F, -0.090F, 0.060F, -0.035F, 0.080F};
    private static final int[] CIRCLE_GLOW = {0x4b0712, 0x720d1d, 0xa3162b, 0xd21b38, 0xf03a4e, 0xff2038};

    private WarManager() {
    }

    /**
     * Returns false without side effects when the caster is a spectator, the item is cooling down,
     * the caster already has a session, or no target is found. On success it registers the session
     * before starting it and applies the cooldown.
     */
    public static boolean begin(final ServerPlayer caster, final ItemStack stack) {
        if (caster.isSpectator() || caster.getCooldowns().isOnCooldown(stack) || ACTIVE.containsKey(caster.getUUID())) return false;
        final ServerLevel level = caster.level();
        // The box is 30 blocks wide and 20 tall around the caster; `valid` narrows the horizontal
        // extent to a circle of radius 15.
        final AABB area = new AABB(caster.getX() - 15.0D, caster.getY() - 10.0D, caster.getZ() - 15.0D,
                caster.getX() + 15.0D, caster.getY() + 10.0D, caster.getZ() + 15.0D);
        final List<Target> candidates = new ArrayList<>();
        for (final Entity entity : level.getEntities(caster, area, e -> valid(e, caster))) {
            if (entity instanceof final LivingEntity living) candidates.add(new Target(living, horizontalDistanceSqr(living, caster)));
        }
        // An empty area consumes no cooldown.
        if (candidates.isEmpty()) return false;
        // Closest targets first, capped at MAX_TARGETS
        candidates.sort(Comparator.comparingDouble(target -> target.distanceSqr));
        // A sub-list is copied so the session does not hold a view of the larger candidate list;
        // for example, 20 candidates keep the 15 nearest by horizontal distance.
        final List<Target> targets = candidates.size() > MAX_TARGETS
                ? new ArrayList<>(candidates.subList(0, MAX_TARGETS))
                : candidates;
        final Session session = new Session(caster, targets);
        ACTIVE.put(caster.getUUID(), session);
        caster.getCooldowns().addCooldown(stack, COOLDOWN_TICKS);
        session.start();
        return true;
    }

    /**
     * The value 225 is 15 squared, so it matches the horizontal radius of the search box; vertical
     * reach is checked separately against 10 blocks. Armor stands and spectating players are
     * excluded.
     */
    private static boolean valid(final Entity entity, final ServerPlayer caster) {
        return entity instanceof final LivingEntity living
                && living != caster
                && horizontalDistanceSqr(living, caster) <= 225.0D
                && Math.abs(living.getY() - caster.getY()) <= 10.0D
                && living.isAlive()
                && !living.isDeadOrDying()
                && !living.isRemoved()
                && !(living instanceof ArmorStand)
                && !(living instanceof Player player && player.isSpectator());
    }

    /**
     * The target a running ritual holds this entity as and has not yet released, or null.
     */
    private static Target heldByAnotherRitual(final LivingEntity entity) {
        // Runs while a new session's targets are being built, before that session is put into
        // `ACTIVE`, so it can only find rituals started by other casters.
        for (final Session session : ACTIVE.values()) {
            for (final Target target : session.targets) if (target.entity == entity && !target.restored) return target;
        }
        return null;
    }

    private static double horizontalDistanceSqr(final Entity first, final Entity second) {
        final double dx = first.getX() - second.getX();
        final double dz = first.getZ() - second.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * All sessions are ticked first and finished ones are removed afterwards, so the map is never
     * changed while it is being iterated.
     */
    public static void tickServer(final MinecraftServer server) {
        for (final Session session : ACTIVE.values()) session.tick();
        ACTIVE.entrySet().removeIf(entry -> entry.getValue().finished);
    }

    /**
     * Cleans up each session, which releases targets and discards displays, and then empties the
     * map.
     */
    public static void cleanupServer(final MinecraftServer server) {
        ACTIVE.values().forEach(Session::cleanup);
        ACTIVE.clear();
    }

    /**
     * Cubic ease-out on a progress value clamped to 0..1; for example, 0.5 gives 1 - 0.5³ = 0.875,
     * so motion is fast early and slows near the end.
     */
    private static double easeOut(final double progress) {
        final double t = Math.max(0.0D, Math.min(1.0D, progress));
        return 1.0D - Math.pow(1.0D - t, 3.0D);
    }

    /**
     * Declaration order matches the run order; each phase's local age is the session age minus the
     * lengths of the phases before it.
     */
    private enum Phase { DOMAIN, SUMMON, ROTATE, SKY_STRIKE, CLEANUP }

    private record Circle(Display.ItemDisplay display) {
    }

    /**
     * One ritual run. `age` counts ticks since `start`, and the first `tick` makes it 1.
     * `finished` makes `cleanup` run once and tells `tickServer` to drop the session.
     */
    private static final class Session {
        private final ServerPlayer caster;
        private final ServerLevel level;
        private final List<Target> targets;
        private final long startTime;
        private final List<Display> trackedDisplays = new ArrayList<>();
        private int age;
        private Phase phase = Phase.DOMAIN;
        private boolean finished;

        /**
         * `attach` must run before `spawnRitualDisplays`, because every display created there is
         * registered through `session.track`. The target list is copied into an unmodifiable list.
         */
        private Session(final ServerPlayer caster, final List<Target> targets) {
            this.caster = caster;
            this.level = caster.level();
            this.targets = List.copyOf(targets);
            this.startTime = level.getGameTime();
            this.targets.forEach(target -> target.attach(this));
            this.targets.forEach(Target::capture);
            this.targets.forEach(Target::spawnRitualDisplays);
        }

        /**
         * Sets the DOMAIN phase tags on targets and plays the opening sound at the caster.
         */
        private void start() {
            caster.addTag(ACTIVE_TAG);
            setPhase(Phase.DOMAIN);
            broadcastState();
            play(caster.position(), 0.9F, 0.65F);
        }

        /**
         * Returns true once the session is done. Without interruptions, DOMAIN switches at age 36,
         * SUMMON at 116, ROTATE at 156, and the impact fires at 161 (strike local age 5). Cleanup
         * then follows at 169 (cleanup local age 8).
         */
        private boolean tick() {
            if (finished) return true;
            // A caster who is removed, dead, or now in a different level ends the ritual at once,
            // restoring all targets.
            if (caster.isRemoved() || !caster.isAlive() || caster.level() != level) {
                cleanup();
                return true;
            }
            age++;
            // The time tag is refreshed before state is broadcast, so both carry the same age this
            // tick.
            targets.forEach(target -> target.syncTime(age));
            broadcastState();
            switch (phase) {
                case DOMAIN -> {
                    targets.forEach(target -> target.tickDomain(age, caster.position()));
                    // An equality test is enough because `age` grows by exactly one per tick while
                    // in DOMAIN.
                    if (age == DOMAIN_TICKS) setPhase(Phase.SUMMON);
                }
                case SUMMON -> {
                    final int localAge = age - DOMAIN_TICKS;
                    // Freezing is reapplied every tick so that movement or rotation set elsewhere
                    // is cancelled for the rest of the ritual.
                    targets.forEach(Target::freeze);
                    targets.forEach(target -> target.updateDisplays(age));
                    if (localAge >= SUMMON_TICKS) setPhase(Phase.ROTATE);
                }
                case ROTATE -> {
                    final int localAge = age - DOMAIN_TICKS - SUMMON_TICKS;
                    targets.forEach(target -> { target.freeze(); target.tickEnergyLinks(localAge); });
                    if (localAge >= ROTATE_TICKS) setPhase(Phase.SKY_STRIKE);
                }
                case SKY_STRIKE -> {
                    final int localAge = age - DOMAIN_TICKS - SUMMON_TICKS - ROTATE_TICKS;
                    targets.forEach(target -> { target.freeze(); target.tickManaCharge(localAge); });
                    // `tickManaCharge` for this tick has already run, so `impact` then overrides
                    // the charge layout with its final impact pose. The phase moves to CLEANUP in
                    // the same tick, and CLEANUP's first local age seen is 1.
                    if (localAge == ANTICIPATION_TICKS) {
                        targets.forEach(Target::impact);
                        setPhase(Phase.CLEANUP);
                    }
                }
                case CLEANUP -> {
                    final int localAge = age - DOMAIN_TICKS - SUMMON_TICKS - ROTATE_TICKS - ANTICIPATION_TICKS;
                    targets.forEach(target -> { target.freeze(); target.tickImpact(localAge); });
                    // The session ends after local age 8, once `tickImpact` has played its fade
                    // for ages 1 through 7.
                    if (localAge >= IMPACT_FADE_TICKS) {
                        cleanup();
                        return true;
                    }
                }
            }
            // Hard cap on session length
            if (age > 280) { cleanup(); return true; }
            return false;
        }

        /**
         * Replaces any earlier phase tag on each live target with the new one, so an entity
         * carries one phase tag from this session at a time. Removed entities are skipped.
         */
        private void setPhase(final Phase phase) {
            this.phase = phase;
            final String suffix = switch (phase) {
                case DOMAIN -> "domain";
                case SUMMON -> "summon";
                case ROTATE -> "rotate";
                case SKY_STRIKE -> "strike";
                case CLEANUP -> "cleanup";
            };
            for (final Target target : targets) {
                if (target.entity.isRemoved()) continue;
                target.entity.entityTags().removeIf(tag -> tag.startsWith(PHASE_PREFIX));
                target.entity.addTag(PHASE_PREFIX + suffix);
            }
            broadcastState();
        }

        /**
         * Pushes the phase name, age and start time to targets that implement `WarRitualAccess`,
         * with the first flag true, the second false and the third set to that target's `impacted`
         * flag.
         */
        private void broadcastState() {
            final String state = phaseName();
            for (final Target target : targets) {
                if (target.entity instanceof final WarRitualAccess access && !target.entity.isRemoved()) {
                    access.relicsOfDamnation$setWarRitual(state, age, startTime, true, false, target.impacted);
                }
            }
        }

        /**
         * Yields the same strings that `setPhase` appends to the phase tag.
         */
        private String phaseName() {
            return switch (phase) {
                case DOMAIN -> "domain";
                case SUMMON -> "summon";
                case ROTATE -> "rotate";
                case SKY_STRIKE -> "strike";
                case CLEANUP -> "cleanup";
            };
        }

        /**
         * A null player argument sends the sound to every nearby player, the caster included.
         */
        private void play(final Vec3 position, final float volume, final float pitch) {
            level.playSound(null, position.x, position.y, position.z, RelicsOfDamnation.WAR_RITUAL,
                    SoundSource.PLAYERS, volume, pitch);
        }

        /**
         * Guarded by `finished`, so a second call does nothing. Targets are notified with the
         * first flag false and the second true. Each target is then restored and stripped of its
         * tags, and every tracked display still present is discarded.
         */
        private void cleanup() {
            if (finished) return;
            finished = true;
            caster.removeTag(ACTIVE_TAG);
            for (final Target target : targets) {
                if (target.entity instanceof final WarRitualAccess access) {
                    access.relicsOfDamnation$setWarRitual(phaseName(), age, startTime, false, true, false);
                }
            }
            targets.forEach(Target::cleanup);
            for (final Display display : trackedDisplays) if (!display.isRemoved()) display.discard();
            trackedDisplays.clear();
        }

        /**
         * Every display created for this session's targets is recorded here, so `cleanup` can
         * discard it even if a target's own lists miss it.
         */
        private void track(final Display display) {
            trackedDisplays.add(display);
        }
    }

    /**
     * One frozen entity together with its visuals. The constructor snapshots motion and rotation;
     * `freeze` reapplies the rotation each tick, and `release` puts the rest back.
     */
    private static final class Target {
        private final LivingEntity entity;
        private final double distanceSqr;
        private final Vec3 velocity;
        private final float yaw;
        private final float pitch;
        private final float headYaw;
        private final float bodyYaw;
        private final boolean noGravity;
        private final boolean noAi;
        /**
         * Set by `attach` right after construction; `updateDisplays` does nothing while it is
         * null.
         */
        private Session session;
        /**
         * Indexed [circle][layer]; each circle is drawn as three stacked item displays built by
         * `itemForLayer`.
         */
        private final Circle[][] circles = new Circle[CIRCLE_COUNT][LAYERS_PER_CIRCLE];
        private final List<Display.ItemDisplay> links = new ArrayList<>(4);
        private final List<Display.ItemDisplay> charge = new ArrayList<>(5);
        private Display.ItemDisplay shockwave;
        /**
         * Per-circle flag so each circle's lock sound plays only once.
         */
        private final boolean[] circleLockPlayed = new boolean[CIRCLE_COUNT];
        /**
         * Set once by `release`. It stops `freeze` and `tickDomain`, and `heldByAnotherRitual`
         * ignores targets that have it.
         */
        private boolean restored;
        private boolean waveHit;
        private boolean impacted;
        private boolean disintegrationPlayed;
        /**
         * Countdown for the flash tag, set to 6 when the domain wave first reaches the target.
         */
        private int flashTicks;

        private Target(final LivingEntity entity, final double distanceSqr) {
            this.entity = entity;
            this.distanceSqr = distanceSqr;
            this.velocity = entity.getDeltaMovement();
            this.yaw = entity.getYRot();
            this.pitch = entity.getXRot();
            this.headYaw = entity.getYHeadRot();
            // Only mobs have a separate body rotation here; for other entities the body yaw is
            // taken to be the yaw.
            this.bodyYaw = entity instanceof Mob mob ? mob.yBodyRot : yaw;
            // An entity another ritual already froze gets that ritual's captured gravity and AI.
            final Target held = heldByAnotherRitual(entity);
            this.noGravity = held != null ? held.noGravity : entity.isNoGravity();
            this.noAi = held != null ? held.noAi : entity instanceof Mob mob && mob.isNoAi();
        }

        private void attach(final Session session) {
            this.session = session;
        }

        /**
         * The start tag embeds the game time at capture, for example the start prefix followed by
         * 12000; `cleanup` removes it by prefix.
         */
        private void capture() {
            entity.addTag(TARGET_TAG);
            entity.addTag(START_PREFIX + entity.level().getGameTime());
        }

        /**
         * Drops the previous time tag before adding the new one, so only the current age remains.
         */
        private void syncTime(final int age) {
            entity.entityTags().removeIf(tag -> tag.startsWith(TIME_PREFIX));
            entity.addTag(TIME_PREFIX + age);
        }

        /**
         * The wave radius grows from 0 to 15 blocks over the first 24 ticks. At age 12 it is 15 ×
         * 0.875 = 13.125, so a target 14 blocks out is reached a few ticks later. Distance is
         * measured from the caster's current position, not from the position at start.
         */
        private void tickDomain(final int age, final Vec3 caster) {
            if (restored || entity.isRemoved()) return;
            // Expanding wave from the caster; targets freeze once it reaches them
            final double radius = 15.0D * easeOut(Math.min(1.0D, age / 24.0D));
            final double dx = entity.getX() - caster.x;
            final double dz = entity.getZ() - caster.z;
            if (!waveHit && dx * dx + dz * dz <= radius * radius) {
                waveHit = true;
                flashTicks = 6;
                entity.addTag(FLASH_TAG);
                level().sendParticles(ParticleTypes.DAMAGE_INDICATOR,
                        entity.getX(), entity.getY() + entity.getBbHeight() * 0.5D, entity.getZ(),
                        18, 0.30D, entity.getBbHeight() * 0.45D, 0.30D, 0.05D);
            }
            // The flag counts down from 6 starting on the hit tick, so the tag stays for that tick
            // and the next five. It only counts down while `tickDomain` runs.
            if (flashTicks > 0 && --flashTicks == 0) entity.removeTag(FLASH_TAG);
            if (waveHit) freeze();
            updateDisplays(age);
        }

        /**
         * A target that died or is dying is released instead of frozen, so its gravity and AI
         * return before it is gone.
         */
        private void freeze() {
            if (restored || entity.isRemoved()) return;
            if (!entity.isAlive() || entity.isDeadOrDying()) {
                release();
                return;
            }
            entity.setDeltaMovement(Vec3.ZERO);
            entity.setNoGravity(true);
            entity.setYRot(yaw);
            entity.setXRot(pitch);
            entity.setYHeadRot(headYaw);
            if (entity instanceof final Mob mob) {
                mob.setNoAi(true);
                mob.setYBodyRot(bodyYaw);
                mob.getNavigation().stop();
            }
        }

        /**
         * Display layout is driven by the session age, rebuilt here from the rotation-local age.
         * Spores rise from 7 blocks up on every fourth tick.
         */
        private void tickEnergyLinks(final int localAge) {
            if (entity.isRemoved()) return;
            updateDisplays(DOMAIN_TICKS + SUMMON_TICKS + localAge);
            if (localAge % 4 == 0) {
                level().sendParticles(ParticleTypes.CRIMSON_SPORE, entity.getX(), entity.getY() + 7.0D, entity.getZ(),
                        4, 0.8D, 3.0D, 0.8D, 0.015D);
            }
        }

        /**
         * Runs at most once per target. It deals 100 magic damage and removes the energy links,
         * then sets the charge, fractures and shockwave to their first impact frame. After that,
         * `release` restores the entity, so later `freeze` calls do nothing during CLEANUP.
         */
        private void impact() {
            if (impacted || entity.isRemoved()) return;
            impacted = true;
            entity.addTag(IMPACT_TAG);
            final var level = level();
            level.sendParticles(ParticleTypes.DAMAGE_INDICATOR,
                    entity.getX(), entity.getY() + entity.getBbHeight() * 0.5D, entity.getZ(),
                    70, 1.20D, 2.50D, 1.20D, 0.16D);
            level.sendParticles(ParticleTypes.CRIMSON_SPORE, entity.getX(), entity.getY() + 1.0D, entity.getZ(),
                    45, 1.00D, 2.20D, 1.00D, 0.08D);
            level.sendParticles(ParticleTypes.SQUID_INK, entity.getX(), entity.getY() + 1.0D, entity.getZ(),
                    24, 1.10D, 1.50D, 1.10D, 0.06D);
            level.sendParticles(ParticleTypes.END_ROD, entity.getX(), entity.getY() + 1.0D, entity.getZ(),
                    24, 0.8D, 1.40D, 0.8D, 0.08D);
            entity.hurtServer(level, level.damageSources().magic(), 100.0F);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), RelicsOfDamnation.WAR_FINAL_IMPACT,
                    SoundSource.PLAYERS, 2.10F, 0.30F);
            for (final Display.ItemDisplay link : links) if (!link.isRemoved()) link.discard();
            links.clear();
            setChargeTransform(ANTICIPATION_TICKS, 1.35F);
            for (final Display.ItemDisplay core : charge) core.setBrightnessOverride(Brightness.FULL_BRIGHT);
            updateFractures(0);
            updateShockwave(0);
            updateChargeAfterImpact(0);
            release();
        }

        private void tickImpact(final int localAge) {
            // The disintegration sound plays once, from local age 2 onward.
            if (!disintegrationPlayed && localAge >= 2) {
                disintegrationPlayed = true;
                level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        RelicsOfDamnation.WAR_DISINTEGRATION, SoundSource.PLAYERS, 1.15F, 0.52F);
            }
            if (localAge >= 0 && localAge < IMPACT_FADE_TICKS) {
                updateFractures(localAge);
                updateShockwave(localAge);
                updateChargeAfterImpact(localAge);
            }
            // Rings spawn at local ages 3 and 6, widening from 0.8 + 3 × 0.65 = 2.75 to 0.8 + 6 ×
            // 0.65 = 4.7 blocks.
            if (localAge >= 0 && localAge < IMPACT_FADE_TICKS && localAge % 3 == 0) {
                final double ringRadius = 0.80D + localAge * 0.65D;
                level().sendParticles(ParticleTypes.DAMAGE_INDICATOR,
                        entity.getX(), entity.getY() + 0.06D, entity.getZ(),
                        12, ringRadius, 0.10D, ringRadius, 0.05D);
                level().sendParticles(ParticleTypes.SQUID_INK,
                        entity.getX(), entity.getY() + 0.08D, entity.getZ(),
                        4, ringRadius * 0.60D, 0.12D, ringRadius * 0.60D, 0.03D);
            }
        }

        /**
         * Takes over circle layout after impact, since `updateDisplays` stops once `impacted` is
         * set. For example, at age 4 the shrink factor is 1 − 4/8 = 0.5, and circle 0's radius is
         * 1 + 4 × 0.24 = 1.96 times its base. Even-indexed circles spin one way and odd-indexed
         * circles the other.
         */
        private void updateFractures(final int fracturingAge) {
            final Vec3 center = entity.position();
            final float fracturedAlpha = Math.max(0.04F, 1.0F - fracturingAge / (float) IMPACT_FADE_TICKS);
            for (int circleIndex = 0; circleIndex < CIRCLE_COUNT; circleIndex++) {
                final float radius = circleRadius(circleIndex, entity.getBbWidth()) * (1.0F + fracturingAge * (0.24F + circleIndex * 0.035F));
                final float height = HEIGHTS[circleIndex] + fracturingAge * (0.07F + circleIndex * 0.025F);
                final float spin = (circleIndex % 2 == 0 ? 1.0F : -1.0F) * (circleIndex + 1) * 0.08F * fracturingAge;
                for (int layer = 0; layer < LAYERS_PER_CIRCLE; layer++) {
                    final Circle circle = circles[circleIndex][layer];
                    final double angle = layer * 2.10D + circleIndex * 0.37D;
                    final Vec3 position = center.add(
                            Math.cos(angle) * radius * 0.08D, height, Math.sin(angle) * radius * 0.08D);
                    // This scale is multiplied by `fracturedAlpha` here and again inside
                    // `setItemTransform`, so the layers shrink with its square.
                    final float layerScale = radius * (0.42F + layer * 0.08F) * fracturedAlpha;
                    setItemTransform(circle.display(), position, circleRotation(spin, circleIndex),
                            new Vector3f(layerScale, layerScale, 0.020F), fracturedAlpha);
                }
            }
        }
        /**
         * Sets `restored` even when the entity is already removed, so the snapshot is applied at
         * most once. The captured velocity is put back, so the entity resumes the motion it had
         * before the ritual.
         */
        private void release() {
            if (restored) return;
            restored = true;
            if (entity.isRemoved()) return;
            entity.setNoGravity(noGravity);
            entity.setDeltaMovement(velocity);
            entity.setYRot(yaw);
            entity.setXRot(pitch);
            entity.setYHeadRot(headYaw);
            if (entity instanceof final Mob mob) {
                mob.setNoAi(noAi);
                mob.setYBodyRot(bodyYaw);
                mob.getNavigation().stop();
            }
        }

        /**
         * Always releases first, then removes every tag this class adds, matching the prefixed
         * ones by prefix. The null check covers circles that were never created if spawning
         * stopped early.
         */
        private void cleanup() {
            release();
            if (!entity.isRemoved()) {
                entity.removeTag(TARGET_TAG);
                entity.removeTag(FLASH_TAG);
                entity.removeTag(IMPACT_TAG);
                entity.entityTags().removeIf(tag -> tag.startsWith(START_PREFIX)
                        || tag.startsWith(PHASE_PREFIX)
                        || tag.startsWith(TIME_PREFIX));
            }
            for (final Circle[] set : circles) {
                for (final Circle circle : set) {
                    if (circle != null) circle.display().discard();
                }
            }
            links.forEach(Entity::discard);
            charge.forEach(Entity::discard);
            if (shockwave != null) shockwave.discard();
        }

        /**
         * Creates 18 circle layers, 4 links, 5 charge pieces (core, shell and three fragments) and
         * one shockwave, then lays out the circles for tick 0. The charge is hidden 38 blocks
         * above the entity and the shockwave at its feet until the strike.
         */
        private void spawnRitualDisplays() {
            for (int circle = 0; circle < CIRCLE_COUNT; circle++) {
                for (int layer = 0; layer < LAYERS_PER_CIRCLE; layer++) {
                    circles[circle][layer] = new Circle(display(itemForLayer(layer), CIRCLE_GLOW[circle]));
                }
            }
            for (int i = 0; i < 4; i++) links.add(display(RelicsOfDamnation.WAR_VFX_LINK, 0xc02030));
            for (int i = 0; i < 5; i++) charge.add(display(i == 0
                    ? RelicsOfDamnation.WAR_VFX_MANA_CORE
                    : i == 1 ? RelicsOfDamnation.WAR_VFX_MANA_SHELL
                    : RelicsOfDamnation.WAR_VFX_MANA_FRAGMENT, 0xff2038));
            shockwave = display(RelicsOfDamnation.WAR_VFX_SHOCKWAVE, 0xff2038);
            updateDisplays(0);
            for (final Display.ItemDisplay display : charge) setTiny(display, entity.position().add(0.0D, 38.0D, 0.0D));
            setTiny(shockwave, entity.position());
        }

        private Item itemForLayer(final int layer) {
            return switch (layer) {
                case 0 -> RelicsOfDamnation.WAR_VFX_CIRCLE_OUTER;
                case 1 -> RelicsOfDamnation.WAR_VFX_CIRCLE_INNER;
                default -> RelicsOfDamnation.WAR_VFX_CIRCLE_SIGILS;
            };
        }

        /**
         * Throws rather than returning null, so every display slot is filled. Each display is
         * added to the level and to the session's tracked list, which requires `session` to be
         * set.
         */
        private Display.ItemDisplay display(final Item item, final int glowColor) {
            final Display.ItemDisplay display = EntityType.ITEM_DISPLAY.create(level(), EntitySpawnReason.COMMAND);
            if (display == null) throw new IllegalStateException("Unable to create War ritual item display");
            display.setItemStack(new ItemStack(item));
            display.setNoGravity(true);
            display.setGlowColorOverride(glowColor);
            display.setViewRange(64.0F);
            display.setTransformationInterpolationDuration(3);
            display.setPosRotInterpolationDuration(3);
            level().addFreshEntity(display);
            session.track(display);
            return display;
        }

        /**
         * Lays out the summoning circles, links and charge for a session age. For example, at age
         * 60 the summon-local tick is 24, circle 1 is halfway (local 0.5, eased 0.875), and its
         * height is 0.05 + 1.3 × 0.875 ≈ 1.19. The `pulse` rises from 0 to 1 and falls back over
         * rotate-local ticks 25 to 40, peaking near 32.5.
         */
        private void updateDisplays(final int tick) {
            if (session == null || entity.isRemoved() || impacted) return;
            final Vec3 center = entity.position();
            final float mobRadius = Math.max(0.70F, entity.getBbWidth() * 1.08F);
            final float localSummonTick = Math.max(0.0F, tick - DOMAIN_TICKS);
            final float localRotateTick = Math.max(0.0F, localSummonTick - SUMMON_TICKS);
            final float pulse = localRotateTick > 25.0F
                    ? (float) Math.sin(Math.min(1.0F, (localRotateTick - 25.0F) / 15.0F) * Math.PI)
                    : 0.0F;
            final Vec3[] anchors = new Vec3[CIRCLE_COUNT];
            for (int circle = 0; circle < CIRCLE_COUNT; circle++) {
                for (int layer = 0; layer < LAYERS_PER_CIRCLE; layer++) {
                    // Every glow is reset to its base value first, so the highlight applied
                    // further down lasts only while its condition holds.
                    circles[circle][layer].display().setGlowColorOverride(CIRCLE_GLOW[circle]);
                }
            }
            // Each circle grows out of the previous one, one every 16 ticks
            for (int circle = 0; circle < CIRCLE_COUNT; circle++) {
                // Dividing by 1.08 cancels the factor inside `circleRadius`, so circle i's radius
                // is `mobRadius` × 1.5^i. For example, a 0.6-wide entity gets 0.7, then 1.05, then
                // 1.575.
                final float radius = circleRadius(circle, mobRadius / 1.08F);
                final float previousRadius = circle == 0 ? radius * 1.08F : circleRadius(circle - 1, mobRadius / 1.08F);
                float local = circle == 0 ? clamp(localSummonTick / 16.0F) : clamp((localSummonTick - circle * 16.0F) / 16.0F);
                // Circle 5 would finish only at summon tick 96, after SUMMON ends at 80, so from
                // tick 80 every circle is forced complete.
                if (localSummonTick >= SUMMON_TICKS) local = 1.0F;
                final float eased = (float) easeOut(local);
                final float circleScale = circle == 0 ? lerp(0.15F, 1.0F, eased) : 1.0F;
                final float alpha = circleScale * (1.0F - pulse * 0.05F);
                final float currentRadius = lerp(previousRadius, radius, eased) * (1.0F - pulse * 0.05F);
                final float height = circle == 0 ? HEIGHTS[0] : lerp(HEIGHTS[circle - 1], HEIGHTS[circle], eased);
                final float rotationSpeed = 0.012F - circle * 0.0009F;
                // Odd circles turn the opposite way, and each turns slightly slower than the one
                // below it. The rotation only advances once the rotate-local tick is above zero.
                final float groupYaw = (circle % 2 == 0 ? 1.0F : -1.0F) * rotationSpeed * localRotateTick + circle * 0.31F;
                final Quaternionf groupRotation = circleRotation(groupYaw, circle);
                final Vector3f anchorOffset = new Vector3f(currentRadius * 0.86F, 0.0F, 0.0F)
                        .rotate(new Quaternionf().rotationY(groupYaw));
                // The anchor sits at 0.86 of the circle's radius along its yaw; links join
                // consecutive anchors.
                anchors[circle] = center.add(anchorOffset.x(), height, anchorOffset.z());
                // Circles above 0 stay collapsed to 0.001 until their own growth begins, so they
                // appear only in their turn.
                final float circleAlpha = circle == 0 ? Math.max(0.001F, eased * (1.0F + pulse * 0.35F))
                        : local <= 0.0F ? 0.001F : 1.0F + pulse * 0.35F;
                for (int layer = 0; layer < LAYERS_PER_CIRCLE; layer++) {
                    setItemTransform(circles[circle][layer].display(),
                            center.add(0.0D, height, 0.0D), groupRotation,
                            new Vector3f(currentRadius * alpha, currentRadius * alpha, 0.035F), circleAlpha);
                }
                // Pitch rises by 0.005 per circle, and the last circle locks louder.
                if (!circleLockPlayed[circle] && local >= 1.0F) {
                    circleLockPlayed[circle] = true;
                    final float locksPitch = 1.0F + circle * 0.005F;
                    final float locksVolume = circle == CIRCLE_COUNT - 1 ? 1.08F : 0.94F;
                    level().playSound(null, center.x, center.y + height, center.z,
                            RelicsOfDamnation.WAR_CIRCLE_LOCK, SoundSource.PLAYERS, locksVolume, locksPitch);
                }
            }
            // Brief highlight on the circle that was just completed
            final int currentCircle = Math.min(CIRCLE_COUNT - 1, Math.max(1, (int) (localSummonTick / 16.0F)));
            final float appearingProgress = clamp((localSummonTick - currentCircle * 16.0F) / 16.0F);
            if (localSummonTick > 0.0F && appearingProgress > 0.0F && appearingProgress < 0.25F) {
                for (int layer = 0; layer < LAYERS_PER_CIRCLE; layer++) {
                    circles[currentCircle - 1][layer].display().setGlowColorOverride(0xff3040);
                }
            }
            if (localRotateTick > 0.0F) updateLinks(center, anchors, localRotateTick);
            // From ROTATE onward the charge pieces are held almost invisible at their starting
            // height above the target.
            if (tick >= DOMAIN_TICKS + SUMMON_TICKS) setChargeTransform(0, 0.01F);
            // Runs every fourth tick. Unlike the displays, the particle radius uses `mobRadius`
            // directly, so the particles trace a path 1.08 times wider.
            if ((tick & 3) == 0 && localSummonTick >= 0.0F) {
                final int circle = Math.min(CIRCLE_COUNT - 1, (int) (localSummonTick / 16.0F));
                final double angle = tick * 0.17D;
                final float radius = circleRadius(circle, mobRadius);
                level().sendParticles(ParticleTypes.DAMAGE_INDICATOR,
                        center.x + Math.cos(angle) * radius, center.y + HEIGHTS[circle], center.z + Math.sin(angle) * radius,
                        2, 0.03D, 0.03D, 0.03D, 0.01D);
            }
        }

        /**
         * Link i stretches from anchor i to anchor i+1 and is scaled along Y to the distance
         * between them. Its thickness oscillates between about 0.037 and 0.073. A missing anchor
         * collapses the link onto the fallback point.
         */
        private void updateLinks(final Vec3 fallback, final Vec3[] anchors, final float rotationTick) {
            for (int i = 0; i < links.size(); i++) {
                final Vec3 start = anchors[i];
                final Vec3 end = anchors[i + 1];
                if (start == null || end == null) {
                    setTiny(links.get(i), fallback);
                    continue;
                }
                final Vec3 delta = end.subtract(start);
                final float distance = (float) delta.length();
                final float thickness = 0.055F + (float) Math.sin(rotationTick * 0.12D + i) * 0.018F;
                setItemTransform(links.get(i), start.add(delta.scale(0.5D)), rotationFromForward(delta),
                        new Vector3f(thickness, distance, 0.055F), 1.0F);
                if ((int) rotationTick % 3 == 0) {
                    // The fractional part gives a point that travels along the link over time,
                    // offset per link by 0.23.
                    final double pulse = (rotationTick * 0.045D + i * 0.23D) % 1.0D;
                    final Vec3 spark = start.add(delta.scale(pulse));
                    level().sendParticles(ParticleTypes.DAMAGE_INDICATOR, spark.x, spark.y, spark.z, 1, 0.015D, 0.015D, 0.015D, 0.01D);
                }
            }
        }

        /**
         * Only acts for local ticks 0 to 5. The charge scale grows by 0.2 per tick, from 0.65 at
         * tick 1 to 1.45 at tick 5, and the particle column drops 3 blocks per tick. Targets that
         * started within 8 blocks of the caster get denser particles.
         */
        private void tickManaCharge(final int localTick) {
            if (localTick < 0 || localTick > ANTICIPATION_TICKS) return;
            if (localTick == 0) {
                level().sendParticles(ParticleTypes.END_ROD, entity.getX(), entity.getY() + 18.0D, entity.getZ(),
                        10, 0.30D, 0.30D, 0.30D, 0.02D);
                level().sendParticles(ParticleTypes.DAMAGE_INDICATOR,
                        entity.getX(), entity.getY() + HEIGHTS[5], entity.getZ(),
                        distanceSqr < 64.0D ? 24 : 10, 4.0D, 0.25D, 4.0D, -0.08D);
            }
            setChargeTransform(localTick, 0.45F + localTick * 0.20F);
            level().sendParticles(localTick < 3 ? ParticleTypes.SQUID_INK : ParticleTypes.DAMAGE_INDICATOR,
                    entity.getX(), entity.getY() + 20.0D - localTick * 3.0D, entity.getZ(),
                    distanceSqr < 64.0D ? 9 : 4, 2.8D, 4.0D, 2.8D, 0.07D);
        }

        /**
         * Before impact the pieces descend from 38 to 2.4 blocks above the target. For example, at
         * tick 2 the progress is 0.4, which eases to 0.784, giving y = 38 − 35.6 × 0.784 ≈ 10.1.
         * From tick 5 on, y stays at 2.4 and the given scale is used as is. The core stays centred
         * while the other pieces ring it at 2.0 to 3.6 blocks.
         */
        private void setChargeTransform(final int localTick, final float scale) {
            final Vec3 center = entity.position();
            final boolean impact = localTick >= ANTICIPATION_TICKS;
            final float progress = Math.min(1.0F, localTick / (float) ANTICIPATION_TICKS);
            final double startY = 38.0D;
            final double endY = 2.4D;
            // Charge falls from above the target down to it
            final double y = impact ? endY : startY - (startY - endY) * easeOut(progress);
            final float impactScale = impact ? scale : scale * (0.45F + progress * 0.75F);
            for (int i = 0; i < charge.size(); i++) {
                final double angle = TWO_PI * i / charge.size() + localTick * 0.18D;
                final double inner = i == 0 ? 0.0D : 2.0D + (i % 3) * 0.80D;
                final Vec3 position = center.add(
                        Math.cos(angle) * inner,
                        y + ((i % 3) - 1) * 1.10D,
                        Math.sin(angle) * inner);
                final Quaternionf rotation = new Quaternionf()
                        .rotationY((float) angle)
                        .rotateZ((float) angle * 0.28F);
                final float width = i == 0 ? 1.80F : 3.20F + (i % 3) * 0.70F;
                final float length = i == 0 ? 5.20F : 6.50F + (i % 3) * 0.80F;
                setItemTransform(charge.get(i), position, rotation,
                        new Vector3f(width * impactScale, length * impactScale, 0.12F * impactScale),
                        Math.max(0.01F, impactScale));
            }
        }
        /**
         * The burst starts at 2.01, 1.83 and 1.65 for ticks 0 to 2 and then holds at 1.35, times
         * the square of the fade. For example, at tick 4 it is 1.35 × 0.5² ≈ 0.34.
         */
        private void updateChargeAfterImpact(final int localTick) {
            final float fade = Math.max(0.05F, 1.0F - localTick / (float) IMPACT_FADE_TICKS);
            final float burst = localTick < 3 ? 1.65F + (2 - localTick) * 0.18F : 1.35F;
            setChargeTransform(ANTICIPATION_TICKS, burst * fade * fade);
        }

        /**
         * The disc is rotated a quarter turn about X to lie flat. Its radius grows from 1 to 17
         * blocks; at tick 4 it reaches 15, and because `alpha` scales it, the effective size is
         * 7.5.
         */
        private void updateShockwave(final int localTick) {
            final float progress = clamp(localTick / (float) IMPACT_FADE_TICKS);
            final float radius = 1.0F + 16.0F * (float) easeOut(progress);
            final float alpha = 1.0F - progress;
            setItemTransform(shockwave, entity.position().add(0.0D, 0.05D, 0.0D),
                    new Quaternionf().rotationX((float) Math.PI * 0.5F),
                    new Vector3f(radius, radius, 0.05F), alpha);
        }

        /**
         * Scale 0.001 multiplied by the 0.001 floor in `setItemTransform` leaves a display present
         * but effectively invisible.
         */
        private void setTiny(final Display.ItemDisplay display, final Vec3 position) {
            setItemTransform(display, position, new Quaternionf(),
                    new Vector3f(0.001F, 0.001F, 0.001F), 0.001F);
        }

        /**
         * Applied to the item, the quarter turn about X lays it flat first, then the tilt and the
         * yaw are applied.
         */
        private static Quaternionf circleRotation(final float yaw, final int circleIndex) {
            return new Quaternionf().rotationY(yaw)
                    .rotateZ(CIRCLE_TILTS[circleIndex])
                    .rotateX((float) Math.PI * 0.5F);
        }

        /**
         * There is no transparency channel here; `alpha` only multiplies the scale, floored at
         * 0.001. The passed scale vector is changed in place, so callers pass a fresh one each
         * time. The rotation is copied so that later changes to the caller's quaternion do not
         * affect this display.
         */
        private void setItemTransform(final Display.ItemDisplay display, final Vec3 position,
                                      final Quaternionf rotation, final Vector3f scale, final float alpha) {
            scale.mul(Math.max(0.001F, alpha));
            display.setPos(position.x, position.y, position.z);
            display.setTransformation(new Transformation(new Vector3f(), new Quaternionf(rotation), scale, new Quaternionf()));
        }

        // Rotation that maps the local +Y axis onto the given direction
        private static Quaternionf rotationFromForward(final Vec3 direction) {
            // For non-parallel vectors, the axis is the cross product and w is 1 + dot, which
            // normalizes to the half-angle rotation from +Y to the target. Opposite vectors get a
            // half turn about X, and near-equal vectors get the identity.
            final Vector3f target = new Vector3f((float) direction.x, (float) direction.y, (float) direction.z).normalize();
            final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
            final Vector3f cross = up.cross(target, new Vector3f());
            final float dot = up.dot(target);
            if (dot < -0.9999F) return new Quaternionf().rotationX((float) Math.PI);
            if (dot > 0.9999F) return new Quaternionf();
            return new Quaternionf(cross.x(), cross.y(), cross.z(), 1.0F + dot).normalize();
        }

        private static float circleRadius(final int circleIndex, final float mobRadius) {
            // The 0.70 floor keeps small entities from getting tiny circles, and each circle index
            // is 1.5 times wider than the one before.
            return (float) (Math.max(0.70F, mobRadius * 1.08F) * Math.pow(1.5D, circleIndex));
        }

        private static float clamp(final float value) {
            return Math.max(0.0F, Math.min(1.0F, value));
        }

        private static float lerp(final float start, final float end, final float progress) {
            // The progress is clamped, so out-of-range values stop at `start` or `end`.
            return start + (end - start) * clamp(progress);
        }

        private ServerLevel level() {
            // Targets are gathered from the caster's server level, so the cast holds for them.
            return (ServerLevel) entity.level();
        }
    }
}
