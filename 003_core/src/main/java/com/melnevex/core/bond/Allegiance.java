package com.melnevex.core.bond;

import com.melnevex.core.team.TeamRole;
import com.melnevex.core.team.Teams;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRule;

import org.jspecify.annotations.Nullable;

/**
 * Decides how two entities stand towards each other and whether one may harm the other.
 *
 * <p>Alliance follows the {@link Bonds} chain up to its principal and the {@code melnevex_core}
 * team that principal is in, plus any sources added through {@link #register}. The rules:
 * <ul>
 *   <li>friendly fire respects the team's friendly-fire flag</li>
 *   <li>things owned by the <em>same</em> principal never hurt each other; only the
 *       principal itself may hurt what it owns</li>
 *   <li>two players may hurt each other as far as the server allows PvP
 *       ({@code ServerLevel.isPvpAllowed}) and the attack's own game rule is on</li>
 * </ul>
 */
public final class Allegiance {

    /** How two principals stand, and which source said so. See {@link Standing}. */
    public record Relation(Identifier kind, Standing standing) {
        /**
         * The shared result for "nothing between them"; relation() returns this instance whenever
         * the capped standing ends up as STRANGER.
         */
        static final Relation NONE = new Relation(STRANGER, Standing.STRANGER);
    }

    /** Structural relation kinds, not bond kinds. */
    public static final Identifier SELF        = BondKinds.id("self");
    public static final Identifier SAME_MASTER = BondKinds.id("same_master");
    /** Same team. */
    public static final Identifier TEAM         = BondKinds.id("team");
    /** Same team with at least the member role. */
    public static final Identifier TEAM_TRUSTED = BondKinds.id("team_trusted");
    /** Nothing between them. */
    public static final Identifier STRANGER     = BondKinds.id("stranger");

    /** Maximum number of hops {@link #chain(Entity)} walks. */
    static final int MAX_DEPTH = 8;

    /** One hop up the chain: the master and the kind of bond to it. */
    public record Link(UUID master, BondKind kind) {}

    /**
     * A party at the top of a chain. The entity is absent when it is not loaded.
     */
    public record Principal(UUID id, @Nullable Entity entity, List<Link> chain) {
        /** A player, or an absent master reached through a chain, which is taken as one. */
        public boolean player() {
            // An unloaded master counts as a player only when a chain led to it; a free agent with
            // no chain and no entity does not.
            return entity instanceof Player || (entity == null && !chain.isEmpty());
        }
    }

    /**
     * Another source that can make two principals friends.
     */
    @FunctionalInterface
    public interface Rule {
        /**
         * The standing it grants (capped at {@link Standing#TRUSTED}), or
         * {@link Standing#STRANGER} for no opinion.
         */
        Standing between(@Nullable MinecraftServer server, Principal a, Principal b);
    }

    /**
     * Keeps the id with the rule so register() can find and replace an earlier rule under the same
     * id.
     */
    private record NamedRule(Identifier id, Rule rule) {}

    /** Registered relation sources. */
    private static final List<NamedRule> RULES = new CopyOnWriteArrayList<>();

    /**
     * The verdict on one attack meeting one target.
     *
     * <ul>
     *   <li>{@link #ALLOWED} — harm allowed</li>
     *   <li>{@link #OWN} — same principal</li>
     *   <li>{@link #ALLY} — same team, friendly fire off</li>
     *   <li>{@link #PVP_OFF} — player to player, and the server disallows that</li>
     *   <li>{@link #RULE_OFF} — player to player, and the attack's game rule is off</li>
     * </ul>
     */
    public enum Harm {
        ALLOWED, OWN, ALLY, PVP_OFF, RULE_OFF;

        public boolean allowed() {
            return this == ALLOWED;
        }
    }

    private Allegiance() {}

    // ---- Rules -----------------------------------------------------------------

    /**
     * Adds a relation source, replacing any earlier one with the same id. A rule can only
     * raise the standing that teams and bonds give.
     */
    public static void register(Identifier id, Rule rule) {
        // Remove before add, so one id never has two entries; a replaced rule moves to the end of
        // the evaluation order.
        RULES.removeIf(r -> r.id().equals(id));
        RULES.add(new NamedRule(id, rule));
    }

    /** Whether a and b are at least allied. */
    public static boolean allied(Entity a, Entity b) {
        return standing(a, b).atLeast(Standing.ALLIED);
    }

    /** Whether a and b are at least trusted. */
    public static boolean trusted(Entity a, Entity b) {
        return standing(a, b).atLeast(Standing.TRUSTED);
    }

    /** A and B's standing. Reflexive: anything is itself. */
    public static Standing standing(Entity a, Entity b) {
        return relation(a, b).standing();
    }

