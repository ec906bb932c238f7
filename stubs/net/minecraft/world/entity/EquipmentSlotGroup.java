// Stand-in for Minecraft 1.21.11's EquipmentSlotGroup, not the real game.
package net.minecraft.world.entity;

public enum EquipmentSlotGroup {
	MAINHAND
}
