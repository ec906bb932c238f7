// Stand-in for Minecraft 1.21.11's PlayerTeam, not the real game: a name, a colour and its members.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

public class PlayerTeam {
	private final String name;
	private final Set<String> players = new HashSet<>();
	private ChatFormatting color;

	public PlayerTeam(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public ChatFormatting getColor() {
		return color;
	}

	public void setColor(ChatFormatting color) {
		this.color = color;
	}

	public Collection<String> getPlayers() {
		return players;
	}
}
