package com.melnevex.magic.school.witchery;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A witchery brew: drunk (or, for the salve, brushed on) like any consumable, and on finishing
 * it does what {@link Brews#take} says its brew does.
 */
public class BrewItem extends Item {

    private final Brews.Brew brew;

    public BrewItem(Properties properties, Brews.Brew brew) {
        super(properties);
        this.brew = brew;
    }

    /**
     * The brew acts only on the server. On the client, only the usual finishing of the consumable
     * runs.
     */
    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // The brew acts before the consumable takes the stack and leaves the bottle.
        if (level instanceof ServerLevel server) Brews.take(brew, server, entity, stack);
        return super.finishUsingItem(stack, level, entity);
    }
}
