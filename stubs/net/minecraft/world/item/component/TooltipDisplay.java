// Stand-in for Minecraft 1.21.11's TooltipDisplay, not the real game.
package net.minecraft.world.item.component;

public record TooltipDisplay(boolean hideTooltip) {
	public static final TooltipDisplay DEFAULT = new TooltipDisplay(false);
}
