// Stand-in for Minecraft's net.minecraft.commands.arguments.ResourceArgument: only what this project calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;

/** An argument naming an entry of one registry (e.g. an entity type), looked up as it is parsed. */
public class ResourceArgument<T> implements ArgumentType<Holder.Reference<T>> {
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_RESOURCE =
            new DynamicCommandExceptionType(id -> Component.literal("Can't find element '" + id + "'"));
    public static final DynamicCommandExceptionType ERROR_INVALID_RESOURCE =
            new DynamicCommandExceptionType(id -> Component.literal("Invalid resource name '" + id + "'"));

    private final net.minecraft.resources.ResourceKey<? extends Registry<T>> registryKey;

    /**
     * The build context is ignored, and entries are looked up in the built-in registries during
     * parsing. Minecraft resolves them through the context's registry lookup instead.
     */
    public ResourceArgument(CommandBuildContext context, net.minecraft.resources.ResourceKey<? extends Registry<T>> registryKey) {
        this.registryKey = registryKey;
    }

    public static <T> ResourceArgument<T> resource(CommandBuildContext context,
            net.minecraft.resources.ResourceKey<? extends Registry<T>> registryKey) {
        return new ResourceArgument<>(context, registryKey);
    }

    @SuppressWarnings("unchecked")
    public static <T> Holder.Reference<T> getResource(CommandContext<CommandSourceStack> context, String name,
            net.minecraft.resources.ResourceKey<? extends Registry<T>> registryKey) {
        // This stub does not check that the parsed entry belongs to registryKey. Minecraft throws
        // an invalid-type error when it does not.
        return (Holder.Reference<T>) context.getArgument(name, Holder.Reference.class);
    }

    public static Holder.Reference<EntityType<?>> getSummonableEntityType(CommandContext<CommandSourceStack> context,
            String name) {
        // This stub does not check whether the type can be summoned. Minecraft throws a
        // not-summonable error for such types.
        return getResource(context, name, Registries.ENTITY_TYPE);
    }

    private Registry<T> registry() {
        return BuiltInRegistries.lookup(registryKey);
    }

    @Override
    public Holder.Reference<T> parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        Identifier id = Identifier.tryParse(text);
        if (id == null) {
            reader.setCursor(start);
            throw ERROR_INVALID_RESOURCE.createWithContext(reader, text);
        }
        return registry().get(id).orElseThrow(() -> {
            reader.setCursor(start);
            return ERROR_UNKNOWN_RESOURCE.createWithContext(reader, id);
        });
    }
}