    /**
     * Who stands where, and which source said so. Both sides are walked up to their
     * principals and the result is capped by every link on the way.
     */
    public static Relation relation(Entity a, Entity b) {
        // Compares the UUID as well as the reference, so two objects standing for the same entity
        // still count as self.
        if (a == b || a.getUUID().equals(b.getUUID())) return new Relation(SELF, Standing.SELF);

        Principal pa = principal(a);
        Principal pb = principal(b);
        if (pa.id().equals(pb.id())) {
            // If one side is the principal itself, the kind is the bond that ties the other side
            // to it, meaning the first link of the nonempty chain. If both sides are subordinates,
            // the kind is SAME_MASTER.
            Identifier kind = pa.chain().isEmpty() ? pb.chain().getFirst().kind().id()
                    : pb.chain().isEmpty() ? pa.chain().getFirst().kind().id() : SAME_MASTER;
            // Starts at SELF and is lowered by every link. A pet tied by an ALLIED-level bond
            // therefore stands ALLIED with its master, not SELF.
            return new Relation(kind, combine(Standing.SELF, pa.chain(), pb.chain()));
        }

        Relation base = between(a.level().getServer(), pa, pb);
        Standing standing = combine(base.standing(), pa.chain(), pb.chain());
        // Once capping has brought the standing down to STRANGER, the source's kind is dropped and
        // the shared NONE is returned.
        return standing == Standing.STRANGER ? Relation.NONE
                : new Relation(base.kind(), standing);
    }

    /**
     * Standing between two principals known only by id. No chains are walked.
     */
    public static Standing standing(MinecraftServer server, UUID a, UUID b) {
        if (a.equals(b)) return Standing.SELF;
        // No chains are walked, so nothing is capped, and principalOf() always builds an empty
        // chain.
        return between(server, principalOf(server, a), principalOf(server, b)).standing();
    }

    /** Whether two ids are at least allied. */
    public static boolean allied(MinecraftServer server, UUID a, UUID b) {
        return standing(server, a, b).atLeast(Standing.ALLIED);
    }

    /** Whether two ids are at least trusted. */
    public static boolean trusted(MinecraftServer server, UUID a, UUID b) {
        return standing(server, a, b).atLeast(Standing.TRUSTED);
    }

    /** The strongest standing among teams, direct bonds, and registered sources. */
    static Relation between(@Nullable MinecraftServer server, Principal a, Principal b) {
        Relation best = Relation.NONE;
        if (server != null) {
            Teams teams = Teams.get(server);
            // The MEMBER-role check comes first because it gives the higher standing; a plain
            // shared team only reaches ALLIED.
            if (teams.shareTeam(a.id(), b.id(), TeamRole.MEMBER)) {
                best = new Relation(TEAM_TRUSTED, Standing.TRUSTED);
            } else if (teams.shareTeam(a.id(), b.id())) {
                best = new Relation(TEAM, Standing.ALLIED);
            }
        }
        // Checks both directions, because either principal may be the bonded subordinate of the
        // other.
        best = closer(best, bondBetween(a, b));
        best = closer(best, bondBetween(b, a));
        for (NamedRule rule : RULES) {
            // A rule may give at most TRUSTED, so SELF stays reserved for real identity. A rule
            // replaces the current best only when it is strictly higher, so on a tie the earlier
            // source keeps the kind.
            Standing s = Standing.min(rule.rule().between(server, a, b), Standing.TRUSTED);
            if (s.ordinal() > best.standing().ordinal()) best = new Relation(rule.id(), s);
        }
        return best;
    }

    /** The relation from the subordinate's own bond, if it is bonded to that master. */
    private static Relation bondBetween(Principal subordinate, Principal master) {
        // An unloaded subordinate has no attachment to read, so no bond can be found for it.
        if (subordinate.entity() == null) return Relation.NONE;
        return Bonds.of(subordinate.entity())
                .filter(b -> b.master().equals(master.id()))
                .map(b -> new Relation(b.kind(), b.bondKind().standing()))
                .orElse(Relation.NONE);
    }

    private static Relation closer(Relation a, Relation b) {
        // On equal standing, the first argument is kept.
        return b.standing().ordinal() > a.standing().ordinal() ? b : a;
    }

    /**
     * Caps the standing by the standing of every link's kind on both chains.
     */
    public static Standing combine(Standing base, List<Link> a, List<Link> b) {
        // Only ever lowers the standing. For example, base TRUSTED with one ALLIED link ends at
        // ALLIED.
        Standing out = base;
        for (Link link : a) out = Standing.min(out, link.kind().standing());
        for (Link link : b) out = Standing.min(out, link.kind().standing());
        return out;
    }

    public static Principal principal(Entity entity) {
        List<Link> chain = chain(entity);
        if (chain.isEmpty()) return new Principal(entity.getUUID(), entity, chain);
        UUID top = chain.getLast().master();
        // When the top master is not loaded, the principal is known only by its UUID and its
        // entity is null.
        return new Principal(top, Bonds.find(entity.level(), top), chain);
    }

    /** Masters above this entity, nearest first. Empty for a free agent. */
    public static List<Link> chain(Entity entity) {
        List<Link> out = new ArrayList<>(2);
        Set<UUID> seen = new HashSet<>();
        seen.add(entity.getUUID());

        Entity at = entity;
        // Stops at the first player, because players have no masters. MAX_DEPTH bounds the walk
        // even when the chain never loops.
        while (at != null && !(at instanceof Player) && out.size() < MAX_DEPTH) {
            Link link = link(at);
            // The seen set breaks ownership cycles. For example, A bonded to B and B bonded to A
            // ends after one hop.
            if (link == null || !seen.add(link.master())) break;
            out.add(link);
            // Looks up each master in the starting entity's level, so a master in another
            // dimension ends the chain there.
            at = Bonds.find(entity.level(), link.master());
        }
        // Copied so the chain stored in the Principal cannot be changed afterwards.
        return List.copyOf(out);
    }

