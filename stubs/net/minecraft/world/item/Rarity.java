// Stand-in for Minecraft 1.21.11's Rarity, not the real game.
package net.minecraft.world.item;

public enum Rarity {
	EPIC
}
