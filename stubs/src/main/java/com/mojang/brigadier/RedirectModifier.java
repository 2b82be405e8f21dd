// Stand-in for Mojang's Brigadier library (com.mojang.brigadier): own code written from this project's calls.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;

/** Turns the source of a redirecting context into the sources the target runs with. */
@FunctionalInterface
public interface RedirectModifier<S> {
    Collection<S> apply(CommandContext<S> context) throws CommandSyntaxException;
}
