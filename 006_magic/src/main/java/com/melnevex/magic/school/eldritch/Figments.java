package com.melnevex.magic.school.eldritch;

import com.melnevex.core.condition.Origin;
import com.melnevex.core.light.SkyDarkness;
import com.melnevex.core.magic.Nerve;
import com.melnevex.core.nerve.NerveBand;
import com.melnevex.core.nerve.NerveEvent;
import com.melnevex.core.nerve.NerveSources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jspecify.annotations.Nullable;

/// Figments: points in the dark that drift toward a player whose nerve is fraying.
///
/// A figment is not a mob. It is a position moved toward the player each step and drawn with
/// particles only that player sees. Light dispels it into dust; reaching the player costs nerve.
public final class Figments {

    /// One figment: where it stands, when it formed and when it was last heard.
    public record Figment(int id, Vec3 pos, long born, long noise) {
        /**
         * Records are immutable; moving makes a new figment with the same id and times.
         */
        Figment at(Vec3 p) {
            return new Figment(id, p, born, noise);
        }

        Figment heard(long now) {
            return new Figment(id, pos, born, now);
        }
    }

    /// The source id of the nerve damage a figment deals.
    public static final Identifier FIGMENT = Identifier.fromNamespaceAndPath("melnevex_magic", "figment");

    /// The dust mote that draws a figment.
    private static final DustParticleOptions MOTE = new DustParticleOptions(0x1B1822, 1.4F);

    /// Live figments by player.
    private static final Map<UUID, List<Figment>> BY_PLAYER = new ConcurrentHashMap<>();

    /// The game time at which each player may next get a figment.
    private static final Map<UUID, Long> NEXT = new ConcurrentHashMap<>();

    /// Ids for live figments; nothing is saved.
    private static final AtomicInteger IDS = new AtomicInteger();

