// Stand-in for Minecraft 1.21.11's TooltipFlag, not the real game.
package net.minecraft.world.item;

public interface TooltipFlag {
	TooltipFlag NORMAL = () -> false;

	boolean isAdvanced();
}
