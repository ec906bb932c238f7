// Stand-in for Minecraft 1.21.11's ClientLevel, not the real game: it sees the server level's entities and blocks, as the
// game would send them, less the local player's own server twin, and has its own scoreboard.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.scores.Scoreboard;

public class ClientLevel extends Level {
	private final ServerLevel serverLevel;
	private final ServerPlayer twin;
	private final Scoreboard scoreboard = new Scoreboard();

	public ClientLevel(ServerLevel serverLevel, ServerPlayer twin) {
		this.serverLevel = serverLevel;
		this.twin = twin;
	}

	@Override
	public boolean isClientSide() {
		return true;
	}

	@Override
	public Scoreboard getScoreboard() {
		return scoreboard;
	}

	@Override
	public List<Entity> getAllEntities() {
		return serverLevel.getAllEntities().stream().filter(entity -> entity != twin).toList();
	}

	public Iterable<Entity> entitiesForRendering() {
		return getAllEntities();
	}

	@Override
	public BlockState getBlockState(BlockPos pos) {
		return serverLevel.getBlockState(pos);
	}
}
