package com.melnevex.portals.portal;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * One end of a portal: where it is and, when paired, where it goes.
 *
 * <p>A portal with an absent {@code link} is <b>unlinked</b>.
 *
 * @param id        stable identity of the portal
 * @param dimension the dimension this frame stands in
 * @param frame     geometry and orientation
 * @param link      the paired destination, when one exists
 * @param open      whether the portal is open
 */
public record PortalEndpoint(
        Identifier id,
        ResourceKey<Level> dimension,
        PortalFrame frame,
        Optional<Identifier> link,
        boolean open) {

    /**
     * A missing "open" field decodes as true, so entries written without it load as open portals.
     */
    public static final Codec<PortalEndpoint> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Identifier.CODEC.fieldOf("id").forGetter(PortalEndpoint::id),
            ResourceKey.codec(Registries.DIMENSION).fieldOf("dimension").forGetter(PortalEndpoint::dimension),
            PortalFrame.CODEC.fieldOf("frame").forGetter(PortalEndpoint::frame),
            Identifier.CODEC.optionalFieldOf("link").forGetter(PortalEndpoint::link),
            Codec.BOOL.optionalFieldOf("open", Boolean.TRUE).forGetter(PortalEndpoint::open)
    ).apply(instance, PortalEndpoint::new));

    /**
     * link is an Optional and must itself be non-null; unlinked is Optional.empty(), never null.
     */
    public PortalEndpoint {
        if (id == null || dimension == null || frame == null || link == null) {
            throw new IllegalArgumentException("portal endpoint fields must not be null");
        }
    }

    /** A copy with a new destination, or none. */
    public PortalEndpoint withLink(Optional<Identifier> newLink) {
        return new PortalEndpoint(id, dimension, frame, newLink, open);
    }

    /** A copy with a different open state. */
    public PortalEndpoint withOpen(boolean newOpen) {
        return new PortalEndpoint(id, dimension, frame, link, newOpen);
    }

    /** Whether this portal has a destination. */
    public boolean isLinked() {
        return link.isPresent();
    }

    /** World position of the aperture centre. */
    public Vec3d center() {
        return frame.center();
    }
}
