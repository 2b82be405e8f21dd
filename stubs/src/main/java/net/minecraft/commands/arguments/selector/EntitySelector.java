// Stand-in for Minecraft's net.minecraft.commands.arguments.selector.EntitySelector: only what this project calls.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * A parsed target: {@code @s} (the source), {@code @p} (nearest player), {@code @r} (a random player),
 * {@code @a} (all players), {@code @e} (all entities the stand-in server knows: its players), or a player
 * name or UUID. It is resolved against the source's server when the command runs.
 */
public class EntitySelector {
    private final String text;
    private final int maxResults;
    private final boolean playersOnly;

    public EntitySelector(String text, int maxResults, boolean playersOnly) {
        this.text = text;
        this.maxResults = maxResults;
        this.playersOnly = playersOnly;
    }

    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        if (text.equals("@s")) {
            Entity self = source.getEntity();
            return self == null ? List.of() : List.of(self);
        }
        return findPlayers(source);
    }

    /**
     * This stub does not check permissions. Minecraft rejects @-selectors from sources that lack
     * the permission to use them.
     */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> online = source.getServer() == null ? List.of()
                : source.getServer().getPlayerList().getPlayers();
        List<ServerPlayer> found = new ArrayList<>();
        switch (text) {
            case "@s" -> {
                if (source.getEntity() instanceof ServerPlayer self) found.add(self);
            }
            case "@a", "@e" -> found.addAll(online);
            case "@p" -> online.stream()
                    .min(Comparator.comparingDouble(p -> p.distanceToSqr(source.getPosition())))
                    .ifPresent(found::add);
            case "@r" -> {
                if (!online.isEmpty()) found.add(online.get((int) (Math.random() * online.size())));
            }
            default -> {
                UUID id = uuid(text);
                for (ServerPlayer p : online) {
                    if (p.getScoreboardName().equalsIgnoreCase(text) || p.getUUID().equals(id)) found.add(p);
                }
            }
        }
        return found.size() > maxResults ? found.subList(0, maxResults) : found;
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> found = findEntities(source);
        if (found.isEmpty()) throw EntityArgument.NO_ENTITIES_FOUND.create();
        if (found.size() > 1) throw EntityArgument.ERROR_NOT_SINGLE_ENTITY.create();
        return found.getFirst();
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = findPlayers(source);
        if (found.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return found.getFirst();
    }

    private static UUID uuid(String text) {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return text;
    }
}
