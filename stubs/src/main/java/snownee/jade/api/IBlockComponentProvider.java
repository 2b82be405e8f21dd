// Stand-in for Jade's snownee.jade.api.IBlockComponentProvider: only what this project calls.
package snownee.jade.api;

public interface IBlockComponentProvider {
    net.minecraft.resources.Identifier getUid();
    void appendTooltip(ITooltip tooltip, BlockAccessor accessor, snownee.jade.api.config.IPluginConfig config);
}
