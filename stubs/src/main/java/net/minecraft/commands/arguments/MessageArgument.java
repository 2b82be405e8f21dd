// Stand-in for Minecraft's net.minecraft.commands.arguments.MessageArgument: only what this project calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.PlayerChatMessage;

/** A chat message argument: the rest of the line. */
public class MessageArgument implements ArgumentType<MessageArgument.Message> {
    /** The typed text of a message argument. */
    public record Message(String text) {
    }

    public static MessageArgument message() {
        return new MessageArgument();
    }

    /** Hands the typed message, as a chat message, to {@code action}. */
    public static void resolveChatMessage(CommandContext<CommandSourceStack> context, String name,
            Consumer<PlayerChatMessage> action) throws CommandSyntaxException {
        action.accept(PlayerChatMessage.system(context.getArgument(name, Message.class).text()));
    }

    @Override
    public Message parse(StringReader reader) {
        // Selectors in the text stay as typed; the game replaces them with the names they match.
        String text = reader.getRemaining();
        reader.setCursor(reader.getTotalLength());
        return new Message(text);
    }
}
