/*
 * Defines a held-use relic whose server-side right-click starts a FamineManager session and whose
 * release stops it. A right-click first hands the player and hand to the manager, then begins
 * vanilla item use on both sides, so the game keeps the item in use while the button is held. The
 * very long use duration means the player letting go is what ends a channel in practice.
 */
package dalratra;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public final class FamineItem extends Item {
    public FamineItem(Properties properties) {
        super(properties);
    }

    @Override
    public Component getName(ItemStack stack) {
        // The name is a fixed literal rather than a translation key, unlike the lore lines, so it
        // reads "Famine" in every language.
        return Component.literal("Famine")
                .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.BOLD);
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            TooltipDisplay display,
            Consumer<Component> tooltip,
            TooltipFlag flag
    ) {
        super.appendHoverText(stack, context, display, tooltip, flag);
        tooltip.accept(Component.translatable("item.relics-of-damnation-aojdsjwl.famine.lore.1")
                .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC));
        tooltip.accept(Component.translatable("item.relics-of-damnation-aojdsjwl.famine.lore.2")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Spectators get FAIL, so neither a manager session nor item use begins.
        if (player.isSpectator()) {
            return InteractionResult.FAIL;
        }
        // The session starts only on the logical server; the client still reaches startUsingItem
        // so both sides track the use state.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            FamineManager.begin(serverPlayer, hand);
        }
        player.startUsingItem(hand);
        return InteractionResult.SUCCESS;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        // 72,000 ticks is one hour at 20 ticks per second.
        return 72_000;
    }

    @Override
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int ticksRemaining) {
        super.onUseTick(level, user, stack, ticksRemaining);
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity user, int remainingTime) {
        // Stopping happens only server-side, mirroring where begin ran.
        if (!level.isClientSide() && user instanceof ServerPlayer serverPlayer) {
            FamineManager.stop(serverPlayer);
        }
        return true;
    }
}
