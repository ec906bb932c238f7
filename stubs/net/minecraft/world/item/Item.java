// Stand-in for Minecraft 1.21.11's Item, not the real game: the members this mod overrides or calls.
package net.minecraft.world.item;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public class Item {
	private final String descriptionId;

	/**
	 * Stack size, rarity and attributes are stored in Properties but never read here; the game
	 * turns them into the item's components.
	 */
	public Item(Properties properties) {
		// Without an id this stub falls back to a fixed name, where the game throws because the
		// item id is not set.
		this.descriptionId = properties.id == null ? "item.unregistered"
				: "item." + properties.id.location().getNamespace() + "." + properties.id.location().getPath();
	}

	/**
	 * Unless overridden, the name comes from the language file.
	 */
	public Component getName(ItemStack stack) {
		return Component.translatable(descriptionId);
	}

	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
			Consumer<Component> tooltip, TooltipFlag flag) {
	}

	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		return InteractionResult.PASS;
	}

	public int getUseDuration(ItemStack stack, LivingEntity user) {
		return 0;
	}

	public void onUseTick(Level level, LivingEntity user, ItemStack stack, int ticksRemaining) {
	}

	public boolean releaseUsing(ItemStack stack, Level level, LivingEntity user, int remainingTime) {
		return false;
	}

	public ItemStack getDefaultInstance() {
		return new ItemStack(this);
	}

	public interface TooltipContext {
		TooltipContext EMPTY = new TooltipContext() {
		};
	}

	public static class Properties {
		private ResourceKey<Item> id;
		private int maxStackSize = 64;
		private Rarity rarity;
		private ItemAttributeModifiers attributes;

		public Properties setId(ResourceKey<Item> id) {
			this.id = id;
			return this;
		}

		public Properties stacksTo(int maxStackSize) {
			this.maxStackSize = maxStackSize;
			return this;
		}

		public Properties rarity(Rarity rarity) {
			this.rarity = rarity;
			return this;
		}

		public Properties attributes(ItemAttributeModifiers attributes) {
			this.attributes = attributes;
			return this;
		}
	}
}
