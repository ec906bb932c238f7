/*
 * Declares seven synced data fields that describe a war ritual on a living entity, with accessors
 * for reading them and one method for writing most of them. WarClientState reads these accessors
 * on the client to rebuild its ritual map.
 */
package dalratra;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.LivingEntity;

public interface WarRitualAccess {
	/**
	 * Each defineId on LivingEntity takes the next synced-data slot, so the order of these
	 * definitions must match between client and server. LivingEntityWarRitualMixin runs them
	 * while LivingEntity itself is set up.
	 */
	EntityDataAccessor<String> WAR_TARGET_UUID =
			SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.STRING);
	EntityDataAccessor<String> WAR_PHASE =
			SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.STRING);
	EntityDataAccessor<Integer> WAR_AGE =
			SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.INT);
	EntityDataAccessor<Long> WAR_START_TIME =
			SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.LONG);
	EntityDataAccessor<Boolean> WAR_ACTIVE =
			SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.BOOLEAN);
	EntityDataAccessor<Boolean> WAR_REMOVED =
			SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.BOOLEAN);
	EntityDataAccessor<Boolean> WAR_IMPACT =
			SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.BOOLEAN);

	/**
	 * Writes every ritual value except the target UUID, which is only read here.
	 */
	void relicsOfDamnation$setWarRitual(String phase, int age, long startTime,
			boolean active, boolean removed, boolean impact);
	String relicsOfDamnation$getWarPhase();
	int relicsOfDamnation$getWarAge();
	long relicsOfDamnation$getWarStartTime();
	boolean relicsOfDamnation$isWarActive();
	boolean relicsOfDamnation$isWarRemoved();
	boolean relicsOfDamnation$isWarImpact();
	/**
	 * WarClientState treats an empty value as meaning the entity itself is the target.
	 */
	String relicsOfDamnation$getWarTargetUuid();
}
