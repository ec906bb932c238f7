// Stand-in for Minecraft 1.21.11's ChatFormatting, not the real game: the formats this mod names.
package net.minecraft;

public enum ChatFormatting {
	DARK_RED,
	DARK_GREEN,
	DARK_PURPLE,
	GOLD,
	GREEN,
	RED,
	BOLD,
	ITALIC
}
