/*
 * Wraps a sound from some world so it can be heard through doorways, forwarding its content,
 * identity and stream to the inner instance while supplying its own volume and position. Each tick
 * advances a tickable inner sound, stops a tickable one whose world is no longer resident, and
 * otherwise asks PortalSoundRouter for a fresh route and marks the output dirty. The volume and
 * coordinate getters call emit(), which recomputes all four values together at most once per dirty
 * mark. getOrResolve drops the cached volume and pitch so they are read again from the resolved
 * sound.
 */
package com.melnevex.portals.client.sound;

import com.melnevex.portals.portal.Vec3d;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * A sound from another world, heard through a doorway.
 *
 * <p>Wraps the real sound instance and forwards its content. Each tick the
 * route is looked up again; volume and position are recomputed lazily from
 * the current route when the sound system reads them. A sound in the
 * listener's own world plays as it is; one without a route plays silently.
 */
public final class DoorwaySoundInstance implements TickableSoundInstance {
    private final SoundInstance inner;
    /**
     * The inner sound as a tickable, or null; this decides whether tick can stop the sound and
     * whether volume and pitch are read live or fixed at their first read.
     */
    private final @Nullable TickableSoundInstance ticking;
    private final ResourceKey<Level> world;

    /**
     * Null both for the listener's own world and when no route was found; sameWorld tells the two
     * apart. The key is passed back to the router as the preferred route, so it can keep the
     * incumbent.
     */
    private DoorwayRoutes.@Nullable Route route;
    private boolean sameWorld;
    /**
     * NaN means not read yet; only non-ticking sounds ever fill these in.
     */
    private float fixedVolume = Float.NaN;
    private float fixedPitch = Float.NaN;
    private boolean resolved;
    private boolean stopped;
    /**
     * Starts dirty so the first getter computes an output.
     */
    private boolean dirty = true;
    private float volume;
    private double x;
    private double y;
    private double z;

    DoorwaySoundInstance(SoundInstance inner, ResourceKey<Level> world,
            DoorwayRoutes.@Nullable Route route) {
        this.inner = inner;
        this.ticking = inner instanceof TickableSoundInstance tickable ? tickable : null;
        this.world = world;
        this.route = route;
        // These coordinates stay in place whenever emit finds no route, since that case sets only
        // the volume.
        this.x = inner.getX();
        this.y = inner.getY();
        this.z = inner.getZ();
    }

    public SoundInstance inner() {
        return inner;
    }

    public ResourceKey<Level> world() {
        return world;
    }

    public DoorwayRoutes.@Nullable Route route() {
        return route;
    }

    boolean resolved() {
        return resolved;
    }

    @Override
    public void tick() {
        if (ticking != null) {
            ticking.tick();
        }
        // A non-ticking sound is never stopped here. The return also skips rerouting, so the old
        // route is left as it was.
        if (!PortalSoundRouter.stillResident(world) && ticking != null) {
            stopped = true;
            return;
        }
        reroute();
    }

    private void reroute() {
        sameWorld = PortalSoundRouter.isListenerWorld(world);
        if (sameWorld) {
            route = null;
        } else {
            // For a linear sound the range lets the router weigh each route by its distance
            // falloff; otherwise routes compare by gain alone.
            route = PortalSoundRouter.route(world,
                    new Vec3d(inner.getX(), inner.getY(), inner.getZ()),
                    route == null ? null : route.key(),
                    rangeGuess());
        }
        dirty = true;
    }

    /** The audible range of a linear sound; infinite for any other. */
    private double rangeGuess() {
        // Matches the radius used by DoorwayAcoustics.loudness: for volume 2 and attenuation 16
        // this is 32 blocks. Ticking sounds never set fixedVolume, so they always count as volume
        // 1. An unresolved sound counts 16 blocks.
        if (inner.getAttenuation() == SoundInstance.Attenuation.LINEAR && !inner.isRelative()) {
            Sound sound = inner.getSound();
            float attenuation = sound == null ? 16F : sound.getAttenuationDistance();
            float innerVolume = Float.isNaN(fixedVolume) ? 1F : fixedVolume;
            return Math.max(1F, innerVolume) * attenuation;
        }
        return Double.POSITIVE_INFINITY;
    }

