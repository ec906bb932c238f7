/*
 * Drives the Cemetery Scepter through TestGame: each test spawns zombies, aims the player with
 * look, uses the scepter and ticks, then checks tags, health, displays, messages, spike sounds and
 * the item cooldown. The cooldown marks the end of a wave: ticksUntilCooldown ticks until it
 * appears, and later tick counts are measured from that point. findTarget is also called directly
 * to check which entity on the look ray is chosen.
 */
package dalratra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

class CemeteryScepterTest {
	/**
	 * Prefix of the tag the shrink leaves on a captured victim; the tests check only that some tag
	 * starts with it.
	 */
	private static final String SCALE_TAG = "relics_of_damnation.scale.";
	private final TestGame game = new TestGame();

	/**
	 * Each test gets a new TestGame from the instance field, and this stops it afterwards.
	 */
	@AfterEach
	void stop() {
		game.stop();
	}

	/**
	 * Timeline from the tick the cooldown appears: capture 70 ticks in, cooldown still present at
	 * 599, and gone at 600.
	 */
	@Test
	void scepterWaveExecutesTheZombieItMeetsAndCoolsDownFor600Ticks() {
		Zombie zombie = game.spawn(EntityType.ZOMBIE, 0, 0, 18, 60);
		game.look(0, 1, 18);
		assertEquals(InteractionResult.SUCCESS, cast());

		ticksUntilCooldown();
		assertTrue(zombie.entityTags().contains(ExecutionManager.EXECUTING_TAG));
		assertTrue(zombie.isNoGravity() && zombie.isNoAi());
		assertEquals(List.of("The coffin rises for its victim."),
				game.player.receivedMessages().stream().map(Component::getString).toList());

		// Capture: the victim is pulled toward the coffin and shrunk.
		game.tick(70);
		// 70 ticks after the wave ends, the victim is expected above y 1 and past z 19, beyond the
		// 18 where it stood, with displays present.
		assertTrue(game.displays() > 0);
		assertTrue(zombie.getZ() > 19 && zombie.getY() > 1);
		assertTrue(zombie.entityTags().stream().anyMatch(tag -> tag.startsWith(SCALE_TAG)));

		// Three spikes of 25 kill it; the explosion follows and every display is gone.
		game.tick(529);
		// Sixty health needs three hits of 25: two leave 10 and the third kills. With 70 ticks
		// already counted, 70 + 529 = 599 ticks after the wave ends the cooldown still holds, and
		// one more tick ends it at 600.
		assertEquals(3, spikes());
		assertTrue(zombie.isRemoved());
		assertEquals(0, game.displays());
		assertTrue(cooling());
		game.tick(1);
		assertFalse(cooling());
	}

	@Test
	void eightSpikesAtMostAndASurvivorGetsItselfBack() {
		// Five hundred health outlasts the limit of eight spikes. The extra "keep" tag checks that
		// only the relic's own tags are removed.
		Zombie big = game.spawn(EntityType.ZOMBIE, 0, 0, 6, 500);
		big.addTag("keep");
		game.look(0, 1, 6);
		cast();
		game.tick(400);

		assertEquals(8, spikes());
		assertTrue(big.isAlive());
		assertEquals(150.0F, big.getHealth());
		assertEquals(Set.of("keep"), big.entityTags());
		assertFalse(big.isNoGravity());
		assertFalse(big.isNoAi());
		// The expected box height of 1.95 checks that the shrink has been undone.
		assertEquals(1.95, big.getBoundingBox().maxY - big.getBoundingBox().minY, 1.0E-4);
		assertEquals(0, game.displays());
	}

	@Test
	void aWaveStoppedByAWallOrRunningOutDoesNoHarmButCoolsDown() {
		Zombie zombie = game.spawn(EntityType.ZOMBIE, 0, 0, 6, 60);
		// The wall block at z 3 sits on the eye-height look ray to the zombie at z 6, so the wave
		// stops before it.
		game.wall(0, 1, 3);
		game.look(0, 1.62, 6);
		assertEquals(InteractionResult.SUCCESS, cast());
		ticksUntilCooldown();
		assertUnharmed(zombie);
		// The cooldown still holds 599 ticks after it appears and is gone at 600, the same as
		// after a kill.
		game.tick(599);
		assertTrue(cooling());
		game.tick(1);
		assertFalse(cooling());

		// Without the wall, a zombie just beyond the 20-block reach.
		game.level.setBlockAndUpdate(new BlockPos(0, 1, 3), Blocks.AIR.defaultBlockState());
		// 21 blocks lies beyond the 20-block reach. The wave still flies, shown by its 5 displays
		// 15 ticks in, but it reaches nothing.
		zombie.setPos(0, 0, 21);
		assertEquals(InteractionResult.SUCCESS, cast());
		game.tick(15);
		assertEquals(5, game.displays());
		ticksUntilCooldown();
		assertUnharmed(zombie);
		game.tick(599);
		assertTrue(cooling());
	}

