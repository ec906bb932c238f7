// Stand-in for Minecraft 1.21.11's Block, not the real game: solid or not, and its item.
package net.minecraft.world.level.block;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
	private final BlockState defaultState;
	private final Item item;

	Block(boolean solid) {
		this.defaultState = new BlockState(this, solid);
		this.item = solid ? new Item(new Item.Properties()) : Items.AIR;
	}

	public BlockState defaultBlockState() {
		return defaultState;
	}

	public Item asItem() {
		return item;
	}
}
