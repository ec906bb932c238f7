// Stand-in for Minecraft 1.21.11's EntityDataAccessor, not the real game.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
