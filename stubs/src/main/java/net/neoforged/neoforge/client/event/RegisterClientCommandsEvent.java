// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterClientCommandsEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class RegisterClientCommandsEvent extends net.neoforged.bus.api.Event {
    private final com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> dispatcher;

    public RegisterClientCommandsEvent(com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Makes a fresh dispatcher, whereas NeoForge hands listeners the client's command dispatcher.
     */
    public RegisterClientCommandsEvent() {
        this(new com.mojang.brigadier.CommandDispatcher<>());
    }

    public com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> getDispatcher() {
        return dispatcher;
    }
}
