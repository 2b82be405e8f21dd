// Stand-in for Jade's snownee.jade.api.IWailaClientRegistration: only what this project calls.
package snownee.jade.api;

public interface IWailaClientRegistration {
    void registerBlockComponent(IBlockComponentProvider provider, Class<? extends net.minecraft.world.level.block.Block> blockClass);
    void registerEntityComponent(IEntityComponentProvider provider, Class<? extends net.minecraft.world.entity.Entity> entityClass);
}
