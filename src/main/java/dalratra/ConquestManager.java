/*
 * Runs a per-player targeted leap on the server: while the player holds use, a look ray keeps a
 * target locked, and releasing commits a brace, an arcing homing flight and an impact that
 * damages, knocks back and spawns display entities for visuals. Two static maps keyed by player
 * UUID hold at most one Session and one cooldown per player. tickServer must run every server
 * tick: it counts cooldowns down and advances each session, dropping those whose tick reports they
 * are done. begin creates a session, release commits it, and cleanupServer aborts all. Inside a
 * Session the flags committed, impactStarted, cancelFadeAge and finished decide which phase method
 * tick runs.
 */
package dalratra;

import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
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
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ConquestManager {
    /**
     * A session is removed only when its tick returns true or when cleanupServer clears the map.
     */
    private static final Map<UUID, Session> ACTIVE = new HashMap<>();
    /**
     * Remaining cooldown ticks per player, set to 120 on commit, which is 6 s at 20 ticks per
     * second.
     */
    private static final Map<UUID, Integer> COOLDOWNS = new HashMap<>();
    /**
     * RANGE is the longest look-ray distance in blocks for targeting, and PEAK_HEIGHT is the extra
     * height at the middle of the flight arc.
     */
    private static final double RANGE = 40.0, PEAK_HEIGHT = 9.0;
    /**
     * Phase lengths in server ticks. At 20 ticks per second the brace lasts 1 s, the flight 2 s
     * and the impact 2 s.
     */
    private static final int BRACE_TICKS = 20, FLIGHT_TICKS = 40, IMPACT_TICKS = 40;
    /**
     * Both tags are removed on impact start (flight only), at the end of impact, on abort and on
     * cancel.
     */
    private static final String FLIGHT_TAG = "rod_conquest_flight", IMPACT_TAG = "rod_conquest_impact";

    private ConquestManager() {}

    /**
     * Returns false on cooldown or when no target is in sight. Returns true either for an existing
     * session, which is kept without a new search, or for a newly created one.
     */
    public static boolean begin(ServerPlayer player, InteractionHand hand) {
        Integer cooldown = COOLDOWNS.get(player.getUUID());
        if (cooldown != null && cooldown > 0) return false;
        if (ACTIVE.containsKey(player.getUUID())) return true;
        LivingEntity target = findTarget(player);
        if (target == null) return false;
        ACTIVE.put(player.getUUID(), new Session(player, hand, target));
        return true;
    }

    /**
     * Without a session this does nothing, and commit ignores repeated calls.
     */
    public static void release(ServerPlayer player) {
        Session session = ACTIVE.get(player.getUUID());
        if (session != null) session.commit();
    }

    public static void tickServer(MinecraftServer server) {
        // Counting down and then removing at zero means an entry put at 120 is gone after 120
        // calls.
        COOLDOWNS.replaceAll((id, ticks) -> ticks - 1);
        COOLDOWNS.values().removeIf(ticks -> ticks <= 0);
        // Removing through the iterator allows finished sessions to drop out during the loop.
        var iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) if (iterator.next().getValue().tick()) iterator.remove();
    }

    /**
     * Sessions are aborted, not faded, so displays are discarded and caster gravity and tags are
     * restored before the maps are emptied.
     */
    public static void cleanupServer(MinecraftServer server) {
        ACTIVE.values().forEach(Session::abort);
        ACTIVE.clear();
        COOLDOWNS.clear();
    }

    /**
     * One cast from lock to finish. The phases run in order: lock (before commit), brace (age
     * below 20), flight (until beginImpact), then impact. cancelWithFade and abort are the exits,
     * and finished is terminal.
     */
    private static final class Session {
        private final ServerPlayer caster;
        private final ServerLevel level;
        private final InteractionHand hand;
        private final Display.ItemDisplay targetCircle;
        /**
         * impactDisplays must stay in spawn order (sigil, cracks, fractures, shockwave) because
         * tickImpact reads them by index.
         */
        private final List<Display.ItemDisplay> orbitMarkers = new ArrayList<>(2), impactDisplays = new ArrayList<>(),
                flightDisplays = new ArrayList<>();
        private final List<Debris> debris = new ArrayList<>();
        private LivingEntity target;
        /**
         * Kept apart from target so resolveTarget can find the entity again by UUID on each call.
         */
        private UUID targetId;
        /**
         * flightStart is fixed at commit, while flightTarget is pulled toward the live target on
         * every flight tick.
         */
        private Vec3 flightStart, flightTarget;
        private Display.ItemDisplay chargeDisplay;
        private Display.ItemDisplay takeoffRing;
        /**
         * age counts lock ticks before commit and brace ticks after, because commit resets it to
         * 0.
         */
        private int age, flightAge, impactAge, orbitTicks;
        /**
         * A value of -1 means the fade is not running. Otherwise it counts the ticks of that fade.
         */
        private int orbitFadeAge = -1, cancelFadeAge = -1;
        private Vec3 impactPoint;
        private boolean committed, impacted, impactStarted, finished;

        private Session(ServerPlayer caster, InteractionHand hand, LivingEntity target) {
            this.caster = caster;
            this.level = caster.level();
            this.hand = hand;
            this.target = target;
            this.targetId = target.getUUID();
            // The circle is spawned at 0.001 scale, so it stays hidden until the first tickLock
            // sizes it.
            this.targetCircle = display(RelicsOfDamnation.CONQUEST_VFX_TARGET, 0xFF8A20);
            setTiny(targetCircle, target.position());
        }

        /**
         * Does nothing after a commit, after finishing or with no target. The cooldown starts
         * here, at release, not when the cast ends.
         */
        private void commit() {
            if (committed || finished || target == null) return;
            committed = true;
            age = 0;
            flightAge = 0;
            flightStart = caster.position();
            flightTarget = targetLandingPoint(target);
            COOLDOWNS.put(caster.getUUID(), 120);
            targetCircle.discard();
            orbitMarkers.add(display(RelicsOfDamnation.CONQUEST_VFX_TARGET, 0xFF8A20));
            orbitMarkers.add(display(RelicsOfDamnation.CONQUEST_VFX_TARGET, 0xFF8A20));
            // Places the new markers on the target in the same tick they spawn.
            tickOrbitMarkers();
            chargeDisplay = display(RelicsOfDamnation.CONQUEST_VFX_CHARGE, 0xFF8A20);
            setTiny(chargeDisplay, caster.position());
        }

        /**
         * Returns true only when the session is done and should leave ACTIVE. The check order
         * matters: a running cancel fade takes priority over every other check.
         */
        private boolean tick() {
            if (finished) return true;
            if (cancelFadeAge >= 0) return tickCancelFade();
            // Before commit the player must still be using an item and holding CONQUEST in either
            // hand. After commit only the caster's life and level matter.
            if (!caster.isAlive() || caster.isRemoved() || caster.level() != level
                    || (!committed && !caster.isUsingItem())
                    || (!committed && !caster.getMainHandItem().is(RelicsOfDamnation.CONQUEST)
                    && !caster.getOffhandItem().is(RelicsOfDamnation.CONQUEST))) {
                cancelWithFade();
                return false;
            }
            if (!committed) return tickLock();
            // Losing the target after impact has begun does not stop the impact.
            if (!targetValid() && !impactStarted) {
                cancelWithFade();
                return false;
            }
            if (!impactStarted) return age < BRACE_TICKS ? tickBrace() : tickFlight();
            return tickImpact();
        }

        /**
         * Runs findTarget on every tick, so the lock follows the player's gaze, and looking away
         * from every target cancels. The pulse keeps the circle scale between 1.9 × 0.92 = 1.748
         * and 1.9 × 1.08 = 2.052.
         */
        private boolean tickLock() {
            LivingEntity next = findTarget(caster);
            if (next == null) {
                cancelWithFade();
                return false;
            }
            target = next;
            targetId = next.getUUID();
            int t = age++;
            float pulse = 1f + (float) Math.sin(t * 0.12) * 0.08f;
            setItemTransform(targetCircle, target.position().add(0, 0.04, 0),
                    rotationFromNormal(new Vec3(0, 1, 0)).mul(new Quaternionf().rotationZ(t * -0.012f)),
                    new Vector3f(1.9f * pulse, 1.9f * pulse, 0.02f), 1f);
            // Runs on every fourth tick, when t is 0, 4, 8 and so on.
            if ((t & 3) == 0) level.sendParticles(ParticleTypes.END_ROD, target.getX(), target.getY() + 0.04, target.getZ(), 3, 0.8, 0.03, 0.8, 0.02);
            return false;
        }

        /**
         * Holds the caster at flightStart with gravity off, sinking it slightly. At local 10 the
         * drop is 10 × 0.007 = 0.07, and it peaks near 0.119 at local 17. At locals 18 and 19 the
         * drop is 0, so the caster springs back up.
         */
        private boolean tickBrace() {
            int local = age++;
            caster.setNoGravity(true);
            caster.setDeltaMovement(Vec3.ZERO);
            caster.setOnGround(false);
            double loadAmount = local < 18 ? Math.min(0.12, local * 0.007) : 0;
            caster.setPos(flightStart.x, flightStart.y - loadAmount, flightStart.z);
            if (local < 18) {
                level.sendParticles(ParticleTypes.CLOUD, caster.getX(), caster.getY() + 0.05, caster.getZ(), 2, 0.4, 0.04, 0.4, 0.025);
                if ((local & 3) == 0) level.sendParticles(ParticleTypes.CRIT, caster.getX(), caster.getY(), caster.getZ(), 4, 0.5, 0.05, 0.5, 0.02);
            }
            if (chargeDisplay != null && !chargeDisplay.isRemoved()) {
                // load goes from 0 to 1 over 18 ticks, so the base disc scale grows from 0.35 to
                // 0.95.
                float load = Math.min(1f, local / 18f), pulse = 1f + (float) Math.sin(local * 0.35) * 0.08f;
                setItemTransform(chargeDisplay, caster.position().add(0, 0.04, 0), rotationFromNormal(new Vec3(0, 1, 0)).mul(new Quaternionf().rotationZ(local * 0.08f)),
                        new Vector3f((0.35f + load * 0.60f) * pulse, (0.35f + load * 0.60f) * pulse, 0.025f), 0.9f);
            }
            // Only on the last brace tick (local 19): tags the caster and spawns the takeoff ring
            // at 0.18 scale.
            if (local == BRACE_TICKS - 1) {
                caster.addTag(FLIGHT_TAG);
                caster.setNoGravity(true);
                caster.setDeltaMovement(Vec3.ZERO);
                takeoffRing = display(RelicsOfDamnation.CONQUEST_VFX_TARGET, 0xFF8A20);
                setItemTransform(takeoffRing, flightStart.add(0, 0.04, 0), rotationFromNormal(new Vec3(0, 1, 0)), new Vector3f(0.18f, 0.18f, 0.025f), 1f);
            }
            tickOrbitMarkers();
            return false;
        }

        /**
         * Places the caster on the arc toward a flightTarget that drifts toward the live target.
         * Velocity is set to the step to the next tick's point, and the position is sent to the
         * client each tick. rawT = (local + 1) / 40, so local 0 gives 0.025 and local 39 gives
         * 1.0.
         */
        private boolean tickFlight() {
            LivingEntity liveTarget = resolveTarget();
            if (liveTarget == null) {
                cancelWithFade();
                return false;
            }
            target = liveTarget;
            int local = flightAge++;
            double rawT = Math.min(1.0, (local + 1) / (double) FLIGHT_TICKS);
            Vec3 liveTargetPoint = targetLandingPoint(liveTarget);
            // Home in on the moving target, harder near the end of the leap
            double homing = rawT >= 0.80 ? 0.85 : 0.20;
            // Before local 31 each tick closes 20% of the gap. From local 31 (rawT 0.80) it closes
            // 85%, and at local 39 (rawT 1.0) the target snaps to the live point.
            flightTarget = flightTarget.lerp(liveTargetPoint, homing);
            if (rawT >= 0.98) flightTarget = liveTargetPoint;
            Vec3 destination = leapPoint(rawT, flightTarget);
            double nextRawT = Math.min(1.0, (local + 2) / (double) FLIGHT_TICKS);
            Vec3 nextPoint = leapPoint(nextRawT, rawT >= 0.98 ? liveTargetPoint : flightTarget), velocity = nextPoint.subtract(destination);
            caster.setNoGravity(true);
            caster.setOnGround(false);
            caster.setPos(destination);
            caster.setDeltaMovement(velocity);
            if (local == 0) {
                play(RelicsOfDamnation.CONQUEST_TAKEOFF_PROPULSION, destination, 1.5f, 0.42f);
                level.sendParticles(ParticleTypes.CLOUD, destination.x, destination.y + 0.05, destination.z, 30, 0.90, 0.08, 0.90, 0.12);
                level.sendParticles(ParticleTypes.FLAME, destination.x, destination.y + 0.12, destination.z, 22, 0.70, 0.18, 0.70, 0.09);
            }
            Vec3 facing = liveTargetPoint.subtract(destination);
            // Skips facing when almost directly above the target, where the horizontal direction
            // is undefined.
            if (facing.horizontalDistanceSqr() > 0.0001) {
                // Yaw follows Minecraft's convention of atan2(-x, z) in degrees, and pitch is
                // negative when looking up.
                float yaw = (float) (Math.atan2(-facing.x, facing.z) * 180.0 / Math.PI),
                        pitch = (float) -(Math.atan2(facing.y, facing.horizontalDistance()) * 180.0 / Math.PI);
                caster.setYRot(yaw);
                caster.setXRot(pitch);
                caster.setYHeadRot(yaw);
            }
            // Sends the new position and rotation to the player's client, since setPos alone does
            // not move the client.
            caster.connection.teleport(destination.x, destination.y, destination.z, caster.getYRot(), caster.getXRot());
            if (chargeDisplay != null && !chargeDisplay.isRemoved()) {
                // sin(rawT·π) peaks at mid-flight, giving a scale of 0.40 + 0.90 = 1.30 at rawT = 0.5.
                float trailScale = Math.min(1.5f, 0.40f + (float) Math.sin(rawT * Math.PI) * 0.90f);
                setItemTransform(chargeDisplay, destination.add(0, -0.25, 0), rotationFromNormal(new Vec3(0, 1, 0)).mul(new Quaternionf().rotationZ(local * 0.11f)),
                        new Vector3f(trailScale, trailScale, 0.028f), 0.82f);
            }
            if (takeoffRing != null && !takeoffRing.isRemoved()) {
                // Over 10 ticks the ring scale goes from 0.18 to 0.73 while visibility falls from
                // 1 to 0. setItemTransform multiplies the two, so at local 5 the scale is 0.455 ×
                // 0.5 ≈ 0.23. The ring is discarded at local 10.
                float ringProgress = Math.min(1f, local / 10f);
                setItemTransform(takeoffRing, flightStart.add(0, 0.04, 0), rotationFromNormal(new Vec3(0, 1, 0)),
                        new Vector3f(0.18f + ringProgress * 0.55f, 0.18f + ringProgress * 0.55f, 0.025f), 1f - ringProgress);
                if (local >= 10) takeoffRing.discard();
            }
            tickOrbitMarkers();
            if ((local & 3) == 0) {
                level.sendParticles(ParticleTypes.FLAME, destination.x, destination.y, destination.z, 7, 0.30, 0.30, 0.30, 0.035);
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, destination.x, destination.y, destination.z, 4, 0.24, 0.24, 0.24, 0.020);
                level.sendParticles(ParticleTypes.CLOUD, destination.x, destination.y, destination.z, 5, 0.28, 0.18, 0.28, 0.035);
            }
            // At rawT 1 the arc height is 0 and the target equals the live point, so the
            // destination is on the landing point and this test passes. If it fails, later ticks
            // stay at rawT 1 and try again.
            if (rawT >= 0.98 && caster.position().distanceTo(liveTargetPoint) <= 1.50) {
                caster.setPos(liveTargetPoint);
                caster.setDeltaMovement(Vec3.ZERO);
                caster.connection.teleport(liveTargetPoint.x, liveTargetPoint.y, liveTargetPoint.z, caster.getYRot(), caster.getXRot());
                beginImpact(liveTargetPoint.add(0, 0.06, 0));
            }
            return false;
        }

        /**
         * Grows each effect linearly to a cap. The sigil is present from local 0, while cracks
         * spawn at 6, fractures at 15 and the shockwave at 25. For example, the sigil reaches its
         * 6.9 cap at local 13, cracks reach 10.2 at local 33, and the ring is 19.35 at local 40.
         * The session finishes at local 40, on the 41st impact tick.
         */
        private boolean tickImpact() {
            int local = impactAge++;
            Vec3 point = impactPoint;
            if (orbitFadeAge >= 0) renderOrbitFade(orbitFadeAge++);
            if (local == 6) impactDisplays.add(display(RelicsOfDamnation.CONQUEST_VFX_CRACKS, 0xE86B16));
            if (local == 15) impactDisplays.add(display(RelicsOfDamnation.CONQUEST_VFX_FRACTURES, 0xFF8A20));
            if (local == 25) impactDisplays.add(display(RelicsOfDamnation.CONQUEST_VFX_SHOCKWAVE, 0xFFB02E));
            float sigil = Math.min(6.9f, 0.35f + local * 0.54f), cracks = Math.min(10.2f, local < 8 ? 0.02f : 0.45f + (local - 8) * 0.39f),
                    fractures = Math.min(13.2f, local < 15 ? 0.02f : 0.35f + (local - 15) * 0.45f),
                    ring = Math.min(19.5f, local < 25 ? 0.02f : (local - 25) * 1.29f);
            // Index 0 is the sigil added by beginImpact, so the list is never empty here.
            setItemTransform(impactDisplays.get(0), point, rotationFromNormal(new Vec3(0, 1, 0)).mul(new Quaternionf().rotationZ(local * 0.04f)),
                    new Vector3f(sigil, sigil, 0.025f), fade(local, 25));
            // The size checks skip displays that have not spawned yet.
            if (impactDisplays.size() > 1) setItemTransform(impactDisplays.get(1), point.add(0, 0.02, 0), rotationFromNormal(new Vec3(0, 1, 0)),
                    new Vector3f(cracks, cracks, 0.020f), fade(local - 6, 26));
            if (impactDisplays.size() > 2) setItemTransform(impactDisplays.get(2), point.add(0, 0.03, 0),
                    rotationFromNormal(new Vec3(0, 1, 0)).mul(new Quaternionf().rotationZ(-local * 0.025f)), new Vector3f(fractures, fractures, 0.018f), fade(local - 15, 25));
            if (impactDisplays.size() > 3) setItemTransform(impactDisplays.get(3), point.add(0, 0.04, 0), rotationFromNormal(new Vec3(0, 1, 0)),
                    new Vector3f(ring, ring, 0.018f), fade(local - 25, 15));
            // (local & 2) == 0 is true for locals 0, 1, 4, 5, 8, 9 and so on: two ticks on, two
            // off. The particle spread follows the shockwave ring size.
            if ((local & 2) == 0) level.sendParticles(ParticleTypes.ASH, point.x, point.y + 0.10, point.z, 10, ring * 0.45, 0.12, ring * 0.45, 0.05);
            tickDebris();
            if (local >= IMPACT_TICKS) {
                caster.removeTag(IMPACT_TAG);
                abortDisplays();
                finished = true;
                return true;
            }
            return false;
        }

        /**
         * Runs at most once. impactStarted also turns cancelWithFade into an abort, so after this
         * point the session can only finish or abort. Gravity is restored and the tags are swapped
         * so the caster lands normally.
         */
        private void beginImpact(Vec3 point) {
            // Set before anything else, so a second call during the same flight has no effect.
            if (impactStarted) return;
            impactStarted = true;
            impacted = true;
            impactPoint = point;
            orbitFadeAge = 0;
            caster.removeTag(FLIGHT_TAG);
            caster.addTag(IMPACT_TAG);
            caster.setNoGravity(false);
            caster.setDeltaMovement(Vec3.ZERO);
            caster.setOnGround(true);
            caster.setDeltaMovement(Vec3.ZERO);
            for (Display.ItemDisplay fragment : flightDisplays) if (!fragment.isRemoved()) fragment.discard();
            flightDisplays.clear();
            // This must be the first impact display, because tickImpact treats index 0 as the
            // sigil.
            impactDisplays.add(display(RelicsOfDamnation.CONQUEST_VFX_SIGIL, 0xFF8A20));
            doDamage(point);
            play(RelicsOfDamnation.CONQUEST_LANDING_CRASH, point, 1.8f, 0.38f);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, point.x, point.y, point.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.FLAME, point.x, point.y + 0.15, point.z, 36, 1.30, 0.35, 1.30, 0.09);
            level.sendParticles(ParticleTypes.SMOKE, point.x, point.y + 0.20, point.z, 24, 1.10, 0.25, 1.10, 0.07);
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, point.x, point.y, point.z, 60, 1.80, 0.30, 1.80, 0.10);
            level.sendParticles(ParticleTypes.ASH, point.x, point.y + 0.10, point.z, 36, 1.40, 0.10, 1.40, 0.08);
            spawnDebris(point);
            renderOrbitFade(0);
        }

        /**
         * Stops once any fade has begun. The target is found again by UUID, the markers follow it,
         * and orbitTicks advances only on ticks when markers are drawn.
         */
        private void tickOrbitMarkers() {
            if (orbitFadeAge >= 0 || orbitMarkers.isEmpty() || target == null) return;
            target = resolveTarget();
            if (target == null) return;
            Vec3 center = target.position().add(0, 0.08, 0);
            for (int i = 0; i < orbitMarkers.size(); i++) {
                Quaternionf rotation = orbitRotation(i, orbitTicks);
                setItemTransform(orbitMarkers.get(i), center, rotation, new Vector3f(i == 0 ? 0.98f : 0.90f, i == 0 ? 0.98f : 0.90f, 0.022f), 1f);
            }
            orbitTicks++;
        }

        /**
         * fade = 1 − fadeAge / 7: age 3 gives 0.571, and age 7 gives 0, at which point the markers
         * are discarded. setItemTransform multiplies scale by visibility again, so at age 3 the
         * large ring's scale is 0.98 × 0.571 × 0.571 ≈ 0.32. The angle stays at the last drawn
         * orbit tick.
         */
        private void renderOrbitFade(int fadeAge) {
            if (orbitMarkers.isEmpty() || target == null) return;
            float fade = Math.max(0, 1 - fadeAge / 7f);
            Vec3 center = target.position().add(0, 0.08, 0);
            for (int i = 0; i < orbitMarkers.size(); i++) {
                Quaternionf rotation = orbitRotation(i, Math.max(0, orbitTicks - 1));
                setItemTransform(orbitMarkers.get(i), center, rotation, new Vector3f((i == 0 ? 0.98f : 0.90f) * fade, (i == 0 ? 0.98f : 0.90f) * fade, 0.022f), fade);
            }
            if (fade <= 0) { orbitMarkers.forEach(Display.ItemDisplay::discard); orbitMarkers.clear(); }
        }

        /**
         * Two rings tilted 45° to either side in the X-Y plane, spinning in opposite directions at
         * 0.026 and −0.020 radians per tick.
         */
        private Quaternionf orbitRotation(int index, int tick) {
            float diag = 0.70710677f;
            Vec3 normal = index == 0 ? new Vec3(diag, diag, 0) : new Vec3(-diag, diag, 0);
            float spin = tick * (index == 0 ? 0.026f : -0.020f);
            return rotationFromNormal(normal).mul(new Quaternionf().rotationZ(spin));
        }

        private double smoothStep(double rawT) { return rawT * rawT * (3 - 2 * rawT); }
        // Straight line from the start to the target, lifted by a parabolic arc peaking at PEAK_HEIGHT
        private Vec3 leapPoint(double t, Vec3 currentTarget) {
            Vec3 direct = flightStart.lerp(currentTarget, t);
            // 4t(1 − t) is 0 at both ends and 1 at t = 0.5, so the middle is lifted 9 blocks and t
            // = 0.25 is lifted 6.75.
            double arcHeight = PEAK_HEIGHT * 4.0 * t * (1 - t);
            return direct.add(0, arcHeight, 0);
        }
        /**
         * Overwrites the target field on every call, setting it to null when the UUID is not
         * found, and returns null when the result fails targetValid.
         */
        private LivingEntity resolveTarget() {
            target = level.getEntities(EntityTypeTest.forClass(LivingEntity.class), living -> targetId.equals(living.getUUID())).stream().findFirst().orElse(null);
            return targetValid() ? target : null;
        }
        private boolean hasReachedTarget(Vec3 point, LivingEntity liveTarget) {
            return point.distanceToSqr(targetLandingPoint(liveTarget)) <= 0.36
                    || point.distanceToSqr(liveTarget.getBoundingBox().getCenter()) <= 1.00
                    || caster.getBoundingBox().inflate(0.15).intersects(liveTarget.getBoundingBox());
        }
        /**
         * The horizontal center of the bounding box, at foot height.
         */
        private Vec3 targetLandingPoint(LivingEntity liveTarget) {
            Vec3 center = liveTarget.getBoundingBox().getCenter();
            return new Vec3(center.x, liveTarget.getY(), center.z);
        }
        /**
         * Deals 80 damage to the target and 40 to every other living non-armor-stand entity in a
         * 10-block cube centered on the point, then pushes each one away from it.
         */
        private void doDamage(Vec3 point) {
            target.hurtServer(level, level.damageSources().playerAttack(caster), 80);
            knockback(target, point, 5);
            for (Entity entity : level.getEntities(caster, new AABB(point, point).inflate(5),
                    candidate -> candidate instanceof LivingEntity living && living != caster && living != target && living.isAlive() && !(living instanceof ArmorStand))) {
                LivingEntity victim = (LivingEntity) entity;
                victim.hurtServer(level, level.damageSources().playerAttack(caster), 40);
                knockback(victim, point, 5);
            }
        }

        /**
         * Samples seven blocks one layer below the impact: the center, two blocks out along each
         * axis, and two diagonals. Air and blocks with no item form are skipped. Each copy is
         * placed 0.42 blocks per offset step from the point. The center piece has x = z = 0, so
         * its radial parts are 0 and it rises straight up. For index 1, variation = 0.82 + (37 %
         * 17) / 40 = 0.895, giving an upward launch of 0.44 + 0.895 × 0.2 ≈ 0.62.
         */
        private void spawnDebris(Vec3 point) {
            BlockPos center = BlockPos.containing(point).below();
            int[][] offsets = {{0, 0}, {2, 0}, {-2, 0}, {0, 2}, {0, -2}, {1, 1}, {-1, -1}};
            for (int index = 0; index < offsets.length; index++) {
                int x = offsets[index][0], z = offsets[index][1];
                BlockPos pos = center.offset(x, 0, z);
                BlockState state = level.getBlockState(pos);
                if (state.isAir() || state.getBlock().asItem() == Items.AIR) continue;
                Display.BlockDisplay fragment = EntityType.BLOCK_DISPLAY.create(level, EntitySpawnReason.COMMAND);
                if (fragment == null) continue;
                fragment.setBlockState(state);
                fragment.setNoGravity(true);
                fragment.setBrightnessOverride(Brightness.FULL_BRIGHT);
                fragment.setViewRange(48);
                fragment.setTransformationInterpolationDuration(2);
                fragment.setPosRotInterpolationDuration(2);
                fragment.setPos(point.x + x * 0.42, point.y + 0.12, point.z + z * 0.42);
                level.addFreshEntity(fragment);
                double radial = Math.max(0.001, Math.sqrt(x * x + z * z)), radialX = x / radial, radialZ = z / radial;
                double variation = 0.82 + ((index * 37) % 17) / 40.0;
                Vec3 launch = new Vec3(radialX * (0.22 + variation * 0.12), 0.44 + variation * 0.20, radialZ * (0.22 + variation * 0.12)),
                        acceleration = new Vec3(radialX * (0.018 + index * 0.001), 0, radialZ * (0.018 + index * 0.001));
                Vector3f angular = new Vector3f(0.07f + index * 0.011f, 0.11f + index * 0.017f, -0.09f + index * 0.023f);
                debris.add(new Debris(fragment, launch, acceleration, angular, 0.68f + (index % 4) * 0.14f));
            }
        }

        /**
         * For the first 5 ticks the outward push and +0.045 lift are added, and −0.018 gravity
         * applies every tick, so the net rise is +0.027 early on. Scale holds until age 24 and
         * then shrinks over 16 ticks, to half at age 32, and the piece is discarded at age 40.
         */
        private void tickDebris() {
            Iterator<Debris> iterator = debris.iterator();
            while (iterator.hasNext()) {
                Debris piece = iterator.next();
                piece.age++;
                if (piece.display.isRemoved()) { iterator.remove(); continue; }
                if (piece.age <= 5) piece.velocity = piece.velocity.add(piece.outwardAcceleration.x, 0.045, piece.outwardAcceleration.z);
                piece.velocity = piece.velocity.add(0, -0.018, 0);
                Vec3 position = piece.display.position().add(piece.velocity);
                piece.display.setPos(position.x, position.y, position.z);
                float scale = piece.age < 24 ? piece.baseScale : Math.max(0.001f, piece.baseScale * (1f - (piece.age - 24) / 16f));
                piece.display.setTransformation(new Transformation(new Vector3f(),
                        new Quaternionf().rotationXYZ(piece.age * piece.angularVelocity.x, piece.age * piece.angularVelocity.y, piece.age * piece.angularVelocity.z),
                        new Vector3f(scale, scale, scale), new Quaternionf()));
                if (piece.age >= 40) { piece.display.discard(); iterator.remove(); }
            }
        }

        /**
         * Per-piece motion state. tickDebris changes velocity and age in place.
         */
        private final class Debris {
            private final Display.BlockDisplay display;
            private Vec3 velocity;
            private final Vec3 outwardAcceleration;
            private final Vector3f angularVelocity;
            private final float baseScale;
            private int age;
            private Debris(Display.BlockDisplay display, Vec3 velocity, Vec3 outwardAcceleration, Vector3f angularVelocity, float baseScale) {
                this.display = display;
                this.velocity = velocity;
                this.outwardAcceleration = outwardAcceleration;
                this.angularVelocity = angularVelocity;
                this.baseScale = baseScale;
            }
        }

        /**
         * Horizontal push is min(1.4, strength × 0.28), which for strength 5 is exactly 1.4.
         * Dividing by max(1, distance) weakens the push inside one block, so a victim 0.5 blocks
         * away gets 0.7. A victim right at the point is pushed along +Z.
         */
        private void knockback(LivingEntity victim, Vec3 point, double strength) {
            Vec3 away = victim.position().subtract(point);
            if (away.horizontalDistanceSqr() < 0.001) away = new Vec3(0, 0, 1);
            double horizontal = Math.max(1, away.horizontalDistance());
            victim.push(new Vec3(away.x / horizontal * Math.min(1.4, strength * 0.28), 0.28, away.z / horizontal * Math.min(1.4, strength * 0.28)));
        }
        /**
         * Requires the target to be present, alive, not removed and in the caster's level.
         */
        private boolean targetValid() { return target != null && target.isAlive() && !target.isRemoved() && target.level() == level; }
        /**
         * A hard stop with no fade. Used on server cleanup and when the caster is lost during
         * impact.
         */
        private void abort() {
            if (finished) return;
            caster.removeTag(FLIGHT_TAG);
            caster.removeTag(IMPACT_TAG);
            caster.setNoGravity(false);
            // Unlike the other displays, the lock circle is not tracked by abortDisplays, so it is
            // removed here.
            if (!targetCircle.isRemoved()) targetCircle.discard();
            abortDisplays();
            finished = true;
        }
        /**
         * Ignored while a fade is running. Once impact has started there is nothing left to fade,
         * so the session is aborted. Otherwise the orbit markers stay so they can fade out.
         */
        private void cancelWithFade() {
            if (finished || cancelFadeAge >= 0) return;
            if (impactStarted) { abort(); return; }
            // From now on tick routes to tickCancelFade. The charge display and takeoff ring stay
            // until abortDisplays runs at the end of the fade.
            cancelFadeAge = 0;
            caster.removeTag(FLIGHT_TAG);
            caster.removeTag(IMPACT_TAG);
            caster.setNoGravity(false);
            if (!targetCircle.isRemoved()) targetCircle.discard();
        }
        /**
         * Draws fade ages 0 through 7, then finishes on the eighth call, when cancelFadeAge
         * reaches 8.
         */
        private boolean tickCancelFade() {
            renderOrbitFade(cancelFadeAge++);
            if (cancelFadeAge > 7) { abortDisplays(); finished = true; return true; }
            return false;
        }
        /**
         * Discards every tracked display that is not already removed and clears the lists.
         */
        private void abortDisplays() {
            for (Display.ItemDisplay marker : orbitMarkers) if (!marker.isRemoved()) marker.discard();
            orbitMarkers.clear();
            for (Display.ItemDisplay display : impactDisplays) if (!display.isRemoved()) display.discard();
            impactDisplays.clear();
            for (Display.ItemDisplay display : flightDisplays) if (!display.isRemoved()) display.discard();
            flightDisplays.clear();
            if (chargeDisplay != null && !chargeDisplay.isRemoved()) chargeDisplay.discard();
            chargeDisplay = null;
            if (takeoffRing != null && !takeoffRing.isRemoved()) takeoffRing.discard();
            for (Debris piece : debris) if (!piece.display.isRemoved()) piece.display.discard();
            debris.clear();
        }
        /**
         * Visibility is 0.02 for local at or below 0, and otherwise falls linearly from 1 to a
         * floor of 0.02. For example, fade(10, 25) = 0.6.
         */
        private float fade(int local, int duration) { return local <= 0 ? 0.02f : Math.max(0.02f, 1f - (float) local / duration); }
        /**
         * Creates and adds a glowing, full-bright item display. Two-tick interpolation smooths the
         * per-tick updates. Throws if the entity cannot be created.
         */
        private Display.ItemDisplay display(Item item, int glow) {
            Display.ItemDisplay display = EntityType.ITEM_DISPLAY.create(level, EntitySpawnReason.COMMAND);
            if (display == null) throw new IllegalStateException("Unable to create Conquest display");
            display.setItemStack(new ItemStack(item));
            display.setNoGravity(true);
            display.setGlowColorOverride(glow);
            display.setBrightnessOverride(Brightness.FULL_BRIGHT);
            display.setViewRange(64);
            display.setTransformationInterpolationDuration(2);
            display.setPosRotInterpolationDuration(2);
            level.addFreshEntity(display);
            return display;
        }
        /**
         * A null player means the sound goes to every nearby listener, including the caster.
         */
        private void play(SoundEvent sound, Vec3 at, float volume, float pitch) { level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch); }
    }

    private static LivingEntity findTarget(ServerPlayer player) {
        // The ray starts at the eyes and points where the player is looking, up to RANGE blocks.
        Vec3 start = player.getEyePosition(), direction = player.getLookAngle().normalize(), end = start.add(direction.scale(RANGE));
        BlockHitResult block = player.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // The ray is cut at the first block collider, ignoring fluids, so targets behind walls
        // cannot be chosen.
        double visible = block.getType() == HitResult.Type.MISS ? RANGE : start.distanceTo(block.getLocation());
        Vec3 visibleEnd = start.add(direction.scale(Math.min(RANGE, visible)));
        // Nearest valid living entity whose box the unobstructed look ray passes through
        return player.level().getEntities(player, new AABB(start, visibleEnd).inflate(1.1), entity -> validTarget(entity, player)).stream()
                .map(entity -> (LivingEntity) entity)
                .map(entity -> Map.entry(entity, entity.getBoundingBox().inflate(0.12).clip(start, visibleEnd)))
                .filter(entry -> entry.getValue().isPresent())
                .min((a, b) -> Double.compare(a.getValue().get().distanceToSqr(start), b.getValue().get().distanceToSqr(start)))
                .map(Map.Entry::getKey).orElse(null);
    }
    /**
     * Excludes the player, dead or dying entities, removed entities, armor stands and spectating
     * players.
     */
    private static boolean validTarget(Entity entity, ServerPlayer player) { return entity instanceof LivingEntity living && living != player && living.isAlive() && !living.isDeadOrDying() && !living.isRemoved() && !(living instanceof ArmorStand) && !(living instanceof Player other && other.isSpectator()); }
    /**
     * At scale and visibility 0.001 the display is effectively hidden.
     */
    private static void setTiny(Display.ItemDisplay display, Vec3 position) { setItemTransform(display, position, new Quaternionf(), new Vector3f(0.001f, 0.001f, 0.001f), 0.001f); }
    /**
     * Multiplies the caller's scale vector in place by visibility, floored at 0.001, so a scale of
     * 2 at visibility 0.5 draws at 1. The rotation is copied before use.
     */
    private static void setItemTransform(Display.ItemDisplay display, Vec3 position, Quaternionf rotation, Vector3f scale, float visibility) {
        scale.mul(Math.max(0.001f, visibility));
        display.setPos(position.x, position.y, position.z);
        display.setTransformation(new Transformation(new Vector3f(), new Quaternionf(rotation), scale, new Quaternionf()));
    }
    // Rotation that turns the model's +Z axis onto the given direction
    private static Quaternionf rotationFromNormal(Vec3 direction) {
        Vector3f to = new Vector3f((float) direction.x, (float) direction.y, (float) direction.z).normalize();
        Vector3f from = new Vector3f(0, 0, 1);
        Vector3f cross = from.cross(to, new Vector3f());
        float dot = from.dot(to);
        // Opposite directions turn 180° about X, and equal directions need no rotation. Otherwise
        // the quaternion is built from the cross product and 1 + dot. For up (0, 1, 0) this gives
        // −90° about X, which lays the flat disc models horizontally.
        if (dot < -0.9999f) return new Quaternionf().rotationX((float) Math.PI);
        if (dot > 0.9999f) return new Quaternionf();
        return new Quaternionf(cross.x(), cross.y(), cross.z(), 1.0f + dot).normalize();
    }
}
