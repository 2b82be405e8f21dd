// Stand-in for Jade's snownee.jade.api.IWailaCommonRegistration: only what this project calls.
package snownee.jade.api;

public interface IWailaCommonRegistration {
    void registerBlockDataProvider(IServerDataProvider<BlockAccessor> provider, Class<? extends net.minecraft.world.level.block.entity.BlockEntity> blockEntityClass);
}
