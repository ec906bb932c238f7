// Stand-in for Minecraft 1.21.11's Items, not the real game.
package net.minecraft.world.item;

public final class Items {
	public static final Item AIR = new Item(new Item.Properties());

	private Items() {
	}
}
