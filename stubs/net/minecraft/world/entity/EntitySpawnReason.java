// Stand-in for Minecraft 1.21.11's EntitySpawnReason, not the real game.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
	COMMAND
}
