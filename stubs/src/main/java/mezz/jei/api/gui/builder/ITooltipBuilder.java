// Stand-in for JEI's mezz.jei.api.gui.builder.ITooltipBuilder: only what this project calls.
package mezz.jei.api.gui.builder;

public interface ITooltipBuilder {
    void add(net.minecraft.network.chat.Component line);
}
