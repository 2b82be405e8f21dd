// Stand-in for Mojang's Brigadier library (com.mojang.brigadier): own code written from this project's calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;
/** The nameless top of a command tree; its children are the commands. */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        // Brigadier's root passes the source on as its redirect modifier; this stub leaves it
        // null.
        super(null, s -> true, null, null, false);
    }

    @Override public String getName() { return ""; }
    @Override public void parse(StringReader reader, CommandContextBuilder<S> contextBuilder) { }

    @Override protected String getSortedKey() { return ""; }
}
