// Stand-in for Minecraft's net.minecraft.network.chat.ChatType: only what this project calls.
package net.minecraft.network.chat;

public class ChatType {
    /** A chat type bound to its sender, and to whom it is sent. */
    public record Bound(net.minecraft.resources.ResourceKey<ChatType> type, Component name, java.util.Optional<Component> targetName) {
        public Bound withTargetName(Component target) {
            return new Bound(type, name, java.util.Optional.of(target));
        }

        /** The line as the chat type writes it: its translation of the sender, the target and the content. */
        public Component decorate(Component content) {
            // Builds the key from the type's id; Minecraft uses the registered chat type's
            // decoration.
            return Component.translatable("chat.type." + type.identifier().getNamespace() + "." + type.identifier().getPath(),
                    name, targetName.orElse(Component.empty()), content);
        }
    }

    public static Bound bind(net.minecraft.resources.ResourceKey<ChatType> type, net.minecraft.world.entity.Entity sender) {
        return new Bound(type, sender.getDisplayName(), java.util.Optional.empty());
    }
}
