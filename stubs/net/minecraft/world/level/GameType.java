// Stand-in for Minecraft 1.21.11's GameType, not the real game.
package net.minecraft.world.level;

public enum GameType {
	SURVIVAL,
	SPECTATOR
}
