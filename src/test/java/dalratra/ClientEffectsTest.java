/*
 * Checks three client-side effects. The first is the highlight a held scepter puts on the aimed
 * entity through a red local team and glow. The second is the camera shake that impacts give only
 * the client player. The third is the per-entity War ritual state the client keeps. Impacts come
 * either from running a relic or from setting the tags and ritual fields the client reads
 * directly. Each game comes from newGame, and a shake is measured as the client player's yaw and
 * pitch leaving a resting view and coming back.
 */
package dalratra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import net.minecraft.ChatFormatting;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

class ClientEffectsTest {
	/**
	 * Tag names the client reacts to; tests add and remove them directly to stage events without
	 * running a relic.
	 */
	private static final String FINAL_IMPACT = "relics_of_damnation.final_impact";
	private static final String EXECUTING = "relics_of_damnation.executing";

	/**
	 * The client marks the aimed entity by moving it to a red local team and turning its glow on.
	 * It hands back the team and glow the entity had when the aim moves away or the hand empties.
	 */
	@Test
	void scepterAimMakesTheTargetGlowOnTheRedLocalTeamAndGivesBackItsOwnTeamAndGlow() {
		TestGame game = newGame();
		Scoreboard board = game.client.level.getScoreboard();
		Zombie first = game.spawn(EntityType.ZOMBIE, 0, 0, 5, 20);
		Zombie second = game.spawn(EntityType.ZOMBIE, 5, 0, 5, 20);
		PlayerTeam blue = board.addPlayerTeam("blue");
		board.addPlayerToTeam(first.getScoreboardName(), blue);
		second.setGlowingTag(true);
		game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(RelicsOfDamnation.CEMETERY_SCEPTER));
		game.look(0, 1, 5);
		// One tick lets the client read the new aim.
		game.tick(1);

		assertTrue(first.hasGlowingTag());
		PlayerTeam local = board.getPlayersTeam(first.getScoreboardName());
		assertEquals("rod_local_target", local.getName());
		assertEquals(ChatFormatting.RED, local.getColor());

		// Moving the aim to the second zombie gives the first back its blue team and no glow, and
		// puts the second on the same local team.
		game.look(5, 1, 5);
		game.tick(1);
		assertFalse(first.hasGlowingTag());
		assertSame(blue, board.getPlayersTeam(first.getScoreboardName()));
		assertSame(local, board.getPlayersTeam(second.getScoreboardName()));

