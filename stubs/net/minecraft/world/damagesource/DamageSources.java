// Stand-in for Minecraft 1.21.11's DamageSources, not the real game: the sources this mod deals damage with.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.player.Player;

public class DamageSources {
	public DamageSource magic() {
		return new DamageSource("magic", null);
	}

	public DamageSource playerAttack(Player player) {
		return new DamageSource("player", player);
	}
}
