// Stand-in for Minecraft 1.21.11's ParticleTypes, not the real game: the particles this mod sends.
package net.minecraft.core.particles;

/**
 * These types are plain named objects, not entered in any registry as the game's are, and the
 * game's flag that lets some, such as EXPLOSION_EMITTER, bypass the client's particle limit is not
 * modelled.
 */
public final class ParticleTypes {
	public static final SimpleParticleType SQUID_INK = new SimpleParticleType("squid_ink");
	public static final SimpleParticleType DAMAGE_INDICATOR = new SimpleParticleType("damage_indicator");
	public static final SimpleParticleType CRIMSON_SPORE = new SimpleParticleType("crimson_spore");
	public static final SimpleParticleType ASH = new SimpleParticleType("ash");
	public static final SimpleParticleType POOF = new SimpleParticleType("poof");
	public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = new SimpleParticleType("campfire_cosy_smoke");
	public static final SimpleParticleType SOUL = new SimpleParticleType("soul");
	public static final SimpleParticleType SMOKE = new SimpleParticleType("smoke");
	public static final SimpleParticleType END_ROD = new SimpleParticleType("end_rod");
	public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType("happy_villager");
	public static final SimpleParticleType WITCH = new SimpleParticleType("witch");
	public static final SimpleParticleType SOUL_FIRE_FLAME = new SimpleParticleType("soul_fire_flame");
	public static final SimpleParticleType CLOUD = new SimpleParticleType("cloud");
	public static final SimpleParticleType CRIT = new SimpleParticleType("crit");
	public static final SimpleParticleType FLAME = new SimpleParticleType("flame");
	public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType("electric_spark");
	public static final SimpleParticleType EXPLOSION_EMITTER = new SimpleParticleType("explosion_emitter");
	public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>("block");

	private ParticleTypes() {
	}
}