		// The second zombie had its glow set before, so it keeps glowing after the highlight ends;
		// it had no team, so it is left with none.
		emptyHand(game);
		assertTrue(second.hasGlowingTag());
		assertEquals(null, board.getPlayersTeam(second.getScoreboardName()));
		game.stop();
	}

	@Test
	void theHighlightTakesTheNearestOnTheRayWithin20BlocksAndSkipsWallsArmorStandsExecutionsAndSpectators() {
		TestGame game = newGame();
		game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(RelicsOfDamnation.CEMETERY_SCEPTER));
		Zombie near = game.spawn(EntityType.ZOMBIE, 0, 0, 17, 20);
		game.spawn(EntityType.ZOMBIE, 0, 0, 19, 20);
		// Two zombies sit on the ray at z 17 and 19; only the nearer one is highlighted.
		assertEquals(Set.of(near.getScoreboardName()), aimAt(game, 0, 19));

		Zombie walled = game.spawn(EntityType.ZOMBIE, 6, 0, 0.5, 20);
		// A wall three blocks high at x 3 covers the ray to the zombie at x 6.
		for (int y = 0; y < 3; y++) {
			game.wall(3, y, 0);
		}
		assertEquals(Set.of(), aimAt(game, 6, 0.5), "through a wall");
		// The earlier highlight on the near zombie is cleared when the aim moves, even though
		// nothing new is found.
		assertFalse(near.hasGlowingTag());
		for (int y = 0; y < 3; y++) {
			game.level.setBlockAndUpdate(new BlockPos(3, y, 0), Blocks.AIR.defaultBlockState());
		}
		assertEquals(Set.of(walled.getScoreboardName()), aimAt(game, 6, 0.5));

		// x -21.5 lies beyond the 20-block reach.
		game.spawn(EntityType.ZOMBIE, -21.5, 0, 0, 20);
		assertEquals(Set.of(), aimAt(game, -21.5, 0), "beyond 20 blocks");
		ArmorStand stand = game.spawn(EntityType.ARMOR_STAND, 0, 0, -5, 20);
		assertEquals(Set.of(), aimAt(game, 0, -5), "an armor stand");
		assertFalse(stand.hasGlowingTag());
		Zombie executed = game.spawn(EntityType.ZOMBIE, 4, 0, -4, 20);
		executed.addTag(EXECUTING);
		assertEquals(Set.of(), aimAt(game, 4, -4), "an entity under execution");
		assertFalse(executed.hasGlowingTag());

		assertEquals(Set.of(near.getScoreboardName()), aimAt(game, 0, 19));
		// Holding the scepter as a spectator highlights nothing and clears the highlight that was
		// there.
		game.player.setGameMode(GameType.SPECTATOR);
		assertEquals(Set.of(), aimAt(game, 0, 19), "a spectator holding the scepter");
		assertFalse(near.hasGlowingTag());
		game.player.setGameMode(GameType.SURVIVAL);
		emptyHand(game);
		// The client tracks the tagged entity's execution: more than 4 ticks before it ends.
		game.tick(2);
		// Removing the tag and ticking once more ends the tracked execution before the game stops.
		executed.removeTag(EXECUTING);
		game.tick(1);
		game.stop();
	}

	@Test
	void warSpikeAndFinalImpactsShakeOnlyTheLocalViewAndItEndsWhereItBegan() {
		TestGame game = newGame();
		Zombie target = game.spawn(EntityType.ZOMBIE, 0, 0, 12, 20);
		// The server and client views start out the same, so one resting yaw and pitch serve both
		// checks in shakeStarts.
		game.look(0, 1, 5);
		float yaw = game.client.player.getYRot();
		float pitch = game.client.player.getXRot();
		game.use(RelicsOfDamnation.WAR);
		List<Integer> starts = new ArrayList<>();
		List<Integer> events = new ArrayList<>();
		boolean resting = true;
		for (int tick = 1; tick <= 180; tick++) {
			game.tick(1);
			// The first tick the target reports a War impact is the event; only that one tick is
			// recorded.
			if (events.isEmpty() && ((WarRitualAccess) target).relicsOfDamnation$isWarImpact()) {
				events.add(tick);
			}
			resting = shakeStarts(game, yaw, pitch, tick, resting, starts);
		}
		assertEquals(1, events.size());
		// Exactly one shake must start, and on the same tick as the impact.
		assertEquals(events, starts, "war impact");

		// The victim stands at z 5, on the ray left by the earlier look.
		Zombie victim = game.spawn(EntityType.ZOMBIE, 0, 0, 5, 20);
		game.use(RelicsOfDamnation.CEMETERY_SCEPTER);
		starts.clear();
		events.clear();
		for (int tick = 1; tick <= 200; tick++) {
			boolean hurt = victim.getHealth() < 20;
			boolean finalImpact = victim.entityTags().contains(FINAL_IMPACT);
			game.tick(1);
			// The events are the first tick the victim's health drops below 20 and the first tick
			// the final-impact tag appears; later hits add no event.
			if (!hurt && victim.getHealth() < 20 || !finalImpact && victim.entityTags().contains(FINAL_IMPACT)) {
				events.add(tick);
			}
			resting = shakeStarts(game, yaw, pitch, tick, resting, starts);
		}
		assertEquals(2, events.size(), "a spike hit and the final impact");
		// Shake starts must fall on exactly those two ticks and no others.
		assertEquals(events, starts, "spike hit, final impact");
		game.stop();
	}

	@Test
	void aNearImpactTurnsTheViewMoreThanAFarOneOnceAndBeyondItsRangeNotAtAll() {
		TestGame game = newGame();
		// Each tag is paired with the range at the same index: 32 blocks for the final impact, 28
		// for the conquest impact and 24 for the famine pulse.
		List<String> tags = List.of(FINAL_IMPACT, "rod_conquest_impact", "rod_famine_pulse_3");
		List<Double> ranges = List.of(32.0, 28.0, 24.0);
		for (int i = 0; i < tags.size(); i++) {
			String tag = tags.get(i);
			assertFalloff(game, ranges.get(i), tag, zombie -> zombie.addTag(tag), zombie -> zombie.removeTag(tag));
		}
		// A War impact is staged by setting the ritual fields directly, with one call to start it
		// and one to end it; it uses a 28-block range.
		assertFalloff(game, 28.0, "war impact",
				zombie -> ((WarRitualAccess) zombie).relicsOfDamnation$setWarRitual("cleanup", 161, 0L, true, false, true),
				zombie -> ((WarRitualAccess) zombie).relicsOfDamnation$setWarRitual("cleanup", 169, 0L, false, true, false));
		game.stop();
	}

	@Test
	void theShakeEndsWhereThePlayersOwnInputLeftTheViewEvenWhenAnotherImpactCutsIn() {
		TestGame game = newGame();
		Zombie first = game.spawn(EntityType.ZOMBIE, 0, 0, 4, 20);
		Zombie second = game.spawn(EntityType.ZOMBIE, 0, 0, -4, 20);
		float yaw = game.client.player.getYRot();
		float pitch = game.client.player.getXRot();
		first.addTag(FINAL_IMPACT);
		game.tick(3);
		// The player's own turn during the shake: 10 degrees of yaw and -5 of pitch.
		game.client.player.setYRot(game.client.player.getYRot() + 10);
		game.client.player.setXRot(game.client.player.getXRot() - 5);
		game.tick(30);
		// After 30 ticks the shake is over, and the view rests at the start angles plus the
		// player's turn.
		assertEquals(yaw + 10, game.client.player.getYRot(), 1e-3F, "turned by the player during the shake");
		assertEquals(pitch - 5, game.client.player.getXRot(), 1e-3F);

		yaw = game.client.player.getYRot();
		pitch = game.client.player.getXRot();
		// Removing the tag for one tick lets its return count as a new impact.
		first.removeTag(FINAL_IMPACT);
		game.tick(1);
		first.addTag(FINAL_IMPACT);
		game.tick(3);
		// A second impact, from another zombie, arrives 3 ticks into the first shake.
		second.addTag("rod_conquest_impact");
		game.tick(30);
		first.discard();
		second.discard();
		game.tick(1);
		// Even with the second impact cutting in, the view ends on the angles it had before the
		// first.
		assertEquals(yaw, game.client.player.getYRot(), 1e-3F, "a second impact during the shake");
		assertEquals(pitch, game.client.player.getXRot(), 1e-3F);
		game.stop();
	}

	@Test
	void spikeShakesFollowALaterExecutionAfterTheViewLostAnEarlierOneAtOnce() {
		TestGame game = newGame();
		// An execution is tracked at z 30; the player then moves to z -10, 40 blocks away.
		Zombie lost = game.spawn(EntityType.ZOMBIE, 0, 0, 30, 20);
		lost.addTag(EXECUTING);
		game.tick(2);
		game.player.setPos(0, 0, -10);
		game.tick(1);
		// A second execution starts 4 blocks from the player's new place, and the view must shake
		// at some point in the next 175 ticks.
		Zombie later = game.spawn(EntityType.ZOMBIE, 0, 0, -14, 20);
		later.addTag(EXECUTING);
		float yaw = game.client.player.getYRot();
		boolean shaken = false;
		for (int tick = 0; tick < 175; tick++) {
			game.tick(1);
			shaken |= game.client.player.getYRot() != yaw;
		}
		// The player returns and both tags are removed, so the tracked executions end before the
		// game stops.
		game.player.setPos(0, 0, 0);
		game.tick(5);
		lost.removeTag(EXECUTING);
		later.removeTag(EXECUTING);
		game.tick(20);
		assertTrue(shaken, "no spike shake for the later execution");
		game.stop();
	}

	@Test
	void warClientStateHoldsActiveSyncedRitualsDropsEndedOnesAndClearsWithoutALevel() {
		TestGame game = newGame();
		Zombie target = game.spawn(EntityType.ZOMBIE, 0, 0, 7, 20);
		Zombie outside = game.spawn(EntityType.ZOMBIE, 0, 0, 40, 20);
		game.use(RelicsOfDamnation.WAR);
		game.tick(1);
		// One tick after the use, only the target in reach is held, keyed by its UUID and in the
		// "domain" phase; the zombie at z 40 is not.
		assertEquals(Set.of(target.getUUID()), WarClientState.snapshot().keySet());
		assertEquals("domain", WarClientState.snapshot().get(target.getUUID()).phase());
		game.tick(180);
		assertEquals(Set.of(), WarClientState.snapshot().keySet(), "after the ritual ended");

		((WarRitualAccess) outside).relicsOfDamnation$setWarRitual("domain", 1, 0L, true, false, false);
		// A ritual set directly on the zombie at z 40 is held too, so the client keeps any synced
		// ritual, not only those it saw start.
		game.tick(1);
		assertEquals(Set.of(outside.getUUID()), WarClientState.snapshot().keySet(), "any living entity");
		game.client.level = null;
		game.client.player = null;
		// A client tick with no level empties the state.
		game.client.tick();
		assertEquals(Set.of(), WarClientState.snapshot().keySet(), "with no level loaded");
		game.stop();
	}

	/**
	 * A new game whose client first leaves the level earlier games in this JVM left it in, as the
	 * real client does between worlds, so their effects do not carry over.
	 */
	private static TestGame newGame() {
		TestGame game = new TestGame();
		ClientLevel level = game.client.level;
		LocalPlayer player = game.client.player;
		game.client.level = null;
		game.client.player = null;
		game.client.tick();
		game.client.level = level;
		game.client.player = player;
		// One tick with the level restored lets the client pick it up before the test starts.
		game.tick(1);
		return game;
	}

	private static Set<String> aimAt(TestGame game, double x, double z) {
		game.look(x, 1, z);
		game.tick(1);
		PlayerTeam team = game.client.level.getScoreboard().getPlayerTeam("rod_local_target");
		// Reads the client-side local team; when no such team exists the result is empty, and the
		// copy stops later ticks from changing the returned set.
		return team == null ? Set.of() : Set.copyOf(team.getPlayers());
	}

	private static void emptyHand(TestGame game) {
		// One tick lets the client notice the empty hand and drop the highlight.
		game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		game.tick(1);
	}

	/**
	 * Notes the tick a shake starts from a resting view and that the server player never turns.
	 */
	private static boolean shakeStarts(TestGame game, float yaw, float pitch, int tick, boolean resting,
			List<Integer> starts) {
		assertEquals(yaw, game.player.getYRot());
		assertEquals(pitch, game.player.getXRot());
		// The view counts as resting within 1e-4 degrees of the start angles. A start is logged
		// only on the change from resting to moved, and the returned state feeds the next call.
		boolean rest = Math.abs(game.client.player.getYRot() - yaw) < 1e-4F
				&& Math.abs(game.client.player.getXRot() - pitch) < 1e-4F;
		if (resting && !rest) {
			starts.add(tick);
		}
		return rest;
	}

	/**
	 * Tries an event of a given range at three places. For range 32, near is at z 6.4, far is at z
	 * 22.4, and beyond is at (24, 24), about 33.9 blocks away and so outside the range.
	 */
	private static void assertFalloff(TestGame game, double range, String event, Consumer<LivingEntity> start,
			Consumer<LivingEntity> end) {
		float near = kick(game, 0, range * 0.2, start, end);
		float far = kick(game, 0, range * 0.7, start, end);
		assertTrue(near > far && far > 0, event + ": near " + near + ", far " + far);
		assertEquals(0, kick(game, range * 0.75, range * 0.75, start, end), event + " beyond its range");
	}

	/**
	 * The view's turn on the tick the event appears; the event then stays for 24 ticks and must
	 * not shake again, so the view is back where it was.
	 */
	private static float kick(TestGame game, double x, double z, Consumer<LivingEntity> start,
			Consumer<LivingEntity> end) {
		// The zombie at the given place is the event source; the view's turn is read one tick
		// after the event starts.
		Zombie source = game.spawn(EntityType.ZOMBIE, x, 0, z, 20);
		float rest = game.client.player.getYRot();
		start.accept(source);
		game.tick(1);
		float kick = game.client.player.getYRot() - rest;
		// The event stays for 24 ticks without shaking again, and after them the view must be back
		// at rest.
		game.tick(24);
		assertEquals(rest, game.client.player.getYRot(), 1e-3F);
		end.accept(source);
		// The end call and one tick clear the event before the source is discarded, so the next
		// call starts from rest.
		game.tick(1);
		source.discard();
		return kick;
	}
}
