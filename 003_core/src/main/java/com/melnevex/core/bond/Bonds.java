package com.melnevex.core.bond;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.attachment.AttachmentType;

import org.jspecify.annotations.Nullable;

/**
 * The bond attachment and its accessors.
 */
public final class Bonds {

    /**
     * Only real bonds are saved; the default NONE is skipped, and the bond is copied on death and
     * synced to clients.
     */
    public static final AttachmentType<Bond> ATTACHMENT = AttachmentType
            .builder(() -> Bond.NONE)
            .serialize(Bond.MAP_CODEC, bond -> !bond.none())
            .copyOnDeath()
            .sync(Bond.STREAM_CODEC)
            .build();

    /** What the entity's master is, answered. */
    public enum Tie {
        /** Not bound to anyone. */
        UNBOUND,
        /** Bound to a master who is present. */
        BOUND,
        /** Bound to somebody, and the master is not present. */
        AWAY,
        /** Summoned, and the summoner is gone. */
        ORPHANED
    }

    private Bonds() {}

    /**
     * Bind {@code subordinate} to {@code master}.
     *
     * <p>Refused for a bond of an entity to itself, and for a master who
     * already serves the subordinate, directly or further down the chain.
     *
     * @return whether the bond was made.
     */
    public static boolean bind(Entity subordinate, Entity master, BondKind kind) {
        if (subordinate == master) {
            return false;
        }
        // The master's display name is stored in the bond, so it stays readable while the master
        // is away.
        return bind(subordinate, master.getUUID(), master.getName().getString(), kind);
    }

    /**
     * Bind by id, with the master's name as given.
     */
    public static boolean bind(Entity subordinate, UUID master, String masterName,
                               BondKind kind) {
        // Bonds are written only on the server; on the client this returns false.
        if (subordinate.level().isClientSide()) return false;
        if (subordinate.getUUID().equals(master)) return false;
        // The chain is walked upward from the master, and if the subordinate appears anywhere in
        // it the bond would make a cycle.
        for (Allegiance.Link link : Allegiance.chain(subordinate.level(), master)) {
            if (link.master().equals(subordinate.getUUID())) {
                return false; // the master already serves this entity, directly or below
            }
        }
        subordinate.setData(ATTACHMENT,
                new Bond(master, kind.id(), subordinate.level().getGameTime(), masterName));
        return true;
    }

    /** Remove a bond; returns whether there was bond data to remove. */
    public static boolean release(Entity subordinate) {
        if (subordinate.level().isClientSide()) return false;
        if (!subordinate.hasData(ATTACHMENT)) return false;
        subordinate.removeData(ATTACHMENT);
        return true;
    }

    /** The bond, or nothing. */
    public static Optional<Bond> of(Entity entity) {
        Bond bond = entity.getExistingDataOrNull(ATTACHMENT);
        // NONE and an absent attachment are treated alike, both as no bond.
        return bond == null || bond.none() ? Optional.empty() : Optional.of(bond);
    }

    public static Optional<UUID> master(Entity entity) {
        return of(entity).map(Bond::master);
    }

    public static boolean boundTo(Entity subordinate, Entity master) {
        return master(subordinate).map(master.getUUID()::equals).orElse(false);
    }

    /** The master entity, or null if it cannot be found. */
    public static @Nullable Entity masterEntity(Entity entity) {
        Optional<UUID> master = master(entity);
        return master.isEmpty() ? null : find(entity.level(), master.get());
    }

    /** Is this a summon: by construction from its type, or by the kind of its bond. */
    public static boolean isSummon(Entity entity) {
        // The type tag counts even for an entity that has no bond at all.
        return entity.is(BondTags.SUMMONED) || of(entity)
                .map(bond -> bond.bondKind().summon())
                .orElse(false);
    }

    /**
     * The entity's tie to its master, derived fresh on every call.
     *
     * <p>An unbound entity is orphaned if its type is tagged as summoned. A
     * bound one is bound while its master is present, and otherwise orphaned
     * for a summon kind or away for any other.
     */
    public static Tie tie(Entity entity) {
        Optional<Bond> bond = of(entity);
        if (bond.isEmpty()) {
            // A tagged summon type with no bond has no summoner, so it counts as ORPHANED.
            return entity.is(BondTags.SUMMONED) ? Tie.ORPHANED : Tie.UNBOUND;
        }
        // Presence is checked on every call, so the answer changes as soon as the master leaves or
        // dies.
        if (present(entity.level(), bond.get().master())) return Tie.BOUND;
        return bond.get().bondKind().summon() ? Tie.ORPHANED : Tie.AWAY;
    }

    public static boolean orphaned(Entity entity) {
        return tie(entity) == Tie.ORPHANED;
    }

    /**
     * The entities bound to {@code master} within {@code area} whose kind
     * passes {@code kinds}.
     */
    public static List<Entity> boundTo(Level level, UUID master, AABB area,
                                       Predicate<BondKind> kinds) {
        return level.getEntities((Entity) null, area, entity -> {
            Bond bond = entity.getExistingDataOrNull(ATTACHMENT);
            return bond != null && !bond.none() && bond.master().equals(master)
                    && kinds.test(bond.bondKind());
        });
    }

    /** Find a player or entity by id. */
    static @Nullable Entity find(Level level, UUID id) {
        if (level instanceof ServerLevel server) {
            // On a server the player list covers every dimension; on other sides the lookup uses
            // the level's own players.
            ServerPlayer player = server.getServer().getPlayerList().getPlayer(id);
            if (player != null) return player;
        } else {
            Player player = level.getPlayerByUUID(id);
            if (player != null) return player;
        }
        return level.getEntityInAnyDimension(id);
    }

    /** A master is present if found as a player, or as a living loaded entity. */
    static boolean present(Level level, UUID master) {
        Entity here = find(level, master);
        // A found player counts as present whether alive or not.
        if (here instanceof Player) return true;
        return here != null && here.isAlive();
    }
}
