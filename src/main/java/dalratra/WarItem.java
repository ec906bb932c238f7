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
 * Single-use relic. Each use starts one ritual strike on the server; WarManager decides whether
 * anything is in reach.
 */
public final class WarItem extends Item {
    public WarItem(Properties properties) {
        super(properties);
    }

    @Override
    public Component getName(ItemStack stack) {
        return Component.literal("War")
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The manager refuses spectators, a War on cooldown, a ritual already running and an
        // empty area.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            return WarManager.begin(serverPlayer, player.getItemInHand(hand))
                    ? InteractionResult.SUCCESS
                    : InteractionResult.FAIL;
        }
        return InteractionResult.SUCCESS;
    }
}