	@Test
	void spectatorsASecondCastInFlightAndACooldownAreRefused() {
		game.look(0, 1.62, 10);
		game.player.setGameMode(GameType.SPECTATOR);
		// A spectator's use is refused before any wave starts, so no displays appear and no
		// cooldown begins.
		assertEquals(InteractionResult.FAIL, cast());
		game.tick(25);
		assertEquals(0, game.displays());
		assertFalse(cooling());

		game.player.setGameMode(GameType.SURVIVAL);
		assertEquals(InteractionResult.SUCCESS, cast());
		// The second cast comes while the first wave flies. The display count stays at the first
		// wave's 5, so the refused cast added none.
		assertEquals(InteractionResult.FAIL, cast());
		assertEquals(5, game.displays());
		ticksUntilCooldown();
		// After the wave ends, the cooldown refuses the next cast, and the old displays are gone.
		assertEquals(InteractionResult.FAIL, cast());
		assertEquals(0, game.displays());
	}

	@Test
	void findTargetReturnsTheNearestLivingEntityOnTheLookRay() {
		Zombie far = game.spawn(EntityType.ZOMBIE, 0, 0, 12, 20);
		Zombie near = game.spawn(EntityType.ZOMBIE, 0, 0, 6, 20);
		// This zombie stands 1.2 blocks to the side of the ray, so it is not picked even though it
		// is the nearest.
		game.spawn(EntityType.ZOMBIE, 1.2, 0, 3, 20);
		game.look(0, 1.62, 10);
		assertSame(near, ExecutionManager.findTarget(game.player));
		near.discard();
		assertSame(far, ExecutionManager.findTarget(game.player));
	}

	@Test
	void findTargetSkipsWallsRangeExecutionsArmorStandsAndSpectators() {
		// The armor stand at z 2 and the spectator at z 3 both stand on the ray in front of the
		// zombie, yet the zombie is still the one found.
		game.spawn(EntityType.ARMOR_STAND, 0, 0, 2, 20);
		ServerPlayer ghost = new ServerPlayer(game.level, "Ghost");
		ghost.setPos(0, 0, 3);
		ghost.setGameMode(GameType.SPECTATOR);
		game.level.addFreshEntity(ghost);
		Zombie zombie = game.spawn(EntityType.ZOMBIE, 0, 0, 6, 20);
		game.look(0, 1.62, 6);
		assertSame(zombie, ExecutionManager.findTarget(game.player));
		// A block at z 4, between the player and the zombie, hides it.
		game.wall(0, 1, 4);
		assertNull(ExecutionManager.findTarget(game.player));

		// Along -z the ray reaches 20 blocks: the zombie at 21 is not found, and the one moved to
		// 19.5 is.
		Zombie distant = game.spawn(EntityType.ZOMBIE, 0, 0, -21, 20);
		game.look(0, 1.62, -10);
		assertNull(ExecutionManager.findTarget(game.player));
		distant.setPos(0, 0, -19.5);
		assertSame(distant, ExecutionManager.findTarget(game.player));

		Zombie victim = game.spawn(EntityType.ZOMBIE, 4, 0, 0, 60);
		Zombie behind = game.spawn(EntityType.ZOMBIE, 8, 0, 0, 60);
		game.look(10, 1.62, 0);
		assertSame(victim, ExecutionManager.findTarget(game.player));
		// Once the victim carries the executing tag, the same ray finds the zombie behind it.
		cast();
		ticksUntilCooldown();
		assertTrue(victim.entityTags().contains(ExecutionManager.EXECUTING_TAG));
		assertSame(behind, ExecutionManager.findTarget(game.player));
	}

	private InteractionResult cast() {
		return game.use(RelicsOfDamnation.CEMETERY_SCEPTER);
	}

	private boolean cooling() {
		return game.player.getCooldowns().isOnCooldown(new ItemStack(RelicsOfDamnation.CEMETERY_SCEPTER));
	}

	/**
	 * Ticks until the wave has ended, which sets the cooldown.
	 */
	private void ticksUntilCooldown() {
		// Fails the test if 25 ticks pass without a cooldown, so a wave that never ends cannot
		// loop forever.
		for (int ticks = 0; !cooling(); ticks++) {
			assertTrue(ticks < 25, "the wave never ended");
			game.tick(1);
		}
	}

	/**
	 * Counts how often the spike impact sound played; a sound never played counts as 0.
	 */
	private int spikes() {
		return game.level.playedSounds().getOrDefault(RelicsOfDamnation.SPIKE_IMPACT.location().toString(), 0);
	}

	/**
	 * Checks every trace a hit or a capture would leave: health, tags, gravity, AI, displays and
	 * messages.
	 */
	private void assertUnharmed(Zombie zombie) {
		assertEquals(60.0F, zombie.getHealth());
		assertEquals(Set.of(), zombie.entityTags());
		assertFalse(zombie.isNoGravity() || zombie.isNoAi());
		assertEquals(0, game.displays());
		assertEquals(List.of(), game.player.receivedMessages());
	}
}
