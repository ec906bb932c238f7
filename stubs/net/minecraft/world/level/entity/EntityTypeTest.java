// Stand-in for Minecraft 1.21.11's EntityTypeTest, not the real game.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
	static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
		return object -> type.isInstance(object) ? type.cast(object) : null;
	}

	T tryCast(B object);
}
