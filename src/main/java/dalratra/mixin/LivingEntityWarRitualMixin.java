/*
 * Adds a war-ritual state to every living entity as synced entity data: a target UUID string, a
 * phase string, an age, a start time and three flags. The keys come from WarRitualAccess and are
 * registered with defaults when the entity defines its synced data. One setter writes all seven
 * values together, and separate getters read each one back.
 */
package dalratra.mixin;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import dalratra.WarRitualAccess;

@Mixin(LivingEntity.class)
public abstract class LivingEntityWarRitualMixin implements WarRitualAccess {
    /*
     * Merged into LivingEntity's static setup, so the keys take the slots right after
     * LivingEntity's own, before any subclass defines its keys.
     */
    static {
        // Reading a key's id touches a static field of WarRitualAccess, which makes that interface
        // initialise and create its keys at this point.
        WAR_TARGET_UUID.id();
    }

    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void relicsOfDamnation$defineWarData(SynchedEntityData.Builder builder, CallbackInfo info) {
        // These defaults mean an entity that never started a ritual reads an empty phase and
        // target, age and start time 0, and all flags false.
        builder.define(WAR_TARGET_UUID, "");
        builder.define(WAR_PHASE, "");
        builder.define(WAR_AGE, 0);
        builder.define(WAR_START_TIME, 0L);
        builder.define(WAR_ACTIVE, false);
        builder.define(WAR_REMOVED, false);
        builder.define(WAR_IMPACT, false);
    }

    @Override
    public void relicsOfDamnation$setWarRitual(
            String phase,
            int age,
            long startTime,
            boolean active,
            boolean removed,
            boolean impact
    ) {
        Entity entity = (Entity) (Object) this;
        // The target UUID is not a parameter; it is always this entity's own UUID as a string.
        // Every call overwrites all seven values, so callers must pass the current values of any
        // fields they mean to keep.
        entity.getEntityData().set(WAR_TARGET_UUID, entity.getUUID().toString());
        entity.getEntityData().set(WAR_PHASE, phase);
        entity.getEntityData().set(WAR_AGE, age);
        entity.getEntityData().set(WAR_START_TIME, startTime);
        entity.getEntityData().set(WAR_ACTIVE, active);
        entity.getEntityData().set(WAR_REMOVED, removed);
        entity.getEntityData().set(WAR_IMPACT, impact);
    }

    @Override
    public String relicsOfDamnation$getWarPhase() {
        // Each getter returns the synced value, so on the client it shows the last state the
        // server sent.
        return ((Entity) (Object) this).getEntityData().get(WAR_PHASE);
    }

    @Override
    public int relicsOfDamnation$getWarAge() {
        return ((Entity) (Object) this).getEntityData().get(WAR_AGE);
    }

    @Override
    public long relicsOfDamnation$getWarStartTime() {
        return ((Entity) (Object) this).getEntityData().get(WAR_START_TIME);
    }

    @Override
    public boolean relicsOfDamnation$isWarActive() {
        return ((Entity) (Object) this).getEntityData().get(WAR_ACTIVE);
    }

    @Override
    public boolean relicsOfDamnation$isWarRemoved() {
        return ((Entity) (Object) this).getEntityData().get(WAR_REMOVED);
    }

    @Override
    public boolean relicsOfDamnation$isWarImpact() {
        return ((Entity) (Object) this).getEntityData().get(WAR_IMPACT);
    }

    @Override
    public String relicsOfDamnation$getWarTargetUuid() {
        return ((Entity) (Object) this).getEntityData().get(WAR_TARGET_UUID);
    }
}
