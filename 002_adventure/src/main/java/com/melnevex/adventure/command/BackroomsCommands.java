/*
 * Moves the calling player into the backrooms dimension and back, keeping a return route in the
 * player's persistent data between the two moves. enter saves the player's dimension, position and
 * facing under RETURN_TAG, unless they are already inside, then teleports them to the block from
 * BackroomsChunkGenerator.spawnFeet. leave reads that route back through readReturn, which falls
 * back to the overworld respawn point, and deletes it only once the teleport has succeeded. The
 * whole command is limited to gamemaster-level sources.
 */
package com.melnevex.adventure.command;

import com.melnevex.adventure.dim.BackroomsChunkGenerator;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /backrooms} &mdash; teleports the player into the {@code
 * melnevex_adventure:backrooms} dimension (Backrooms Level 0), and back.
 *
 * <p>If the dimension is not loaded, the command reports that instead of teleporting.
 */
public final class BackroomsCommands {

    /** The {@code melnevex_adventure:backrooms} dimension. */
    public static final ResourceKey<Level> BACKROOMS = ResourceKey.create(Registries.DIMENSION,
            Identifier.fromNamespaceAndPath("melnevex_adventure", "backrooms"));

    /** Persistent-data key holding where the player entered the Backrooms from. */
    private static final String RETURN_TAG = "melnevex_adventure_backrooms_return";

    private static final Predicate<CommandSourceStack> GAMEMASTER_OR_ABOVE =
            source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);

    /** Registers {@code /backrooms} (and its {@code enter}/{@code leave}/{@code spawn} halves). */
    public static void register(RegisterCommandsEvent event) {
        // The bare command, enter and spawn all run the same enter method; only leave differs.
        event.getDispatcher().register(Commands.literal("backrooms")
                .requires(GAMEMASTER_OR_ABOVE)
                .executes(BackroomsCommands::enter)
                .then(Commands.literal("enter").executes(BackroomsCommands::enter))
                .then(Commands.literal("leave").executes(BackroomsCommands::leave))
                .then(Commands.literal("spawn").executes(BackroomsCommands::enter)));
    }

    //region Actions

    private static int enter(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Throws when the source is not a player, such as the server console.
        ServerPlayer player = context.getSource().getPlayerOrException();
        MinecraftServer server = context.getSource().getServer();
        ServerLevel backrooms = server.getLevel(BACKROOMS);

        // getLevel yields null when the dimension is not registered on this server; reporting and
        // returning 0 keeps a null level out of the teleport.
        if (backrooms == null) {
            context.getSource().sendFailure(Component.literal(
                    "Dimension melnevex_adventure:backrooms is not loaded (is Hard Hoof: Adventure present?)"));
            return 0;
        }

        BlockPos feet = BackroomsChunkGenerator.spawnFeet();
        // Centres the destination on the block in x and z at its floor, so a feet block at (2, 5,
        // 7) becomes (2.5, 5.0, 7.5).
        Vec3 dest = Vec3.atBottomCenterOf(feet);

        // Skipped when already inside, so entering again from the Backrooms keeps the original way
        // out instead of overwriting it with a Backrooms position that leave would send the player
        // back to.
        if (!player.level().dimension().equals(BACKROOMS)) {
            // Saved before the teleport, so the route stays stored even if the teleport below
            // fails.
            saveReturn(player);
        }

        // Zero velocity, the player's current facing, and a portal ticket that keeps the
        // destination chunk loaded on arrival.
        Entity moved = player.teleport(new TeleportTransition(backrooms, dest, Vec3.ZERO,
                player.getYRot(), player.getXRot(), TeleportTransition.PLACE_PORTAL_TICKET));
        // teleport returns null when the move did not happen.
        if (moved == null) {
            context.getSource().sendFailure(Component.literal("Could not enter the Backrooms"));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal(
                "Entered Backrooms Level 0. Use /backrooms leave to return."), true);
        return 1;
    }

    private static int leave(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        // leave only works from inside; elsewhere it fails and keeps any saved route.
        if (!player.level().dimension().equals(BACKROOMS)) {
            context.getSource().sendFailure(Component.literal("You are not in the Backrooms"));
            return 0;
        }

        MinecraftServer server = context.getSource().getServer();
        // Never null: a missing or unusable route becomes the overworld respawn point.
        ReturnTarget target = readReturn(player, server);
        Entity moved = player.teleport(new TeleportTransition(target.level(), target.pos(), Vec3.ZERO,
                target.yaw(), target.pitch(), TeleportTransition.PLACE_PORTAL_TICKET));
        if (moved == null) {
            context.getSource().sendFailure(Component.literal("Could not leave the Backrooms"));
            return 0;
        }
        // Cleared only after a successful teleport, so a failed leave can be retried with the same
        // route.
        player.getPersistentData().remove(RETURN_TAG);
        context.getSource().sendSuccess(() -> Component.literal("Left the Backrooms"), true);
        return 1;
    }

    //endregion

    //region Return route

    private static void saveReturn(ServerPlayer player) {
        // The dimension is kept as its identifier string, for example minecraft:overworld, which
        // readReturn parses back into a level key.
        CompoundTag tag = new CompoundTag();
        tag.putString("dim", player.level().dimension().identifier().toString());
        tag.putDouble("x", player.getX());
        tag.putDouble("y", player.getY());
        tag.putDouble("z", player.getZ());
        tag.putFloat("yaw", player.getYRot());
        tag.putFloat("pitch", player.getXRot());
        player.getPersistentData().put(RETURN_TAG, tag);
    }

    /** The saved return point, or the overworld spawn when none is saved or its level is gone. */
    private static ReturnTarget readReturn(ServerPlayer player, MinecraftServer server) {
        CompoundTag root = player.getPersistentData();
        if (root.contains(RETURN_TAG)) {
            // A value under the key that is not a compound reads as empty, so every field below
            // falls back to its default.
            CompoundTag tag = root.getCompoundOrEmpty(RETURN_TAG);
            // An unparsable dimension string gives null and drops to the overworld fallback.
            Identifier id = Identifier.tryParse(tag.getStringOr("dim", ""));
            if (id != null) {
                // null when the saved dimension is not loaded now, which also drops to the
                // fallback.
                ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
                if (level != null) {
                    // Any missing coordinate falls back to (0.5, 64, 0.5) and a missing angle to
                    // 0.
                    return new ReturnTarget(level, new Vec3(
                            tag.getDoubleOr("x", 0.5D),
                            tag.getDoubleOr("y", 64.0D),
                            tag.getDoubleOr("z", 0.5D)),
                            tag.getFloatOr("yaw", 0.0F),
                            tag.getFloatOr("pitch", 0.0F));
                }
            }
        }
        // Fallback: the overworld respawn point, block-centred, with its stored facing.
        ServerLevel overworld = server.overworld();
        BlockPos spawn = overworld.getRespawnData().pos();
        return new ReturnTarget(overworld, Vec3.atBottomCenterOf(spawn),
                overworld.getRespawnData().yaw(), overworld.getRespawnData().pitch());
    }

    /** Where {@code /backrooms leave} should put a player coming back from the dimension. */
    private record ReturnTarget(ServerLevel level, Vec3 pos, float yaw, float pitch) {}

    //endregion

    private BackroomsCommands() {}
}