    /** The chain of the entity with this id, or empty if it cannot be found. */
    static List<Link> chain(Level level, UUID start) {
        Entity entity = Bonds.find(level, start);
        return entity == null ? List.of() : chain(entity);
    }

    /**
     * The one hop this entity contributes: the master and the kind. Its own bond wins,
     * then vanilla's owner reference.
     */
    static @Nullable Link link(Entity entity) {
        Bond bond = entity.getExistingDataOrNull(Bonds.ATTACHMENT);
        // A stored bond wins over vanilla ownership. Bond.NONE means "no bond", so the owner
        // fallback still applies.
        if (bond != null && !bond.none()) return new Link(bond.master(), bond.bondKind());

        if (entity instanceof OwnableEntity owned) {
            EntityReference<LivingEntity> owner = owned.getOwnerReference();
            if (owner != null) return new Link(owner.getUUID(), BondKinds.OWNER);
        }
        return null;
    }

    /** By UUID, from the online players or else whichever level holds the entity. */
    private static Principal principalOf(MinecraftServer server, UUID id) {
        Entity entity = server.getPlayerList().getPlayer(id);
        // Online players are searched first, then every loaded level; the first match wins.
        if (entity == null) for (ServerLevel level : server.getAllLevels()) {
            if ((entity = level.getEntity(id)) != null) break;
        }
        return new Principal(id, entity, List.of());
    }

    /** Whether the attacker may harm the target. */
    public static boolean mayHarm(Entity attacker, Entity target) {
        return harm(attacker, target, null).allowed();
    }

    /**
     * {@link #mayHarm} with the attack's own game rule, consulted when both are players.
     *
     * <p>Pass {@code null} to ask only the allegiance question.
     */
    public static boolean mayHarm(Entity attacker, Entity target, GameRule<Boolean> rule) {
        return harm(attacker, target, rule).allowed();
    }

    /** Whether the attacker may pick the target: not allied and allowed to harm it. */
    public static boolean mayTarget(Entity attacker, Entity target) {
        return !allied(attacker, target) && mayHarm(attacker, target);
    }

    /** Like {@link #mayHarm}, but for the player-vs-player case it consults the attack's own rule. */
    public static Harm harm(Entity attacker, Entity target, @Nullable GameRule<Boolean> rule) {
        // Hurting oneself is always allowed, for the same reference or the same UUID.
        if (attacker == target || attacker.getUUID().equals(target.getUUID())) return Harm.ALLOWED;

        Principal pa = principal(attacker);
        Principal pt = principal(target);

        boolean same = pa.id().equals(pt.id());
        boolean shareTeam = false, friendlyFire = true, pvp = true, ruleOn = true;
        // Outside a ServerLevel the defaults apply: no shared team, friendly fire on, PvP on, rule
        // on. In that case only the same-principal check can refuse.
        if (!same && target.level() instanceof ServerLevel level) {
            Teams teams = Teams.get(level.getServer());
            shareTeam = teams.shareTeam(pa.id(), pt.id());
            // Friendly fire matters only inside a shared team, so it is forced true when the two
            // share none.
            friendlyFire = !shareTeam || teams.friendlyFire(pa.id(), pt.id());
            pvp = level.isPvpAllowed();
            ruleOn = rule == null || level.getGameRules().get(rule);
        }
        return judge(same, pa.chain().isEmpty(), shareTeam, friendlyFire,
                target instanceof Player, pa.player(), pvp, ruleOn);
    }

    /** The team's friendly-fire setting between a and b. */
    public static boolean friendlyFire(MinecraftServer server, UUID a, UUID b) {
        return Teams.get(server).friendlyFire(a, b);
    }

    /**
     * The verdict, as {@link #harm} pulls it from the world, with every input plain. Checked
     * in order: same principal, team friendly fire, then the player-vs-player guards.
     */
    public static Harm judge(boolean samePrincipal, boolean attackerPrincipal,
                             boolean shareTeam, boolean friendlyFire,
                             boolean targetPlayer, boolean attackerPlayer,
                             boolean pvp, boolean ruleOn) {
        // Within one principal only the principal itself, with an empty chain, may hurt its own.
        // Two pets of the same owner get OWN.
        if (samePrincipal) return attackerPrincipal ? Harm.ALLOWED : Harm.OWN;
        if (shareTeam && !friendlyFire) return Harm.ALLY;
        // PvP guards apply only when both sides count as players, and an unloaded master reached
        // through a chain counts as one.
        if (targetPlayer && attackerPlayer) {
            if (!pvp) return Harm.PVP_OFF;
            if (!ruleOn) return Harm.RULE_OFF;
        }
        return Harm.ALLOWED;
    }
}
