package com.melnevex.portals.client;

import com.melnevex.core.client.light.DynamicLights;
import com.melnevex.core.client.light.PortalMouthProvider;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalFrame;
import com.melnevex.portals.portal.PortalOpeningIndex;
import com.melnevex.portals.portal.Vec3d;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.function.LongConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Answers the dynamic-lighting library's questions about portal openings: which cells of a section
 * are openings, and which far-side block an opening cell looks into.
 */
public final class PortalMouths implements PortalMouthProvider {
	/** How far past the partner's plane, in frame units, the mouth sample is taken. */
	static final double MOUTH_OFFSET = 1.01;

	PortalMouths() {
	}

	@Override
	public void openings(ClientLevel level, int x, int y, int z, LongConsumer out) {
		PortalClient client = PortalClient.instanceOrNull();
		if (client == null || level == null) {
			// Without a client or level there are no openings to report.
			return;
		}
		// The index is a volatile immutable snapshot, so reading it here needs no lock.
		client.worlds().openings().forEachInSection(level.dimension(), x, y, z, out);
	}

	@Override
	public @Nullable Mouth destination(ClientLevel level, long opening) {
		PortalClient client = PortalClient.instanceOrNull();
		if (client == null || level == null) {
			return null;
		}
		PortalClientWorlds<RenderTarget> worlds = client.worlds();
		PortalOpeningIndex index = worlds.openings();
		Identifier doorway = index.doorwayAt(level.dimension(),
			BlockPos.getX(opening), BlockPos.getY(opening), BlockPos.getZ(opening));
		if (doorway == null) {
			return null;
		}
		PortalEndpoint source = worlds.endpoint(doorway).orElse(null);
		PortalEndpoint partner = worlds.partnerOf(doorway).orElse(null);
		// Both ends must be open and the partner must link back; otherwise the cell has no far
		// side.
		if (source == null || partner == null || !source.open() || !partner.open()) {
			return null;
		}
		// A partner whose level is not loaded on the client gives no mouth.
		ClientLevel far = resident(partner);
		if (far == null) {
			return null;
		}
		return new Mouth(far, mouth(source.frame(), partner.frame(), opening));
	}

	/**
	 * Maps the centre of an opening cell in {@code frame} onto the partner frame {@code from},
	 * mirrored across its width, and returns the packed block just past the partner's plane.
	 */
	static long mouth(PortalFrame frame, PortalFrame from, long opening) {
		Vec3d local = frame.localOf(Vec3d.of(
			BlockPos.getX(opening) + 0.5, BlockPos.getY(opening) + 0.5, BlockPos.getZ(opening) + 0.5));
		// The width coordinate is mirrored, 1 - x, because the two frames face each other; a cell
		// at local x 0.2 maps to 0.8 on the partner. Offset 1.01 puts the sample just over one
		// unit past the partner's plane.
		return BlockPos.containing(from.pointOf(1.0 - local.x(), local.y(), MOUTH_OFFSET)
			.toMinecraft()).asLong();
	}

	@Override
	public @Nullable ClientLevel levelFor(LevelRenderer renderer) {
		PortalClient client = PortalClient.instanceOrNull();
		// Without a client, fall back to the view areas' own lookup.
		return client == null ? PortalViewAreas.levelOf(renderer) : PortalClient.runtime().levelOf(renderer);
	}

	/** The level an endpoint actually renders, or {@code null} when it is not resident right now. */
	private static @Nullable ClientLevel resident(PortalEndpoint endpoint) {
		// The level the client is in comes first; other dimensions are found only through the
		// runtime.
		Minecraft mc = Minecraft.getInstance();
		if (mc.level != null && mc.level.dimension().equals(endpoint.dimension())) {
			return mc.level;
		}
		PortalWorldRuntime.Context context = PortalClient.runtime().get(endpoint.dimension());
		return context == null ? null : context.level;
	}

	/**
	 * Tells dynamic lighting that the openings changed in every section around {@code endpoint}'s
	 * frame, in the endpoint's resident level.
	 */
	static void openingsChanged(PortalEndpoint endpoint) {
		ClientLevel level = PortalMouths.resident(endpoint);
		if (level == null) {
			return;
		}
		forEachSectionAround(endpoint.frame(), (x, y, z) -> DynamicLights.openingsChanged(level, x, y, z));
	}

	/** Rebuilds the dynamic lights of {@code level}. */
	public static void seamShifted(ClientLevel level) {
		if (level != null) {
			DynamicLights.rebuild(level);
		}
	}

	/** Every section a rectangle's shell could touch: its own bounds, grown outward by two blocks. */
	static void forEachSectionAround(PortalFrame frame, SectionVisitor visitor) {
		double minX = Double.POSITIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		double minZ = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;
		double maxZ = Double.NEGATIVE_INFINITY;
		for (Vec3d corner : frame.corners()) {
			minX = Math.min(minX, corner.x());
			minY = Math.min(minY, corner.y());
			minZ = Math.min(minZ, corner.z());
			maxX = Math.max(maxX, corner.x());
			maxY = Math.max(maxY, corner.y());
			maxZ = Math.max(maxZ, corner.z());
		}
		// The two extra blocks on each side are turned to section coordinates, so a frame near a
		// section border also touches the next section.
		for (int x = SectionPos.blockToSectionCoord((int) Math.floor(minX) - 2);
			x <= SectionPos.blockToSectionCoord((int) Math.floor(maxX) + 2); x++) {
			for (int y = SectionPos.blockToSectionCoord((int) Math.floor(minY) - 2);
				y <= SectionPos.blockToSectionCoord((int) Math.floor(maxY) + 2); y++) {
				for (int z = SectionPos.blockToSectionCoord((int) Math.floor(minZ) - 2);
					z <= SectionPos.blockToSectionCoord((int) Math.floor(maxZ) + 2); z++) {
					visitor.visit(x, y, z);
				}
			}
		}
	}

	interface SectionVisitor {
		void visit(int x, int y, int z);
	}
}
