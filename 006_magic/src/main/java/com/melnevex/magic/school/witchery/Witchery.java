package com.melnevex.magic.school.witchery;

import com.melnevex.core.condition.ConditionEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

/**
 * Witchery entry point: registers its content, conditions, player state, remedies, kettles,
 * bloom, poppets, witch-bottle listener, the bitterbark drop and its game tests.
 */
public final class Witchery {

    /** Chance for a player-broken log to also drop bitterbark; mangrove logs use the higher chance. */
    public static final float BITTERBARK_CHANCE = 0.04F;
    public static final float MANGROVE_CHANCE = 0.15F;

    public static void register(IEventBus modBus) {
        WitcheryContent.register(modBus);
        WitcheryConditions.register(modBus);
        WitchState.register(modBus);
        Remedies.register(modBus);
        Kettles.register();
        Bloom.register();
        Poppets.register();
        // Only the Applied condition event is routed to the witch bottles.
        NeoForge.EVENT_BUS.addListener(ConditionEvent.Applied.class, WitchBottles::onApplied);
        NeoForge.EVENT_BUS.addListener(Witchery::bitterbark);
        WitcheryGameTests.install(modBus);
    }

    /** Adds a bitterbark drop, by chance, to logs broken by a player. */
    private static void bitterbark(BlockDropsEvent event) {
        BlockState state = event.getState();
        // Only players qualify, so logs broken by explosions, mobs or machines never drop
        // bitterbark.
        if (!(event.getBreaker() instanceof Player)) return;
        if (!state.is(BlockTags.LOGS)) return;
        boolean mangrove = state.is(Blocks.MANGROVE_LOG)
            || state.is(Blocks.MANGROVE_WOOD)
            || state.is(Blocks.STRIPPED_MANGROVE_LOG)
            || state.is(Blocks.STRIPPED_MANGROVE_WOOD);
        float chance = mangrove ? MANGROVE_CHANCE : BITTERBARK_CHANCE;
        // nextFloat is in [0, 1), so a roll below the chance adds the drop: 4 in 100 logs, 15 in
        // 100 mangrove.
        if (event.getLevel().getRandom().nextFloat() >= chance) return;
        BlockPos pos = event.getPos();
        // The extra item spawns at the block's centre, added to the event's drops like the log
        // itself.
        event.getDrops().add(new ItemEntity(event.getLevel(),
            pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
            new ItemStack(WitcheryContent.BITTERBARK.get())));
    }

    private Witchery() { }
}
