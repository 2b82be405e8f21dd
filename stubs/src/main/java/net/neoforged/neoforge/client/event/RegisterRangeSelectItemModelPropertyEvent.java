// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterRangeSelectItemModelPropertyEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class RegisterRangeSelectItemModelPropertyEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    private final java.util.Map<net.minecraft.resources.Identifier, com.mojang.serialization.MapCodec<? extends net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty>> properties = new java.util.LinkedHashMap<>();

    public RegisterRangeSelectItemModelPropertyEvent() { }

    /**
     * Only stores the codec; NeoForge registers it for item model loading.
     */
    public void register(net.minecraft.resources.Identifier id, com.mojang.serialization.MapCodec<? extends net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty> codec) { properties.put(id, codec); }
}
