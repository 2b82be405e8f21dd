// Stand-in for Minecraft's net.minecraft.world.item.BlockItem: only what this project calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    public net.minecraft.world.InteractionResult place(net.minecraft.world.item.context.BlockPlaceContext context) { net.minecraft.world.level.block.state.BlockState state = block.getStateForPlacement(context); if (state == null) return net.minecraft.world.InteractionResult.FAIL; context.getLevel().setBlock(context.getClickedPos(), state, 3); context.getItemInHand().shrink(1); return net.minecraft.world.InteractionResult.SUCCESS; }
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
