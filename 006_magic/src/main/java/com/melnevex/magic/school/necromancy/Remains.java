package com.melnevex.magic.school.necromancy;

import com.melnevex.core.bond.Summons;
import com.melnevex.core.condition.Conditions;
import com.melnevex.magic.MagicContent;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.spell.Spell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Death leaves a mark in the world: the remains of dead mobs, tracked per level until they fade or burn.
 */
public final class Remains {

    /** How long a remain lasts, in ticks */
    public static final int LASTS = 1200;

    /** The cap of remains tracked per level, the oldest dropped once it is exceeded */
    public static final int MOST = 256;

    /** The distance within which a player holding a necromancy spell sees remains */
    public static final double SEEN = 24.0;

    /**
     * A tracked death: the body's type and spot, the tick it died and the tick it stops being
     * fresh, plus the name and death message captured at that moment.
     */
    public record Remain(UUID id, EntityType<?> body, Vec3 pos, long died, long expires, Component name, Component how) {
        /**
         * Fresh up to but not including the expiry tick, so a remain with expires equal to now is
         * already stale.
         */
        public boolean fresh(long now) { return now < expires; }
    }

    /**
     * Lists are in insertion order, so the head is always the oldest remain; add relies on that to
     * drop the oldest first. Emptied when the server stops so nothing leaks into the next world.
     */
    private static final Map<ResourceKey<Level>, List<Remain>> BY_LEVEL = new HashMap<>();

