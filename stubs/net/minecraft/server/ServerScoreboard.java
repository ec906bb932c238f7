// Stand-in for Minecraft 1.21.11's ServerScoreboard, not the real game.
package net.minecraft.server;

import net.minecraft.world.scores.Scoreboard;

public class ServerScoreboard extends Scoreboard {
}
