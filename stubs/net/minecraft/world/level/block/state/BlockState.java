// Stand-in for Minecraft 1.21.11's BlockState, not the real game.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState {
	private final Block block;
	private final boolean solid;

	public BlockState(Block block, boolean solid) {
		this.block = block;
		this.solid = solid;
	}

	public Block getBlock() {
		return block;
	}

	public boolean isSolid() {
		return solid;
	}

	public boolean isAir() {
		return !solid;
	}
}