    static void register() {
        // Lowest priority so other listeners have had their chance to cancel the death before a
        // remain is left.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, Remains::died);
        NeoForge.EVENT_BUS.addListener(Remains::tick);
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> BY_LEVEL.clear());
    }

    /** Leave the mark of a death where it happened */
    private static void died(LivingDeathEvent event) {
        // Cancelled deaths leave nothing, and client-side deaths are ignored so only the server
        // tracks remains.
        if (event.isCanceled() || !(event.getEntity().level() instanceof ServerLevel level)) return;
        LivingEntity dead = event.getEntity();
        if (dead instanceof ServerPlayer player) {
            // A player's death is recorded on the player instead of leaving a remain
            player.setData(NecroContent.LAST_DEATH,
                    new NecroContent.LastDeath(GlobalPos.of(level.dimension(), player.blockPosition()), level.getGameTime(),
                            event.getSource().getLocalizedDeathMessage(player)));
            // Players never leave a remain, so they cannot be raised from one.
            return;
        }
        leave(level, dead, event.getSource());
    }

    /**
     * Leave the mark of this entity's death where it stands.
     * Null when it is not a mob, or not one that may be raised
     */
    public static @Nullable Remain leave(ServerLevel level, LivingEntity dead, DamageSource source) {
        // Only mobs that Summons allows to be raised leave a mark; others return null and add
        // nothing.
        if (!(dead instanceof Mob) || !Summons.mayRaise(dead)) return null;
        long now = level.getGameTime();
        // A deathmarked body's remain lasts twice as long
        int lasts = Conditions.has(dead, NecroContent.DEATHMARKED.getId())
                ? LASTS * 2 : LASTS;
        // The name is copied so a later rename of the entity does not change the remain. With
        // LASTS at 1200, a death at tick 5000 expires at 6200, or 7400 when deathmarked.
        Remain remain = new Remain(UUID.randomUUID(), dead.getType(), dead.position(), now, now + lasts,
                dead.getName().copy(), source.getLocalizedDeathMessage(dead));
        add(level, remain);
        return remain;
    }

    /** Record this remain in its level, dropping the oldest past the cap */
    public static void add(ServerLevel level, Remain remain) {
        // The first remain in a level creates its list.
        List<Remain> list = BY_LEVEL.computeIfAbsent(level.dimension(), k -> new ArrayList<>());
        list.add(remain);
        while (list.size() > MOST) list.removeFirst();
    }

    /** The fresh, unburnt remains within radius, nearest first; stale or burnt ones are pruned on the way */
    public static List<Remain> near(ServerLevel level, Vec3 at, double radius) {
        // A level with no remains yet has no list, so null is expected here.
        List<Remain> list = BY_LEVEL.get(level.dimension());
        if (list == null || list.isEmpty()) return List.of();
        long now = level.getGameTime();
        List<Remain> out = new ArrayList<>();
        for (Iterator<Remain> it = list.iterator(); it.hasNext(); ) {
            Remain r = it.next();
            // Pruning happens over the whole list, not just within radius, so a search also cleans
            // distant stale or burnt entries.
            if (!r.fresh(now) || burnt(level, r)) { it.remove(); continue; }
            // Squared distances avoid a square root; a radius of 5 compares against 25.
            if (r.pos().distanceToSqr(at) <= radius * radius) out.add(r);
        }
        out.sort(Comparator.comparingDouble(r -> r.pos().distanceToSqr(at)));
        return out;
    }

    /** The nearest remain within radius, if any */
    public static Optional<Remain> nearest(ServerLevel level, Vec3 at, double radius) {
        // near already sorts nearest first, so the head is the nearest.
        List<Remain> near = near(level, at, radius);
        return near.isEmpty() ? Optional.empty() : Optional.of(near.getFirst());
    }

    /** Take a remain out of counting; true only if it was tracked and is still fresh */
    public static boolean spend(ServerLevel level, Remain remain) {
        List<Remain> list = BY_LEVEL.get(level.dimension());
        // The remain is removed even when stale, but only a fresh one counts as spent; matching is
        // by id, so a copy of the record still matches.
        return list != null && list.removeIf(r -> r.id().equals(remain.id())) && remain.fresh(level.getGameTime());
    }

    /** How many fresh remains this level holds */
    public static int count(ServerLevel level) {
        // Unlike near, this neither prunes nor checks for burning, so the count may include
        // remains already in fire or lava.
        List<Remain> list = BY_LEVEL.get(level.dimension());
        if (list == null) return 0;
        long now = level.getGameTime();
        return (int) list.stream().filter(r -> r.fresh(now)).count();
    }

    /** fire/lava void a remain */
    private static boolean burnt(ServerLevel level, Remain r) {
        var pos = BlockPos.containing(r.pos());
        // Checking an unloaded position would load or query missing chunks; such remains are kept
        // until they expire.
        if (!level.isLoaded(pos)) return false; // unknown ground is not destroyed ground; it ages out on its own
        return level.getBlockState(pos).is(BlockTags.FIRE)
                || level.getFluidState(pos).is(FluidTags.LAVA);
    }

    private static void tick(LevelTickEvent.Post event) {
        // Runs once a second, every 20 ticks, and only on the server.
        if (!(event.getLevel() instanceof ServerLevel level) || level.getGameTime() % 20 != 0) return;
        List<Remain> list = BY_LEVEL.get(level.dimension());
        if (list == null || list.isEmpty()) return;
        long now = level.getGameTime();
        // Stale remains are dropped before particles are shown, so expired ones are never drawn.
        list.removeIf(r -> !r.fresh(now));
        // show nearby remains to players holding a necromancy spell
        for (ServerPlayer p : level.players()) {
            if (!holdsNecromancy(p)) continue;
            for (Remain r : list) {
                // SEEN squared is 576, compared against the squared distance.
                if (r.pos().distanceToSqr(p.position()) > SEEN * SEEN) continue;
                level.sendParticles(p, ParticleTypes.WHITE_ASH, false, false,
                        r.pos().x, r.pos().y + 0.2, r.pos().z, 6, 0.3, 0.1, 0.3, 0.01);
            }
        }
    }

    public static boolean holdsNecromancy(Player player) {
        // Both hands are checked; either holding a necromancy spell is enough.
        for (InteractionHand h : InteractionHand.values()) {
            ItemStack held = player.getItemInHand(h);
            Spell spell = held.get(MagicContent.SPELL.get());
            if (spell != null && spell.schools().contains(School.NECROMANCY)) return true;
        }
        return false;
    }

    private Remains() {}
}
