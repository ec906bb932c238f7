/*
 * Drives the Conquest relic. A use starts a held lock on the aimed zombie, and releasing it makes
 * the player wait, leap in an arc and land on the target. The landing damages the target and
 * nearby living entities and leaves block displays that clear later. Timings are counted in ticks
 * from the release. The tests also cover refusals, a lock that follows the look to a new target, a
 * leap that follows a target moved in flight, and the session ending when the caster is removed.
 */
package dalratra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;

class ConquestTest {
	private final TestGame game = new TestGame();

	@AfterEach
	void stop() {
		game.stop();
	}

	/**
	 * Timeline from the release: still at z 0 after 20 ticks, above y 5 after 40, target untouched
	 * after 59, and landed at 60.
	 */
	@Test
	void releasedLockBracesLeapsAndLandsOnTheTarget() {
		// Three blocks under z 10, at x -2, 0 and 2, lie beneath the landing; three block displays
		// are expected after it.
		game.wall(0, -1, 10);
		game.wall(2, -1, 10);
		game.wall(-2, -1, 10);
		Zombie target = game.spawn(EntityType.ZOMBIE, 0, 0, 10, 200);
		Zombie beside = game.spawn(EntityType.ZOMBIE, 2, 0, 12, 100);
		game.look(0, 1, 10);

		assertEquals(InteractionResult.SUCCESS, game.use(RelicsOfDamnation.CONQUEST));
		game.tick(5);
		assertTrue(game.player.isUsingItem());
		game.player.releaseUsingItem();
		game.tick(20);
		assertEquals(0, game.player.getZ(), 0.01);
		game.tick(20);
		assertTrue(game.player.getY() > 5, "arc at mid-flight: " + game.player.position());
		game.tick(19);
		assertEquals(200, target.getHealth());
		game.tick(1);

		assertEquals(10, game.player.getZ(), 0.01);
		// On landing, the target drops from 200 to 120, and the zombie beside it drops from 100 to
		// 60 and is pushed away along +x and +z.
		assertEquals(120, target.getHealth());
		assertEquals(60, beside.getHealth());
		assertTrue(beside.getDeltaMovement().x > 0 && beside.getDeltaMovement().z > 0);
		assertEquals(3, game.level.getAllEntities().stream().filter(entity -> entity instanceof Display.BlockDisplay).count());
		// A use right after landing is refused, and 41 ticks later the displays are gone.
		assertEquals(InteractionResult.FAIL, game.use(RelicsOfDamnation.CONQUEST));
		game.tick(41);
		assertEquals(0, game.displays());
	}

	@Test
	void aCasterWhoLeavesDuringTheImpactEndsTheSession() {
		game.wall(0, -1, 10);
		Zombie target = game.spawn(EntityType.ZOMBIE, 0, 0, 10, 200);
		game.look(0, 1, 10);
		game.use(RelicsOfDamnation.CONQUEST);
		game.tick(1);
		game.player.releaseUsingItem();
		// 65 ticks after the release the landing has hit and its displays remain.
		game.tick(65);
		assertEquals(120, target.getHealth());
		assertTrue(game.displays() > 0);

		// Removing the caster ends the session, and one tick later every display is gone.
		game.player.discard();
		game.tick(1);
		assertEquals(0, game.displays());
	}

	@Test
	void refusedWithoutATargetInSightOrReachAndWhileCoolingDown() {
		// The zombie at z 45 is out of reach, and the one at x 5 is behind the wall block at x 2.
		Zombie far = game.spawn(EntityType.ZOMBIE, 0, 0, 45, 200);
		Zombie walled = game.spawn(EntityType.ZOMBIE, 5, 0, 0.5, 200);
		game.wall(2, 1, 0);
		game.look(0, 1, 45);
		assertEquals(InteractionResult.FAIL, game.use(RelicsOfDamnation.CONQUEST));
		game.look(5, 1, 0.5);
		assertEquals(InteractionResult.FAIL, game.use(RelicsOfDamnation.CONQUEST));
		// A refused use does not start using the item, and 80 ticks later neither zombie is hurt.
		assertFalse(game.player.isUsingItem());
		game.tick(80);
		assertEquals(200, far.getHealth());
		assertEquals(200, walled.getHealth());

		Zombie target = game.spawn(EntityType.ZOMBIE, 0, 0, 10, 200);
		game.look(0, 1, 10);
		game.use(RelicsOfDamnation.CONQUEST);
		game.tick(1);
		game.player.releaseUsingItem();
		game.tick(80);
		assertEquals(120, target.getHealth());
		game.look(0, 1, 20);
		game.spawn(EntityType.ZOMBIE, 0, 0, 20, 200);
		// Counting from the release, a use at 80 + 39 = 119 ticks is still refused and one at 120
		// is accepted.
		game.tick(39);
		assertEquals(InteractionResult.FAIL, game.use(RelicsOfDamnation.CONQUEST));
		game.tick(1);
		assertEquals(InteractionResult.SUCCESS, game.use(RelicsOfDamnation.CONQUEST));
	}

	@Test
	void lockFollowsTheLookToTheTargetTheLeapLandsOn() {
		Zombie first = game.spawn(EntityType.ZOMBIE, 0, 0, 10, 200);
		Zombie second = game.spawn(EntityType.ZOMBIE, 4, 0, 10, 200);
		game.look(0, 1, 10);
		game.use(RelicsOfDamnation.CONQUEST);
		game.tick(3);
		// Turning the look to the second zombie while holding moves the lock to it.
		game.look(4, 1, 10);
		game.tick(3);
		game.player.releaseUsingItem();
		game.tick(70);

		assertEquals(4, game.player.getX(), 0.01);
		assertEquals(120, second.getHealth());
		// The first zombie, 4 blocks from the landing, takes the 40 damage of a nearby hit
		// instead.
		assertEquals(160, first.getHealth());
	}

	@Test
	void leapHomesOnAMovingTargetAndHitsTheLivingWithin5() {
		Zombie target = game.spawn(EntityType.ZOMBIE, 4, 0, 10, 200);
		Zombie near = game.spawn(EntityType.ZOMBIE, 0, 0, 10, 200);
		Zombie far = game.spawn(EntityType.ZOMBIE, 4, 0, 24, 200);
		LivingEntity stand = game.spawn(EntityType.ARMOR_STAND, 5, 0, 15, 20);
		game.look(4, 1, 10);
		game.use(RelicsOfDamnation.CONQUEST);
		game.tick(3);
		game.player.releaseUsingItem();
		game.tick(40);
		// Forty ticks into the flight, the target moves to z 16 and the other zombie to z 13, 3
		// blocks from the target's new place.
		target.setPos(4, 0, 16);
		near.setPos(4, 0, 13);
		game.tick(40);

		// The player lands on the target's new place.
		assertEquals(4, game.player.getX(), 0.01);
		assertEquals(16, game.player.getZ(), 0.01);
		assertEquals(120, target.getHealth());
		assertEquals(160, near.getHealth());
		assertTrue(near.getDeltaMovement().z < 0);
		// The zombie at z 24 is 8 blocks from the target and the armor stand about 1.4 from it;
		// neither is hurt or moved.
		assertEquals(200, far.getHealth());
		assertEquals(0, far.getDeltaMovement().length());
		assertEquals(20, stand.getHealth());
		assertEquals(0, stand.getDeltaMovement().length());
	}
}