    static void register() {
        NeoForge.EVENT_BUS.addListener(NerveEvent.BandChanged.class, Figments::bandChanged);
        NeoForge.EVENT_BUS.addListener(NerveEvent.Broke.class, e -> disperse(e.getPlayer()));
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class, Figments::tick);
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, e -> disperse(e.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerChangedDimensionEvent.class,
                e -> disperse(e.getEntity().getUUID()));
    }

    /// A copy of the player's figments.
    public static List<Figment> of(ServerPlayer player) {
        return List.copyOf(BY_PLAYER.getOrDefault(player.getUUID(), List.of()));
    }

    public static int total() {
        return BY_PLAYER.values().stream().mapToInt(List::size).sum();
    }

    /// Worsening into Fraying starts the clock; any change to another band clears the player's figments.
    private static void bandChanged(NerveEvent.BandChanged event) {
        ServerPlayer player = event.getPlayer();
        // The clock starts only on worsening into Fraying; reaching Fraying from a worse band
        // keeps any figments but sets no next time.
        if (event.getTo() == NerveBand.FRAYING && event.worse()) {
            // The first figment may form after a short delay.
            NEXT.put(player.getUUID(), player.level().getGameTime() + 100);
        } else if (event.getTo() != NerveBand.FRAYING) {
            disperse(player);
        }
    }

    /// Runs every fifth tick per player, staggered by entity id.
    private static void tick(EntityTickEvent.Post event) {
        // Players whose sum of time and id is a multiple of 5 tick together, spreading the work
        // across ticks.
        if (!(event.getEntity() instanceof ServerPlayer player) || (player.level().getGameTime() + player.getId()) % 5 != 0) {
            return;
        }
        ServerLevel level = player.level();
        boolean fraying = Nerve.band(player) == NerveBand.FRAYING
                && EldritchContent.figments(level)
                && player.isAlive()
                && !player.isCreative()
                && !player.isSpectator();
        List<Figment> mine = BY_PLAYER.get(player.getUUID());
        if (!fraying) {
            if (mine != null) {
                // Leaving any required state clears both figments and schedule, so a new Fraying
                // needs another worsening to start the clock.
                disperse(player);
            }
            return;
        }

        long now = level.getGameTime();
        Long next = NEXT.get(player.getUUID());
        int count = mine == null ? 0 : mine.size();
        // No next time means no figments form, as after noneNew or a dispersal, while existing
        // ones still move.
        if (next != null && now >= next && count < EldritchRules.FIGMENTS_EACH
                && total() < EldritchRules.FIGMENTS_MOST
                && NerveSources.light(player) <= 3) {
            Vec3 at = spot(level, player);
            // The next try waits whether or not a spot was found.
            NEXT.put(player.getUUID(), now + EldritchRules.FIGMENT_EVERY_TICKS);
            if (at != null) {
                form(player, at);
            }
        }
        step(level, player);
    }

    /// Forms one figment at a spot chosen by the caller.
    ///
    /// @return the new figment
    public static Figment form(ServerPlayer player, Vec3 at) {
        // Born and last-heard both start now, so the first noise comes after 80 ticks at the
        // earliest.
        Figment f = new Figment(IDS.incrementAndGet(), at, player.level().getGameTime(), player.level().getGameTime());
        BY_PLAYER.computeIfAbsent(player.getUUID(), k -> new ArrayList<>()).add(f);
        return f;
    }

    static void noneNew(ServerPlayer player) {
        NEXT.remove(player.getUUID());
    }

    /// One round: drop, dispel or spend each figment as due, and move the rest toward the player.
    static void step(ServerLevel level, ServerPlayer player) {
        List<Figment> mine = BY_PLAYER.get(player.getUUID());
        if (mine == null || mine.isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        List<Figment> kept = new ArrayList<>(mine.size());
        Vec3 goal = player.position().add(0, 0.2, 0);
        for (Figment f : mine) {
            // Drops past 2400 ticks, before light or reach are checked.
            if (now - f.born() > EldritchRules.FIGMENT_LIFE_TICKS) {
                continue; // gave up
            }
            if (lit(level, player, f.pos())) {
                dispel(level, player, f);
                continue; // dispelled
            }
            Vec3 d = goal.subtract(f.pos());
            // The goal is 0.2 above the feet, and a figment within 1.4 of it is spent even when
            // reach costs no nerve.
            if (d.length() <= EldritchRules.FIGMENT_REACH) {
                reach(player);
                continue; // spent
            }

            // Moves 0.25 a step, every fifth tick: one block a second.
            Vec3 moved = f.pos().add(d.normalize().scale(0.25));
            // Tests the block at the figment's middle height; a solid one holds it in place that
            // round.
            if (level.getBlockState(BlockPos.containing(moved.add(0, 0.9, 0))).isSolidRender()) {
                moved = f.pos(); // blocked: stay put
            }
            Figment next = f.at(moved);

            // Now and then it is heard.
            if (now - next.noise() >= 80 && player.getRandom().nextInt(3) == 0) {
                noise(player, next.pos());
                next = next.heard(now);
            }
            draw(level, player, next.pos());
            kept.add(next);
        }

        // An empty list removes the player's entry so total() and the tick checks see no figments.
        if (kept.isEmpty()) {
            BY_PLAYER.remove(player.getUUID());
        } else {
            BY_PLAYER.put(player.getUUID(), kept);
        }
    }

    /// Whether the spot is bright enough, or the player's own light near enough, to dispel a figment.
    private static boolean lit(ServerLevel level, ServerPlayer player, Vec3 pos) {
        BlockPos at = BlockPos.containing(pos.add(0, 0.9, 0));
        if (level.getRawBrightness(at, SkyDarkness.at(level, at)) >= EldritchRules.FIGMENT_LIGHT) {
            return true;
        }
        // A bright held light dispels figments within 5 blocks of the player, even where the
        // figment stands in the dark.
        return NerveSources.light(player) >= EldritchRules.HELD_LIGHT && player.position().distanceTo(pos) <= EldritchRules.HELD_LIGHT_REACH;
    }

    /// Smoke for the player, and a drop of figment dust where the figment stood.
    private static void dispel(ServerLevel level, ServerPlayer player, Figment f) {
        level.sendParticles(player, ParticleTypes.SMOKE, true, false, f.pos().x, f.pos().y + 0.9,
                f.pos().z, 12, 0.2, 0.5, 0.2, 0.01);
        // The dust is a real item anyone may pick up, unlike the figment, which only its player
        // sees.
        ItemEntity dust = new ItemEntity(level, f.pos().x, f.pos().y + 0.5, f.pos().z,
                new ItemStack(EldritchContent.FIGMENT_DUST.get()));
        dust.setDefaultPickUpDelay();
        level.addFreshEntity(dust);
    }

    /// A figment reaching the player costs nerve, unless the player is clear-eyed.
    private static void reach(ServerPlayer player) {
        if (Nerve.clearEyed(player)) {
            return;
        }
        Component label = Component.translatable("nerve.melnevex_magic.source.figment");
        Nerve.attack(player, EldritchRules.FIGMENT_NERVE, FIGMENT, label,
                Origin.environment(FIGMENT, label, player));
    }

    /// Clears the player's figments and their schedule.
    public static void disperse(ServerPlayer player) {
        disperse(player.getUUID());
    }

    private static void disperse(UUID player) {
        BY_PLAYER.remove(player);
        NEXT.remove(player);
    }

    /// A dark, standable spot some way from the player, or null after eight failed tries.
    private static @Nullable Vec3 spot(ServerLevel level, ServerPlayer player) {
        RandomSource random = player.getRandom();
        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // Distance is spread evenly between 8 and 14 blocks.
            double dist = EldritchRules.FIGMENT_NEAR + random.nextDouble() * (EldritchRules.FIGMENT_FAR - EldritchRules.FIGMENT_NEAR);
            BlockPos base = BlockPos.containing(player.getX() + Math.cos(angle) * dist, player.getY(), player.getZ() + Math.sin(angle) * dist);
            // Searches from 3 above to 3 below, taking the highest free spot; an unloaded block
            // ends this try.
            for (int dy = 3; dy >= -3; dy--) {
                BlockPos p = base.above(dy);
                if (!level.isLoaded(p)) {
                    break;
                }
                // Needs two air blocks over a non-air floor and a raw light of 3 or less.
                if (level.getBlockState(p).isAir() && level.getBlockState(p.above()).isAir() && !level.getBlockState(p.below()).isAir()
                        && level.getRawBrightness(p, SkyDarkness.at(level, p)) <= 3) {
                    return Vec3.atBottomCenterOf(p);
                }
            }
        }
        return null;
    }

    /// The mote at the figment's centre, sent only to its player.
    private static void draw(ServerLevel level, ServerPlayer player, Vec3 pos) {
        // The particles are sent only to this player, so other players never see the figment.
        level.sendParticles(player, MOTE, true, false, pos.x, pos.y + 0.9, pos.z, 5, 0.15, 0.45, 0.15, 0);
    }

    /// A cave ambience sound at the figment, sent only to its player.
    private static void noise(ServerPlayer player, Vec3 pos) {
        if (player.connection == null) {
            return;
        }
        player.connection.send(new ClientboundSoundPacket(SoundEvents.AMBIENT_CAVE, SoundSource.AMBIENT,
                pos.x, pos.y + 1, pos.z, 0.5F, 0.8F, player.getRandom().nextLong()));
    }

    private Figments() {}
}
