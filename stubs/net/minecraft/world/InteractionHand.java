// Stand-in for Minecraft 1.21.11's InteractionHand, not the real game.
package net.minecraft.world;

public enum InteractionHand {
	MAIN_HAND,
	OFF_HAND
}
