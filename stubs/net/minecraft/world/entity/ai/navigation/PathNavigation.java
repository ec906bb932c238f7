// Stand-in for Minecraft 1.21.11's PathNavigation, not the real game: nothing walks here, so there is no path to stop.
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
	public void stop() {
	}
}
