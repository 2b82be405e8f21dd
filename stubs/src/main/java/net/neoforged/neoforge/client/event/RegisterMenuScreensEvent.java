// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterMenuScreensEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class RegisterMenuScreensEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    @FunctionalInterface public interface ScreenConstructor<M extends net.minecraft.world.inventory.AbstractContainerMenu, U extends net.minecraft.client.gui.screens.Screen> { U create(M menu, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.network.chat.Component title); }
    /** Every screen registered, by its menu type (kept across the event's posts, as the client's registry is). */
    private static final java.util.Map<net.minecraft.world.inventory.MenuType<?>, ScreenConstructor<?, ?>> screens = new java.util.LinkedHashMap<>();
    /**
     * A repeated menu type replaces the earlier screen here, where NeoForge throws.
     */
    public <M extends net.minecraft.world.inventory.AbstractContainerMenu, U extends net.minecraft.client.gui.screens.Screen> void register(net.minecraft.world.inventory.MenuType<? extends M> type, ScreenConstructor<M, U> constructor) { screens.put(type, constructor); }
    public java.util.Map<net.minecraft.world.inventory.MenuType<?>, ScreenConstructor<?, ?>> screens() { return screens; }
    /** The screen registered for a menu type, or null. */
    public static ScreenConstructor<?, ?> screen(net.minecraft.world.inventory.MenuType<?> type) { return screens.get(type); }
}
