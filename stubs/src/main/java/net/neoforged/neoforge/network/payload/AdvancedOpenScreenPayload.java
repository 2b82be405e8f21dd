// Stand-in for NeoForge's net.neoforged.neoforge.network.payload.AdvancedOpenScreenPayload: only what this project calls.
package net.neoforged.neoforge.network.payload;

/** Tells the client to open a menu the server opened: its window id, type, title and the extra data its factory reads. */
public record AdvancedOpenScreenPayload(int windowId, net.minecraft.world.inventory.MenuType<?> menuType,
        net.minecraft.network.chat.Component name, byte[] additionalData)
        implements net.minecraft.network.protocol.common.custom.CustomPacketPayload {
    public static final Type<AdvancedOpenScreenPayload> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("neoforge", "advanced_open_screen"));

    @Override
    public Type<AdvancedOpenScreenPayload> type() {
        return TYPE;
    }
}
