// Stand-in for Minecraft 1.21.11's DamageSource, not the real game.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public record DamageSource(String type, Entity attacker) {
}
