package com.melnevex.portals.stream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.world.level.ChunkPos;

/**
 * Policy for vanilla world packets that are addressed to a position instead of to a chunk.
 * <p>
 * Everything here is a pure function of the packet.
 */
public final class RemoteWorldEvents {
	private RemoteWorldEvents() {
	}

	/**
	 * The packed chunk a world position belongs to.
	 */
	public static long chunkOf(double x, double z) {
		// Floors before the cast so negative coordinates land in the right chunk: x = -0.5 floors
		// to -1, and -1 >> 4 is chunk -1, where a plain cast would give 0.
		return ChunkPos.pack(((int) Math.floor(x)) >> 4, ((int) Math.floor(z)) >> 4);
	}

	public static boolean sound(Packet<?> packet) {
		return packet instanceof ClientboundSoundPacket || packet instanceof ClientboundSoundEntityPacket;
	}

	public static boolean visual(Packet<?> packet) {
		// Level events flagged global are left out, since they are not tied to one spot.
		return packet instanceof ClientboundLevelParticlesPacket || packet instanceof ClientboundBlockEventPacket
				|| (packet instanceof ClientboundLevelEventPacket event && !event.isGlobalEvent());
	}

	/**
	 * The range used for this packet, in blocks: 512 for particles that override the limiter, 32 for
	 * other particles, and 64 for everything else.
	 */
	public static double vanillaRange(Packet<?> packet) {
		if (packet instanceof ClientboundLevelParticlesPacket particles) {
			// A particle packet that overrides the limiter is heard from 512 blocks; any other
			// particle packet from 32.
			return particles.overrideLimiter() ? 512 : 32;
		}
		return 64;
	}

	/** The world position a packet is addressed to, or {@code null} for packets with no position. */
	public static double[] positionOf(Packet<?> packet) {
		return switch (packet) {
			case ClientboundLevelParticlesPacket p -> new double[] { p.x(), p.y(), p.z() };
			// Block and level events carry a block position, so the centre of that block is used:
			// block (3, 64, -2) gives (3.5, 64.5, -1.5).
			case ClientboundBlockEventPacket p -> new double[] { p.getPos().getX() + 0.5, p.getPos().getY() + 0.5,
					p.getPos().getZ() + 0.5 };
			case ClientboundLevelEventPacket p -> new double[] { p.getPos().getX() + 0.5, p.getPos().getY() + 0.5,
					p.getPos().getZ() + 0.5 };
			default -> null;
		};
	}

	/**
	 * Return the packet translated by whole chunks, in block units.
	 * <p>
	 * Returns the packet unchanged when {@code dxChunks == dzChunks == 0}, and for packet types that
	 * carry no position.
	 */
	public static Packet<?> shift(Packet<?> packet, int dxChunks, int dzChunks) {
		// Zero offset hands back the same instance, so callers can compare by identity to see if
		// anything changed.
		if (dxChunks == 0 && dzChunks == 0) {
			return packet;
		}
		// One chunk is 16 blocks, so dxChunks = -2 moves x by -32.
		final int dx = dxChunks * 16;
		final int dz = dzChunks * 16;
		return switch (packet) {
			// Only x and z move; y, the spread, the speeds and the count are copied as they are.
			case ClientboundLevelParticlesPacket p -> new ClientboundLevelParticlesPacket(p.particle(),
					p.overrideLimiter(), p.alwaysShow(), p.x() + dx, p.y(), p.z() + dz, p.xDist(), p.yDist(), p.zDist(),
					p.xMaxSpeed(), p.yMaxSpeed(), p.zMaxSpeed(), p.count(), p.randomizationType());
			case ClientboundBlockEventPacket p -> new ClientboundBlockEventPacket(offset(p.getPos(), dx, dz),
					p.getBlock(), p.getB0(), p.getB1());
			case ClientboundLevelEventPacket p -> new ClientboundLevelEventPacket(p.getType(),
					offset(p.getPos(), dx, dz), p.getData(), p.isGlobalEvent());
			// Packets with no position come back unchanged, matching positionOf returning null for
			// them.
			default -> packet;
		};
	}

	private static BlockPos offset(BlockPos pos, int dx, int dz) {
		return pos.offset(dx, 0, dz);
	}
}
