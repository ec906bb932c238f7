// Stand-in for Minecraft 1.21.11's Blocks, not the real game: air and the full blocks this mod and the example use.
package net.minecraft.world.level.block;

public final class Blocks {
	public static final Block AIR = new Block(false);
	public static final Block STONE = new Block(true);
	public static final Block RED_NETHER_BRICKS = new Block(true);
	public static final Block DARK_OAK_PLANKS = new Block(true);
	public static final Block SPRUCE_PLANKS = new Block(true);
	public static final Block STRIPPED_DARK_OAK_WOOD = new Block(true);
	public static final Block IRON_BLOCK = new Block(true);
	public static final Block BONE_BLOCK = new Block(true);
	public static final Block REDSTONE_BLOCK = new Block(true);
	public static final Block CRIMSON_PLANKS = new Block(true);
	public static final Block BLACKSTONE = new Block(true);
	public static final Block POLISHED_BLACKSTONE = new Block(true);

	private Blocks() {
	}
}
