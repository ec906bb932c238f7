// Stand-in for Minecraft 1.21.11's ItemCooldowns, not the real game: cooldowns by group (the item's registry id), in ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class ItemCooldowns {
	private final Map<Identifier, int[]> cooldowns = new HashMap<>();
	private int tickCount;

	public boolean isOnCooldown(ItemStack stack) {
		return cooldowns.containsKey(getCooldownGroup(stack));
	}

	/**
	 * The share of the cooldown still to run, from 1 just after it was set to 0 when it ends.
	 */
	public float getCooldownPercent(ItemStack stack, float partialTick) {
		int[] span = cooldowns.get(getCooldownGroup(stack));
		return span == null ? 0.0F : Math.max(0.0F, (span[1] - (tickCount + partialTick)) / (span[1] - span[0]));
	}

	public void addCooldown(ItemStack stack, int ticks) {
		addCooldown(getCooldownGroup(stack), ticks);
	}

	public void addCooldown(Identifier group, int ticks) {
		cooldowns.put(group, new int[] {tickCount, tickCount + ticks});
	}

	public Identifier getCooldownGroup(ItemStack stack) {
		return BuiltInRegistries.ITEM.getKey(stack.getItem());
	}

	public void tick() {
		tickCount++;
		cooldowns.values().removeIf(span -> span[1] <= tickCount);
	}
}
