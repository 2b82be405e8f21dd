package com.melnevex.adventure.creature;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

import org.jspecify.annotations.Nullable;

/**
 * The noises a creature makes, and their pitch.
 *
 * <p>Each sound is optional; a missing one is {@code null}.
 */
public record CreatureSounds(@Nullable Supplier<SoundEvent> ambient,
                              @Nullable Supplier<SoundEvent> hurt,
                              @Nullable Supplier<SoundEvent> death,
                              float pitch) {

    /** No sounds, normal pitch. */
    public static final CreatureSounds NONE = new CreatureSounds(null, null, null, 1f);

    /** The named sounds handed out so far, one event per name. */
    private static final Map<String, SoundEvent> NAMED = new ConcurrentHashMap<>();

    /**
     * A creature sound by its name in the mod's sound list, e.g. {@code "meerkat.alarm"} for
     * {@code melnevex_adventure:meerkat.alarm}.
     */
    public static SoundEvent named(String name) {
        return NAMED.computeIfAbsent(name, n -> SoundEvent.createVariableRangeEvent(
                Identifier.fromNamespaceAndPath("melnevex_adventure", n)));
    }

    /**
     * Each given sound is wrapped in a supplier that returns that same instance; null stays null.
     */
    public static CreatureSounds of(@Nullable SoundEvent ambient, @Nullable SoundEvent hurt,
                                     @Nullable SoundEvent death, float pitch) {
        return new CreatureSounds(wrap(ambient), wrap(hurt), wrap(death), pitch);
    }

    private static @Nullable Supplier<SoundEvent> wrap(@Nullable SoundEvent sound) {
        return sound == null ? null : () -> sound;
    }

    /**
     * Null when the creature has no ambient sound, so callers must handle silence.
     */
    public @Nullable SoundEvent ambientSound() {
        return ambient == null ? null : ambient.get();
    }

    public @Nullable SoundEvent hurtSound() {
        return hurt == null ? null : hurt.get();
    }

    public @Nullable SoundEvent deathSound() {
        return death == null ? null : death.get();
    }
}
