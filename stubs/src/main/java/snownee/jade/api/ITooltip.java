// Stand-in for Jade's snownee.jade.api.ITooltip: only what this project calls.
package snownee.jade.api;

public interface ITooltip {
    void add(net.minecraft.network.chat.Component component);
}
