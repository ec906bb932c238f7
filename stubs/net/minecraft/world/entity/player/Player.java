// Stand-in for Minecraft 1.21.11's Player, not the real game: a name and item cooldowns.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
	private final String name;
	private final ItemCooldowns cooldowns = new ItemCooldowns();

	@SuppressWarnings("unchecked")
	protected Player(Level level, String name) {
		super((EntityType<? extends LivingEntity>) EntityType.PLAYER, level);
		this.name = name;
	}

	@Override
	public abstract boolean isSpectator();

	@Override
	public String getScoreboardName() {
		return name;
	}

	public ItemCooldowns getCooldowns() {
		return cooldowns;
	}

	/**
	 * Only item use, death and cooldowns advance here, far less than the game's player tick.
	 */
	@Override
	public void tick() {
		super.tick();
		cooldowns.tick();
	}
}
