package com.melnevex.magic.school.witchery;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Progression;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Fire under a cauldron makes a kettle: right-click a cauldron (empty or water) with a
 * heat source under it and it becomes a kettle; a water cauldron's kettle starts filled
 * with water.
 *
 * <p>Heat is checked via {@link #heated}; the steep's heat and night gates are settled by
 * {@link com.melnevex.magic.school.witchery.KettleBlockEntity#canSteep}.
 */
public final class Kettles {

    static void register() {
        NeoForge.EVENT_BUS.addListener(Kettles::cauldronOverFire);
    }

    /**
     * Is there fire under {@code pos}? A lit campfire, fire, magma, or lava beneath.
     */
    public static boolean heated(BlockGetter level, BlockPos pos) {
        // Only the block directly below counts; a heat source further down or beside does not.
        BlockState below = level.getBlockState(pos.below());
        return CampfireBlock.isLitCampfire(below)
                || below.is(BlockTags.FIRE)
                || below.is(Blocks.MAGMA_BLOCK)
                || below.getFluidState().is(Fluids.LAVA);
    }

    /**
     * The conversion's full condition: an empty or water cauldron standing over fire.
     */
    public static boolean convertible(BlockGetter level, BlockPos pos, BlockState state) {
        // Other cauldrons, such as lava or powder snow ones, never convert.
        return (state.is(Blocks.CAULDRON) || state.is(Blocks.WATER_CAULDRON)) && heated(level, pos);
    }

    /** Whether the stack is a water bottle. */
    public static boolean waterBottle(ItemStack stack) {
        if (!stack.is(Items.POTION)) {
            return false;
        }
        PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
        return contents != null && contents.is(Potions.WATER);
    }

    private static void cauldronOverFire(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        BlockState state = level.getBlockState(pos);
        if (!convertible(level, pos, state)) {
            return;
        }
        // Sneaking with an empty hand leaves the cauldron alone.
        if (event.getEntity().isShiftKeyDown() && event.getItemStack().isEmpty()) {
            return;
        }
        // Cancelled on both sides so the client does not also run the vanilla cauldron
        // interaction; only the server converts.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (!(level instanceof ServerLevel server) || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        convert(server, pos, state);
        Progression.met(player, School.WITCHERY);
        player.sendOverlayMessage(Component.translatable("message.melnevex_magic.kettle.made"));
        // A held item is then used on the new kettle.
        if (server.getBlockEntity(pos) instanceof KettleBlockEntity kettle && !event.getItemStack().isEmpty()) {
            kettle.use(server, player, event.getItemStack());
        }
    }

    /** Replace the cauldron with a kettle; a water cauldron's kettle is filled with water. */
    public static void convert(ServerLevel level, BlockPos pos, BlockState cauldron) {
        boolean water = cauldron.is(Blocks.WATER_CAULDRON);
        level.setBlock(pos, WitcheryContent.KETTLE.get().defaultBlockState(), Block.UPDATE_ALL);
        // The kettle's entity exists only after setBlock, so filling must come after the block is
        // placed.
        if (water && level.getBlockEntity(pos) instanceof KettleBlockEntity kettle) {
            kettle.fill(Receipts.Base.WATER);
        }
        level.playSound(null, pos, SoundEvents.BREWING_STAND_BREW, SoundSource.BLOCKS, 0.6F, 1.2F);
    }

    private Kettles() {
    }
}
