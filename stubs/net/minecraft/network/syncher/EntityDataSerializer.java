// Stand-in for Minecraft 1.21.11's EntityDataSerializer, not the real game: nothing is sent over a network here.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
