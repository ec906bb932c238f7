package dalratra;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Held-use relic. Holding use locks onto the looked-at target; releasing turns the lock into the
 * leap.
 */
public final class ConquestItem extends Item {
    public ConquestItem(Properties properties) {
        super(properties);
    }

    @Override
    public Component getName(ItemStack stack) {
        return Component.literal("Conquest")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // ConquestManager does not check spectators, so they are refused here.
        if (player.isSpectator()) {
            return InteractionResult.FAIL;
        }
        // With no target or while cooling down the use does not start at all.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer
                && !ConquestManager.begin(serverPlayer, hand)) {
            return InteractionResult.FAIL;
        }
        player.startUsingItem(hand);
        return InteractionResult.SUCCESS;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        // One hour at 20 ticks per second, so the lock ends through releaseUsing.
        return 72_000;
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity user, int remainingTime) {
        // Letting go turns the lock into the leap on the server.
        if (!level.isClientSide() && user instanceof ServerPlayer serverPlayer) {
            ConquestManager.release(serverPlayer);
        }
        return true;
    }
}
