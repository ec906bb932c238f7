// Stand-in for Minecraft 1.21.11's MinecraftServer, not the real game: one level, a scoreboard, a tick count, and the
// Fabric API events fired where Fabric fires them.
package net.minecraft.server;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.level.ServerLevel;

public class MinecraftServer {
	private final ServerScoreboard scoreboard = new ServerScoreboard();
	private final ServerLevel overworld = new ServerLevel(this);
	private int tickCount;

	public ServerLevel overworld() {
		return overworld;
	}

	public ServerScoreboard getScoreboard() {
		return scoreboard;
	}

	public int getTickCount() {
		return tickCount;
	}

	/**
	 * One game tick: the level, then END_SERVER_TICK.
	 */
	public void tickServer() {
		tickCount++;
		overworld.tick();
		ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
	}

	public void stopServer() {
		ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
	}
}
