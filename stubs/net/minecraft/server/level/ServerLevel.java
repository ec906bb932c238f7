// Stand-in for Minecraft 1.21.11's ServerLevel, not the real game: it ticks its entities and records the particles and sounds
// it sends, counted by id, so that a run can be read.
package net.minecraft.server.level;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;

public class ServerLevel extends Level {
	private final MinecraftServer server;
	private final Map<String, Integer> sentParticles = new TreeMap<>();
	private final Map<String, Integer> playedSounds = new TreeMap<>();

	public ServerLevel(MinecraftServer server) {
		this.server = server;
	}

	public MinecraftServer getServer() {
		return server;
	}

	@Override
	public boolean isClientSide() {
		return false;
	}

	@Override
	public Scoreboard getScoreboard() {
		return server.getScoreboard();
	}

	public void tick() {
		gameTime++;
		for (Entity entity : List.copyOf(getAllEntities())) {
			if (!entity.isRemoved()) {
				entity.tick();
			}
		}
	}

	public void sendParticles(ParticleOptions particle, double x, double y, double z, int count,
			double xDist, double yDist, double zDist, double speed) {
		sentParticles.merge(particle.getType().toString(), 1, Integer::sum);
	}

	public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
			float volume, float pitch) {
		playedSounds.merge(sound.location().toString(), 1, Integer::sum);
	}

	/**
	 * Sends of each particle type so far; the caller may clear it.
	 */
	public Map<String, Integer> sentParticles() {
		return sentParticles;
	}

	/**
	 * Plays of each sound id so far; the caller may clear it.
	 */
	public Map<String, Integer> playedSounds() {
		return playedSounds;
	}
}
