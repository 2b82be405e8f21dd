/*
 * Drives Brigadier's dispatcher and the serialization codecs through a small Entry record.
 * Commands must run, redirects must reach their target, and each kind of bad input must surface
 * its own syntax error text. An Entry must round-trip through JSON and through a byte buffer, with
 * optional fields filling in their defaults.
 */
package com.melnevex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import io.netty.buffer.Unpooled;
import java.util.List;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import org.junit.jupiter.api.Test;

/** The command parser and the codecs the mods rely on: faults give their errors, values survive a round trip. */
class StandInLibrariesTest {
    record Entry(String name, int level, List<String> tags) {
        /**
         * name is required. level must lie in 1 to 10 and falls back to 1 when absent, and tags
         * falls back to an empty list, so {"name":"gear"} parses as Entry("gear", 1, []).
         */
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("name").forGetter(Entry::name),
                Codec.intRange(1, 10).optionalFieldOf("level", 1).forGetter(Entry::level),
                Codec.STRING.listOf().optionalFieldOf("tags", List.of()).forGetter(Entry::tags)
        ).apply(i, Entry::new));

        /**
         * The byte form writes name, then level as a variable-length int, then tags as a list
         * capped at 8 entries, and reads them back in that same order.
         */
        static final StreamCodec<FriendlyByteBuf, Entry> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Entry::name, ByteBufCodecs.VAR_INT, Entry::level,
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(8)), Entry::tags, Entry::new);
    }

    private static LiteralArgumentBuilder<String> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /**
     * Runs the line as the "player" source and returns the message of the CommandSyntaxException
     * it must throw; the test fails if none is thrown.
     */
    private static String error(CommandDispatcher<String> dispatcher, String line) {
        return assertThrows(CommandSyntaxException.class, () -> dispatcher.execute(line, "player")).getMessage();
    }

    @Test
    void commandsRunAndFaultsGiveTheirSyntaxErrors() throws CommandSyntaxException {
        CommandDispatcher<String> dispatcher = new CommandDispatcher<>();
        CommandNode<String> team = dispatcher.register(literal("team")
                .then(literal("join").then(RequiredArgumentBuilder.<String, Integer>argument("size", IntegerArgumentType.integer(1, 10))
                        .executes(c -> IntegerArgumentType.getInteger(c, "size"))))
                .then(literal("say").then(RequiredArgumentBuilder.<String, String>argument("text", StringArgumentType.greedyString())
                        .executes(c -> StringArgumentType.getString(c, "text").length()))));
        // t redirects to the team node, so "t join 7" reaches team's children and returns the
        // size, 7. "team say" returns the length of its greedy text, so "two words" gives 9.
        dispatcher.register(literal("t").redirect(team));
        dispatcher.register(literal("secret").requires(source -> !source.equals("player")).executes(c -> 1));

        assertEquals(7, dispatcher.execute("t join 7", "player"));
        assertEquals(9, dispatcher.execute("team say two words", "player"));
        assertTrue(error(dispatcher, "nope").startsWith("Unknown or incomplete command"));
        // secret is hidden from the "player" source by its requires check, so it fails with the
        // same unknown-command message as a name that does not exist, as does join without its
        // size.
        assertTrue(error(dispatcher, "secret").startsWith("Unknown or incomplete command"));
        assertTrue(error(dispatcher, "team join").startsWith("Unknown or incomplete command"));
        assertTrue(error(dispatcher, "team join 11").startsWith("Integer must not be more than 10, found 11"));
        assertTrue(error(dispatcher, "team join x").startsWith("Expected integer"));
    }

    @Test
    void recordCodecRoundTripsAndRejectsBadInput() {
        Entry entry = new Entry("iron", 4, List.of("metal", "plate"));
        JsonElement json = Entry.CODEC.encodeStart(JsonOps.INSTANCE, entry).getOrThrow();
        assertEquals(entry, Entry.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow());

        JsonElement bare = JsonParser.parseString("{\"name\":\"gear\"}");
        assertEquals(new Entry("gear", 1, List.of()), Entry.CODEC.parse(JsonOps.INSTANCE, bare).getOrThrow());
        assertTrue(Entry.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("{\"level\":2}")).error().isPresent());
        assertTrue(Entry.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("{\"name\":\"x\",\"level\":99}")).isError());

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        Entry.STREAM_CODEC.encode(buf, entry);
        assertEquals(entry, Entry.STREAM_CODEC.decode(buf));
        // No bytes left over means the decoder read exactly what the encoder wrote.
        assertEquals(0, buf.readableBytes());
    }
}
