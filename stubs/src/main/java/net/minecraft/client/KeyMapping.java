// Stand-in for Minecraft's net.minecraft.client.KeyMapping: only what this project calls.
package net.minecraft.client;

public class KeyMapping {
    /** Whether the key event is this binding's key. */
    public boolean matches(net.minecraft.client.input.KeyEvent event) { return event.key() == defaultKey; }
    public record Category(net.minecraft.resources.Identifier id) {
        public static final Category MOVEMENT = new Category(net.minecraft.resources.Identifier.withDefaultNamespace("movement"));
        public static final Category GAMEPLAY = new Category(net.minecraft.resources.Identifier.withDefaultNamespace("gameplay"));
        public static final Category MISC = new Category(net.minecraft.resources.Identifier.withDefaultNamespace("misc"));
    }
    /**
     * Never set here, so isDown stays false; in Minecraft it is true while the key is held.
     */
    private boolean down;
    /** A key binding with a conflict context and an input type, as NeoForge adds them. */
    public KeyMapping(String name, net.neoforged.neoforge.client.settings.KeyConflictContext context,
            com.mojang.blaze3d.platform.InputConstants.Type type, int defaultKey, Category category) {
        this(name, defaultKey, category);
    }
    /** Whether the key is held now. */
    public boolean isDown() { return down; }
    private final String name;
    private final int defaultKey;
    private final Category category;
    private int clickCount;
    public KeyMapping(String name, int defaultKey, Category category) { this.name = name; this.defaultKey = defaultKey; this.category = category; }
    public boolean consumeClick() { if (clickCount == 0) return false; clickCount--; return true; }
    public void click() { clickCount++; }
    public net.minecraft.network.chat.Component getTranslatedKeyMessage() { return net.minecraft.network.chat.Component.literal(defaultKey >= 32 && defaultKey < 127 ? String.valueOf((char) defaultKey) : "key." + defaultKey); }
}
