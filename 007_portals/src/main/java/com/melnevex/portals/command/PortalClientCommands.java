/*
 * Registers client-side diagnostic commands under the root literal "hardhoofportals": "diag",
 * "clip", "preview" and "trace". Each leaf calls a static setter or query on a client service and
 * echoes the resulting state back to the command source. attach reuses a root node that already
 * exists and adds only the subcommands it lacks. A repeated or overlapping registration therefore
 * keeps the existing children instead of duplicating or replacing them. Every handler returns 1,
 * Brigadier's success count.
 */
package com.melnevex.portals.command;

import com.melnevex.portals.client.PortalClient;
import com.melnevex.portals.client.PortalCrossingTrace;
import com.melnevex.portals.client.PortalRenderDiagnostics;
import com.melnevex.portals.client.PortalViewEngine;
import com.mojang.brigadier.tree.CommandNode;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/// Client-only diagnostics commands.
public final class PortalClientCommands {
    private PortalClientCommands() {
    }

    public static void register(final RegisterClientCommandsEvent event) {
        // Hands the dispatcher from the client command event to attach, always under the same root
        // name.
        attach(event.getDispatcher(), "hardhoofportals");
    }

    private static void attach(
            final com.mojang.brigadier.CommandDispatcher<CommandSourceStack> dispatcher,
            final String name
    ) {
        // Looking the root up first lets this attach to a "hardhoofportals" node already in the
        // dispatcher instead of registering a second one.
        CommandNode<CommandSourceStack> root = dispatcher.getRoot().getChild(name);
        if (root == null) {
            root = dispatcher.register(Commands.literal(name));
        }
        // Each child is added only when absent, so running attach twice leaves the first set of
        // subcommands in place.
        if (root.getChild("diag") == null) {
            root.addChild(diag());
        }
        if (root.getChild("clip") == null) {
            root.addChild(clip());
        }
        if (root.getChild("preview") == null) {
            root.addChild(preview());
        }
        if (root.getChild("trace") == null) {
            root.addChild(trace());
        }
    }

    private static CommandNode<CommandSourceStack> diag() {
        // Bare "diag" prints the report, while "diag reset" clears the counters kept by
        // PortalRenderDiagnostics and confirms.
        return Commands.literal("diag")
                .executes(context -> report(context.getSource()))
                .then(Commands.literal("reset")
                        .executes(context -> {
                            PortalRenderDiagnostics.reset();
                            context.getSource().sendSuccess(
                                    () -> Component.literal("Portal render diagnostics cleared"),
                                    false
                            );
                            return 1;
                        })
                ).build();
    }

    private static CommandNode<CommandSourceStack> clip() {
        // "clip" has no executor of its own, so only "clip on" and "clip off" run; bare "clip" is
        // an incomplete command.
        return Commands.literal("clip")
                .then(Commands.literal("on")
                        .executes(context -> clip(context.getSource(), true))
                ).then(Commands.literal("off")
                        .executes(context -> clip(context.getSource(), false))
                ).build();
    }

    private static CommandNode<CommandSourceStack> preview() {
        // Bare "preview" toggles by passing the negation of the current previewEnabled value; "on"
        // and "off" set it explicitly.
        return Commands.literal("preview")
                .executes(context -> preview(context.getSource(), !PortalViewEngine.previewEnabled()))
                .then(Commands.literal("on")
                        .executes(context -> preview(context.getSource(), true))
                ).then(Commands.literal("off")
                        .executes(context -> preview(context.getSource(), false))
                ).build();
    }

    private static CommandNode<CommandSourceStack> trace() {
        // Same toggle pattern as preview, reading the current state from
        // PortalCrossingTrace.enabled.
        return Commands.literal("trace")
                .executes(context -> trace(context.getSource(), !PortalCrossingTrace.enabled()))
                .then(Commands.literal("on")
                        .executes(context -> trace(context.getSource(), true))
                ).then(Commands.literal("off")
                        .executes(context -> trace(context.getSource(), false))
                ).build();
    }

    private static int trace(final CommandSourceStack source, final boolean enabled) {
        PortalCrossingTrace.setEnabled(enabled);
        // The folder is read after setEnabled, so the message names the folder as it stands once
        // tracing has been switched.
        final String folder = PortalCrossingTrace.folder().toString();
        source.sendSuccess(() -> Component.literal(
                "Portal crossing trace " + (enabled ? "on" : "off")
                        + (enabled ? " - walk through a doorway; files go to " : " - files are in ")
                        + folder), false);
        return 1;
    }

    private static int clip(final CommandSourceStack source, final boolean enabled) {
        // The message reports the value returned by setObliqueClip rather than the requested flag,
        // so the player sees the state the engine actually kept.
        final boolean now = PortalViewEngine.setObliqueClip(enabled);
        source.sendSuccess(() -> Component.literal(
                "Portal doorway clip " + (now ? "on" : "off")
                        + (now ? "" : " - the destination view is now unclipped, so terrain outside the doorway is visible too")
        ), false);
        return 1;
    }

    private static int preview(final CommandSourceStack source, final boolean enabled) {
        // Unlike clip, this echoes the requested flag, because setPreview returns nothing that is
        // checked.
        PortalViewEngine.setPreview(enabled);
        source.sendSuccess(() -> Component.literal(
                "Portal texture preview " + (enabled ? "on" : "off")
                        + (enabled ? " - the window now shows the last portal view unfiltered" : "")
        ), false);
        return 1;
    }

    private static int report(final CommandSourceStack source) {
        // Passing false to sendSuccess keeps the feedback with this source and does not broadcast
        // it to other operators.
        source.sendSuccess(() -> Component.literal(PortalClient.diagnosticsReport()), false);
        return 1;
    }
}
