package com.melnevex.magic.school.oneiromancy;

import com.melnevex.magic.MelneVexMagic;
import com.melnevex.magic.MagicContent;
import com.melnevex.magic.cast.SpellCaster;
import com.melnevex.magic.spell.Spell;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.MessageArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.OutgoingChatMessage;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jspecify.annotations.Nullable;

/**
 * Whispers: a private line of speech carried along a Thread spell from one mind to another.
 * The two {@link ChatType}s style the line differently on either end and show the target name
 * to the sender.
 */
public final class Whispers {

    /** Styles the line on the recipient's end. */
    public static final ResourceKey<ChatType> INCOMING = ResourceKey.create(Registries.CHAT_TYPE,
            id("whisper_incoming"));
    /** Styles the line on the caster's end, tagged with who the mind is trying to reach. */
    public static final ResourceKey<ChatType> OUTGOING = ResourceKey.create(Registries.CHAT_TYPE,
            id("whisper_outgoing"));

    /**
     * Minimum spacing between lines from one caster, in ticks (three seconds).
     */
    public static final int COOLDOWN_TICKS = 60;

    /**
     * The lines currently crossing a thread, keyed by the mind that cast them. A cast that
     * delivers is synchronous, so presence here means "the spell being cast is carrying this line,
     * deliver it there" and absence means "this is an ordinary cast". Entries never outlive the
     * cast that created them.
     */
    private static final Map<UUID, PlayerChatMessage> CARRYING = new HashMap<>();
    /** Server tick of each mind's last line, for {@link #COOLDOWN_TICKS}. */
    private static final Map<UUID, Integer> LAST = new HashMap<>();

    /**
     * Call once during mod setup; registering twice would add duplicate command and stop
     * listeners.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(Whispers::commands);
        // Forget carried lines and cooldowns once the server stops.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            CARRYING.clear();
            LAST.clear();
        });
    }

    private static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("melnevex")
                .then(Commands.literal("whisper")
                        .then(Commands.argument("target", EntityArgument.player())
                                .then(Commands.argument("message", MessageArgument.message())
                                        .executes(Whispers::whisperCommand))))
                .then(Commands.literal("mind")
                        .then(Commands.literal("open").executes(c -> mindCommand(c, false)))
                        .then(Commands.literal("closed").executes(c -> mindCommand(c, true)))));
    }

    private static int whisperCommand(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        ServerPlayer from = context.getSource().getPlayerOrException();
        ServerPlayer to = EntityArgument.getPlayer(context, "target");
        // Delivery happens in the callback, once the chat message has been resolved, not when this
        // method returns.
        MessageArgument.resolveChatMessage(context, "message", message -> whisper(from, to, message));
        return 1;
    }

    /** {@code /melnevex mind open|closed} — the key-free way to shut the door. */
    private static int mindCommand(CommandContext<CommandSourceStack> context,
                                   boolean closed) throws CommandSyntaxException {
        Threads.closeMind(context.getSource().getPlayerOrException(), closed);
        return 1;
    }

    /**
     * The {@code /melnevex whisper} path. Runs the whispering spell held in either hand instead of
     * delivering directly, so a line is only sent by a cast that actually happened.
     */
    public static boolean whisper(ServerPlayer from, ServerPlayer to, PlayerChatMessage message) {
        InteractionHand hand = handWithWhisper(from);
        if (hand == null) {
            from.sendOverlayMessage(Component.translatable("message.melnevex_magic.whisper.hold"));
            return false;
        }
        ItemStack stack = from.getItemInHand(hand);
        if (!send(from, to, stack.get(MagicContent.SPELL.get()), message)) {
            return false;
        }
        // Only a cast that actually ran spends its item: a scroll is used up, anything else cools down.
        if (stack.is(MagicContent.SPELL_SCROLL.get())) {
            if (!from.isCreative()) {
                stack.shrink(1);
            }
        } else {
            from.getCooldowns().addCooldown(stack, 10);
        }
        return true;
    }

