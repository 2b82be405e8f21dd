// Stand-in for Jade's snownee.jade.api.IEntityComponentProvider: only what this project calls.
package snownee.jade.api;

public interface IEntityComponentProvider {
    net.minecraft.resources.Identifier getUid();
    void appendTooltip(ITooltip tooltip, EntityAccessor accessor, snownee.jade.api.config.IPluginConfig config);
}