    private void emit() {
        if (!dirty) {
            return;
        }
        dirty = false;
        float innerVolume = innerVolume();
        if (sameWorld) {
            volume = innerVolume;
            place(new Vec3d(inner.getX(), inner.getY(), inner.getZ()));
            return;
        }
        // Read the route once so the gain and path below come from the same route.
        DoorwayRoutes.Route current = route;
        if (current == null) {
            volume = 0;
            return;
        }
        Sound sound = inner.getSound();
        float attenuation = sound == null ? 16F : sound.getAttenuationDistance();
        boolean linear = inner.getAttenuation() == SoundInstance.Attenuation.LINEAR
                && !inner.isRelative();
        DoorwayAcoustics.Emission emission = DoorwayAcoustics.emit(
                innerVolume, attenuation, linear, current.path(), current.gain());
        volume = emission.volume();
        // Heard.position is the listener plus direction times path, so this gives back the
        // listener's position. The sound is then put at the emission distance along the same
        // direction; for a loud linear sound that can be farther than the path.
        Vec3d listener = current.position().subtract(current.direction().scale(current.path()));
        place(listener.add(current.direction().scale(emission.distance())));
    }

    private void place(Vec3d position) {
        // A non-finite position is skipped, so the coordinates from before stay in place.
        if (!position.isFinite()) {
            return;
        }
        this.x = position.x();
        this.y = position.y();
        this.z = position.z();
    }

    /** Silent until resolved; non-ticking sounds keep their first volume. */
    private float innerVolume() {
        // An unresolved sound has no data yet, so it plays at zero volume.
        if (inner.getSound() == null) {
            return 0;
        }
        if (ticking != null) {
            return inner.getVolume();
        }
        if (Float.isNaN(fixedVolume)) {
            fixedVolume = inner.getVolume();
        }
        return fixedVolume;
    }

    @Override
    public boolean isStopped() {
        return stopped || (ticking != null && ticking.isStopped());
    }

    @Override
    public Identifier getIdentifier() {
        return inner.getIdentifier();
    }

    @Override
    public @Nullable WeighedSoundEvents getOrResolve(SoundManager soundManager) {
        // This marks the sound as resolved for the router. The inner sound resolves first, so the
        // values read after this come from the chosen sound.
        resolved = true;
        WeighedSoundEvents events = inner.getOrResolve(soundManager);
        // Volume and pitch may change on resolving; read them again.
        fixedVolume = Float.NaN;
        fixedPitch = Float.NaN;
        dirty = true;
        return events;
    }

    // --- Forwarded -----------------------------------------------------------

    @Override
    public @Nullable Sound getSound() {
        return inner.getSound();
    }

    @Override
    public @Nullable WeighedSoundEvents getSoundEvent() {
        return inner.getSoundEvent();
    }

    @Override
    public SoundSource getSource() {
        return inner.getSource();
    }

    @Override
    public boolean isLooping() {
        return inner.isLooping();
    }

    @Override
    public boolean isRelative() {
        return inner.isRelative();
    }

    @Override
    public int getDelay() {
        return inner.getDelay();
    }

    @Override
    public float getVolume() {
        emit();
        return volume;
    }

    @Override
    public float getPitch() {
        // Unknown until the sound has been resolved.
        if (inner.getSound() == null) {
            // Neutral pitch until resolved; once resolved, a non-ticking sound keeps the first
            // pitch it reads.
            return 1F;
        }
        if (ticking != null) {
            return inner.getPitch();
        }
        if (Float.isNaN(fixedPitch)) {
            fixedPitch = inner.getPitch();
        }
        return fixedPitch;
    }

    @Override
    public double getX() {
        emit();
        return x;
    }

    @Override
    public double getY() {
        emit();
        return y;
    }

    @Override
    public double getZ() {
        emit();
        return z;
    }

    @Override
    public SoundInstance.Attenuation getAttenuation() {
        return inner.getAttenuation();
    }

    @Override
    public boolean canStartSilent() {
        // A tickable sound may start at zero volume, because its route and volume are worked out
        // again each tick.
        return ticking != null || inner.canStartSilent();
    }

    @Override
    public boolean canPlaySound() {
        // A stop from tick blocks playback even when the inner sound could still play.
        return !stopped && inner.canPlaySound();
    }

    @Override
    public CompletableFuture<AudioStream> getStream(SoundBufferLibrary soundBuffers, Sound sound,
            boolean looping) {
        return inner.getStream(soundBuffers, sound, looping);
    }

    @Override
    public String toString() {
        return "DoorwaySound[" + inner + " from " + world.identifier()
                + (route == null ? (sameWorld ? ", here" : ", unheard") : " via " + route.key()) + "]";
    }
}
