// Stand-in for Minecraft's net.minecraft.commands.synchronization.SuggestionProviders: only what this project calls.
package net.minecraft.commands.synchronization;

import com.mojang.brigadier.suggestion.SuggestionProvider;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Shared suggestion providers for command arguments. */
public class SuggestionProviders {
    /** The ids of the registered entity types. */
    public static final SuggestionProvider<SharedSuggestionProvider> SUMMONABLE_ENTITIES = (context, builder) ->
            SharedSuggestionProvider.suggest(BuiltInRegistries.ENTITY_TYPE.keySet().stream().map(Identifier::toString), builder);

    @SuppressWarnings("unchecked")
    public static <S extends SharedSuggestionProvider> SuggestionProvider<S> cast(
            SuggestionProvider<SharedSuggestionProvider> provider) {
        return (SuggestionProvider<S>) (SuggestionProvider<?>) provider;
    }
}
