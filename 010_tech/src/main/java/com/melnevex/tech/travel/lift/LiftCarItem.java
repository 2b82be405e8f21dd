/*
 * Hangs a car of this item's fixed LiftKind from the LiftHead block entity it is used on, and uses
 * up one item when the head accepts.
 */
package com.melnevex.tech.travel.lift;

import com.melnevex.core.tier.Tier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/** A car to hang: used on a lift head (pulley or balance head) it hangs a car of its kind there. */
public class LiftCarItem extends Item {

    private final LiftKind kind;

    public LiftCarItem(LiftKind kind, Tier tier, Item.Properties properties) {
        super(properties);
        this.kind = kind;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Blocks without a LiftHead pass, leaving the use to other handlers.
        if (!(context.getLevel().getBlockEntity(context.getClickedPos()) instanceof LiftHead head)) {
            return InteractionResult.PASS;
        }
        // The client only reports success; the server does the hanging.
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        // Null means the car was hung; anything else is the reason it was refused.
        Component refused = head.hang(level, kind);
        Player player = context.getPlayer();
        if (refused != null) {
            if (player != null) player.sendOverlayMessage(refused);
            return InteractionResult.FAIL;
        }
        // A null player, like a survival one, still uses up the item.
        if (player == null || !player.isCreative()) context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }
}
