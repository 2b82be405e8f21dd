// Stand-in for Minecraft's net.minecraft.world.level.block.BaseEntityBlock: only what this project calls.
package net.minecraft.world.level.block;

public abstract class BaseEntityBlock extends Block implements EntityBlock {
    protected BaseEntityBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected abstract com.mojang.serialization.MapCodec<? extends BaseEntityBlock> codec();

    /** The ticker when the asked-for type is the block's own, else none. */
    @SuppressWarnings("unchecked")
    protected static <E extends net.minecraft.world.level.block.entity.BlockEntity, A extends net.minecraft.world.level.block.entity.BlockEntity> net.minecraft.world.level.block.entity.BlockEntityTicker<A> createTickerHelper(net.minecraft.world.level.block.entity.BlockEntityType<A> type, net.minecraft.world.level.block.entity.BlockEntityType<E> mine, net.minecraft.world.level.block.entity.BlockEntityTicker<? super E> ticker) { return mine == type ? (net.minecraft.world.level.block.entity.BlockEntityTicker<A>) ticker : null; }
}
