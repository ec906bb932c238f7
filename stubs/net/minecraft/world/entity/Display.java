// Stand-in for Minecraft 1.21.11's Display entities, not the real game: they keep what is set on them.
package net.minecraft.world.entity;

import com.mojang.math.Transformation;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Brightness;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Display extends Entity {
	private Transformation transformation;
	private int transformationInterpolationDuration;
	private int posRotInterpolationDuration;
	private int glowColorOverride = -1;
	private Brightness brightnessOverride;
	private float viewRange = 1.0F;

	protected Display(EntityType<?> type, Level level) {
		super(type, level);
	}

	/**
	 * Defines no slots here, unlike the game, where each display property lives in synced entity
	 * data; these setters only store plain fields, and the game's interpolation on tick is absent.
	 */
	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
	}

	public void setTransformation(Transformation transformation) {
		this.transformation = transformation;
	}

	public void setTransformationInterpolationDuration(int ticks) {
		this.transformationInterpolationDuration = ticks;
	}

	public void setPosRotInterpolationDuration(int ticks) {
		this.posRotInterpolationDuration = ticks;
	}

	public void setGlowColorOverride(int color) {
		this.glowColorOverride = color;
	}

	public void setBrightnessOverride(Brightness brightness) {
		this.brightnessOverride = brightness;
	}

	public void setViewRange(float viewRange) {
		this.viewRange = viewRange;
	}

	public static class BlockDisplay extends Display {
		private BlockState blockState;

		public BlockDisplay(EntityType<?> type, Level level) {
			super(type, level);
		}

		public void setBlockState(BlockState blockState) {
			this.blockState = blockState;
		}
	}

	public static class ItemDisplay extends Display {
		private ItemStack itemStack = ItemStack.EMPTY;

		public ItemDisplay(EntityType<?> type, Level level) {
			super(type, level);
		}

		public void setItemStack(ItemStack itemStack) {
			this.itemStack = itemStack;
		}
	}
}
