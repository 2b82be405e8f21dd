// Stand-in for Minecraft's net.minecraft.client.KeyMapping: only what this project calls.
package net.minecraft.client;

public class KeyMapping {
    public record Category(net.minecraft.resources.Identifier id) { }
    private final String name;
    private final int defaultKey;
    private final Category category;
    private int clickCount;
    public KeyMapping(String name, int defaultKey, Category category) { this.name = name; this.defaultKey = defaultKey; this.category = category; }
    public String getName() { return name; }
    public Category getCategory() { return category; }
    public boolean consumeClick() { if (clickCount == 0) return false; clickCount--; return true; }
    public void click() { clickCount++; }
    public net.minecraft.network.chat.Component getTranslatedKeyMessage() { return net.minecraft.network.chat.Component.literal(defaultKey >= 32 && defaultKey < 127 ? String.valueOf((char) defaultKey) : "key." + defaultKey); }
}
