package com.melnevex.adventure.client.creature;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.BabyModelTransform;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.MeshTransformer;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * A Bedrock geometry (.geo.json) baked into a vanilla {@link LayerDefinition}: each bone becomes a
 * part posed at its pivot relative to its parent bone's pivot.
 *
 * <p>Bedrock positions are y-up while vanilla model space is y-down, so every y is flipped
 * (vy -> 24 - vy).
 *
 * <p>Cubes with their own rotation cannot share the bone's part, since a part's pose applies to every
 * cube it holds. Rotated cubes are therefore emitted as child parts of the bone, each posed at its
 * own pivot with its own rotation.
 */
public final class GeoModel {
	/**
	 * Assets are read from the classpath, so the path must start with a slash to stay absolute
	 * rather than relative to this class's package.
	 */
	private static final String ROOT = "/assets/melnevex_adventure/geo/";

	private final String id;
	private final int textureWidth;
	private final int textureHeight;
	private final List<Bone> bones;

	private GeoModel(String id, int textureWidth, int textureHeight, List<Bone> bones) {
		this.id = id;
		this.textureWidth = textureWidth;
		this.textureHeight = textureHeight;
		this.bones = bones;
	}

	/** One cube as authored: origin/size in Bedrock space (y up), inflate grows outward. */
	private record Box(float[] origin, float[] size, int u, int v, float inflate, boolean mirror,
			float[] pivot, float[] rotation) {}

	private record Bone(String name, String parent, float[] pivot, float[] rotation, List<Box> boxes) {}

	/** Loads geo/{id}.geo.json from the mod's assets; fails fast when absent or malformed. */
	public static GeoModel load(String id) {
		try (InputStream in = GeoModel.class.getResourceAsStream(ROOT + id + ".geo.json")) {
			if (in == null) {
				throw new IllegalStateException("No geometry for creature " + id
						+ " (run scripts/generate_mobs.py)");
			}
			// Only the first geometry in the file is used; any further entries in the
			// "minecraft:geometry" array are ignored.
			JsonObject geo = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
					.getAsJsonObject().getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
			JsonObject description = geo.getAsJsonObject("description");
			List<Bone> bones = new ArrayList<>();
			for (JsonElement element : geo.getAsJsonArray("bones")) {
				bones.add(bone(element.getAsJsonObject()));
			}
			return new GeoModel(id,
					description.get("texture_width").getAsInt(),
					description.get("texture_height").getAsInt(), bones);
		} catch (IOException | RuntimeException e) {
			throw new IllegalStateException("Bad geometry for creature " + id, e);
		}
	}

	private static Bone bone(JsonObject json) {
		List<Box> boxes = new ArrayList<>();
		// A bone without a pivot sits at the origin, and its cubes without their own pivot share
		// this array.
		float[] pivot = floats(json, "pivot", new float[3]);
		if (json.has("cubes")) {
			for (JsonElement element : json.getAsJsonArray("cubes")) {
				JsonObject cube = element.getAsJsonObject();
				JsonArray uv = cube.getAsJsonArray("uv");
				// Origin, size and uv are required; a cube lacking one fails here or later when
				// baked. A cube's rotation stays null when absent, which keeps it in the bone's
				// own part.
				boxes.add(new Box(floats(cube, "origin", null), floats(cube, "size", null),
						uv.get(0).getAsInt(), uv.get(1).getAsInt(),
						cube.has("inflate") ? cube.get("inflate").getAsFloat() : 0f,
						cube.has("mirror") && cube.get("mirror").getAsBoolean(),
						floats(cube, "pivot", pivot), floats(cube, "rotation", null)));
			}
		}
		return new Bone(json.get("name").getAsString(),
				json.has("parent") ? json.get("parent").getAsString() : null,
				pivot, floats(json, "rotation", new float[3]), boxes);
	}

	/**
	 * Reads exactly three elements; extra ones are ignored and fewer throw. The fallback is
	 * returned as is, not copied.
	 */
	private static float[] floats(JsonObject object, String key, float[] fallback) {
		if (!object.has(key)) {
			return fallback;
		}
		JsonArray array = object.getAsJsonArray(key);
		return new float[] { array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat() };
	}

