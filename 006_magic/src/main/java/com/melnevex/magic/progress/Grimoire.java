package com.melnevex.magic.progress;

import com.melnevex.core.magic.CasterProgress;
import com.melnevex.magic.glyph.School;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The handle on one player's Grimoire attachment.
 *
 * <p>Every mutation goes through {@code setData} and therefore re-syncs to the player. Writes
 * happen on the server only. The state itself is the immutable {@link GrimoireState}.
 */
public final class Grimoire {

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_magic");

    /** Player data: saved, kept on death, and synced to its own player only. */
    public static final Supplier<AttachmentType<GrimoireState>> ATTACHMENT = ATTACHMENTS.register(
            "grimoire", () -> AttachmentType.builder(() -> GrimoireState.EMPTY)
                    .serialize(GrimoireState.MAP_CODEC)
                    .copyOnDeath()
                    .sync((holder, to) -> holder == to, GrimoireState.STREAM_CODEC)
                    .build());

    /** Registers the attachment type on the mod bus. */
    public static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
    }

    public static Grimoire of(Player player) {
        return new Grimoire(player);
    }

    /**
     * The caster's Arcana level from {@code core}'s {@link CasterProgress}, clamped to 0..1000;
     * zero when no progress source is present.
     */
    public static int arcana(Player player) {
        CasterProgress progress = CasterProgress.get();
        // NONE is compared by identity, so only that exact instance reads as no source; a level of
        // 1500 reads as 1000 and -3 as 0.
        return progress == CasterProgress.NONE ? 0 : Math.clamp(progress.level(player), 0, 1000);
    }

    private final Player player;

    private Grimoire(Player player) {
        this.player = player;
    }

    /** Absent data reads as the empty book. */
    public GrimoireState state() {
        // getExistingData reads without creating the attachment, so merely reading a player's book
        // never adds data.
        return player.getExistingData(ATTACHMENT).orElse(GrimoireState.EMPTY);
    }

    /** The owner rules for the player's level (see {@link MagicRules}). */
    public SoftLimit.Rules rules() {
        return MagicRules.of(player);
    }

    /** The caster's breadth under the current rules and Arcana. */
    public int breadth() {
        // Rules come from the player's level, so on a client this uses the last synced rules
        // rather than the server's live ones.
        var rules = rules();
        return rules.breadth(arcana(player));
    }

    // --- Reads, forwarded to the state so callers hold one handle.

    public int rank(School school) {
        return state().rank(school);
    }

    public boolean met(School school) {
        return state().met(school);
    }

    public boolean rested(School school) {
        return state().rested(school);
    }

    public double weight(School school) {
        return state().weight(school);
    }

    /** Pace toward {@code school} under the lived {@link #rules()}. */
    public double pace(School school) {
        return state().pace(school, breadth(), rules());
    }

    public boolean has(School school, Mark mark) {
        return state().has(school, mark);
    }

    // --- The grants: each a complete transaction (read, change, write).

    /**
     * What a practise grant did.
     *
     * @param points points actually credited ({@link #NONE} when nothing moved)
     * @param before rank before
     * @param after  rank after
     */
    public record Gain(double points, int before, int after) {

        public static final Gain NONE = new Gain(0, 0, 0);

        public boolean rankedUp() {
            return after > before;
        }
    }

    /** Credits practice toward {@code school}; {@link Gain#NONE} when the state did not change. */
    public Gain practise(School school, double amount) {
        GrimoireState before = state();
        GrimoireState gained = before.withPractice(school, amount, breadth(), rules());
        // Identity is the no-change signal: withPractice returns this exact instance whenever
        // nothing moves, so no write or re-sync happens.
        if (gained == before) {
            return Gain.NONE;
        }
        write(gained);
        // Points are read from the written state, so the credited amount is after the cap and
        // pace; for example, 10 offered at pace 0.5 from 3 points credits 5.
        return new Gain(gained.points(school) - before.points(school),
                before.rank(school), gained.rank(school));
    }

    /** Grants a mark; false for a common school or a mark already held. */
    public boolean mark(School school, Mark mark) {
        if (school.common()) {
            return false;
        }
        GrimoireState before = state();
        if (before.has(school, mark)) {
            return false;
        }
        // The common and already-held checks repeat withMark's own, so the boolean can tell a real
        // change from a no-op without a write.
        write(before.withMark(school, mark));
        return true;
    }

    /** Sets the rested flag; false for a common school or when it is already so. */
    public boolean rest(School school, boolean rested) {
        if (school.common()) {
            return false;
        }
        GrimoireState before = state();
        if (before.rested(school) == rested) {
            return false;
        }
        write(before.withRested(school, rested));
        return true;
    }

    /** The raw write, for privileged callers; other callers use the grants above. */
    public void set(GrimoireState state) {
        write(state);
    }

    private void write(GrimoireState next) {
        // Writes on a client-side player would desync from the server's copy, so they fail loudly
        // instead.
        if (!(player instanceof ServerPlayer)) {
            throw new IllegalStateException("The Grimoire is written on the server");
        }
        player.setData(ATTACHMENT, next);
    }
}
