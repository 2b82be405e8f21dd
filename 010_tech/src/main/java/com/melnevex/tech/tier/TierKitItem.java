package com.melnevex.tech.tier;

import com.melnevex.core.tier.Tier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/**
 * The kit that raises a placed machine to its tier. Used on a machine it applies one step
 * ({@link TierUpgrade#apply}); used while sneaking it climbs as far as the player's kits reach
 * ({@link TierUpgrade#applyAll}). The outcome is reported above the hotbar.
 */
public class TierKitItem extends Item {

    private final Tier tier;

    public TierKitItem(Tier tier, Item.Properties properties) {
        super(properties);
        this.tier = tier;
    }

    public Tier tier() {
        return tier;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The client only reports success; the upgrade itself runs on the server.
        if (!(context.getLevel() instanceof ServerLevel level)) {
            return InteractionResult.SUCCESS;
        }
        Player player = context.getPlayer();
        // Sneaking climbs through the player's kits without the held stack. Without a player only
        // the single-step path is taken.
        TierUpgrade.Outcome outcome = player != null && player.isShiftKeyDown()
                ? TierUpgrade.applyAll(level, context.getClickedPos(), player, context.getClickedFace())
                : TierUpgrade.apply(level, context.getClickedPos(), player, context.getClickedFace(),
                        context.getItemInHand());
        if (player != null) {
            // True shows the message above the hotbar, not in chat.
            player.displayClientMessage(outcome.message(), true);
        }
        // FAIL whenever nothing was upgraded.
        return outcome.upgraded() ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }
}
