/*
 * Runs an item-triggered server effect in two stages: a wave that travels from a player's eyes
 * looking for a living entity, and a scripted coffin execution on whatever entity it hits.
 * fireDeathWave registers one DeathWave per caster in WAVES, and tickServer advances every wave
 * and then every Execution in ACTIVE once per server tick, dropping each entry whose tick returns
 * true. A wave that hits a valid entity creates an Execution keyed by that entity's UUID; the item
 * cooldown is set when the wave ends, on a hit or a miss. Each Execution builds its visuals from
 * block display entities, holds the victim in place, and moves through its phases by comparing its
 * own age counter with fixed tick offsets, finally restoring a surviving victim and discarding
 * every display. cleanupServer tears down both maps at once.
 */
package dalratra;

import com.mojang.math.Transformation;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ExecutionManager {
    /**
     * Added to the victim in begin and removed in releaseSurvivorNow and in cleanup, so it marks
     * an entity for the whole time it is held.
     */
    public static final String EXECUTING_TAG = "relics_of_damnation.executing";
    /**
     * Added only when the explosion fires; cleanup removes it from any victim still present in the
     * world, whether dead or alive.
     */
    public static final String FINAL_IMPACT_TAG = "relics_of_damnation.final_impact";

    /**
     * Running executions keyed by victim UUID; an entity found here is skipped by both target
     * searches, so one entity is not picked up by a second execution while the first runs.
     */
    private static final Map<UUID, Execution> ACTIVE = new HashMap<>();
    /**
     * Live waves keyed by caster UUID, which limits each caster to one wave at a time; an entry
     * leaves this map when its tick returns true.
     */
    private static final Map<UUID, DeathWave> WAVES = new HashMap<>();
    /**
     * Reach in blocks for findTarget's ray; a wave also covers 20 blocks, since it moves
     * WAVE_SPEED per step for WAVE_TICKS steps.
     */
    private static final double RANGE = 20.0;
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    private static final int TOTAL_TICKS = 340;

    /**
     * Number of movement steps a wave gets; because of the post-increment in tick, the wave ends
     * on the call after its twentieth step.
     */
    private static final int WAVE_TICKS = 20;
    /**
     * Blocks moved per step along the fixed look direction.
     */
    private static final double WAVE_SPEED = 1.0;
    /**
     * Represents 30 seconds at 20 ticks per second.
     */
    private static final int HIT_COOLDOWN = 20 * 30;
    /**
     * Represents 30 seconds at 20 ticks per second.
     */
    private static final int MISS_COOLDOWN = 20 * 30;

    private ExecutionManager() {
    }

    /**
     * Only registers the wave; no cooldown is set here, so the WAVES entry is what blocks a second
     * cast until the wave ends and DeathWave.tick applies the hit or miss cooldown. Returns false
     * for spectators, for an item already on cooldown, or for a caster with a wave in flight.
     */
    public static boolean fireDeathWave(ServerPlayer caster, ItemStack scepter) {
        if (caster.isSpectator()) {
            return false;
        }
        if (caster.getCooldowns().isOnCooldown(scepter) || WAVES.containsKey(caster.getUUID())) {
            return false;
        }

        WAVES.put(caster.getUUID(), new DeathWave(caster));
        return true;
    }

    /**
     * Casts a 20-block ray from the eyes, shortens it at the first collidable block, then returns
     * the living entity whose slightly inflated box the ray enters first, or null when none
     * qualifies.
     */
    public static LivingEntity findTarget(ServerPlayer player) {
        Vec3 start = player.getEyePosition();
        Vec3 direction = player.getLookAngle().normalize();
        Vec3 end = start.add(direction.scale(RANGE));
        BlockHitResult blockHit = player.level().clip(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));

        // A miss keeps the full range; otherwise the ray stops at the block face, so entities
        // behind a wall are out of reach. Example: a wall 7.5 blocks away limits the scan to 7.5
        // blocks.
        double visibleDistance = blockHit.getType() == HitResult.Type.MISS
                ? RANGE
                : Math.min(RANGE, start.distanceTo(blockHit.getLocation()));
        Vec3 visibleEnd = start.add(direction.scale(visibleDistance));
        // The box spanning the visible ray, grown by one block on every side, only gathers
        // candidates cheaply; rayDistance then does the exact test.
        AABB scan = new AABB(start, visibleEnd).inflate(1.0);

        // Same rules as validWaveTarget, except that targets of other casters' waves are not
        // excluded here.
        Predicate<Entity> valid = entity ->
                entity instanceof LivingEntity living
                        && living != player
                        && living.isAlive()
                        && !living.isDeadOrDying()
                        && !living.isRemoved()
                        // Armor stands are never targets.
                        && !(living instanceof ArmorStand)
                        && !(living instanceof Player other && other.isSpectator())
                        && !ACTIVE.containsKey(living.getUUID());

        // Entities the ray misses get a null distance and are dropped; the rest are ordered by
        // where the ray enters them, so the first body along the line wins.
        return player.level().getEntities(player, scan, valid).stream()
                .map(LivingEntity.class::cast)
                .map(entity -> new AbstractMap.SimpleImmutableEntry<>(entity, rayDistance(entity, start, visibleEnd)))
                .filter(entry -> entry.getValue() != null)
                .min(Comparator.comparingDouble(Map.Entry::getValue))
                .map(Map.Entry::getKey)
                .orElse(null);
    }

    /**
     * Returns the squared distance from the start to where the ray enters the box grown by 0.12,
     * or null on a miss; squared values order the same way as real distances, so no square root is
     * needed.
     */
    private static Double rayDistance(Entity entity, Vec3 start, Vec3 end) {
        Optional<Vec3> hit = entity.getBoundingBox().inflate(0.12).clip(start, end);
        return hit.map(vec -> vec.distanceToSqr(start)).orElse(null);
    }

    /**
     * Waves are ticked first: an Execution created by a wave hit is put into ACTIVE before
     * ACTIVE's iterator exists, so the insert cannot disturb that loop, and the new execution
     * still gets its first tick in this same server tick.
     */
    public static void tickServer(MinecraftServer server) {
        Iterator<Map.Entry<UUID, DeathWave>> waves = WAVES.entrySet().iterator();
        while (waves.hasNext()) {
            // Removal goes through the iterator because removing through the map during the loop
            // would break the iteration.
            if (waves.next().getValue().tick()) {
                waves.remove();
            }
        }

        var iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Execution execution = iterator.next().getValue();
            // An execution returns true only after it has run its own cleanup, so dropping it here
            // is the last step of its life.
            if (execution.tick(server)) {
                iterator.remove();
            }
        }
    }

    /**
     * Runs each execution's cleanup so surviving victims get their movement, AI and scale back,
     * and discards wave displays; waves dropped here never set a cooldown.
     */
    public static void cleanupServer(MinecraftServer server) {
        for (Execution execution : ACTIVE.values()) {
            execution.cleanup();
        }
        for (DeathWave wave : WAVES.values()) {
            wave.discardGeometry();
        }
        ACTIVE.clear();
        WAVES.clear();
    }

    /**
     * Shared filter for wave hits. Besides dead, removed, armor stand and spectator entities, it
     * rejects anything already in ACTIVE and anything another caster's wave has recorded as its
     * target.
     */
    private static boolean validWaveTarget(Entity entity, ServerPlayer caster) {
        return entity instanceof LivingEntity living
                && living != caster
                && living.isAlive()
                && !living.isDeadOrDying()
                && !living.isRemoved()
                && !ACTIVE.containsKey(living.getUUID())
                && !WAVES.values().stream().anyMatch(wave ->
                wave.caster != caster
                        && wave.targetId != null
                        && wave.targetId.equals(living.getUUID()))
                && !(living instanceof ArmorStand)
                && !(living instanceof Player other && other.isSpectator());
    }

    /**
     * One travelling wave: each tick it moves one step, sweeps that step for a target, redraws its
     * effects and then either starts an Execution, stops at a block, or keeps going.
     */
    private static final class DeathWave {
        private final ServerPlayer caster;
        private final ServerLevel level;
        /**
         * Normalized look direction fixed at cast time; later head movement does not steer the
         * wave.
         */
        private final Vec3 direction;
        /**
         * Horizontal sideways axis used to spread particles and displays across the wave front.
         */
        private final Vec3 right;
        private final Vec3 start;
        private Vec3 position;
        /**
         * Set only on a hit, just before the wave ends; targetId is the value validWaveTarget
         * compares against.
         */
        private LivingEntity target;
        private UUID targetId;
        private int ticks;
        /**
         * Up to five block displays forming the visible front; draw lays them out assuming index 2
         * is the middle one.
         */
        private final List<Display.BlockDisplay> waveGeometry = new ArrayList<>(5);

        /**
         * Captures the start point and aim at cast time and spawns the wave's displays at once;
         * their first placement happens in the first draw.
         */
        private DeathWave(ServerPlayer caster) {
            this.caster = caster;
            this.level = caster.level();
            this.start = caster.getEyePosition();
            this.position = start;
            this.direction = caster.getLookAngle().normalize();

            // The look direction flattened onto the ground plane. Crossing it with UP gives a
            // sideways axis; for a look along +Z, (0,0,1) × (0,1,0) = (-1,0,0). Looking nearly
            // straight up or down leaves almost no horizontal part, so +X is used instead of
            // normalizing a near-zero vector.
            Vec3 horizontal = new Vec3(direction.x, 0.0, direction.z);
            this.right = horizontal.lengthSqr() < 0.001
                    ? new Vec3(1.0, 0.0, 0.0)
                    : horizontal.cross(ExecutionManager.UP).normalize();

            // A failed create leaves a gap instead of throwing, so the list can hold fewer than
            // five displays.
            for (int i = 0; i < 5; i++) {
                Display.BlockDisplay display = EntityType.BLOCK_DISPLAY.create(level, EntitySpawnReason.COMMAND);
                if (display != null) {
                    display.setBlockState(Blocks.RED_NETHER_BRICKS.defaultBlockState());
                    level.addFreshEntity(display);
                    waveGeometry.add(display);
                }
            }
        }

        /**
         * Ends without a hit when the caster is gone or dead, or once all WAVE_TICKS steps are
         * used; in those cases the miss cooldown is applied.
         */
        private boolean tick() {
            if (caster.isRemoved() || !caster.isAlive() || ticks++ >= WAVE_TICKS) {
                discardGeometry();
                caster.getCooldowns().addCooldown(RelicsOfDamnation.id("cemetery_scepter"), MISS_COOLDOWN);
                return true;
            }

            // The step is clipped at the first collidable block so the wave cannot pass through
            // terrain; end is either the full step or the hit point.
            Vec3 next = position.add(direction.scale(WAVE_SPEED));
            BlockHitResult block = level.clip(new ClipContext(
                    position,
                    next,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    caster
            ));

            Vec3 end = block.getType() == HitResult.Type.MISS ? next : block.getLocation();
            // Entities are checked before the block result, so a target standing in front of a
            // wall within this step is still hit.
            LivingEntity hit = firstTarget(position, end);
            // Particles are drawn at the step's start before the outcome is decided, so the final
            // step still leaves its trail.
            draw(position);

            if (hit != null) {
                this.target = hit;
                this.targetId = hit.getUUID();
                // Cooldown, map insert and begin happen in this order on the same tick; the
                // execution is keyed by the victim so later searches skip it.
                caster.getCooldowns().addCooldown(RelicsOfDamnation.id("cemetery_scepter"), HIT_COOLDOWN);
                Execution execution = new Execution(caster, hit);
                ACTIVE.put(hit.getUUID(), execution);
                execution.begin();
                // The true flag sends the message as an overlay rather than as a chat line.
                caster.sendSystemMessage(Component.translatable("message.relics_of_damnation.execution_started")
                        .withStyle(ChatFormatting.DARK_RED), true);
                discardGeometry();
                return true;
            }

            // No entity, but the step stopped at a block: the wave bursts there and ends with the
            // miss cooldown.
            if (block.getType() != HitResult.Type.MISS) {
                burstImpact(end);
                discardGeometry();
                caster.getCooldowns().addCooldown(RelicsOfDamnation.id("cemetery_scepter"), MISS_COOLDOWN);
                return true;
            }

            // Only an unobstructed step with no target advances the position for the next tick.
            position = next;
            return false;
        }

        /**
         * Gathers candidates in a box around the step, padded 1.5 blocks sideways and 0.5
         * vertically, keeps only entities whose box grown by 0.08 the segment actually crosses,
         * and returns the one crossed nearest to from.
         */
        private LivingEntity firstTarget(Vec3 from, Vec3 to) {
            double minX = Math.min(from.x, to.x) - 1.5;
            double maxX = Math.max(from.x, to.x) + 1.5;
            double minY = Math.min(from.y, to.y) - 0.5;
            double maxY = Math.max(from.y, to.y) + 0.5;
            double minZ = Math.min(from.z, to.z) - 1.5;
            double maxZ = Math.max(from.z, to.z) + 1.5;
            AABB volume = new AABB(minX, minY, minZ, maxX, maxY, maxZ);
            return level.getEntities(caster, volume, entity -> validWaveTarget(entity, caster))
                    .stream()
                    .map(LivingEntity.class::cast)
                    .map(entity -> Map.entry(entity, entity.getBoundingBox().inflate(0.08).clip(from, to)))
                    .filter(entry -> entry.getValue().isPresent())
                    .min(Comparator.comparingDouble(entry -> entry.getValue().get().distanceToSqr(from)))
                    .map(Map.Entry::getKey)
                    .orElse(null);
        }

        /**
         * Visuals only: three pairs of particle clusters at widening offsets on each side, then
         * the block displays repositioned and reshaped, then centre particles.
         */
        private void draw(Vec3 center) {
            for (int layer = 0; layer < 3; layer++) {
                // Offsets per layer are 0.55, 1.00 and 1.45 blocks from the centre along right,
                // mirrored on the opposite side.
                double width = 0.55 + layer * 0.45;
                Vec3 shoulder = center.add(right.scale(width));
                level.sendParticles(layer == 0 ? ParticleTypes.SQUID_INK : ParticleTypes.DAMAGE_INDICATOR,
                        shoulder.x, shoulder.y, shoulder.z, 3, 0.12, 0.16, 0.12, 0.01);
                Vec3 other = center.subtract(right.scale(width));
                level.sendParticles(layer == 1 ? ParticleTypes.CRIMSON_SPORE : ParticleTypes.ASH,
                        other.x, other.y, other.z, 3, 0.12, 0.16, 0.12, 0.01);
            }

            for (int i = 0; i < waveGeometry.size(); i++) {
                Display.BlockDisplay display = waveGeometry.get(i);
                // Index 2 sits on the centre; with five displays the offsets along right are
                // -1.56, -0.78, 0, 0.78 and 1.56. The sine term bobs each one by up to 0.18 with a
                // per-index phase.
                double arc = (i - 2) * 0.78;
                Vec3 ripple = center
                        .add(right.scale(arc))
                        .add(ExecutionManager.UP.scale(Math.sin((ticks + i) * 0.45) * 0.18));
                display.setPos(ripple.x, ripple.y, ripple.z);

                // Outer displays are taller: 0.45 at the centre, 0.55 next to it, 0.65 at the
                // ends. Width pulses between 0.16 and 0.24.
                float height = 0.45F + Math.abs(i - 2) * 0.10F;
                float width = 0.16F + (float) Math.abs(Math.sin((ticks + i) * 0.35)) * 0.08F;
                // Turns the display's +Z toward the travel direction, then adds a roll of up to
                // 0.20 radians that varies with ticks.
                Quaternionf twist = ExecutionManager.rotationFromForward(direction)
                        .rotateZ((float) Math.sin((ticks + i) * 0.30) * 0.20F);
                display.setTransformation(new Transformation(
                        new Vector3f(-0.5F, -0.5F, -0.5F),
                        twist,
                        new Vector3f(width, height, 0.28F),
                        new Quaternionf()
                ));
            }

            level.sendParticles(ParticleTypes.SQUID_INK,
                    center.x, center.y, center.z,
                    5, 0.22, 0.18, 0.22, 0.015);
            // ticks was already incremented at the top of tick, so these wider clouds appear on
            // every other step.
            if (ticks % 2 == 0) {
                level.sendParticles(ParticleTypes.CRIMSON_SPORE,
                        center.x, center.y, center.z,
                        5, 1.15, 0.22, 1.15, 0.03);
                level.sendParticles(ParticleTypes.DAMAGE_INDICATOR,
                        center.x, center.y, center.z,
                        4, 1.25, 0.28, 1.25, 0.04);
            }
        }

        private void burstImpact(Vec3 at) {
            level.sendParticles(ParticleTypes.POOF, at.x, at.y, at.z, 8, 0.22, 0.20, 0.22, 0.04);
            level.sendParticles(ParticleTypes.ASH, at.x, at.y, at.z, 8, 0.35, 0.25, 0.35, 0.04);
        }

        /**
         * Skips displays already removed, so a repeated call only discards what remains.
         */
        private void discardGeometry() {
            for (Display.BlockDisplay display : waveGeometry) {
                if (!display.isRemoved()) {
                    display.discard();
                }
            }
        }
    }

    /**
     * Stages of an Execution, stored in phase and timestamped in phaseStarts by enter. tick
     * dispatches RISING, OPENING, CAPTURE, CLOSING, SPIKES, EXPLOSION and CLEANUP; CLEANUP can
     * also be entered early from any stage.
     */
    private enum Phase {
        WAVE,
        RISING,
        OPENING,
        CAPTURE,
        CLOSING,
        SPIKES,
        EXPLOSION,
        RESTORE,
        CLEANUP
    }

    /**
     * Door state written as the door moves; the angle actually drawn comes from storedDoorAngle.
     */
    private enum DoorPhase {
        CLOSED,
        OPENING,
        /** The door has finished opening and holds still. */
        OPEN_HOLD,
        CLOSING
    }

    /**
     * Scripted sequence for one victim. Everything is keyed to age, which tick increments once per
     * call after the phase handler runs; each handler compares age with sums of the constants
     * below, so changing one duration shifts every later threshold. With the current values
     * OPENING is entered at age 30, CAPTURE at 54 and CLOSING at 86, and SPIKES follows once the
     * door drops below its closed threshold.
     */
    private static final class Execution {
        private static final int PIECE_COUNT = 1800;
        private static final int SPIKE_COUNT = 8;
        private static final double COFFIN_WIDTH = 3.0;
        private static final double COFFIN_HEIGHT = 5.0;

        /**
         * Front-to-rear coffin depth in blocks.
         */
        private static final double COFFIN_DEPTH = 1.25;

        /**
         * How far below its final position the coffin starts rising.
         */
        private static final double EMERGENCE_DEPTH = 2.25;

        /**
         * Ticks the coffin takes to rise into place.
         */
        private static final int EMERGENCE_TICKS = 30;

        /**
         * The door needs 1.2 seconds to rotate fully open.
         */
        private static final int DOOR_OPEN_TICKS = 24;

        /**
         * Ticks the spikes spend forming before the strike sequence.
         */
        private static final int SPIKE_FORMATION = 30;

        /**
         * Each spike owns a 20-tick slot: slot ticks 0 to 5 charge, 6 to 13 strike, 14 to 19
         * pause.
         */
        private static final int SPIKE_INTERVAL_TICKS = 20;

        /**
         * Slot tick on which the spike lands and deals its damage.
         */
        private static final int SPIKE_IMPACT_TICK = 14;

        /**
         * Ticks after the last spike before the coffin explodes.
         */
        private static final int FINAL_OVERLOAD_HOLD_TICKS = 12;

        /**
         * Ticks the victim takes to be pulled into the coffin: 1.6 seconds.
         */
        private static final int CAPTURE_TICKS = 32;

        /**
         * Represents 5 seconds at 20 ticks per second.
         */
        private static final int RESTORE_TICKS = 100;

        /**
         * Final resting angle of the door, about 1.885 radians.
         */
        private static final double OPEN_DOOR_ANGLE = Math.toRadians(108.0);

        /**
         * Falling below half a degree while closing counts as shut; that crossing, not a fixed
         * tick, triggers SPIKES.
         */
        private static final double CLOSE_THRESHOLD = Math.toRadians(0.5);

        private final ServerPlayer caster;
        private final UUID targetId;
        private final ServerLevel level;
        private final LivingEntity victim;
        /**
         * Coffin reference point: four blocks beyond the victim and three up, raised further if
         * the coffin would overlap solid blocks. point() builds every coffin position from it.
         */
        private final Vec3 origin;
        /**
         * Horizontal unit vector from caster to victim; together with right and UP it forms the
         * local frame used by point().
         */
        private final Vec3 forward;
        private final Vec3 right;
        /**
         * Victim box centre at creation; the capture interpolates from here into the coffin.
         */
        private final Vec3 startCenter;
        private final Vec3 coffinCenter;
        /**
         * Same point as coffinCenter; used as the anchor for bursts.
         */
        private final Vec3 destination;
        /**
         * Door hinge in local coordinates: the left, bottom corner of the voxel grid at door layer
         * z = 5, that is (0 - 12) × 0.125, (0 - 20) × 0.125 and -5 × 0.125.
         */
        private final Vec3 hinge = new Vec3(-1.5, -2.5, -0.625);
        /**
         * +1 or -1, picked in the constructor so the door swings outward, away from the coffin
         * body.
         */
        private final double hingeSign;
        /**
         * The original fields snapshot the victim at creation; releaseSurvivorNow and cleanup
         * write them back.
         */
        private final float originalYRot;
        private final float originalXRot;
        private final float originalHeadRot;
        private final float originalBodyRot;
        private final Vec3 originalVelocity;
        private final boolean originalNoGravity;
        private final boolean originalNoAi;
        private final float originalExecutionScale;
        /**
         * Number of spikes used, 1 to 8, derived from the victim's health at creation.
         */
        private final int requiredSpikes;

        /**
         * Displays created in begin, one per entry of pieces and in the same order, so
         * coffin.get(i) is drawn from pieces.get(i).
         */
        private final List<Display.BlockDisplay> coffin = new ArrayList<>();
        /**
         * All eight spikes are built up front, but only the first requiredSpikes are spawned and
         * strike.
         */
        private final List<Spike> spikes = new ArrayList<>(SPIKE_COUNT);
        private final List<Fragment> fragments = new ArrayList<>();
        /**
         * Immutable voxel list built for each execution; its indices pair with the coffin list.
         */
        private final List<CoffinPiece> pieces = detailedCoffinPieces();
        /**
         * Age at which each phase was entered; tickSpikes and Spike.updateHover read the SPIKES
         * entry to get phase-local time.
         */
        private final Map<Phase, Integer> phaseStarts = new EnumMap<>(Phase.class);
        private Phase phase = Phase.RISING;
        private DoorPhase doorPhase = DoorPhase.CLOSED;
        /**
         * Door angle in radians that updateCoffin draws every tick; the open and close handlers
         * write it.
         */
        private double storedDoorAngle;
        /**
         * Ticks since construction, incremented at the end of every tick call that does not finish
         * the execution.
         */
        private int age;
        /**
         * Once set, tick stops aborting when the victim leaves the level, and the one-time
         * explosion work does not run again.
         */
        private boolean exploded;
        private boolean doorCloseSoundPlayed;
        private boolean doorClosingCuePlayed;
        private boolean cleanupStarted;
        private boolean survivorReleased;
        /**
         * Age of the first explosion tick; fragments and thrown spikes measure their flight from
         * it.
         */
        private int explosionStartAge = -1;
        private int cleanupStartAge = -1;
        /**
         * Remaining ticks and amplitude of the vertical coffin bounce applied by updateCoffin; set
         * when the door slams and by each spike impact.
         */
        private int recoilTicks;
        private double recoilStrength;

        /**
         * Computes the fixed frame, coffin origin, door swing sign and spike count, and snapshots
         * the victim's state; it spawns nothing, leaving that to begin.
         */
        private Execution(ServerPlayer caster, LivingEntity victim) {
            this.caster = caster;
            this.targetId = victim.getUUID();
            this.level = caster.level();
            this.victim = victim;
            this.startCenter = victim.getBoundingBox().getCenter();
            // Direction comes from positions on the ground plane only. If caster and victim share
            // x and z, normalize yields a zero vector and +Z is used instead.
            Vec3 horizontal = victim.position().subtract(caster.position());
            Vec3 calculatedForward = new Vec3(horizontal.x, 0.0, horizontal.z).normalize();
            this.forward = calculatedForward.lengthSqr() < 0.001
                    ? new Vec3(0.0, 0.0, 1.0)
                    : calculatedForward;
            // For a horizontal forward, forward × UP is horizontal and perpendicular, so the frame
            // stays level; forward +Z gives right = (-1,0,0).
            this.right = forward.cross(ExecutionManager.UP).normalize();
            // The coffin sits four blocks past the victim, as seen from the caster, and three up;
            // safeCoffinOrigin may push it higher.
            this.origin = safeCoffinOrigin(startCenter
                    .add(forward.scale(4.0))
                    .add(ExecutionManager.UP.scale(3.0)));
            // For a level unit forward, right × UP equals -forward, so this starts at -1; the test
            // below decides the final sign.
            double proposedSign = Math.signum(
                    right.cross(ExecutionManager.UP).dot(forward));
            if (Math.abs(proposedSign) < 0.5) {
                proposedSign = 1.0;
            }

            // Rotation direction is chosen by testing which way a slightly
            // opened door moves.
            Vec3 closedDoorLocal = new Vec3(0.0, 0.0, -0.30);
            // A point inside the closed door's layers, at local z -0.30, converted to world space.
            Vec3 closedDoorCenter = point(
                    closedDoorLocal.x,
                    closedDoorLocal.y,
                    closedDoorLocal.z
            );
            Vec3 testLocalCenter = rotateAroundHinge(
                    closedDoorLocal,
                    Math.toRadians(4.0),
                    proposedSign
            );
            Vec3 testDoorCenter = point(
                    testLocalCenter.x,
                    testLocalCenter.y,
                    testLocalCenter.z
            );
            // If a 4-degree turn moves that point forward, into the coffin body, the sign is
            // flipped, so opening carries the door out toward the caster's side.
            if (testDoorCenter.subtract(closedDoorCenter).dot(forward) >= 0.0) {
                proposedSign = -proposedSign;
            }
            this.hingeSign = proposedSign;

            // Slightly in front of the origin; the victim is pulled here and the spikes aim at it.
            this.coffinCenter = point(0.0, 0.0, -0.05);
            this.destination = coffinCenter;
            // One spike per 25 health, rounded up and clamped to 1..8. Example: 60 health gives
            // ceil(2.4) = 3 spikes; 300 health would give 12 and is capped at 8.
            this.requiredSpikes = Math.max(
                    1,
                    Math.min(SPIKE_COUNT, (int) Math.ceil(victim.getHealth() / 25.0))
            );
            this.originalYRot = victim.getYRot();
            this.originalXRot = victim.getXRot();
            this.originalHeadRot = victim.getYHeadRot();
            // Victims that are not mobs, such as players, reuse the yaw as the body yaw.
            this.originalBodyRot = victim instanceof Mob mob ? mob.yBodyRot : originalYRot;
            this.originalVelocity = victim.getDeltaMovement();
            this.originalNoGravity = victim.isNoGravity();
            this.originalNoAi = victim instanceof Mob mob && mob.isNoAi();
            // Read now so release can restore it; victims without ExecutionScaleAccess report 1.0.
            this.originalExecutionScale = executionScale(victim);
            for (int i = 0; i < SPIKE_COUNT; i++) {
                spikes.add(new Spike(i));
            }
            // Age 0 is the start of RISING.
            phaseStarts.put(Phase.RISING, 0);
        }

        /**
         * Must run once after construction and before the first tick: it tags the victim, plays
         * the start sound, spawns one display per piece and freezes the victim at once.
         */
        private void begin() {
            victim.addTag(EXECUTING_TAG);
            playAt(coffinCenter, RelicsOfDamnation.RITUAL_START, 1.0F, 0.70F);
            for (CoffinPiece piece : pieces) {
                coffin.add(blockDisplay(piece.blockState()));
            }
            // Reapplying the starting scale also refits the bounding box to it.
            setExecutionScale(originalExecutionScale);
            freezeVictim();
        }

        /**
         * Returns true once the execution has cleaned up and should leave ACTIVE. Order within a
         * call: abort checks, possible switch to CLEANUP, freeze, coffin pose from the stored door
         * angle, phase handler, then age++.
         */
        private boolean tick(MinecraftServer server) {
            // A dead or removed victim aborts at once except during SPIKES and EXPLOSION, where
            // spike and blast damage can kill it while the sequence continues. Before the blast,
            // the victim must also still be the entity the level holds under its id.
            if (((!victim.isAlive() || victim.isDeadOrDying() || victim.isRemoved())
                    && phase != Phase.SPIKES
                    && phase != Phase.EXPLOSION)
                    || (!exploded && level.getEntity(victim.getId()) != victim)) {
                cleanup();
                return true;
            }

            // Losing the caster jumps to CLEANUP, which releases the victim and finishes within
            // this same call.
            if ((caster.isRemoved() || !caster.isAlive()) && phase != Phase.CLEANUP) {
                enter(Phase.CLEANUP);
            }

            // Hard limit: past age 370 the execution ends whatever its phase. With eight spikes
            // the normal run enters CLEANUP at about age 344.
            if (age > 370 && phase != Phase.CLEANUP) {
                enter(Phase.CLEANUP);
            }

            // Freezing every tick undoes motion and rotation changes made since the previous tick.
            if (phase != Phase.CLEANUP) {
                freezeVictim();
            }
            // Poses every coffin display from age and storedDoorAngle before the handler runs; a
            // handler that changes storedDoorAngle shows the change on the next tick unless it
            // redraws itself, as tickSpawn and the close branch of tickClose do.
            updateCoffin();

            switch (phase) {
                case RISING -> tickSpawn();
                case OPENING -> tickOpen();
                case CAPTURE -> tickPull();
                case CLOSING -> tickClose();
                case SPIKES -> tickSpikes();
                case EXPLOSION -> tickExplosion();
                // tickCleanup finishes on its first call, so CLEANUP lasts a single tick.
                case CLEANUP -> {
                    if (tickCleanup()) {
                        cleanup();
                        return true;
                    }
                }
            }

            age++;
            return false;
        }

        /**
         * The coffin rises EMERGENCE_DEPTH blocks over 30 ticks along a smoothstep curve. Example:
         * at age 15, rise = smoothstep(0.5) = 0.5, so lift = -2.25 + 1.125 = -1.125.
         */
        private void tickSpawn() {
            // The switch happens at age 30, but the OPENING handler first runs on the next call,
            // when age is 31.
            if (age == EMERGENCE_TICKS) {
                enter(Phase.OPENING);
            }

            if (age < EMERGENCE_TICKS) {
                double rise = easeSmooth(Math.min(1.0, age / (double) EMERGENCE_TICKS));
                double lift = -EMERGENCE_DEPTH + rise * EMERGENCE_DEPTH;
                for (int i = 0; i < coffin.size(); i++) {
                    CoffinPiece piece = pieces.get(i);
                    setPiece(coffin.get(i), piece, lift, 0.0);
                }

                // Dust and spores every fifth tick at the base and front of the rising coffin.
                if (age % 5 == 0) {
                    burst(ParticleTypes.POOF, 3, point(0.0, 0.05, 0.0));
                    burst(ParticleTypes.CRIMSON_SPORE, 2, point(0.0, 0.2, -0.25));
                }
            }
        }

        private void tickOpen() {
            // Opening progress runs from age 30 to 54. Example: age 42 gives progress 0.5, middle
            // ≈ 0.315, easeInOutCubic ≈ 0.125, angle ≈ 108 × 0.344 ≈ 37 degrees.
            double progress = Math.min(1.0, Math.max(
                    0.0,
                    (age - EMERGENCE_TICKS) / (double) DOOR_OPEN_TICKS
            ));
            doorPhase = DoorPhase.OPENING;
            storedDoorAngle = doorAngle(progress);

            // Four ticks into the rotation, play the door creak with a puff
            // of smoke.
            if (age == EMERGENCE_TICKS + 4) {
                play(RelicsOfDamnation.COFFIN_DOOR_OPEN, 1.05F, 0.72F);
                burst(ParticleTypes.CAMPFIRE_COSY_SMOKE, 10, point(1.5, 2.0, -0.20));
            }

            if (age % 6 == 0) {
                burst(ParticleTypes.CRIMSON_SPORE, 2, point(0.0, 0.0, 0.58));
            }

            // At age 54 the angle is set to OPEN_DOOR_ANGLE directly rather than through the
            // curve.
            if (age == EMERGENCE_TICKS + DOOR_OPEN_TICKS) {
                storedDoorAngle = OPEN_DOOR_ANGLE;
                doorPhase = DoorPhase.OPEN_HOLD;
                // This same tick immediately starts inward capture. No empty
                // open phase remains before the pull.
                enter(Phase.CAPTURE);
            }
        }

        /**
         * Capture runs from age 54 to 86. Example: age 70 gives progress 0.5 and eased 0.5, so the
         * victim is halfway from startCenter to coffinCenter and scaled 0.75.
         */
        private void tickPull() {
            double captureProgress = Math.min(1.0, Math.max(
                    0.0,
                    (age - EMERGENCE_TICKS - DOOR_OPEN_TICKS)
                            / (double) CAPTURE_TICKS
            ));
            double eased = easeInOutCubic(captureProgress);
            Vec3 center = startCenter.lerp(coffinCenter, eased);
            setExecutionScale((float) lerp(1.0, 0.50, eased));
            moveVictimToCenter(center);

            int closeStart = EMERGENCE_TICKS + DOOR_OPEN_TICKS + CAPTURE_TICKS;
            if (age == closeStart) {
                enter(Phase.CLOSING);
            }
        }

        /**
         * Closes over DOOR_OPEN_TICKS ticks from age 86 with the angle fed through doorAngle(1 -
         * p³), so the door lingers near open and then speeds up as it shuts.
         */
        private void tickClose() {
            int closeStart = EMERGENCE_TICKS + DOOR_OPEN_TICKS + CAPTURE_TICKS;

            doorPhase = DoorPhase.CLOSING;
            double previousAngle = storedDoorAngle;
            double progress = Math.min(1.0, Math.max(
                    0.0,
                    (age - closeStart) / (double) DOOR_OPEN_TICKS
            ));
            double currentAngle = doorAngle(1.0 - easeInCubic(progress));
            storedDoorAngle = currentAngle;
            // The slam sound starts 20 ticks before the nominal end of the close, at age 90 or
            // later, and plays only once.
            if (!doorClosingCuePlayed && age >= closeStart + DOOR_OPEN_TICKS - 20) {
                doorClosingCuePlayed = true;
                play(RelicsOfDamnation.COFFIN_DOOR_CLOSE, 1.45F, 0.42F);
            }

            // Entering SPIKES is keyed to the angle falling below CLOSE_THRESHOLD. With the
            // current curves the angle is about 2.4 degrees at age 109 and 0 at age 110, so the
            // crossing and the switch to SPIKES fall on age 110.
            if (!doorCloseSoundPlayed
                    && previousAngle > CLOSE_THRESHOLD
                    && currentAngle <= CLOSE_THRESHOLD) {
                doorCloseSoundPlayed = true;
                storedDoorAngle = 0.0;
                doorPhase = DoorPhase.CLOSED;
                // Redraws at angle 0 now so the shut door shows on this tick instead of the next.
                updateCoffin(0.0);
                // Starts an 8-tick bounce of 0.28 blocks; updateCoffin turns it into per-tick
                // offsets.
                recoilStrength = 0.28;
                recoilTicks = 8;
                burst(ParticleTypes.POOF, 20, destination);
                burst(ParticleTypes.DAMAGE_INDICATOR, 8, destination);
                enter(Phase.SPIKES);
            }
        }

        private void tickSpikes() {
            // enter(SPIKES) ran on the tick before age was incremented, so the -1 makes the first
            // call here see local 0.
            int local = age - phaseStarts.getOrDefault(Phase.SPIKES, age) - 1;

            // For the first 30 local ticks, spawn each needed spike once and let it hover and grow
            // in.
            if (local < SPIKE_FORMATION) {
                for (int i = 0; i < requiredSpikes; i++) {
                    Spike spike = spikes.get(i);
                    if (!spike.spawned) {
                        spike.spawn();
                    }
                    spike.updateHover();
                }
                return;
            }

            // After formation each spike takes its 20-tick slot in index order. Example with 3
            // spikes: phaseTick 47 gives spike 2 at slot tick 7, mid-strike.
            int phaseTick = local - SPIKE_FORMATION;
            int sequenceTicks = requiredSpikes * SPIKE_INTERVAL_TICKS;
            if (phaseTick >= 0 && phaseTick < sequenceTicks) {
                int activeSpike = phaseTick / SPIKE_INTERVAL_TICKS;
                int localTick = phaseTick % SPIKE_INTERVAL_TICKS;
                Spike spike = spikes.get(activeSpike);
                if (localTick <= 5) {
                    spike.state = SpikeState.CHARGING;
                    spike.updateCharge(localTick);
                } else if (localTick <= 13) {
                    spike.state = SpikeState.STRIKING;
                    // Slot ticks 6 to 13 map to 0 to 0.875 before easing, so the strike covers at
                    // most (7/8)³ ≈ 0.67 of the path and impact then snaps the spike to
                    // finalCenter.
                    double progress = (localTick - 6) / 8.0;
                    spike.updateStrike(easeInCubic(Math.min(1.0, progress)));
                } else {
                    spike.state = SpikeState.IMPACT_PAUSE;
                    // Damage is dealt only on slot tick 14; ticks 15 to 19 just hold the spike.
                    if (localTick == SPIKE_IMPACT_TICK) {
                        spike.impact();
                    }
                }
            }

            // Twelve ticks after the last slot the coffin explodes; until then soul and smoke puff
            // every third tick.
            if (phaseTick >= sequenceTicks + FINAL_OVERLOAD_HOLD_TICKS) {
                enter(Phase.EXPLOSION);
            } else if (phaseTick >= sequenceTicks && phaseTick % 3 == 0) {
                burst(ParticleTypes.SOUL, 3, destination);
                burst(ParticleTypes.SMOKE, 4, destination.add(0.0, 1.0, 0.0));
            }
        }

        /**
         * The first call does all the one-time work guarded by exploded; every call then advances
         * fragments and thrown spikes by ticks since the blast.
         */
        private void tickExplosion() {
            if (!exploded) {
                exploded = true;
                explosionStartAge = age;
                victim.addTag(FINAL_IMPACT_TAG);
                // Discarded here directly; cleanup later skips these because they are already
                // removed.
                for (Display.BlockDisplay display : coffin) {
                    display.discard();
                }
                // All eight spikes are thrown, but ones never spawned have no displays, so moving
                // them changes nothing.
                for (Spike spike : spikes) {
                    spike.throwOut();
                }
                // 150 magic damage on top of the spike damage; the victim may already be released
                // or dead by this point.
                victim.hurtServer(level, level.damageSources().magic(), 150.0F);
                play(RelicsOfDamnation.COFFIN_EXPLOSION, 2.80F, 0.24F);

                burst(ParticleTypes.POOF, 28, destination);
                burst(ParticleTypes.SMOKE, 42, destination.add(0.0, 1.0, 0.0));
                burst(ParticleTypes.SOUL, 24, destination);
                burst(ParticleTypes.ASH, 28, destination);
                bloodBurst(destination, 52);
                woodBurst(destination, 30);
                spawnFragments();
            }

            int explosionAge = explosionStartAge >= 0 ? explosionStartAge : age;
            for (Fragment fragment : fragments) {
                fragment.tick(age - explosionAge);
            }
            for (Spike spike : spikes) {
                spike.tickThrown(age - explosionAge);
            }
            // Second puff eight ticks after the blast; at 30 ticks fragments have shrunk to zero
            // and CLEANUP begins.
            if (age - explosionAge == 8) {
                burst(ParticleTypes.SOUL, 12, destination);
                burst(ParticleTypes.SMOKE, 16, destination.add(0.0, 1.4, 0.0));
            }
            if (age >= explosionAge + 30) {
                enter(Phase.CLEANUP);
            }
        }

        /**
         * Records the current age as the phase start; because age is incremented after the
         * handler, the new phase's handler first runs with age one higher.
         */
        private void enter(Phase next) {
            phase = next;
            phaseStarts.put(next, age);
        }

        /**
         * Does nothing after release. Otherwise it zeroes motion, disables gravity, pins head yaw,
         * yaw and pitch to their creation values, and for mobs turns off AI and pins body yaw.
         */
        private void freezeVictim() {
            if (survivorReleased) {
                return;
            }
            victim.setDeltaMovement(Vec3.ZERO);
            victim.setNoGravity(true);
            victim.setYRot(originalYRot);
            victim.setXRot(originalXRot);
            victim.setYHeadRot(originalHeadRot);
            if (victim instanceof Mob mob) {
                mob.setNoAi(true);
                mob.setYBodyRot(originalBodyRot);
            }
        }

        private void moveVictimToCenter(Vec3 center) {
            if (survivorReleased) {
                return;
            }
            // Puts the feet half a box height below the target centre, so the box centre lands on
            // it.
            victim.setPos(
                    center.x,
                    center.y - victim.getBbHeight() * 0.5,
                    center.z
            );
            freezeVictim();
        }

        /**
         * Releases any survivor and reports completion at once; tick then calls cleanup.
         */
        private boolean tickCleanup() {
            if (!cleanupStarted) {
                cleanupStarted = true;
                cleanupStartAge = age;
                releaseSurvivorNow();
            }
            return true;
        }

        /**
         * Entities implementing ExecutionScaleAccess carry a scale this code reads and writes; any
         * other entity counts as scale 1.
         */
        private static float executionScale(LivingEntity entity) {
            return entity instanceof ExecutionScaleAccess access
                    ? access.relicsOfDamnation$getExecutionScale()
                    : 1.0F;
        }

        /**
         * Clamps to 0.05..4.0, stores the scale, then rebuilds the bounding box from the pose's
         * dimensions times that scale around the current centre. Example: a 1.8-tall pose at 0.5
         * becomes 0.9 tall with its bottom 0.45 below the centre. Entities without the interface
         * are left unchanged.
         */
        private void setExecutionScale(float scale) {
            if (!(victim instanceof ExecutionScaleAccess access)) {
                return;
            }
            float safeScale = Math.max(0.05F, Math.min(4.0F, scale));
            access.relicsOfDamnation$setExecutionScale(safeScale);
            Vec3 center = victim.getBoundingBox().getCenter();
            EntityDimensions scaledDimensions = victim.getDimensions(victim.getPose()).scale(safeScale);
            victim.setBoundingBox(scaledDimensions.makeBoundingBox(center.add(0, -scaledDimensions.height() / 2.0, 0)));
        }

        private void updateCoffin() {
            // With a bounce active, a second pass redraws every piece with the bounce as its
            // vertical offset. The counter runs down, so strength 0.28 over 8 ticks gives about 0,
            // -0.20, -0.28, -0.20, 0, +0.20, +0.28, +0.20: a dip, then a rise.
            double recoil = recoilTicks > 0
                    ? Math.sin((recoilTicks * Math.PI) / 4.0) * recoilStrength
                    : 0.0;
            updateCoffin(storedDoorAngle);
            if (recoil != 0.0) {
                for (int i = 0; i < coffin.size(); i++) {
                    CoffinPiece piece = pieces.get(i);
                    setPiece(coffin.get(i), piece, recoil, storedDoorAngle);
                }
            }
            if (recoilTicks > 0) {
                recoilTicks--;
            }
        }

        private void updateCoffin(double doorAngle) {
            // The emergence offset is non-zero only before age 30 and matches the one tickSpawn
            // computes; only door pieces receive the angle.
            double emergence = age < EMERGENCE_TICKS
                    ? -EMERGENCE_DEPTH + easeSmooth(Math.min(
                    1.0,
                    age / (double) EMERGENCE_TICKS
            )) * EMERGENCE_DEPTH
                    : 0.0;

            for (int i = 0; i < coffin.size(); i++) {
                CoffinPiece piece = pieces.get(i);
                setPiece(coffin.get(i), piece, emergence, piece.door() ? doorAngle : 0.0);
            }
        }

        /**
         * Builds one display pose: rotate door corners around the hinge, add the vertical offset,
         * tilt by the current shake, convert to world with point(), then set a rotation of coffin
         * yaw × shake × door yaw and a scale equal to the piece size.
         */
        private void setPiece(Display.BlockDisplay display, CoffinPiece piece, double yLift, double doorAngle) {
            Vec3 local = piece.localCorner();
            if (piece.door()) {
                local = rotateAroundHinge(local, doorAngle);
            }
            local = local.add(0.0, yLift, 0.0);

            // A new quaternion on each call, but it depends only on age, so every piece in a tick
            // gets the same tilt.
            Quaternionf shake = structureShake();
            Vector3f shaken = shake.transform(new Vector3f(
                    (float) local.x,
                    (float) local.y,
                    (float) local.z
            ));
            Vec3 world = point(shaken.x(), shaken.y(), shaken.z());
            display.setPos(world.x, world.y, world.z);

            // baseRotation returns a new quaternion, so the in-place mul calls below do not touch
            // other pieces.
            Quaternionf rotation = baseRotation().mul(shake);
            if (piece.door()) {
                // The block turns by the same signed angle that rotateAroundHinge used for its
                // position.
                rotation.mul(new Quaternionf().rotationY((float) (doorAngle * hingeSign)));
            }
            display.setTransformation(new Transformation(
                    new Vector3f(),
                    rotation,
                    new Vector3f(
                            (float) piece.width(),
                            (float) piece.height(),
                            (float) piece.depth()
                    ),
                    new Quaternionf()
            ));
        }

        private Vec3 rotateAroundHinge(Vec3 local, double angle) {
            return rotateAroundHinge(local, angle, hingeSign);
        }

        /**
         * Rotates about the vertical axis through the hinge: shift so the hinge is the origin,
         * turn by angle × sign about Y, shift back. Only x and z change.
         */
        private Vec3 rotateAroundHinge(Vec3 local, double angle, double sign) {
            Vector3f offset = new Vector3f(
                    (float) (local.x - hinge.x),
                    (float) (local.y - hinge.y),
                    (float) (local.z - hinge.z)
            );
            new Quaternionf().rotationY((float) (angle * sign)).transform(offset);
            return new Vec3(
                    offset.x() + hinge.x,
                    offset.y() + hinge.y,
                    offset.z() + hinge.z
            );
        }

        /**
         * Maps opening progress to a door angle in radians: a slow start up to
         * 27 degrees, an eased swing to 108 degrees and a small rebound near
         * the end.
         */
        private double doorAngle(double progress) {
            // Clamped so callers may pass values slightly outside 0..1.
            progress = Math.max(0.0, Math.min(1.0, progress));
            double angle;

            // Both branches give 27 degrees at progress 0.27, so the curve is continuous there.
            if (progress < 0.27) {
                angle = 27.0 * easeInCubic(progress / 0.27);
            } else {
                double middle = (progress - 0.27) / 0.73;
                angle = 108.0 * (0.25 + 0.75 * easeInOutCubic(middle));
            }

            // Example: progress 0.91 gives middle ≈ 0.877 and angle ≈ 107.4, plus a rebound of
            // sin(0.5π) × 2 = 2, about 109.4 degrees before returning to 108 at progress 1.
            if (progress > 0.82) {
                double rebound = (progress - 0.82) / 0.18;
                angle += Math.sin(rebound * Math.PI) * 2.0;
            }
            return Math.toRadians(angle);
        }

        private Quaternionf structureShake() {
            // Tilt in radians about X and Z. The larger terms fade linearly to zero by age 34,
            // half strength at age 17; the 0.003 and 0.0025 terms never fade, leaving a faint
            // lasting tremor.
            double decay = Math.max(0.0, 1.0 - (age / (double) (EMERGENCE_TICKS + 4)));
            float pitch = (float) (
                    Math.sin(age * 0.70) * 0.018 * decay
                            + Math.sin(age * 1.73) * 0.003
            );
            float roll = (float) (
                    Math.sin(age * 1.10) * 0.014 * decay
                            + Math.cos(age * 1.37) * 0.0025
            );
            return new Quaternionf().rotateX(pitch).rotateZ(roll);
        }

        private Quaternionf baseRotation() {
            // Yaw that turns +Z toward forward; for forward (1,0,0), atan2(1,0) = π/2.
            float yaw = (float) Math.atan2(forward.x, forward.z);
            return new Quaternionf().rotationY(yaw);
        }

        /**
         * Throws instead of returning null so that the coffin list stays aligned with pieces;
         * spawned displays have gravity off.
         */
        private Display.BlockDisplay blockDisplay(BlockState state) {
            Display.BlockDisplay display = EntityType.BLOCK_DISPLAY.create(
                    level,
                    EntitySpawnReason.COMMAND
            );
            if (display == null) {
                throw new IllegalStateException("Unable to create coffin display");
            }
            display.setBlockState(state);
            display.setNoGravity(true);
            level.addFreshEntity(display);
            return display;
        }

        /**
         * 24 fragments spread evenly around a circle in the right and forward plane. Example i =
         * 7: angle 105 degrees, local start (0.73, 0.88, 0.92), speed 0.28, upward 0.275, dark oak
         * planks, spin 1.19.
         */
        private void spawnFragments() {
            BlockState[] materials = {
                    Blocks.DARK_OAK_PLANKS.defaultBlockState(),
                    Blocks.SPRUCE_PLANKS.defaultBlockState(),
                    Blocks.STRIPPED_DARK_OAK_WOOD.defaultBlockState(),
                    Blocks.IRON_BLOCK.defaultBlockState(),
                    Blocks.BONE_BLOCK.defaultBlockState(),
                    Blocks.RED_NETHER_BRICKS.defaultBlockState(),
                    Blocks.REDSTONE_BLOCK.defaultBlockState()
            };

            for (int i = 0; i < 24; i++) {
                double angle = Math.PI * 2.0 * i / 24.0;
                Vec3 local = new Vec3(0.25 + (i % 6) * 0.48, (i * 7 % 4) * 0.88, 0.12 + (i % 5) * 0.40);
                Vec3 start = point(local.x, local.y, local.z);
                double speed = 0.20 + (i % 5) * 0.04;
                Vec3 velocity = right.scale(Math.cos(angle) * speed)
                        .add(forward.scale(Math.sin(angle) * speed))
                        .add(0.0, 0.17 + (i % 4) * 0.035, 0.0);
                Display.BlockDisplay display = blockDisplay(materials[i % materials.length]);
                fragments.add(new Fragment(display, start, velocity, i * 0.17F));
            }
        }

        /**
         * Wide spread of 0.8, 1.0 and 0.8 blocks with speed 0.08, used for most coffin effects.
         */
        private void burst(ParticleOptions particle, int count, Vec3 at) {
            level.sendParticles(particle, at.x, at.y, at.z, count, 0.80, 1.00, 0.80, 0.08);
        }

        /**
         * A tight damage-indicator cloud plus about a third as many spores, at least 2, when count
         * exceeds 3.
         */
        private void bloodBurst(Vec3 at, int count) {
            level.sendParticles(ParticleTypes.DAMAGE_INDICATOR,
                    at.x, at.y, at.z, count, 0.10, 0.10, 0.10, 0.14);
            if (count > 3) {
                level.sendParticles(ParticleTypes.CRIMSON_SPORE,
                        at.x, at.y, at.z, Math.max(2, count / 3),
                        0.16, 0.16, 0.16, 0.05);
            }
        }

        private void woodBurst(Vec3 at, int count) {
            level.sendParticles(
                    new BlockParticleOption(ParticleTypes.BLOCK, Blocks.DARK_OAK_PLANKS.defaultBlockState()),
                    at.x,
                    at.y,
                    at.z,
                    count,
                    0.22,
                    0.22,
                    0.22,
                    0.18
            );
        }

        private void play(SoundEvent sound, float volume, float pitch) {
            // Positional sounds are centred 1.5 blocks above the origin; passing null as the
            // player to playSound excludes no one from hearing them.
            playAt(origin.add(0.0, 1.5, 0.0), sound, volume, pitch);
        }

        private void playAt(Vec3 at, SoundEvent sound, float volume, float pitch) {
            level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
        }

        /**
         * Maps local coordinates to world: x along right, y along world up, z along forward, all
         * measured from origin.
         */
        private Vec3 point(double x, double y, double z) {
            return origin.add(right.scale(x)).add(ExecutionManager.UP.scale(y)).add(forward.scale(z));
        }

        /**
         * Tries the candidate and up to eight positions above it, one block apart, and returns the
         * first whose sample grid finds no solid block. If all nine fail, the result is nine
         * blocks up and is not checked again.
         */
        private Vec3 safeCoffinOrigin(Vec3 candidate) {
            Vec3 adjusted = candidate;
            for (int lift = 0; lift <= 8; lift++) {
                if (!coffinVolumeIntersectsSolid(adjusted)) {
                    return adjusted;
                }
                adjusted = adjusted.add(ExecutionManager.UP);
            }
            return adjusted;
        }

        /**
         * Samples an 8 × 11 × 5 grid, 440 points at 0.5-block spacing, covering ±1.75 sideways,
         * -2.65 to 2.35 vertically and ±1.0 front to back around the centre; a solid block at any
         * sample counts as overlap.
         */
        private boolean coffinVolumeIntersectsSolid(Vec3 center) {
            for (double x = -1.75; x <= 1.75; x += 0.5) {
                for (double y = -2.65; y <= 2.65; y += 0.5) {
                    for (double z = -1.0; z <= 1.0; z += 0.5) {
                        Vec3 sample = center
                                .add(right.scale(x))
                                .add(ExecutionManager.UP.scale(y))
                                .add(forward.scale(z));
                        if (level.getBlockState(BlockPos.containing(sample)).isSolid()) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Ends the hold early for a living victim: sets survivorReleased so freezeVictim and
         * moveVictimToCenter stop, then restores scale, tags, gravity, motion, rotations and mob
         * AI. The coffin and spikes keep running.
         */
        private void releaseSurvivorNow() {
            if (victim.isRemoved() || !victim.isAlive()) {
                return;
            }
            setExecutionScale(originalExecutionScale);
            survivorReleased = true;
            victim.removeTag(EXECUTING_TAG);
            victim.setNoGravity(originalNoGravity);
            victim.setDeltaMovement(originalVelocity);
            victim.setYRot(originalYRot);
            victim.setXRot(originalXRot);
            victim.setYHeadRot(originalHeadRot);
            if (victim instanceof Mob mob) {
                mob.setNoAi(originalNoAi);
                mob.setYBodyRot(originalBodyRot);
            }
        }

        /**
         * Final teardown for both normal and aborted runs: discards every display the execution
         * made and, for a victim still present and alive, restores the snapshot. A removed victim
         * is left untouched.
         */
        private void cleanup() {
            for (Display.BlockDisplay display : coffin) {
                if (display != null && !display.isRemoved()) {
                    display.discard();
                }
            }
            for (Spike spike : spikes) {
                spike.discard();
            }
            for (Fragment fragment : fragments) {
                fragment.discard();
            }
            if (!victim.isRemoved()) {
                victim.removeTag(FINAL_IMPACT_TAG);
            }
            if (!victim.isRemoved() && victim.isAlive()) {
                setExecutionScale(originalExecutionScale);
                victim.removeTag(EXECUTING_TAG);
                victim.removeTag(FINAL_IMPACT_TAG);
                victim.setNoGravity(originalNoGravity);
                victim.setDeltaMovement(originalVelocity);
                victim.setYRot(originalYRot);
                victim.setXRot(originalXRot);
                victim.setYHeadRot(originalHeadRot);
                if (victim instanceof Mob mob) {
                    mob.setNoAi(originalNoAi);
                    mob.setYBodyRot(originalBodyRot);
                }
            }
        }

        /**
         * Builds the coffin from 0.125-block voxels on a 24 × 40 grid, which voxel centres so it
         * spans 3 × 5 blocks. Local z is -z × 0.125, so the back layers (z -4 and -3) sit on the
         * far side from the caster and the door layers (z 2 to 7) on the near side. Each voxel
         * call becomes one display, including calls that repeat a coordinate.
         */
        private static List<CoffinPiece> detailedCoffinPieces() {
            List<CoffinPiece> result = new ArrayList<>(3000);
            BlockState dark = Blocks.DARK_OAK_PLANKS.defaultBlockState();
            BlockState spruce = Blocks.SPRUCE_PLANKS.defaultBlockState();
            BlockState stripped = Blocks.STRIPPED_DARK_OAK_WOOD.defaultBlockState();
            BlockState crimson = Blocks.CRIMSON_PLANKS.defaultBlockState();
            BlockState black = Blocks.BLACKSTONE.defaultBlockState();
            BlockState iron = Blocks.IRON_BLOCK.defaultBlockState();
            BlockState bone = Blocks.BONE_BLOCK.defaultBlockState();

            /*
             * Wide fitted lid and broad shoulders.
             * Width rises from a 12-wide foot to 22/24 blocks at the shoulders.
             */
            int[] silhouette = {12, 12, 14, 14, 16, 16, 18, 18, 20, 20,
                    22, 22, 22, 22, 22, 22, 22, 22, 22, 22,
                    22, 22, 22, 22, 22, 22, 22, 22, 22, 22,
                    24, 24, 24, 24, 22, 22, 20, 20, 18, 16};

            // Back wall and side walls.
            for (int y = 0; y < 40; y++) {
                int width = silhouette[y];
                // Each row is centred in 24 columns: width 12 leaves (24 - 12) / 2 = 6, so it
                // covers columns 6 to 17.
                int left = (24 - width) / 2;
                for (int x = left; x < left + width; x++) {
                    // Two back layers.
                    voxel(result, x, y, -4, y % 6 == 0 ? spruce : dark, false);
                    voxel(result, x, y, -3, dark, false);
                }
                // Side walls: two columns on each edge for z -2 to 3, stripped wood outside and
                // dark oak inside.
                for (int z = -2; z <= 3; z++) {
                    voxel(result, left, y, z, stripped, false);
                    voxel(result, left + 1, y, z, dark, false);
                    voxel(result, left + width - 2, y, z, dark, false);
                    voxel(result, left + width - 1, y, z, stripped, false);
                }
                // Crimson trim on rows 2 to 37, skipping every third row (1, 4, 7 and so on).
                if (y > 1 && y < 38 && y % 3 != 1) {
                    voxel(result, left + 2, y, 2, crimson, false);
                    voxel(result, left + width - 3, y, 2, crimson, false);
                }
            }

            // Fitted foot and footboard.
            for (int x = 5; x < 19; x++) {
                for (int z = -2; z <= 2; z++) {
                    voxel(result, x, 0, z, spruce, false);
                }
            }
            for (int x = 4; x < 20; x++) {
                voxel(result, x, 39, 2, stripped, false);
                voxel(result, x, 38, 2, dark, false);
            }

            // Heavy side braces.
            for (int y : new int[]{29, 30, 31, 32, 33}) {
                for (int x = 1; x < 23; x++) {
                    // Braces only on the outer columns 1 to 4 and 19 to 22 of rows 29 to 33, at
                    // layer z = 2.
                    if (x < 5 || x > 18) voxel(result, x, y, 2, stripped, false);
                }
            }

            // Inner cross boards at the foot and head.
            for (int x = 4; x < 20; x++) {
                voxel(result, x, 1, -2, dark, false);
                voxel(result, x, 37, -2, spruce, false);
            }

            // Front door, which rotates on the hinge.
            for (int y = 0; y < 40; y++) {
                int width = silhouette[y];
                int left = (24 - width) / 2;
                for (int x = left; x < left + width; x++) {
                    // Pieces flagged true form the door; setPiece swings exactly these around the
                    // hinge.
                    voxel(result, x, y, 2, dark, true);
                    voxel(result, x, y, 3, y % 5 == 0 ? spruce : dark, true);
                }
                for (int z = 4; z <= 5; z++) {
                    voxel(result, left, y, z, stripped, true);
                    voxel(result, left + width - 1, y, z, stripped, true);
                }
            }
            for (int y = 2; y < 38; y += 2) {
                voxel(result, 3, y, 4, spruce, true);
                voxel(result, 20, y, 4, spruce, true);
                if (y % 4 == 0) {
                    voxel(result, 4, y, 5, crimson, true);
                    voxel(result, 19, y, 5, crimson, true);
                }
            }
            for (int x : new int[]{3, 4, 19, 20}) {
                // Blackstone and iron pairs at six heights along both door edges, columns 3, 4, 19
                // and 20.
                for (int y : new int[]{2, 9, 16, 24, 31, 36}) {
                    voxel(result, x, y, 5, black, true);
                    voxel(result, x, y + 1, 5, iron, true);
                }
            }

            // Scattered grain marks across the door.
            for (int n = 0; n < 18; n++) {
                int y = 4 + n * 2;
                // x steps by 7 modulo 12, so the marks wander across columns 6 to 17; the paired
                // dark voxel is placed one column toward the centre.
                int x = 6 + (n * 7) % 12;
                voxel(result, x, y, 5, n % 3 == 0 ? crimson : black, true);
                if (x < 12) voxel(result, x + 1, y + 1, 5, dark, true);
                else voxel(result, x - 1, y + 1, 5, dark, true);
            }

            // Two stripped wood rails across the door.
            for (int x = 7; x <= 16; x++) {
                voxel(result, x, 12 + (x % 2), 5, stripped, true);
                voxel(result, x, 27 + (x % 2), 5, stripped, true);
            }

            // Bone skull on the door face.
            for (int y = 18; y <= 33; y++) {
                // Skull widths by row: 10 for rows 18 and 19, 16 for 20 and 21, 18 for 22 to 27,
                // 14 for 28 and 29, 12 for 30 to 33, each centred on column 12.
                int width = y <= 19 ? 10 : y <= 21 ? 16 : y <= 27 ? 18 : y <= 29 ? 14 : 12;
                int left = 12 - width / 2;
                for (int x = left; x < left + width; x++) voxel(result, x, y, 5, bone, true);
            }
            // Crimson studs beside the skull.
            for (int y = 18; y <= 33; y++) if (y % 2 == 0) {
                voxel(result, 5, y, 5, crimson, true);
                voxel(result, 18, y, 5, crimson, true);
            }
            // Raised bone plates.
            for (int x = 8; x <= 15; x++) {
                voxel(result, x, 19, 6, bone, true);
                voxel(result, x, 20, 6, bone, true);
            }
            for (int x : new int[]{7, 8, 9, 14, 15, 16}) {
                voxel(result, x, 22, 6, bone, true);
                voxel(result, x, 23, 6, bone, true);
            }
            // Black eye-socket volume.
            for (int x : new int[]{8, 9, 10, 14, 15, 16}) {
                // Blackstone at z = 7 sits one layer nearer the caster than the bone at z = 6,
                // giving the sockets depth.
                for (int y = 23; y <= 26; y++) voxel(result, x, y, 7, black, true);
            }
            for (int x : new int[]{7, 11, 13, 17}) {
                voxel(result, x, 23, 6, bone, true);
                voxel(result, x, 26, 6, bone, true);
            }
            for (int x = 10; x <= 13; x++) voxel(result, x, 22, 6, bone, true);
            for (int x : new int[]{11, 12}) voxel(result, x, 23, 7, black, true);
            for (int x = 10; x <= 13; x++) voxel(result, x, 24, 7, black, true);
            for (int x : new int[]{11, 12}) voxel(result, x, 25, 7, black, true);
            for (int x : new int[]{6, 7, 8, 16, 17, 18}) {
                voxel(result, x, 27, 6, bone, true);
                voxel(result, x, 28, 6, bone, true);
            }
            for (int x = 9; x <= 14; x++) voxel(result, x, 29, 7, black, true);
            for (int y = 30; y <= 33; y++) {
                int width = y == 30 ? 12 : y == 31 ? 12 : 10;
                int left = 12 - width / 2;
                for (int x = left; x < left + width; x++) voxel(result, x, y, 6, bone, true);
            }
            for (int x = 9; x <= 14; x++) voxel(result, x, 30, 7, black, true);
            for (int x : new int[]{9, 11, 13, 15}) {
                voxel(result, x, 31, 7, bone, true);
                voxel(result, x, 32, 7, bone, true);
            }

            // Immutable copy; its indices are what begin and updateCoffin use to pair pieces with
            // displays.
            return List.copyOf(result);
        }

        private static List<CoffinPiece> coffinPieces() {
            List<CoffinPiece> result = new ArrayList<>(PIECE_COUNT);
            BlockState dark = Blocks.DARK_OAK_PLANKS.defaultBlockState();
            BlockState spruce = Blocks.SPRUCE_PLANKS.defaultBlockState();
            BlockState stripped = Blocks.STRIPPED_DARK_OAK_WOOD.defaultBlockState();
            BlockState crimson = Blocks.CRIMSON_PLANKS.defaultBlockState();
            BlockState black = Blocks.BLACKSTONE.defaultBlockState();
            BlockState iron = Blocks.IRON_BLOCK.defaultBlockState();
            BlockState bone = Blocks.BONE_BLOCK.defaultBlockState();

            int[] silhouette = {12,12,14,14,16,16,18,18,20,20,22,22,24,24,22,22,
                    22,22,22,22,24,24,24,24,20,20,16,16,14,14,12,12};

            // Body: back layers and side walls.
            for (int y = 0; y < 32; y++) {
                int width = silhouette[y];
                int left = (24 - width) / 2;
                for (int x = left; x < left + width; x++) {
                    for (int z = -4; z <= -3; z++) {
                        voxel(result, x, y, z, y % 5 == 0 ? spruce : dark, false);
                    }
                }
                for (int z = -2; z <= 2; z++) {
                    voxel(result, left, y, z, stripped, false);
                    voxel(result, left + 1, y, z, dark, false);
                    voxel(result, left + width - 2, y, z, dark, false);
                    voxel(result, left + width - 1, y, z, stripped, false);
                }
                if (y % 3 != 1) {
                    voxel(result, left + 2, y, 2, crimson, false);
                    voxel(result, left + width - 3, y, 2, crimson, false);
                }
            }

            // Spruce foot.
            for (int x = 5; x < 19; x++) {
                for (int z = -2; z <= 2; z++) {
                    voxel(result, x, 0, z, spruce, false);
                }
            }
            for (int x = 4; x < 20; x++) {
                voxel(result, x, 31, 2, stripped, false);
                voxel(result, x, 30, 2, dark, false);
            }

            // Side rails.
            for (int y : new int[]{22, 23, 24}) {
                for (int x = 2; x < 22; x++) {
                    if (x < 5 || x > 18) voxel(result, x, y, 2, stripped, false);
                }
            }

            // Two-layer door.
            for (int y = 0; y < 32; y++) {
                int width = silhouette[y];
                int left = (24 - width) / 2;
                for (int x = left; x < left + width; x++) {
                    voxel(result, x, y, 2, dark, true);
                    voxel(result, x, y, 3, y % 4 == 0 ? spruce : dark, true);
                }
                for (int z = 4; z <= 4; z++) {
                    voxel(result, left, y, z, stripped, true);
                    voxel(result, left + width - 1, y, z, stripped, true);
                }
            }

            // Door carving.
            for (int y = 2; y < 30; y += 2) {
                voxel(result, 3, y, 4, spruce, true);
                voxel(result, 20, y, 4, spruce, true);
                if (y % 4 == 0) {
                    voxel(result, 4, y, 5, crimson, true);
                    voxel(result, 19, y, 5, crimson, true);
                }
            }
            for (int x : new int[]{3, 4, 19, 20}) {
                for (int y : new int[]{2, 8, 15, 23, 29}) {
                    voxel(result, x, y, 4, black, true);
                    voxel(result, x, y + 1, 4, iron, true);
                }
            }
            for (int[] crack : new int[][]{{7,4},{8,5},{8,6},{16,7},
                    {15,8},{6,13},{7,14},{17,16},{16,17},
                    {5,25},{6,26},{18,27}}) {
                voxel(result, crack[0], crack[1], 4, black, true);
                if (crack[1] % 2 == 0) voxel(result, crack[0], crack[1], 5, crimson, true);
            }

            // Bone skull with blackstone sockets.
            for (int y = 17; y <= 27; y++) {
                int width = y >= 25 ? 8 : y >= 23 ? 12 : y >= 19 ? 16 : 12;
                int left = 12 - width / 2;
                for (int x = left; x < left + width; x++) voxel(result, x, y, 4, bone, true);
            }
            for (int x : new int[]{8, 9, 14, 15}) {
                for (int y = 22; y <= 24; y++) voxel(result, x, y, 5, black, true);
            }
            for (int x = 10; x <= 13; x++) voxel(result, x, 20, 5, bone, true);
            for (int x : new int[]{11, 12}) voxel(result, x, 21, 5, black, true);
            for (int x = 9; x <= 15; x++) voxel(result, x, 17, 5, bone, true);
            for (int x : new int[]{10, 12, 14}) voxel(result, x, 18, 5, bone, true);
            for (int y = 17; y <= 27; y++) {
                voxel(result, 6, y, 4, crimson, true);
                voxel(result, 17, y, 4, crimson, true);
            }

            return List.copyOf(result);
        }

        private static List<CoffinPiece> legacyCoffinPieces() {
            List<CoffinPiece> result = new ArrayList<>(PIECE_COUNT);
            int[] widths = {6, 8, 10, 12, 12, 12, 11, 11, 10, 10, 9, 9, 8, 8, 7, 7};
            BlockState dark = Blocks.DARK_OAK_PLANKS.defaultBlockState();
            BlockState spruce = Blocks.SPRUCE_PLANKS.defaultBlockState();
            BlockState stripped = Blocks.STRIPPED_DARK_OAK_WOOD.defaultBlockState();
            BlockState crimson = Blocks.CRIMSON_PLANKS.defaultBlockState();
            BlockState iron = Blocks.IRON_BLOCK.defaultBlockState();
            BlockState black = Blocks.BLACKSTONE.defaultBlockState();
            BlockState bone = Blocks.BONE_BLOCK.defaultBlockState();

            // Body blocks.
            for (int row = 0; row < 16; row++) {
                int rowWidth = widths[15 - row];
                int start = (16 - rowWidth) / 2;
                for (int x = start; x < start + rowWidth; x++) {
                    voxel(result, x, row, 4, row % 3 == 0 ? spruce : dark, false);
                    voxel(result, x, row, 5, dark, false);
                    for (int z = 0; z < 4; z++) {
                        if (x == start || x == start + widths[row] - 1) {
                            voxel(result, x, row, z, stripped, false);
                        }
                    }
                }
            }
            // Base and top bands.
            for (int x = 2; x < 14; x++) {
                voxel(result, x, 0, 0, spruce, false);
                voxel(result, x, 0, 1, dark, false);
            }
            for (int x = 2; x < 14; x++) voxel(result, x, 15, 0, stripped, false);

            // Hinged front door.
            for (int row = 0; row < 16; row++) {
                int rowWidth = widths[15 - row];
                int start = (16 - rowWidth) / 2;
                for (int x = start; x < start + rowWidth; x++) {
                    voxel(result, x, row, -2, dark, true);
                    if (x == start || x == start + rowWidth - 1 || row == 0 || row == 15) {
                        voxel(result, x, row, -3, stripped, true);
                    }
                }
            }
            for (int y = 2; y < 14; y++) {
                voxel(result, 2, y, -4, spruce, true);
                voxel(result, 13, y, -4, spruce, true);
            }
            for (int x : new int[]{3, 4, 11, 12}) {
                for (int y : new int[]{1, 14}) voxel(result, x, y, -4, iron, true);
            }
            for (int y : new int[]{3, 6, 9, 12}) {
                voxel(result, 3, y, -4, crimson, true);
                voxel(result, 12, y, -4, crimson, true);
            }

            // Iron studs along the sides.
            for (int y = 4; y < 13; y += 2) {
                voxel(result, 1, y, 0, iron, false);
                voxel(result, 14, y, 0, iron, false);
            }

            // Black cracks on the door.
            for (int[] p : new int[][]{{5,4},{6,5},{5,6},{10,5},{9,6},{4,11},{11,11}}) {
                voxel(result, p[0], p[1], -4, black, true);
            }

            // The skull on the outside of the door.
            int[][] skull = {{6,9,1},{7,9,1},{8,9,1},{9,9,1},
                    {5,10,1},{6,10,1},{7,10,1},{8,10,1},{9,10,1},{10,10,1},{5,11,1},
                    {6,11,1},{7,11,1},{8,11,1},{9,11,1},{10,11,1},
                    {6,12,1},{7,12,1},{8,12,1},{9,12,1},{6,13,1},{7,13,1},{8,13,1},{9,13,1},
                    {6,14,1},{7,14,1},{8,14,1},{9,14,1}};
            for (int[] p : skull) voxel(result, p[0], p[1], -5, bone, true);
            for (int[] p : new int[][]{{6,11},{9,11},{7,12}}) voxel(result, p[0], p[1], -6, black, true);
            for (int x = 6; x <= 9; x++) voxel(result, x, 10, -6, bone, true);
            for (int x : new int[]{6, 7, 8, 9}) voxel(result, x, 13, -6, bone, true);
            for (int x : new int[]{6, 7, 8, 9}) voxel(result, x, 14, -6, bone, true);
            voxel(result, 8, 12, -6, crimson, true);

            return List.copyOf(result);
        }

        private static void voxel(List<CoffinPiece> pieces, int x, int y, int z,
                                  BlockState state, boolean door) {
            // Converts grid cell (x, y, z) to a local corner: x and y centred on 12 and 20, z
            // negated, each cell 0.125 on a side. Example: (0, 0, 5) → (-1.5, -2.5, -0.625), the
            // hinge.
            pieces.add(new CoffinPiece(
                    (x - 12) * 0.125, (y - 20) * 0.125, -z * 0.125,
                    0.125, 0.125, 0.125, state, door));
        }

        private enum SpikeState {
            FORMING,
            CHARGING,
            STRIKING,
            /**
             * The spike stays embedded after striking.
             */
            IMPACT_PAUSE
        }

        /**
         * One spike made of six displays along its axis. Positions are fixed at construction from
         * index: a start on a ring around the coffin, a hover point just inside it, and a resting
         * point near coffinCenter.
         */
        private final class Spike {
            private final int index;
            private final Vec3 start;
            private final Vec3 hover;
            private final Vec3 impact;
            private final Vec3 direction;
            private final Vec3 finalCenter;
            private final List<Display.BlockDisplay> pieces = new ArrayList<>(6);
            private boolean impacted;
            private boolean thrown;
            private boolean spawned;
            private SpikeState state = SpikeState.FORMING;
            private Vec3 throwVelocity = Vec3.ZERO;

            private Spike(int index) {
                this.index = index;
                // Spikes sit every 45 degrees, turned by 0.34 rad, at radius 6 to 9 and height 3,
                // 4.5 or 6. Example index 0: start = point(6 cos 0.34, 3, 6 sin 0.34) ≈
                // point(5.66, 3, 2.00).
                double angle = Math.PI * 2.0 * index / SPIKE_COUNT + 0.34;
                double radius = 6.0 + (index % 4) * 1.0;
                double height = 3.0 + (index % 3) * 1.5;
                this.start = point(Math.cos(angle) * radius, height, Math.sin(angle) * radius);
                // Irregular impact points inside the coffin cavity.
                double[][] midCavity = {
                        {-0.92, -0.42}, {-0.30, 0.18},
                        {0.34, -0.12}, {0.92, 0.42},
                        {-0.72, 0.46}, {-0.18, -0.26},
                        {0.46, 0.12}, {0.78, -0.48}
                };
                // Indexed by spike number, so the table needs one row per spike, SPIKE_COUNT rows
                // in all.
                double[] impactPoint = midCavity[index];
                // Point 0.70 in front of the origin, toward the caster, used for sounds and
                // particles at impact.
                this.impact = point(impactPoint[0], impactPoint[1], -0.70);
                this.direction = coffinCenter.subtract(start).normalize();
                // The spike stops short of coffinCenter by 0.364, 0.414 or 0.465 blocks depending
                // on index % 3, then shifts sideways and up by 12% of its table entry.
                double centerOffset = 2.02 * (0.18 + (index % 3) * 0.025);
                this.finalCenter = coffinCenter
                        .subtract(direction.scale(centerOffset))
                        .add(right.scale(impactPoint[0] * 0.12))
                        .add(ExecutionManager.UP.scale(impactPoint[1] * 0.12));
                // Hover lies 0.12 blocks from start along the aim.
                this.hover = start.add(direction.scale(0.12));
            }

            /**
             * Creates the six displays in base-to-tip order, matching the offset and size tables
             * in setAtScaled, and starts them almost invisible at scale 0.001.
             */
            private void spawn() {
                spawned = true;
                pieces.add(blockDisplay(Blocks.BLACKSTONE.defaultBlockState()));
                pieces.add(blockDisplay(Blocks.CRIMSON_PLANKS.defaultBlockState()));
                pieces.add(blockDisplay(Blocks.POLISHED_BLACKSTONE.defaultBlockState()));
                pieces.add(blockDisplay(Blocks.RED_NETHER_BRICKS.defaultBlockState()));
                pieces.add(blockDisplay(Blocks.REDSTONE_BLOCK.defaultBlockState()));
                pieces.add(blockDisplay(Blocks.RED_NETHER_BRICKS.defaultBlockState()));
                // Let the client interpolate between transformation updates.
                for (Display.BlockDisplay display : pieces) {
                    display.setTransformationInterpolationDuration(2);
                }
                setAtScaled(start, 0.001F);
            }

            /**
             * While hovering, the spike bobs by up to 0.055 vertically and swings by up to 0.16
             * sideways with per-index phases, and its size eases in over the first 10 SPIKES
             * ticks. Example: 5 ticks in, easeOutCubic(0.5) = 0.875 of full size.
             */
            private void updateHover() {
                if (thrown) return;
                if (!impacted) {
                    double drift = Math.sin((age + index * 7) * 0.12) * 0.055;
                    double orbit = Math.sin((age + index * 11) * 0.045) * 0.16;
                    Vec3 location = hover
                            .add(ExecutionManager.UP.scale(drift))
                            .add(right.scale(orbit * Math.cos(index)))
                            .add(forward.scale(orbit * Math.sin(index)));
                    int formationAge = Math.max(0,
                            age - phaseStarts.getOrDefault(Phase.SPIKES, age) - 1);
                    double materialized = easeOutCubic(Math.min(1.0, formationAge / 10.0));
                    setAtScaled(location, (float) materialized);
                } else {
                    setAt(finalCenter);
                }
            }

            /** Pulls the spike back with a small lift over five ticks. */
            private void updateCharge(int cycleTick) {
                // Example: slot tick 5 gives charge 1, so the spike sits 0.18 behind hover with
                // lift sin(π) ≈ 0; the peak lift of 0.12 falls halfway through the charge.
                double charge = cycleTick / 5.0;
                double lift = Math.sin(charge * Math.PI) * 0.12;
                setAt(hover.add(direction.scale(-charge * 0.18))
                        .add(ExecutionManager.UP.scale(lift)));
                if (cycleTick == 5) {
                    burst(ParticleTypes.CRIMSON_SPORE, 2 + index / 3, hover);
                }
            }

            /** Moves the spike from its start toward its final center. */
            private void updateStrike(double progress) {
                // At progress 0 the spike is at start, 0.06 ahead of where the charge left it.
                Vec3 location = start.lerp(finalCenter, progress);
                setAt(location);
                // Smoke trails only on even tenths of progress above 0.10, such as 0.2 to 0.3 and
                // 0.4 to 0.5.
                if (progress > 0.10 && !impacted && ((int) (progress * 10)) % 2 == 0) {
                    burst(ParticleTypes.SMOKE, 1 + index / 4, location);
                }
            }

            /**
             * Runs at most once per spike. Each hit deals 25 magic damage, so requiredSpikes hits
             * cover the health read at creation before any reduction; for example 3 spikes give 75
             * against 60.
             */
            private void impact() {
                if (impacted) return;
                impacted = true;
                setAt(finalCenter);
                // Each spike deals fixed damage; a victim still alive after
                // the last one is released.
                float intensity = (index + 1.0F) / requiredSpikes;
                victim.hurtServer(level, level.damageSources().magic(), 25.0F);
                // Only the last needed spike can release the victim, and only if it survived that
                // hit.
                if (index + 1 >= requiredSpikes
                        && victim.isAlive()
                        && !victim.isDeadOrDying()) {
                    releaseSurvivorNow();
                }
                playAt(impact, RelicsOfDamnation.SPIKE_IMPACT,
                        0.85F + intensity * 0.65F, 0.82F - intensity * 0.18F);
                bloodBurst(impact, 4 + (int) Math.ceil(intensity * 8.0F));
                woodBurst(impact, 2 + (int) Math.ceil(intensity * 4.0F));
                level.sendParticles(ParticleTypes.SMOKE,
                        impact.x, impact.y, impact.z,
                        2 + (int) Math.ceil(intensity * 4.0F), 0.12, 0.12, 0.12, 0.035);
                level.sendParticles(ParticleTypes.CRIMSON_SPORE,
                        impact.x, impact.y, impact.z,
                        2 + (int) Math.ceil(intensity * 5.0F), 0.13, 0.13, 0.13, 0.04);
                burst(ParticleTypes.ASH, 2 + (int) Math.ceil(intensity * 4.0F), impact);
                // A brief jerk of the victim.
                victim.setXRot(originalXRot + ((index % 2 == 0) ? 3.0F : -3.0F)
                        * (0.8F + intensity));
                // Until release, the next tick's freezeVictim resets this pitch and motion, so the
                // jerk lasts a single tick.
                victim.setDeltaMovement(direction.scale(-0.035 * (0.8 + intensity))
                        .add(ExecutionManager.UP.scale(0.02 * (0.8 + intensity))));
                recoilStrength = 0.10 + intensity * 0.22;
                recoilTicks = 5 + (int) (intensity * 7.0F);
            }

            /** Gives the spike an outward launch velocity. */
            private void throwOut() {
                if (thrown) return;
                thrown = true;
                // Launch directions are spread around the circle with a 0.35 offset; later indices
                // fly a little faster and higher. Example index 0: angle ≈ 0.275 rad, horizontal
                // speed 0.16, upward 0.25 per tick.
                double angle = Math.PI * 2.0 * (index + 0.35) / SPIKE_COUNT;
                throwVelocity = right.scale(Math.cos(angle) * (0.16 + index * 0.012))
                        .add(forward.scale(Math.sin(angle) * (0.16 + index * 0.012)))
                        .add(0.0, 0.25 + index * 0.018, 0.0);
            }

            /**
             * Ballistic path from finalCenter: velocity per tick plus a drop of 4.9 t² with t in
             * seconds, capped at 1.5 s. Example: 10 ticks in, t = 0.5 and the drop is 1.225
             * blocks; size fades to zero by tick 30.
             */
            private void tickThrown(int localAge) {
                if (!thrown || localAge < 0) return;
                double t = Math.min(1.5, localAge / 20.0);
                Vec3 position = finalCenter
                        .add(throwVelocity.scale(localAge))
                        .add(0.0, -4.9 * t * t, 0.0);
                double fade = 1.0 - easeInCubic(Math.min(1.0, localAge / 30.0));
                setAtScaled(position, (float) fade);
            }

            private void setAt(Vec3 location) {
                setAtScaled(location, 1.0F);
            }

            /**
             * Lays the six displays along the spike axis at the listed offsets, largest at the
             * back and smallest at +1.01, the end nearest the coffin, all sharing one rotation
             * that turns +Z toward direction plus a small sway.
             */
            private void setAtScaled(Vec3 location, float groupScale) {
                // A slight sway on each spike.
                float drift = (float) Math.sin((age + index * 9) * 0.10) * 0.035F;
                Quaternionf rotation = rotationFromForward(direction)
                        .rotateZ(drift).rotateX(drift * 0.65F);
                for (int i = 0; i < pieces.size(); i++) {
                    Display.BlockDisplay display = pieces.get(i);
                    double[] offsets = {-1.01, -0.59, -0.19, 0.21, 0.61, 1.01};
                    Vector3f[] sizes = {
                            new Vector3f(0.54F, 0.54F, 0.48F),
                            new Vector3f(0.50F, 0.50F, 0.48F),
                            new Vector3f(0.44F, 0.44F, 0.46F),
                            new Vector3f(0.38F, 0.38F, 0.45F),
                            new Vector3f(0.28F, 0.28F, 0.42F),
                            new Vector3f(0.14F, 0.14F, 0.30F)
                    };
                    Vector3f localOffset = new Vector3f(0.0F, 0.0F, (float) offsets[i]);
                    rotation.transform(localOffset);
                    Vec3 pieceLocation = location.add(
                            localOffset.x(), localOffset.y(), localOffset.z());
                    display.setPos(pieceLocation.x, pieceLocation.y, pieceLocation.z);
                    // The size vectors are rebuilt on every loop pass, so scaling them in place
                    // does not build up.
                    sizes[i].mul(groupScale);
                    display.setTransformation(new Transformation(
                            new Vector3f(-0.5F, -0.5F, -0.5F),
                            rotation,
                            sizes[i],
                            new Quaternionf()
                    ));
                }
            }

            private void discard() {
                for (Display.BlockDisplay display : pieces) {
                    if (display != null && !display.isRemoved()) display.discard();
                }
            }
        }

        /**
         * A flying shard of the broken coffin with its own display; position, spin and size are
         * recomputed from ticks since the blast.
         */
        private final class Fragment {
            private final Display.BlockDisplay display;
            private final Vec3 start;
            private final Vec3 velocity;
            private final float spin;

            private Fragment(Display.BlockDisplay display, Vec3 start, Vec3 velocity, float spin) {
                this.display = display;
                this.start = start;
                this.velocity = velocity;
                this.spin = spin;
            }

            private void tick(int localAge) {
                double t = Math.min(1.5, localAge / 20.0);
                Vec3 position = start.add(velocity.scale(localAge)).add(0.0, -4.9 * t * t, 0.0);
                display.setPos(position.x, position.y, position.z);
                // Spin grows linearly with time on all three axes at ratios 1, 0.7 and 0.4.
                Quaternionf rotation = baseRotation().rotateXYZ(
                        spin * localAge, spin * 0.70F * localAge, spin * 0.40F * localAge);
                // Size falls from 0.45 to 0 over 30 ticks; at 0.01 or below the display is
                // discarded.
                float scale = (float) (0.45 * (1.0 - easeInCubic(Math.min(1.0, localAge / 30.0))));
                display.setTransformation(new Transformation(
                        new Vector3f(-0.5F, -0.5F, -0.5F),
                        rotation,
                        new Vector3f(scale, scale, scale),
                        new Quaternionf()
                ));
                if (scale <= 0.01F) discard();
            }

            private void discard() {
                if (display != null && !display.isRemoved()) display.discard();
            }
        }
    }

    /**
     * One voxel: local corner, size, block state, and whether it belongs to the swinging door.
     */
    private record CoffinPiece(
            double x,
            double y,
            double z,
            double width,
            double height,
            double depth,
            BlockState blockState,
            boolean door
    ) {
        private Vec3 localCorner() {
            return new Vec3(x, y, z);
        }
    }

    private static Quaternionf rotationFromUp(Vec3 direction) {
        return rotationBetween(new Vector3f(0.0F, 1.0F, 0.0F), direction);
    }

    /**
     * Quaternion turning +Z onto the given direction; spikes and wave displays use it so their
     * depth axis follows their aim.
     */
    private static Quaternionf rotationFromForward(Vec3 direction) {
        return rotationBetween(new Vector3f(0.0F, 0.0F, 1.0F), direction);
    }

    /**
     * Shortest-arc rotation from source to direction, built as (source × to, 1 + dot) and
     * normalized, which encodes half the angle. Example: +Z to +X gives (0, 1, 0, 1) normalized,
     * 90 degrees about Y. Nearly opposite vectors make that form degenerate, so a 180-degree turn
     * about a perpendicular axis is used; nearly equal ones return identity.
     */
    private static Quaternionf rotationBetween(Vector3f source, Vec3 direction) {
        Vector3f to = new Vector3f(
                (float) direction.x,
                (float) direction.y,
                (float) direction.z
        ).normalize();
        // normalize works in place and changes source; rotationFromForward passes a fresh vector.
        Vector3f from = source.normalize();
        Vector3f cross = from.cross(to, new Vector3f());
        float dot = from.dot(to);
        if (dot < -0.9999F) {
            Vector3f axis = Math.abs(from.x()) < 0.8F
                    ? from.cross(new Vector3f(1.0F, 0.0F, 0.0F), new Vector3f()).normalize()
                    : from.cross(new Vector3f(0.0F, 1.0F, 0.0F), new Vector3f()).normalize();
            return new Quaternionf().fromAxisAngleRad(axis, (float) Math.PI);
        }
        if (dot > 0.9999F) {
            return new Quaternionf();
        }
        return new Quaternionf(cross.x(), cross.y(), cross.z(), 1.0F + dot).normalize();
    }

    private static double easeInOut(double value) {
        return value < 0.5 ? 4.0 * value * value * value
                : 1.0 - Math.pow(-2.0 * value + 2.0, 3.0) / 2.0;
    }

    /**
     * Progress is clamped, so the result stays between from and to.
     */
    private static double lerp(double from, double to, double progress) {
        return from + (to - from) * Math.max(0.0, Math.min(1.0, progress));
    }

    /**
     * Clamped cubic ease-in-out: 0.25 → 0.0625, 0.5 → 0.5, 0.75 → 0.9375.
     */
    private static double easeInOutCubic(double value) {
        value = Math.max(0.0, Math.min(1.0, value));
        return value < 0.5
                ? 4.0 * value * value * value
                : 1.0 - Math.pow(-2.0 * value + 2.0, 3.0) / 2.0;
    }

    /**
     * Clamped smoothstep, 3v² - 2v³: zero slope at both ends and 0.5 at 0.5.
     */
    private static double easeSmooth(double value) {
        value = Math.max(0.0, Math.min(1.0, value));
        return value * value * (3.0 - 2.0 * value);
    }

    /**
     * Not clamped; its caller limits the input to 0..1.
     */
    private static double easeOutCubic(double value) {
        return 1.0 - Math.pow(1.0 - value, 3.0);
    }

    private static double easeOutBack(double value) {
        value = Math.max(0.0, Math.min(1.0, value));
        double c1 = 1.70158;
        double c3 = c1 + 1.0;
        return 1.0 + c3 * Math.pow(value - 1.0, 3.0) + c1 * Math.pow(value - 1.0, 2.0);
    }

    /**
     * Not clamped; callers limit the input to 0..1 first.
     */
    private static double easeInCubic(double value) {
        return value * value * value;
    }
}
