package dalratra;

import net.fabricmc.loader.impl.ModLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * A stand-in game with the mod loaded through fabric.mod.json: one server level, one player at the
 * origin looking toward +Z, and the client watching them. Tests play it as a player would.
 */
final class TestGame {
	final MinecraftServer server = new MinecraftServer();
	final ServerLevel level = server.overworld();
	final ServerPlayer player = new ServerPlayer(level, "Caster");
	final Minecraft client = new Minecraft();

	TestGame() {
		ModLoader.loadMods();
		level.addFreshEntity(player);
		client.level = new ClientLevel(level, player);
		client.player = new LocalPlayer(client.level, player);
	}

	<T extends LivingEntity> T spawn(EntityType<T> type, double x, double y, double z, float health) {
		T entity = type.create(level, EntitySpawnReason.COMMAND);
		entity.setPos(x, y, z);
		entity.setMaxHealth(health);
		entity.setHealth(health);
		level.addFreshEntity(entity);
		return entity;
	}

	void wall(int x, int y, int z) {
		level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState());
	}

	/**
	 * Turns the player on both sides to face the point, as the example's look does.
	 */
	void look(double x, double y, double z) {
		Vec3 toward = new Vec3(x, y, z).subtract(player.getEyePosition());
		float yaw = (float) Math.toDegrees(Math.atan2(-toward.x, toward.z));
		float pitch = (float) Math.toDegrees(-Math.atan2(toward.y, toward.horizontalDistance()));
		for (LivingEntity side : new LivingEntity[] {player, client.player}) {
			side.setYRot(yaw);
			side.setXRot(pitch);
		}
	}

	InteractionResult use(Item relic) {
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(relic));
		return player.getMainHandItem().use(level, player, InteractionHand.MAIN_HAND);
	}

	/**
	 * Game ticks: the server's, each followed by the client's.
	 */
	void tick(int ticks) {
		for (int i = 0; i < ticks; i++) {
			server.tickServer();
			client.tick();
		}
	}

	long displays() {
		return level.getAllEntities().stream().filter(entity -> entity instanceof Display).count();
	}

	/**
	 * Ends whatever the test left running, as the host does when it stops.
	 */
	void stop() {
		server.stopServer();
	}
}
