// Stand-in for Minecraft 1.21.11's EntityDimensions, not the real game: only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record EntityDimensions(float width, float height, float eyeHeight) {
	public EntityDimensions scale(float factor) {
		return new EntityDimensions(width * factor, height * factor, eyeHeight * factor);
	}

	/**
	 * The box stands on the given point, centred on it horizontally.
	 */
	public AABB makeBoundingBox(Vec3 feet) {
		return new AABB(feet.x - width / 2.0, feet.y, feet.z - width / 2.0, feet.x + width / 2.0, feet.y + height, feet.z + width / 2.0);
	}
}
