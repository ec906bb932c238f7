// Stand-in for Minecraft 1.21.11's InteractionResult, not the real game: the results this mod and the host use.
package net.minecraft.world;

public enum InteractionResult {
	SUCCESS,
	FAIL,
	PASS
}