	/** Bakes the bones into a layer, every cube grown by {@code grow}; parents are placed before children. */
	public LayerDefinition layer(float grow) {
		MeshDefinition mesh = new MeshDefinition();
		Map<String, PartDefinition> parts = new HashMap<>();
		Map<String, float[]> pivots = new HashMap<>();
		// Bones may be listed in any order: each pass places every bone whose parent is already
		// placed, and passes repeat until none are left.
		List<Bone> left = new ArrayList<>(bones);
		while (!left.isEmpty()) {
			int before = left.size();
			Iterator<Bone> it = left.iterator();
			while (it.hasNext()) {
				Bone bone = it.next();
				// The parent is not placed yet, so the bone waits for a later pass.
				if (bone.parent() != null && !parts.containsKey(bone.parent())) {
					continue;
				}
				PartDefinition parent = bone.parent() == null ? mesh.getRoot() : parts.get(bone.parent());
				// Root bones are offset from the origin, and children from their parent's pivot in
				// vanilla space. For example, a parent at vanilla y 12 and a child at y 10 gives a
				// child offset of -2.
				float[] from = bone.parent() == null ? new float[3] : pivots.get(bone.parent());
				float[] at = java(bone.pivot());
				CubeListBuilder cubes = CubeListBuilder.create();
				List<Box> turned = new ArrayList<>();
				for (Box box : bone.boxes()) {
					if (box.rotation() != null) {
						turned.add(box);
						continue;
					}
					add(cubes, box, at, grow);
				}
				// addOrReplaceChild keys by name, so a second bone or box with the same name
				// replaces the first.
				PartDefinition part = parent.addOrReplaceChild(bone.name(), cubes,
						pose(at, from, bone.rotation()));
				for (int i = 0; i < turned.size(); i++) {
					Box box = turned.get(i);
					// A child of the bone, posed at its own pivot relative to the bone's pivot with
					// only its own rotation.
					float[] boxAt = java(box.pivot());
					part.addOrReplaceChild(bone.name() + "_box" + i,
							add(CubeListBuilder.create(), box, boxAt, grow),
							pose(boxAt, at, box.rotation()));
				}
				// A bone is only recorded once its part exists, so children in this or a later
				// pass can find both its part and its pivot.
				parts.put(bone.name(), part);
				pivots.put(bone.name(), at);
				it.remove();
			}
			// When a full pass places nothing, the remaining bones have a missing parent or form a
			// cycle. Throwing here stops an endless loop.
			if (left.size() == before) {
				throw new IllegalStateException(id + ": bones with missing parents: "
						+ left.stream().map(Bone::name).toList());
			}
		}
		return LayerDefinition.create(mesh, textureWidth, textureHeight);
	}

	/**
	 * Boxes are placed relative to the part's pivot. The Bedrock top face (origin y + size y)
	 * becomes the vanilla minimum y. For example, origin y 0, size 4, pivot y 24 gives 24 - 4 - 24
	 * = -4.
	 */
	private static CubeListBuilder add(CubeListBuilder cubes, Box box, float[] at, float grow) {
		float[] o = box.origin();
		float[] s = box.size();
		return cubes.texOffs(box.u(), box.v()).mirror(box.mirror())
				.addBox(o[0] - at[0], 24f - (o[1] + s[1]) - at[1], o[2] - at[2],
						s[0], s[1], s[2], new CubeDeformation(box.inflate() + grow));
	}

	private static PartPose pose(float[] at, float[] from, float[] degrees) {
		// The rotation is stored in degrees and converted to radians for the pose.
		return PartPose.offsetAndRotation(at[0] - from[0], at[1] - from[1], at[2] - from[2],
				degrees[0] * Mth.DEG_TO_RAD, degrees[1] * Mth.DEG_TO_RAD, degrees[2] * Mth.DEG_TO_RAD);
	}

	/**
	 * Flips the y axis around 24. For example, Bedrock y 24 maps to 0 and Bedrock y 0 maps to 24,
	 * the ground in vanilla space.
	 */
	private static float[] java(float[] bedrock) {
		return new float[] { bedrock[0], 24f - bedrock[1], bedrock[2] };
	}

	/**
	 * Baby transform for this geometry: with a root "head" bone, the vanilla baby transform with the
	 * head offset derived from its pivot; otherwise the whole model scaled by half.
	 */
	public MeshTransformer baby() {
		for (Bone bone : bones) {
			// Only a root bone named "head" qualifies; a nested head falls back to plain half
			// scaling.
			if (bone.name().equals("head") && bone.parent() == null) {
				float[] head = java(bone.pivot());
				// The head's position at half scale, half a unit higher. Dividing by 0.75 and
				// subtracting the adult position gives the offset BabyModelTransform takes. For
				// example, a vanilla head y of 8 gives y = 15.5, then 15.5 / 0.75 - 8 ≈ 12.67.
				float y = (head[1] + 24f) * 0.5f - 0.5f;
				float z = head[2] * 0.5f - 0.5f;
				return new BabyModelTransform(true, y / 0.75f - head[1], z / 0.75f - head[2],
						Set.of("head"));
			}
		}
		return MeshTransformer.scaling(0.5f);
	}
}
