package dalratra;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Single-use relic. Each use fires one death wave on the server; ExecutionManager decides whether
 * it may fly.
 */
public final class CemeteryScepterItem extends Item {
    public CemeteryScepterItem(Properties properties) {
        super(properties);
    }

    @Override
    public Component getName(ItemStack stack) {
        return Component.literal("Cemetery Scepter")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Spectators, a scepter on cooldown and a wave still in flight are refused by the manager.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            return ExecutionManager.fireDeathWave(serverPlayer, player.getItemInHand(hand))
                    ? InteractionResult.SUCCESS
                    : InteractionResult.FAIL;
        }
        return InteractionResult.SUCCESS;
    }
}
