// Stand-in for Jade's snownee.jade.api.IServerDataProvider: only what this project calls.
package snownee.jade.api;

public interface IServerDataProvider<T> {
    net.minecraft.resources.Identifier getUid();
    void appendServerData(net.minecraft.nbt.CompoundTag data, T accessor);
}
