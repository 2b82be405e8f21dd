package com.melnevex.portals.net;

import com.melnevex.portals.portal.Vec3d;

import io.netty.buffer.ByteBuf;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;

/**
 * Client-to-server: a block or entity interaction made through a portal.
 *
 * @param sequence the client-local counter
 * @param portal   the portal the interaction went through
 * @param action   which interaction to perform
 * @param pos      the targeted block position
 * @param face     the face the client hit
 * @param location the hit point
 * @param hand     the hand used for the interaction
 * @param entity   the targeted entity, or {@link #NONE_ENTITY} for a block action
 */
public record PortalInteractPayload(int sequence, Identifier portal,
        Action action, BlockPos pos, Direction face,
        Vec3d location, InteractionHand hand, UUID entity) implements CustomPacketPayload {

    /** The interaction kind: four block actions and two entity actions. */
    public enum Action {
        /** Start breaking a block. */
        START_DESTROY,
        /** Stop breaking a block. */
        ABORT_DESTROY,
        /** Keep breaking a block. */
        CONTINUE_DESTROY,
        /** Use the held item on a block. */
        USE_ITEM_ON,
        /** Attack an entity. */
        ATTACK_ENTITY,
        /** Use an entity. */
        USE_ENTITY;

        /** Whether this action targets an entity rather than a block. */
        public boolean targetsEntity() {
            // Must agree with the enum order comment above. A new entity action has to be added
            // here too, or the pairing check in problem() will reject it.
            return this == ATTACK_ENTITY || this == USE_ENTITY;
        }
    }

    /** Horizontal world bound, in blocks. */
    public static final double MAX_HORIZONTAL_COORDINATE = 30_000_000.0;
    /** Vertical world bound, in blocks. */
    public static final double MAX_VERTICAL_COORDINATE = 4096.0;
    /** Largest reach, in blocks. */
    public static final double MAX_REACH = 16.0;
    /** The sentinel {@link #entity} value of a block action. */
    public static final UUID NONE_ENTITY = new UUID(0L, 0L);

    /** The {@code melnevex_portals:portal_interact} packet type. */
    public static final Type<PortalInteractPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("melnevex_portals", "portal_interact"));

    /**
     * Every field must be present. Block actions use NONE_ENTITY, not null, for the entity.
     */
    public PortalInteractPayload {
        if (portal == null || action == null || pos == null || face == null
                || location == null || hand == null || entity == null) {
            throw new IllegalArgumentException("portal interaction fields must not be null");
        }
    }

    /** {@code true} when this targets an entity rather than a block. */
    public boolean targetsEntity() {
        return action.targetsEntity();
    }

    /** {@code true} only if every field can be a real interaction. */
    public boolean withinLimits() {
        return problem().isEmpty();
    }

    /** Why the interaction is malformed, or empty when it can be applied. */
    public java.util.Optional<String> problem() {
        // Only the sequence, the hit location and the entity pairing are checked here. pos, face
        // and hand are not range-checked, and MAX_REACH is not applied.
        if (sequence < 0) {
            return java.util.Optional.of("negative sequence " + sequence);
        }
        if (!location.isFinite()) {
            return java.util.Optional.of("non-finite hit location");
        }
        // These are the same inclusive bounds as the crossing request, applied to the hit point
        // only.
        if (Math.abs(location.x()) > MAX_HORIZONTAL_COORDINATE
                || Math.abs(location.z()) > MAX_HORIZONTAL_COORDINATE
                || Math.abs(location.y()) > MAX_VERTICAL_COORDINATE) {
            return java.util.Optional.of("hit location outside the world: " + location);
        }
        // An entity action names a concrete entity; a block action names none.
        if (targetsEntity() == NONE_ENTITY.equals(entity)) {
            return java.util.Optional.of(targetsEntity()
                    ? "entity action without an entity"
                    : "block action naming an entity");
        }
        return java.util.Optional.empty();
    }

    /** Wire form of {@link Action} by ordinal; an unknown ordinal is rejected. */
    private static final StreamCodec<ByteBuf, Action> ACTION_CODEC =
            ByteBufCodecs.VAR_INT.map(id -> {
                Action[] actions = Action.values();
                // Unlike the result status, an unknown action throws during decode instead of
                // being replaced by a default. Reordering Action therefore changes the meaning of
                // every ordinal.
                if (id < 0 || id >= actions.length) {
                    throw new IllegalArgumentException("unknown portal interaction action " + id);
                }
                return actions[id];
            }, Action::ordinal);

    private static final StreamCodec<ByteBuf, Vec3d> VEC3D = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, Vec3d::x,
            ByteBufCodecs.DOUBLE, Vec3d::y,
            ByteBufCodecs.DOUBLE, Vec3d::z,
            Vec3d::new);

    /**
     * Field order is the wire order. The entity UUID is always sent, even for block actions, which
     * use NONE_ENTITY.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PortalInteractPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, PortalInteractPayload::sequence,
                    Identifier.STREAM_CODEC, PortalInteractPayload::portal,
                    ACTION_CODEC, PortalInteractPayload::action,
                    BlockPos.STREAM_CODEC, PortalInteractPayload::pos,
                    Direction.STREAM_CODEC, PortalInteractPayload::face,
                    VEC3D, PortalInteractPayload::location,
                    net.minecraft.world.InteractionHand.STREAM_CODEC, PortalInteractPayload::hand,
                    UUIDUtil.STREAM_CODEC, PortalInteractPayload::entity,
                    PortalInteractPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
