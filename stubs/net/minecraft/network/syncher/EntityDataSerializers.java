// Stand-in for Minecraft 1.21.11's EntityDataSerializers, not the real game.
package net.minecraft.network.syncher;

/**
 * Empty markers here, unlike the game's serializers, which encode values for the network.
 */
public final class EntityDataSerializers {
	public static final EntityDataSerializer<String> STRING = new EntityDataSerializer<>() { };
	public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() { };
	public static final EntityDataSerializer<Long> LONG = new EntityDataSerializer<>() { };
	public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() { };

	private EntityDataSerializers() {
	}
}
