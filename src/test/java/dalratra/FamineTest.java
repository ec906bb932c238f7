/*
 * Drives the Famine relic through TestGame as a player would. A held use locks onto the entity in
 * the caster's gaze and puts it on the scoreboard team rod_famine_glow with the glowing tag. Every
 * 20 ticks it drains that entity and heals the caster by half of what was taken. Releasing the
 * use, the target dying or despawning, or the target leaving the gaze stops the drain for it and
 * gives back the team and glow it had before. Each test builds its own TestGame and stops it
 * afterwards, so no session carries over.
 */
package dalratra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.scores.PlayerTeam;

class FamineTest {
	private final TestGame game = new TestGame();

	@AfterEach
	void stop() {
		game.stop();
	}

	@Test
	void heldBeamDrainsTheLookedAtTargetAndHealsTheCasterUntilReleased() {
		// Caster at 1 health so each heal shows; looking at (0,1,5) aims at the zombie 5 blocks
		// ahead.
		Zombie zombie = game.spawn(EntityType.ZOMBIE, 0, 0, 5, 200);
		game.player.setHealth(1);
		game.look(0, 1, 5);

		assertEquals(InteractionResult.SUCCESS, game.use(RelicsOfDamnation.FAMINE));
		// After 19 ticks the target is already marked but not yet drained, because the first pulse
		// lands on tick 20.
		game.tick(19);
		assertEquals(200, zombie.getHealth());
		assertEquals("rod_famine_glow", team(zombie));
		assertTrue(zombie.hasGlowingTag());
		game.tick(1);
		// The first pulse takes 10 and heals half of it: 1 + 5 = 6.
		assertEquals(190, zombie.getHealth());
		assertEquals(6, game.player.getHealth());
		game.tick(20);
		// Each pulse takes more than the last: the second takes 16 (190 to 174) and heals 8 (6 to
		// 14).
		assertEquals(174, zombie.getHealth());
		assertEquals(14, game.player.getHealth());
		game.tick(40);
		// The pulses on ticks 60 and 80 take 68 between them, 174 - 106.
		assertEquals(106, zombie.getHealth());

		game.player.releaseUsingItem();
		// Three ticks after release the team and glow are already gone, but 8 beam displays remain
		// until the fourth tick removes them.
		game.tick(3);
		assertEquals(8, game.displays());
		assertNull(team(zombie));
		assertFalse(zombie.hasGlowingTag());
		game.tick(1);
		assertEquals(0, game.displays());
		game.tick(40);
		// No pulse lands after release, so health stays where the last pulse left it.
		assertEquals(106, zombie.getHealth());
	}

	@Test
	void healsHalfOfWhatWasTakenAndGivesADyingTargetItsTeamAndGlowBack() {
		// The target starts on team red and already glowing, to check that both are put back
		// rather than cleared.
		Zombie zombie = game.spawn(EntityType.ZOMBIE, 0, 0, 5, 15);
		PlayerTeam red = game.server.getScoreboard().addPlayerTeam("red");
		game.server.getScoreboard().addPlayerToTeam(zombie.getScoreboardName(), red);
		zombie.setGlowingTag(true);
		game.player.setHealth(1);
		game.look(0, 1, 5);

		game.use(RelicsOfDamnation.FAMINE);
		game.tick(20);
		// First pulse: 15 - 10 = 5, caster 1 + 5 = 6.
		assertEquals(5, zombie.getHealth());
		assertEquals(6, game.player.getHealth());
		assertEquals("rod_famine_glow", team(zombie));
		// The second pulse asks for 16 but only 5 are left to take.
		game.tick(20);
		assertTrue(zombie.isDeadOrDying());
		// The heal is half of what was really taken, 5 / 2 = 2.5, not half of the 16 asked: 6 +
		// 2.5 = 8.5.
		assertEquals(8.5F, game.player.getHealth());
		game.tick(1);
		// The dead target gets team red and its own glow back one tick after it dies.
		assertEquals("red", team(zombie));
		assertTrue(zombie.hasGlowingTag());
	}

	@Test
	void aTargetThatDespawnsGetsItsTeamBackAndALostTargetLeavesNoBeamStanding() {
		// The zombie is moved out of the gaze for 4 ticks, and every display left must then sit
		// within 2 blocks of the caster, so no beam still stretches to where the target was.
		Zombie zombie = game.spawn(EntityType.ZOMBIE, 0, 0, 8, 200);
		PlayerTeam red = game.server.getScoreboard().addPlayerTeam("red");
		game.server.getScoreboard().addPlayerToTeam(zombie.getScoreboardName(), red);
		game.look(0, 1, 8);

		game.use(RelicsOfDamnation.FAMINE);
		game.tick(5);
		zombie.setPos(10, 0, 8);
		game.tick(4);
		assertTrue(game.level.getAllEntities().stream().filter(entity -> entity instanceof Display)
				.allMatch(display -> display.position().distanceTo(game.player.position()) < 2));
		// Once it is back in the gaze, the zombie is taken again within 5 ticks.
		zombie.setPos(0, 0, 8);
		game.tick(5);
		assertEquals("rod_famine_glow", team(zombie));
		zombie.discard();
		// A discarded target gets team red back on the next tick.
		game.tick(1);
		assertEquals("red", team(zombie));
	}

	@Test
	void drainsNothingOutOfRangeBehindAWallOrThroughAnArmorStand() {
		// far is 17 blocks out along the gaze, with an armor stand 3 blocks out on the same line;
		// walled has a stone block at (2,1,0) in the way of the second look.
		Zombie far = game.spawn(EntityType.ZOMBIE, 0, 0, 17, 100);
		LivingEntity stand = game.spawn(EntityType.ARMOR_STAND, 0, 0, 3, 20);
		Zombie walled = game.spawn(EntityType.ZOMBIE, 5, 0, 0.5, 100);
		game.wall(2, 1, 0);
		game.player.setHealth(10);

		game.look(0, 1, 17);
		game.use(RelicsOfDamnation.FAMINE);
		game.tick(40);
		game.look(5, 1, 0.5);
		game.tick(40);

		assertEquals(100, far.getHealth());
		assertEquals(20, stand.getHealth());
		assertEquals(100, walled.getHealth());
		for (LivingEntity entity : new LivingEntity[] {far, stand, walled}) {
			assertNull(team(entity));
			assertFalse(entity.hasGlowingTag());
		}
		// The caster's health is unchanged at 10: nothing was drained, so nothing was healed.
		assertEquals(10, game.player.getHealth());
	}

	/**
	 * Name of the entity's scoreboard team, or null when it is on none.
	 */
	private String team(LivingEntity entity) {
		PlayerTeam team = game.server.getScoreboard().getPlayersTeam(entity.getScoreboardName());
		return team == null ? null : team.getName();
	}
}
