/*
 * Starts all four relics in one game: the scepter's coffin, War, Conquest's leap and Famine's
 * drain. It checks that each one is mid-session, then stops the server. It then checks that every
 * entity, including those no relic touched, is alive, carries no tags, has gravity and AI back and
 * does not glow, and that no display entities remain.
 */
package dalratra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;

class ServerStoppingTest {
	private final TestGame game = new TestGame();

	@AfterEach
	void stop() {
		game.stop();
	}

	@Test
	void stoppingTheServerEndsEverySessionOfAllFourRelics() {
		// The scepter's victim and the Conquest side stand beyond War's 15 blocks.
		Zombie victim = game.spawn(EntityType.ZOMBIE, 0, 0, 18, 500);
		// drained is Famine's target, struck is inside War's reach, and prey stands 10 blocks in
		// front of the leaper, who faces -Z at yaw 180.
		Zombie drained = game.spawn(EntityType.ZOMBIE, 6, 0, 0, 100);
		Zombie struck = game.spawn(EntityType.ZOMBIE, -5, 0, 5, 150);
		Zombie prey = game.spawn(EntityType.ZOMBIE, 0, 0, -35, 100);
		ServerPlayer leaper = new ServerPlayer(game.level, "Leaper");
		leaper.setPos(0, 0, -25);
		leaper.setYRot(180);
		game.level.addFreshEntity(leaper);

		game.look(0, 1, 18);
		assertEquals(InteractionResult.SUCCESS, game.use(RelicsOfDamnation.CEMETERY_SCEPTER));
		// 80 ticks let the scepter's execution get under way before the other relics start.
		game.tick(80);
		assertEquals(InteractionResult.SUCCESS, game.use(RelicsOfDamnation.WAR));
		leaper.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(RelicsOfDamnation.CONQUEST));
		assertEquals(InteractionResult.SUCCESS,
				leaper.getMainHandItem().use(game.level, leaper, InteractionHand.MAIN_HAND));
		// The leaper holds the use for one tick and then lets go.
		game.tick(1);
		leaper.releaseUsingItem();
		game.look(6, 1.62, 0);
		assertEquals(InteractionResult.SUCCESS, game.use(RelicsOfDamnation.FAMINE));
		// 24 ticks pass the 20 needed for Famine's first pulse, so drained has already lost
		// health.
		game.tick(24);

		// All four are running: shrunk in the coffin, frozen by War, drained with a glow, mid-leap.
		assertTrue(victim.entityTags().contains(ExecutionManager.EXECUTING_TAG));
		assertTrue(victim.entityTags().stream().anyMatch(tag -> tag.startsWith("relics_of_damnation.scale.")));
		assertTrue(struck.isNoAi() && struck.entityTags().contains(WarManager.TARGET_TAG));
		assertTrue(drained.hasGlowingTag() && drained.getHealth() < 100);
		assertTrue(leaper.isNoGravity() && leaper.entityTags().contains("rod_conquest_flight"));
		assertTrue(game.displays() > 0);

		// One tick is run after the stop, to check that no session comes back on the next tick.
		game.stop();
		game.tick(1);
		// prey and the caster are checked too; the entity's name labels any failure.
		for (LivingEntity entity : List.of(victim, drained, struck, prey, game.player, leaper)) {
			assertTrue(entity.isAlive());
			assertEquals(Set.of(), entity.entityTags(), entity.getScoreboardName());
			assertFalse(entity.isNoGravity(), entity.getScoreboardName());
			// Only a Mob has an AI flag, so the instanceof alone lets players pass.
			assertFalse(entity instanceof Mob mob && mob.isNoAi(), entity.getScoreboardName());
			assertFalse(entity.hasGlowingTag(), entity.getScoreboardName());
		}
		assertEquals(0, game.displays(), "displays left after the server stopped");
	}
}
