// Stand-in for Minecraft 1.21.11's Entity, not the real game: position, rotation, box, motion, tags and synced data, plain.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
	private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
	private final EntityType<?> type;
	private final Level level;
	private final int id = ENTITY_COUNTER.incrementAndGet();
	private UUID uuid = UUID.randomUUID();
	private final SynchedEntityData entityData;
	private final Set<String> tags = new HashSet<>();
	private Vec3 position = Vec3.ZERO;
	private Vec3 deltaMovement = Vec3.ZERO;
	private AABB bb;
	private float yRot;
	private float xRot;
	private float yHeadRot;
	private boolean noGravity;
	private boolean onGround;
	private boolean glowing;
	private boolean removed;

	protected Entity(EntityType<?> type, Level level) {
		this.type = type;
		this.level = level;
		SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
		// Only the subclass's slots are defined here; the game's Entity constructor first defines
		// its own shared flags, air supply and similar slots.
		defineSynchedData(builder);
		this.entityData = builder.build();
		setPos(Vec3.ZERO);
	}

	protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

	/**
	 * Does nothing here; the game's base tick advances fire, air supply, portal and fall state,
	 * none of which is modelled.
	 */
	public void tick() {
	}

	public EntityType<?> getType() {
		return type;
	}

	public int getId() {
		return id;
	}

	public UUID getUUID() {
		return uuid;
	}

	public void setUUID(UUID uuid) {
		this.uuid = uuid;
	}

	public String getScoreboardName() {
		return uuid.toString();
	}

	public Level level() {
		return level;
	}

	public SynchedEntityData getEntityData() {
		return entityData;
	}

	public Vec3 position() {
		return position;
	}

	public double getX() {
		return position.x;
	}

	public double getY() {
		return position.y;
	}

	public double getZ() {
		return position.z;
	}

	public void setPos(double x, double y, double z) {
		setPos(new Vec3(x, y, z));
	}

	/**
	 * Moves the feet there and rebuilds the box from the entity's dimensions, as the game does.
	 */
	public void setPos(Vec3 position) {
		this.position = position;
		this.bb = getDimensions(getPose()).makeBoundingBox(position);
	}

	public Vec3 getEyePosition() {
		return position.add(0.0, type.getDimensions().eyeHeight(), 0.0);
	}

	/**
	 * The game's convention: yaw 0 looks toward +Z, yaw 90 toward -X, pitch 90 straight down.
	 */
	public Vec3 getLookAngle() {
		double pitch = Math.toRadians(xRot);
		double yaw = Math.toRadians(-yRot);
		return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
	}

	public AABB getBoundingBox() {
		return bb;
	}

	public void setBoundingBox(AABB bb) {
		this.bb = bb;
	}

	/**
	 * Always STANDING here, where the game reads the pose from synced data, so sneaking or
	 * swimming sizes never apply.
	 */
	public Pose getPose() {
		return Pose.STANDING;
	}

	public EntityDimensions getDimensions(Pose pose) {
		return type.getDimensions();
	}

	public float getBbWidth() {
		return type.getDimensions().width();
	}

	public float getBbHeight() {
		return type.getDimensions().height();
	}

	public double distanceToSqr(Entity other) {
		return position.distanceToSqr(other.position);
	}

	public Vec3 getDeltaMovement() {
		return deltaMovement;
	}

	public void setDeltaMovement(Vec3 deltaMovement) {
		this.deltaMovement = deltaMovement;
	}

	public void push(Vec3 impulse) {
		setDeltaMovement(deltaMovement.add(impulse));
	}

	public boolean isNoGravity() {
		return noGravity;
	}

	public void setNoGravity(boolean noGravity) {
		this.noGravity = noGravity;
	}

	public void setOnGround(boolean onGround) {
		this.onGround = onGround;
	}

	public float getYRot() {
		return yRot;
	}

	public void setYRot(float yRot) {
		this.yRot = yRot;
	}

	public float getXRot() {
		return xRot;
	}

	public void setXRot(float xRot) {
		this.xRot = xRot;
	}

	public float getYHeadRot() {
		return yHeadRot;
	}

	public void setYHeadRot(float yHeadRot) {
		this.yHeadRot = yHeadRot;
	}

	/**
	 * The live set: changes to it are the entity's tags.
	 */
	public Set<String> entityTags() {
		return tags;
	}

	public boolean addTag(String tag) {
		return tags.add(tag);
	}

	public boolean removeTag(String tag) {
		return tags.remove(tag);
	}

	public boolean hasGlowingTag() {
		return glowing;
	}

	public void setGlowingTag(boolean glowing) {
		this.glowing = glowing;
	}

	public boolean isSpectator() {
		return false;
	}

	public boolean isRemoved() {
		return removed;
	}

	public boolean isAlive() {
		return !removed;
	}

	/**
	 * The level drops removed entities from its lookups at once.
	 */
	public void discard() {
		removed = true;
	}
}
