// Stand-in for Minecraft 1.21.11's Brightness, not the real game.
package net.minecraft.util;

public record Brightness(int block, int sky) {
	public static final Brightness FULL_BRIGHT = new Brightness(15, 15);
}
