// Stand-in for Minecraft 1.21.11's Scoreboard, not the real game: teams by name, and each entry's one team.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
	private final Map<String, PlayerTeam> teams = new HashMap<>();
	private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

	/**
	 * The team of that name, or null.
	 */
	public PlayerTeam getPlayerTeam(String teamName) {
		return teams.get(teamName);
	}

	public PlayerTeam addPlayerTeam(String name) {
		if (teams.containsKey(name)) {
			throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
		}
		PlayerTeam team = new PlayerTeam(name);
		teams.put(name, team);
		return team;
	}

	/**
	 * The team the entry is on, or null.
	 */
	public PlayerTeam getPlayersTeam(String player) {
		return teamsByPlayer.get(player);
	}

	/**
	 * Takes the entry off any team it was on first.
	 */
	public boolean addPlayerToTeam(String player, PlayerTeam team) {
		if (getPlayersTeam(player) != null) {
			removePlayerFromTeam(player);
		}
		teamsByPlayer.put(player, team);
		return team.getPlayers().add(player);
	}

	public boolean removePlayerFromTeam(String player) {
		PlayerTeam team = getPlayersTeam(player);
		if (team == null) {
			return false;
		}
		removePlayerFromTeam(player, team);
		return true;
	}

	public void removePlayerFromTeam(String player, PlayerTeam team) {
		if (getPlayersTeam(player) != team) {
			throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.getName() + "'.");
		}
		teamsByPlayer.remove(player);
		team.getPlayers().remove(player);
	}
}
