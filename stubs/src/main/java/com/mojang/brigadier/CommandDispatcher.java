// Stand-in for Mojang's Brigadier library (com.mojang.brigadier): own code written from this project's calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Holds the command tree; parses a typed line against it and runs the command it reaches. */
public class CommandDispatcher<S> {
    public static final String ARGUMENT_SEPARATOR = " ";
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private final RootCommandNode<S> root;

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Adds a command (merged into an existing one of the same name) and returns its node. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source);
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /** Runs a parsed line; an unparsed rest or a node without a command is a syntax error. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getReader().canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            if (parse.getContext().getRange().isEmpty()) {
                throw BuiltInExceptions.DISPATCHER_UNKNOWN_COMMAND.createWithContext(parse.getReader());
            }
            throw BuiltInExceptions.DISPATCHER_UNKNOWN_ARGUMENT.createWithContext(parse.getReader());
        }
        String command = parse.getReader().getString();
        CommandContext<S> original = parse.getContext().build(command);
        List<CommandContext<S>> contexts = List.of(original);
        int result = 0;
        boolean found = false;
        boolean forked = false;
        while (!contexts.isEmpty()) {
            List<CommandContext<S>> next = new ArrayList<>();
            for (CommandContext<S> context : contexts) {
                CommandContext<S> child = context.getChild();
                if (child != null) {
                    forked |= context.isForked();
                    if (!child.hasNodes()) continue;
                    found = true;
                    RedirectModifier<S> modifier = context.getRedirectModifier();
                    if (modifier == null) {
                        next.add(child.copyFor(context.getSource()));
                    } else {
                        try {
                            for (S source : modifier.apply(context)) {
                                next.add(child.copyFor(source));
                            }
                        } catch (CommandSyntaxException e) {
                            if (!forked) throw e;
                        }
                    }
                } else if (context.getCommand() != null) {
                    found = true;
                    try {
                        result += context.getCommand().run(context);
                    } catch (CommandSyntaxException e) {
                        if (!forked) throw e;
                    }
                }
            }
            contexts = next;
        }
        if (!found) {
            StringReader at = new StringReader(command);
            at.setCursor(command.length());
            throw BuiltInExceptions.DISPATCHER_UNKNOWN_COMMAND.createWithContext(at);
        }
        return forked ? Math.max(result, 1) : result;
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        CommandContextBuilder<S> context = new CommandContextBuilder<>(this, source, root, command.getCursor());
        return parseNodes(root, command, context);
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader originalReader,
            CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int cursor = originalReader.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(originalReader)) {
            if (!child.canUse(source)) continue;
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(originalReader);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw BuiltInExceptions.DISPATCHER_EXPECTED_ARGUMENT_SEPARATOR.createWithContext(reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                reader.setCursor(cursor);
                continue;
            }
            context.withCommand(child.getCommand());
            if (reader.canRead(child.getRedirect() == null ? 2 : 1)) {
                reader.skip();
                if (child.getRedirect() != null) {
                    CommandContextBuilder<S> childContext =
                            new CommandContextBuilder<>(this, source, child.getRedirect(), reader.getCursor());
                    ParseResults<S> parse = parseNodes(child.getRedirect(), reader, childContext);
                    context.withChild(parse.getContext());
                    return new ParseResults<>(context, parse.getReader(), parse.getExceptions());
                }
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        if (potentials.isEmpty()) {
            return new ParseResults<>(contextSoFar, originalReader, errors);
        }
        ParseResults<S> best = potentials.getFirst();
        for (ParseResults<S> p : potentials) {
            if (better(p, best)) best = p;
        }
        return best;
    }

    /** Prefers a parse that read the whole line, then one without errors. */
    private boolean better(ParseResults<S> a, ParseResults<S> b) {
        if (!a.getReader().canRead() && b.getReader().canRead()) return true;
        if (a.getReader().canRead() && !b.getReader().canRead()) return false;
        return a.getExceptions().isEmpty() && !b.getExceptions().isEmpty();
    }

    /** The usage lines of a node's children that the source may use, e.g. "info" or "set <value>". */
    public String[] getAllUsage(CommandNode<S> node, S source, boolean restricted) {
        List<String> result = new ArrayList<>();
        usage(node, source, result, "", restricted);
        return result.toArray(new String[0]);
    }

    private void usage(CommandNode<S> node, S source, List<String> result, String prefix, boolean restricted) {
        if (restricted && !node.canUse(source)) return;
        if (node.getCommand() != null && !prefix.isEmpty()) result.add(prefix);
        if (node.getRedirect() != null) {
            String target = node.getRedirect() == root ? "..." : "-> " + node.getRedirect().getUsageText();
            result.add(prefix.isEmpty() ? node.getUsageText() + " " + target : prefix + " " + target);
            return;
        }
        for (CommandNode<S> child : node.getChildren()) {
            usage(child, source, result, prefix.isEmpty() ? child.getUsageText() : prefix + " " + child.getUsageText(),
                    restricted);
        }
    }

    /** The completions for the end of a parsed line, from the nodes that may follow what was read. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String full = parse.getReader().getString();
        CommandContextBuilder<S> context = parse.getContext().getLastChild();
        List<ParsedCommandNode<S>> nodes = context.getNodes();
        CommandNode<S> parent = nodes.isEmpty() ? context.getRootNode() : nodes.getLast().getNode();
        int start = nodes.isEmpty() ? context.getRange().getStart()
                : Math.min(full.length(), nodes.getLast().getRange().getEnd() + 1);
        if (!nodes.isEmpty() && nodes.getLast().getRange().getEnd() == full.length()) {
            // the last word is still being typed: complete it among its siblings
            parent = nodes.size() > 1 ? nodes.get(nodes.size() - 2).getNode() : context.getRootNode();
            start = nodes.getLast().getRange().getStart();
        }
        CommandContext<S> built = context.build(full);
        SuggestionsBuilder builder = new SuggestionsBuilder(full, start);
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(context.getSource())) continue;
            try {
                all.add(child.listSuggestions(built, builder.restart()).join());
            } catch (CommandSyntaxException e) {
                // a provider that fails offers nothing
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(full, all));
    }

    public Collection<String> getPath(CommandNode<S> target) {
        List<String> path = new ArrayList<>();
        if (findPath(root, target, path)) return path;
        return List.of();
    }

    private boolean findPath(CommandNode<S> node, CommandNode<S> target, List<String> path) {
        if (node == target) return true;
        for (CommandNode<S> child : node.getChildren()) {
            path.add(child.getName());
            if (findPath(child, target, path)) return true;
            path.removeLast();
        }
        return false;
    }
}
