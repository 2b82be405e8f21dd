// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: only what this project calls.
package net.minecraft.client.gui.components;

/**
 * Takes no typing and draws nothing; setMaxLength, unlike Minecraft's, leaves a longer current
 * value uncut.
 */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private net.minecraft.network.chat.Component hint;

    public EditBox(net.minecraft.client.gui.Font font, int x, int y, int width, int height, net.minecraft.network.chat.Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value.length() > maxLength ? value.substring(0, maxLength) : value; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
    public void setHint(net.minecraft.network.chat.Component hint) { this.hint = hint; }

    @Override
    protected void extractWidgetRenderState(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { }
}
