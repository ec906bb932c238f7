// Stand-in for Minecraft 1.21.11's EntityType, not the real game: the types this mod and the example make.
package net.minecraft.world.entity;

import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
	public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = new EntityType<>("block_display", Display.BlockDisplay::new, new EntityDimensions(0.0F, 0.0F, 0.0F));
	public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = new EntityType<>("item_display", Display.ItemDisplay::new, new EntityDimensions(0.0F, 0.0F, 0.0F));
	public static final EntityType<Zombie> ZOMBIE = new EntityType<>("zombie", Zombie::new, new EntityDimensions(0.6F, 1.95F, 1.74F));
	public static final EntityType<ArmorStand> ARMOR_STAND = new EntityType<>("armor_stand", ArmorStand::new, new EntityDimensions(0.5F, 1.975F, 1.7775F));
	/**
	 * Players are made by the server, not by their type.
	 */
	public static final EntityType<?> PLAYER = new EntityType<>("player", null, new EntityDimensions(0.6F, 1.8F, 1.62F));
	private final String name;
	private final EntityFactory<T> factory;
	private final EntityDimensions dimensions;

	private EntityType(String name, EntityFactory<T> factory, EntityDimensions dimensions) {
		this.name = name;
		this.factory = factory;
		this.dimensions = dimensions;
	}

	/**
	 * The spawn reason is ignored, and calling this on PLAYER throws a NullPointerException
	 * because its factory is null; in the game the player type's factory gives null.
	 */
	public T create(Level level, EntitySpawnReason reason) {
		return factory.create(this, level);
	}

	public EntityDimensions getDimensions() {
		return dimensions;
	}

	@Override
	public String toString() {
		return name;
	}

	public interface EntityFactory<T extends Entity> {
		T create(EntityType<T> type, Level level);
	}
}
