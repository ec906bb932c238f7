// Stand-in for Minecraft 1.21.11's ItemStack, not the real game: one item, no count or components.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class ItemStack {
	public static final ItemStack EMPTY = new ItemStack(Items.AIR);
	private final Item item;

	public ItemStack(Item item) {
		this.item = item;
	}

	public Item getItem() {
		return item;
	}

	/**
	 * Only air counts as empty here; the game also counts a stack of zero as empty.
	 */
	public boolean isEmpty() {
		return item == Items.AIR;
	}

	public boolean is(Item other) {
		return item == other;
	}

	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		return item.use(level, player, hand);
	}

	public Component getHoverName() {
		return item.getName(this);
	}
}