    /**
     * Casts a whispering spell at {@code to} while carrying {@code message}. Refuses a spell that does
     * not whisper and a caster still within {@link #COOLDOWN_TICKS}; a failed cast does not advance
     * the cooldown.
     */
    public static boolean send(ServerPlayer from, ServerPlayer to, @Nullable Spell spell, PlayerChatMessage message) {
        if (spell == null || !isWhisper(spell)) {
            return false;
        }
        int now = from.level().getServer().getTickCount();
        Integer last = LAST.get(from.getUUID());
        if (last != null && now - last < COOLDOWN_TICKS) {
            // Rounds the remaining ticks up to whole seconds at 20 ticks each, so 25 ticks left
            // shows 2, and a caster never sees 0 while still blocked.
            int wait = (int) Math.ceil((COOLDOWN_TICKS - (now - last)) / 20.0);
            from.sendOverlayMessage(Component.translatable("message.melnevex_magic.whisper.wait", wait));
            return false;
        }
        // The line must be in place before the cast runs, since the spell reaches carry()
        // synchronously from inside SpellCaster.cast.
        CARRYING.put(from.getUUID(), message);
        try {
            boolean cast = SpellCaster.cast(from, spell, to, false);
            // The cooldown only advances on a cast that ran, so a refused or failed cast leaves
            // the caster free to try again at once.
            if (cast) {
                LAST.put(from.getUUID(), now);
            }
            return cast;
        } finally {
            CARRYING.remove(from.getUUID());
        }
    }

    /** Is this caster's cast currently a line crossing a thread? See {@link #CARRYING}. */
    static boolean carrying(ServerPlayer caster) {
        return CARRYING.containsKey(caster.getUUID());
    }

    /** Deliver the line {@code caster} is carrying to one reached mind. A no-op on an ordinary cast. */
    static void carry(ServerPlayer caster, ServerPlayer listener) {
        // remove rather than get: the first mind reached takes the line, and any later reach in
        // the same cast finds nothing and delivers nothing.
        PlayerChatMessage message = CARRYING.remove(caster.getUUID());
        if (message != null) {
            deliver(caster, listener, message);
        }
    }

    /** Deliver an already signed line from the caster to one mind, with both flanking chat types. */
    public static void deliver(ServerPlayer from, ServerPlayer to, PlayerChatMessage message) {
        // One signed object travels to both ends: the sender sees it tagged with the target's name,
        // the recipient reads it under the incoming style.
        OutgoingChatMessage tracked = OutgoingChatMessage.create(message);
        // Whether the sender's line must be filtered for this recipient; the sender's own copy is never filtered.
        boolean filtered = from.shouldFilterMessageTo(to);
        // A player without a connection cannot receive a packet; either end may be absent and the
        // other still gets its copy.
        if (from.connection != null) {
            from.sendChatMessage(tracked, false,
                    ChatType.bind(OUTGOING, from).withTargetName(to.getDisplayName()));
        }
        if (to.connection != null) {
            // The recipient's copy honours the filter decision, while the sender's copy above
            // always goes out unfiltered.
            to.sendChatMessage(tracked, filtered, ChatType.bind(INCOMING, from));
        }
        // The operator's record of the line.
        MelneVexMagic.LOGGER.info("[Whisper] {} -> {}: {}",
                from.getGameProfile().name(), to.getGameProfile().name(), message.signedContent());
        // A filtered line was not heard, so it leaves no words in the listener's dreams.
        Dreams.hear(to, from, filtered ? null : message.decoratedContent());
    }

    /**
     * Open the thread tuner: the minds in reach, what a cast costs, whether the caster's mind is closed,
     * and the mind last held.
     */
    static void openScreen(ServerPlayer from, Spell spell) {
        List<OneiroNetwork.Mind> minds = new ArrayList<>();
        for (ServerPlayer other : Threads.reachable(from)) {
            minds.add(new OneiroNetwork.Mind(other.getUUID(), other.getGameProfile().name(),
                    (int) Math.round(Math.sqrt(other.distanceToSqr(from))), Threads.trusted(from, other)));
            // Caps the list at 64 minds to bound the payload sent to the client.
            if (minds.size() >= 64) {
                break;
            }
        }
        DreamerState state = DreamerState.of(from);
        OneiroNetwork.send(from, new OneiroNetwork.WhisperMinds(
                minds, SpellCaster.cost(from, spell), state.closedMind(), state.held()));
        // The screen still opens with an empty list; the overlay message explains why nobody is
        // listed.
        if (minds.isEmpty()) {
            from.sendOverlayMessage(Threads.say("nobody", 256));
        }
    }

    public static boolean isWhisper(Spell spell) {
        return spell.form() == OneiroGlyphs.THREAD.get()
                && spell.steps().stream().anyMatch(s -> s.effect() == OneiroGlyphs.SEND.get());
    }

    /** The hand whose spell is a cast Thread that whispers. */
    static @Nullable InteractionHand handWithWhisper(ServerPlayer player) {
        for (InteractionHand hand : InteractionHand.values()) {
            Spell spell = player.getItemInHand(hand).get(MagicContent.SPELL.get());
            // Only spells triggered by an explicit cast count, and main hand is checked before off
            // hand, so the main hand wins when both qualify.
            if (spell != null && spell.trigger() == Spell.Trigger.CAST && Whispers.isWhisper(spell)) {
                return hand;
            }
        }
        return null;
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private Whispers() {}
}
