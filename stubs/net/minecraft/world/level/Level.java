// Stand-in for Minecraft 1.21.11's Level, not the real game: a list of entities and a map of block states.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;

public abstract class Level {
	private final List<Entity> entities = new ArrayList<>();
	private final Map<BlockPos, BlockState> blocks = new HashMap<>();
	private final DamageSources damageSources = new DamageSources();
	protected long gameTime;

	public abstract boolean isClientSide();

	public abstract Scoreboard getScoreboard();

	/**
	 * The entities this level holds that are not removed.
	 */
	public List<Entity> getAllEntities() {
		// Removed entities are pruned on every read, so each query here scans a flat list.
		entities.removeIf(Entity::isRemoved);
		return entities;
	}

	public boolean addFreshEntity(Entity entity) {
		return entities.add(entity);
	}

	public Entity getEntity(int id) {
		return getAllEntities().stream().filter(entity -> entity.getId() == id).findFirst().orElse(null);
	}

	/**
	 * Entities other than except whose box meets the given box.
	 */
	public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
		List<Entity> found = new ArrayList<>();
		for (Entity entity : getAllEntities()) {
			if (entity != except && entity.getBoundingBox().intersects(box) && predicate.test(entity)) {
				found.add(entity);
			}
		}
		return found;
	}

	public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> predicate) {
		List<T> found = new ArrayList<>();
		for (Entity entity : getAllEntities()) {
			T cast = test.tryCast(entity);
			if (cast != null && predicate.test(cast)) {
				found.add(cast);
			}
		}
		return found;
	}

	public BlockState getBlockState(BlockPos pos) {
		return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
	}

	/**
	 * This always stores the state and returns true, with no block updates; the game returns false
	 * when the state is unchanged.
	 */
	public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
		blocks.put(pos, state);
		return true;
	}

	/**
	 * Walks the segment block by block and stops where it first enters a solid block; a start
	 * inside one hits at once.
	 */
	public BlockHitResult clip(ClipContext context) {
		// Each solid block counts as a full cube, and the context's block and fluid modes are
		// unused; the game traces the blocks' real collision shapes.
		Vec3 from = context.getFrom();
		Vec3 delta = context.getTo().subtract(from);
		double[] start = {from.x, from.y, from.z};
		double[] step = {delta.x, delta.y, delta.z};
		int[] cell = {(int) Math.floor(from.x), (int) Math.floor(from.y), (int) Math.floor(from.z)};
		double[] next = new double[3];
		double[] span = new double[3];
		for (int axis = 0; axis < 3; axis++) {
			span[axis] = step[axis] == 0.0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(step[axis]);
			double edge = step[axis] > 0.0 ? cell[axis] + 1 - start[axis] : start[axis] - cell[axis];
			next[axis] = step[axis] == 0.0 ? Double.POSITIVE_INFINITY : edge * span[axis];
		}
		double t = 0.0;
		while (t <= 1.0) {
			if (getBlockState(new BlockPos(cell[0], cell[1], cell[2])).isSolid()) {
				return new BlockHitResult(from.add(delta.scale(t)), false);
			}
			int axis = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
			t = next[axis];
			next[axis] += span[axis];
			cell[axis] += step[axis] > 0.0 ? 1 : -1;
		}
		return new BlockHitResult(context.getTo(), true);
	}

	public long getGameTime() {
		return gameTime;
	}

	public DamageSources damageSources() {
		return damageSources;
	}
}
