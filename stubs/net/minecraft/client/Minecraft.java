// Stand-in for Minecraft 1.21.11's Minecraft client, not the real game: its level and player, and END_CLIENT_TICK.
package net.minecraft.client;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
	public ClientLevel level;
	public LocalPlayer player;

	/**
	 * One client tick: the local player takes what the server sent of its twin, then
	 * END_CLIENT_TICK.
	 */
	public void tick() {
		if (player != null) {
			player.syncFromServer();
		}
		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
	}
}
