// Stand-in for Minecraft's net.minecraft.commands.SharedSuggestionProvider: only what this project calls.
package net.minecraft.commands;

public interface SharedSuggestionProvider {
    /** Offers each candidate that starts with what is typed so far (ignoring case). */
    static java.util.concurrent.CompletableFuture<com.mojang.brigadier.suggestion.Suggestions> suggest(
            java.util.stream.Stream<String> candidates, com.mojang.brigadier.suggestion.SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        // This stub only matches candidates that start with the typed text. Minecraft also matches
        // the typed text where it follows an underscore inside a candidate.
        candidates.filter(c -> c.toLowerCase(java.util.Locale.ROOT).startsWith(typed)).forEach(builder::suggest);
        return builder.buildFuture();
    }

    static java.util.concurrent.CompletableFuture<com.mojang.brigadier.suggestion.Suggestions> suggest(
            Iterable<String> candidates, com.mojang.brigadier.suggestion.SuggestionsBuilder builder) {
        return suggest(java.util.stream.StreamSupport.stream(candidates.spliterator(), false), builder);
    }

    static java.util.concurrent.CompletableFuture<com.mojang.brigadier.suggestion.Suggestions> suggest(
            String[] candidates, com.mojang.brigadier.suggestion.SuggestionsBuilder builder) {
        return suggest(java.util.Arrays.stream(candidates), builder);
    }
}
