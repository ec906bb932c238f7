/*
 * Plays the War relic. A use with valid targets in reach succeeds, puts the relic on a 400-tick
 * cooldown and raises 28 display entities per target. Each target then goes through the phases
 * domain and summon, where it is frozen with no AI, no gravity and no motion, and then cleanup. It
 * is struck for 100 on tick 161 and fully released by tick 169. The mixin accessors read each
 * target's phase and flags. The last test checks reach at its edges and its cap of the 15 nearest
 * targets.
 */
package dalratra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

class WarTest {
	private final TestGame game = new TestGame();

	@AfterEach
	void stop() {
		game.stop();
	}

	@Test
	void ritualFreezesRingsStrikesAndReleasesTargetsInReach() {
		Zombie near = game.spawn(EntityType.ZOMBIE, 5, 0, 0, 150);
		Zombie other = game.spawn(EntityType.ZOMBIE, -4, 0, 6, 150);
		// near is moving when the ritual starts, to check that its motion is held while frozen and
		// then given back.
		near.setDeltaMovement(new Vec3(0.3, 0, 0));

		assertEquals(InteractionResult.SUCCESS, game.use(RelicsOfDamnation.WAR));
		assertTrue(game.player.getCooldowns().isOnCooldown(new ItemStack(RelicsOfDamnation.WAR)));
		// Displays are raised at once on use: 2 targets × 28 = 56.
		assertEquals(2 * 28, game.displays());
		game.tick(1);
		// One tick in, the phase is domain and the target is active but not yet struck.
		assertState(near, "domain", true, false);
		game.tick(39);
		// By tick 40 the phase is summon and the target is frozen, with its motion zeroed.
		assertState(near, "summon", true, false);
		assertTrue(near.isNoAi() && near.isNoGravity());
		assertEquals(0, near.getDeltaMovement().length());
		game.tick(120);
		// At tick 160 there is still no damage; the strike lands on tick 161 and takes 100 from
		// each target (150 to 50).
		assertEquals(150, near.getHealth());
		game.tick(1);
		assertEquals(50, near.getHealth());
		assertEquals(50, other.getHealth());
		assertState(near, "cleanup", true, true);
		// Cleanup takes 8 more ticks and ends on tick 169.
		game.tick(8);

		assertEquals(0, game.displays());
		for (Zombie zombie : List.of(near, other)) {
			assertFalse(((WarRitualAccess) zombie).relicsOfDamnation$isWarActive());
			assertTrue(((WarRitualAccess) zombie).relicsOfDamnation$isWarRemoved());
			assertFalse(zombie.isNoAi() || zombie.isNoGravity());
			assertTrue(zombie.entityTags().isEmpty(), zombie.entityTags().toString());
		}
		// The motion held at the freeze, 0.3 along x, is restored.
		assertEquals(0.3, near.getDeltaMovement().x);
		// Refused because the 400-tick cooldown is still running after 169 ticks, though near is
		// still in reach.
		assertEquals(InteractionResult.FAIL, game.use(RelicsOfDamnation.WAR));
	}

	@Test
	void aTargetFrozenByAnEarlierRitualGetsItsAiAndGravityBackFromALaterOne() {
		// shared at x = 14 is within 15 of both casters, at 0 and at 28, so both rituals take it.
		Zombie shared = game.spawn(EntityType.ZOMBIE, 14, 0, 0, 500);
		ServerPlayer second = new ServerPlayer(game.level, "Second");
		second.setPos(28, 0, 0);
		game.level.addFreshEntity(second);

		game.use(RelicsOfDamnation.WAR);
		game.tick(40);
		assertTrue(shared.isNoAi() && shared.isNoGravity());
		second.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(RelicsOfDamnation.WAR));
		assertEquals(InteractionResult.SUCCESS, second.getMainHandItem().use(game.level, second, InteractionHand.MAIN_HAND));
		// The second ritual starts on tick 40, so its strike lands on tick 201 and its cleanup
		// ends by tick 209, inside the 210 ticks run.
		game.tick(170);

