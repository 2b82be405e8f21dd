// Stand-in for Minecraft's net.minecraft.world.item.BlockItem: only what this project calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    /** Puts the block where the context says, tells it who placed it, and uses up one of the stack. */
    public net.minecraft.world.InteractionResult place(net.minecraft.world.item.context.BlockPlaceContext context) { if (!context.canPlace()) return net.minecraft.world.InteractionResult.FAIL; net.minecraft.world.level.block.state.BlockState state = block.getStateForPlacement(context); if (state == null || !context.getLevel().setBlock(context.getClickedPos(), state, 11)) return net.minecraft.world.InteractionResult.FAIL; net.minecraft.world.level.block.state.BlockState placed = context.getLevel().getBlockState(context.getClickedPos()); if (placed.is(block)) block.setPlacedBy(context.getLevel(), context.getClickedPos(), placed, context.getPlayer(), context.getItemInHand()); context.getItemInHand().consume(1, context.getPlayer()); return net.minecraft.world.InteractionResult.SUCCESS; }
    /** Used on a block, it is placed as the context says. */
    @Override
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) { return place(new net.minecraft.world.item.context.BlockPlaceContext(context)); }
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() {
        return block;
    }
}