		// Struck once by each ritual: 500 - 100 - 100 = 300.
		assertEquals(300, shared.getHealth());
		// The first ritual froze it, yet AI and gravity are back once the second one ends.
		assertFalse(shared.isNoAi() || shared.isNoGravity());
	}

	@Test
	void reachIsA15By10CylinderOfTheNearest15WithoutArmorStandsOrSpectators() {
		ServerPlayer watcher = new ServerPlayer(game.level, "Watcher");
		watcher.setGameMode(GameType.SPECTATOR);
		watcher.setPos(0, 0, 2);
		game.level.addFreshEntity(watcher);
		// Each of these is just outside reach: a spectator, an armor stand, (11, 11) at about
		// 15.56 across the ground, 10.5 below, and 15.5 out.
		List<LivingEntity> outside = List.of(watcher, game.spawn(EntityType.ARMOR_STAND, 2, 0, 0, 20),
				game.spawn(EntityType.ZOMBIE, 11, 0, 11, 1000), game.spawn(EntityType.ZOMBIE, 0, -10.5, 3, 1000),
				game.spawn(EntityType.ZOMBIE, 15.5, 0, 0, 1000));

		// Nothing valid in reach: refused, and the War stays ready.
		assertEquals(InteractionResult.FAIL, game.use(RelicsOfDamnation.WAR));
		assertFalse(game.player.getCooldowns().isOnCooldown(new ItemStack(RelicsOfDamnation.WAR)));
		assertEquals(0, game.displays());

		// Exactly 15 across is still in reach, and so is 9.5 up.
		Zombie edge = game.spawn(EntityType.ZOMBIE, 15, 0, 0, 1000);
		Zombie above = game.spawn(EntityType.ZOMBIE, 0, 9.5, 1, 1000);
		assertEquals(InteractionResult.SUCCESS, game.use(RelicsOfDamnation.WAR));
		game.tick(1);
		assertTrue(active(edge) && active(above));
		outside.forEach(entity -> assertFalse(active(entity), entity.getScoreboardName()));

		// The cooldown lasts 400 ticks; then 17 valid in reach: only the 15 nearest are taken.
		game.tick(398);
		// 399 ticks after the cast, the relic is still on cooldown.
		assertEquals(InteractionResult.FAIL, game.use(RelicsOfDamnation.WAR));
		List<Zombie> row = new ArrayList<>();
		for (int i = 1; i <= 15; i++) {
			// Zombies at x = -0.9 to -13.5; with above and edge, that makes 17 valid targets.
			row.add(game.spawn(EntityType.ZOMBIE, -0.9 * i, 0, 0, 1000));
		}
		game.tick(1);
		// At tick 400 the cooldown is over and the earlier ritual has long ended.
		assertEquals(InteractionResult.SUCCESS, game.use(RelicsOfDamnation.WAR));
		game.tick(1);
		// 15 targets × 28 displays = 420.
		assertEquals(15 * 28, game.displays());
		// The nearest 15 are row 1 to 14 (0.9 to 12.6) plus above, which is nearer than row 15
		// whether measured in 3D (about 9.55) or across the ground (1); row 15 at 13.5 and edge at
		// 15 are left out.
		assertTrue(active(above));
		assertTrue(row.subList(0, 14).stream().allMatch(WarTest::active));
		assertFalse(active(row.get(14)));
		assertFalse(active(edge));
	}

	private static boolean active(LivingEntity entity) {
		return ((WarRitualAccess) entity).relicsOfDamnation$isWarActive();
	}

	private static void assertState(LivingEntity entity, String phase, boolean active, boolean impact) {
		WarRitualAccess access = (WarRitualAccess) entity;
		assertEquals(phase, access.relicsOfDamnation$getWarPhase());
		assertEquals(active, access.relicsOfDamnation$isWarActive());
		assertEquals(impact, access.relicsOfDamnation$isWarImpact());
	}
}
